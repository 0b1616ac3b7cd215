/*
 * Groups the close (or reopen) settings for one owner: accounting org, closing date, query scheme,
 * the check items to run, and the bill statuses whose posting date is moved. The fields are plain
 * get/set pairs. Boxed ids and a null list both mean the value was never set.
 */
package kd.fi.cal.common.model;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 关账（反关账）参数：一个货主一组
 */
public class CloseAccountParam {

    /**
     * Boxed ids and dates stay null until set, so callers must set them before reading them as
     * primitives.
     */
    private Long ownerId;
    private Long calOrgId;
    /**
     * Closing date. Bills in the statuses listed in updateBillStatus have their posting date moved
     * to the day after this date.
     */
    private Date closeDate;
    private Long querySchemeId;
    /** 关账时执行的检查项行（checkentry：checkitem、level） */
    private List<DynamicObject> checkEntries;
    /** 记账日期改为关账日期后一天的单据状态（A 暂存、B 提交） */
    private List<String> updateBillStatus;

    public Long getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(Long ownerId) {
        this.ownerId = ownerId;
    }

    public Long getCalOrgId() {
        return calOrgId;
    }

    public void setCalOrgId(Long calOrgId) {
        this.calOrgId = calOrgId;
    }

    public Date getCloseDate() {
        return closeDate;
    }

    public void setCloseDate(Date closeDate) {
        this.closeDate = closeDate;
    }

    public Long getQuerySchemeId() {
        return querySchemeId;
    }

    public void setQuerySchemeId(Long querySchemeId) {
        this.querySchemeId = querySchemeId;
    }

    public List<DynamicObject> getCheckEntries() {
        return checkEntries;
    }

    public void setCheckEntries(List<DynamicObject> checkEntries) {
        this.checkEntries = checkEntries;
    }

    public List<String> getUpdateBillStatus() {
        return updateBillStatus;
    }

    public void setUpdateBillStatus(List<String> updateBillStatus) {
        this.updateBillStatus = updateBillStatus;
    }
}
