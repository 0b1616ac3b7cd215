/*
 * Holds the conditions for fetching opening inventory data: a cut-off date, the storage org ids
 * and the owner ids. All three stay null until set.
 */
package kd.fi.cal.common.model;

import java.util.Date;
import java.util.List;

/**
 * 获取库存期初数据的条件：截止日期（成本账簿启用期间的开始日期）、库存组织、货主
 */
public class ScmFetchParam {

    private Date enddate;
    private List<Long> storageOrgIds;
    /**
     * Owners are kept as an array while storage orgs are kept as a list, so callers must fill each
     * in its own form.
     */
    private Long[] owners;

    public Date getEnddate() {
        return enddate;
    }

    public void setEnddate(Date enddate) {
        this.enddate = enddate;
    }

    public List<Long> getStorageOrgIds() {
        return storageOrgIds;
    }

    public void setStorageOrgIds(List<Long> storageOrgIds) {
        this.storageOrgIds = storageOrgIds;
    }

    public Long[] getOwners() {
        return owners;
    }

    public void setOwners(Long[] owners) {
        this.owners = owners;
    }
}
