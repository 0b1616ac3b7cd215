/*
 * Holds the cost of one cost sub-element. Screen input fills the unit and summary cost, and
 * calculation fills the running total and the rounding remainder. All amounts start at zero.
 */
package kd.fi.cal.common.model;

import java.math.BigDecimal;

/**
 * 成本子要素的成本（界面录入的单位成本、汇总成本，及计算中的累计与尾差）
 */
public class CostSubElementInfo {

    /** 子要素 id */
    private long id;
    private BigDecimal unitActualCost = BigDecimal.ZERO;
    private BigDecimal actualCost = BigDecimal.ZERO;
    /**
     * Running total built up during calculation. It starts at zero so adding to it needs no null
     * check.
     */
    private BigDecimal totalActualCost = BigDecimal.ZERO;
    /**
     * Rounding remainder found during calculation. Like the other amounts it starts at zero.
     */
    private BigDecimal diffAmt = BigDecimal.ZERO;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public BigDecimal getUnitActualCost() {
        return unitActualCost;
    }

    public void setUnitActualCost(BigDecimal unitActualCost) {
        this.unitActualCost = unitActualCost;
    }

    public BigDecimal getActualCost() {
        return actualCost;
    }

    public void setActualCost(BigDecimal actualCost) {
        this.actualCost = actualCost;
    }

    public BigDecimal getTotalActualCost() {
        return totalActualCost;
    }

    public void setTotalActualCost(BigDecimal totalActualCost) {
        this.totalActualCost = totalActualCost;
    }

    public BigDecimal getDiffAmt() {
        return diffAmt;
    }

    public void setDiffAmt(BigDecimal diffAmt) {
        this.diffAmt = diffAmt;
    }
}
