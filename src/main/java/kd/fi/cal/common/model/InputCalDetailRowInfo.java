/*
 * Carries one cost-record detail row of the inbound summary calculation. It holds identifiers for
 * the row, its bill, cost account, business entry and material, plus a voucher flag and quantity
 * and cost amounts. The gatherID ties the row to the summary row with the same key. Amounts start
 * at zero and ids stay null until set.
 */
package kd.fi.cal.common.model;

import java.math.BigDecimal;

/**
 * 入库汇总核算的一条成本记录明细（成本记录分录的数量、成本与所属汇总键）
 */
public class InputCalDetailRowInfo {

    /**
     * Boxed ids stay null until set.
     */
    private Long id;
    /**
     * Entry id kept as text, unlike the numeric bizEntryId below.
     */
    private String entryID;
    private String billNo;
    private String billTypeNum;
    /**
     * Summary key. Rows sharing it belong to the summary row whose gatherID matches.
     */
    private String gatherID;
    private Long costAccountId;
    private Long bizEntryId;
    private Long material;
    /**
     * Primitive boolean, so it reads false until set.
     */
    private boolean voucher;
    /**
     * Quantity and cost amounts start at zero, so summing rows needs no null checks unless a
     * setter stores null.
     */
    private BigDecimal baseQty = BigDecimal.ZERO;
    private BigDecimal fee = BigDecimal.ZERO;
    private BigDecimal unitProcessCost = BigDecimal.ZERO;
    private BigDecimal processCost = BigDecimal.ZERO;
    private BigDecimal resource = BigDecimal.ZERO;
    private BigDecimal manufactureCost = BigDecimal.ZERO;
    /**
     * Stored on its own. The class does not update it when the other amounts change.
     */
    private BigDecimal oldActualCost = BigDecimal.ZERO;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getEntryID() {
        return entryID;
    }

    public void setEntryID(String entryID) {
        this.entryID = entryID;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getBillTypeNum() {
        return billTypeNum;
    }

    public void setBillTypeNum(String billTypeNum) {
        this.billTypeNum = billTypeNum;
    }

    public String getGatherID() {
        return gatherID;
    }

    public void setGatherID(String gatherID) {
        this.gatherID = gatherID;
    }

    public Long getCostAccountId() {
        return costAccountId;
    }

    public void setCostAccountId(Long costAccountId) {
        this.costAccountId = costAccountId;
    }

    public Long getBizEntryId() {
        return bizEntryId;
    }

    public void setBizEntryId(Long bizEntryId) {
        this.bizEntryId = bizEntryId;
    }

    public Long getMaterial() {
        return material;
    }

    public void setMaterial(Long material) {
        this.material = material;
    }

    public boolean isVoucher() {
        return voucher;
    }

    public void setVoucher(boolean voucher) {
        this.voucher = voucher;
    }

    public BigDecimal getBaseQty() {
        return baseQty;
    }

    public void setBaseQty(BigDecimal baseQty) {
        this.baseQty = baseQty;
    }

    public BigDecimal getFee() {
        return fee;
    }

    public void setFee(BigDecimal fee) {
        this.fee = fee;
    }

    public BigDecimal getUnitProcessCost() {
        return unitProcessCost;
    }

    public void setUnitProcessCost(BigDecimal unitProcessCost) {
        this.unitProcessCost = unitProcessCost;
    }

    public BigDecimal getProcessCost() {
        return processCost;
    }

    public void setProcessCost(BigDecimal processCost) {
        this.processCost = processCost;
    }

    public BigDecimal getResource() {
        return resource;
    }

    public void setResource(BigDecimal resource) {
        this.resource = resource;
    }

    public BigDecimal getManufactureCost() {
        return manufactureCost;
    }

    public void setManufactureCost(BigDecimal manufactureCost) {
        this.manufactureCost = manufactureCost;
    }

    public BigDecimal getOldActualCost() {
        return oldActualCost;
    }

    public void setOldActualCost(BigDecimal oldActualCost) {
        this.oldActualCost = oldActualCost;
    }
}
