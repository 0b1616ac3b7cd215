package kd.fi.cal.common.model;

import java.util.Date;

/**
 * 关账（反关账）参数：一个货主一组
 */
public class CloseAccountParam {

    private Long ownerId;
    private Long calOrgId;
    private Date closeDate;
    private Long querySchemeId;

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
}
