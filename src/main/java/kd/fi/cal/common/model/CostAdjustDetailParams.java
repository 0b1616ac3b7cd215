/*
 * Holds one cost-element detail line of an adjustment entry: the amount, the entry it belongs to,
 * the element and sub-element, and a further amount field. Approval writes these lines into the
 * entry's element details.
 */
package kd.fi.cal.common.model;

import java.math.BigDecimal;

/**
 * 成本调整单（标准成本差异单）分录的要素明细参数：审核时按此写入分录的成本要素明细
 */
public class CostAdjustDetailParams {

    private BigDecimal adjustAmt;
    /**
     * Primitive long, so an unset entry id reads as 0. The element ids below are boxed and read as
     * null instead.
     */
    private long entryid;
    private Long costElementId;
    private Long costSubElementId;
    private BigDecimal ddiff_k;

    public BigDecimal getAdjustAmt() {
        return adjustAmt;
    }

    public void setAdjustAmt(BigDecimal adjustAmt) {
        this.adjustAmt = adjustAmt;
    }

    public long getEntryid() {
        return entryid;
    }

    public void setEntryid(long entryid) {
        this.entryid = entryid;
    }

    public Long getCostElementId() {
        return costElementId;
    }

    public void setCostElementId(Long costElementId) {
        this.costElementId = costElementId;
    }

    public Long getCostSubElementId() {
        return costSubElementId;
    }

    public void setCostSubElementId(Long costSubElementId) {
        this.costSubElementId = costSubElementId;
    }

    public BigDecimal getDdiff_k() {
        return ddiff_k;
    }

    public void setDdiff_k(BigDecimal ddiff_k) {
        this.ddiff_k = ddiff_k;
    }
}
