/*
 * Holds the organisation and cost account ids a data check is limited to; DataCheckTaskExecutor
 * adds no condition for a list that is empty.
 */
package kd.fi.cal.business.datacheck;

import java.util.List;

/**
 * 稽核范围：方案中的核算组织和成本账簿（为空时不限）
 */
public class DataCheckParam {

    private final List<Object> calOrgIds;
    private final List<Object> costAccountIds;

    public DataCheckParam(List<Object> calOrgIds, List<Object> costAccountIds) {
        this.calOrgIds = calOrgIds;
        this.costAccountIds = costAccountIds;
    }

    public List<Object> getCalOrgIds() {
        return calOrgIds;
    }

    public List<Object> getCostAccountIds() {
        return costAccountIds;
    }
}
