/*
 * Carries one summary row of the inbound summary calculation screen, linked to its detail rows
 * through the summary key. It holds the summed quantity, unit and total actual, material and
 * process cost, and optional per-sub-element costs. Every amount starts at zero. The setters store
 * whatever they are given, so no link between a unit cost and its total is enforced here.
 */
package kd.fi.cal.common.model;

import java.math.BigDecimal;
import java.util.List;

/**
 * 入库汇总核算界面的一行：汇总键、汇总数量与成本、录入的单位成本
 */
public class CalculateInParams {

    /** 汇总键，与明细行的 GATHERKEY 相同 */
    private String gatherID;
    /**
     * Summed base quantity of the detail rows under this key. Zero until set, so an untouched row
     * reads as zero rather than null.
     */
    private BigDecimal baseqty = BigDecimal.ZERO;
    /**
     * Unit and total pairs for actual, material and process cost. Each getter returns the value
     * last set and never derives one field from another.
     */
    private BigDecimal unitActualCost = BigDecimal.ZERO;
    private BigDecimal actualCost = BigDecimal.ZERO;
    private BigDecimal unitMaterialCost = BigDecimal.ZERO;
    private BigDecimal materialCost = BigDecimal.ZERO;
    private BigDecimal unitProcessCost = BigDecimal.ZERO;
    private BigDecimal processCost = BigDecimal.ZERO;
    /** 按要素核算时各子要素的成本，否则为 null */
    private List<CostSubElementInfo> subElementInfoList;

    public String getGatherID() {
        return gatherID;
    }

    public void setGatherID(String gatherID) {
        this.gatherID = gatherID;
    }

    public BigDecimal getBaseqty() {
        return baseqty;
    }

    public void setBaseqty(BigDecimal baseqty) {
        this.baseqty = baseqty;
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

    public BigDecimal getUnitMaterialCost() {
        return unitMaterialCost;
    }

    public void setUnitMaterialCost(BigDecimal unitMaterialCost) {
        this.unitMaterialCost = unitMaterialCost;
    }

    public BigDecimal getMaterialCost() {
        return materialCost;
    }

    public void setMaterialCost(BigDecimal materialCost) {
        this.materialCost = materialCost;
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

    public List<CostSubElementInfo> getSubElementInfoList() {
        return subElementInfoList;
    }

    public void setSubElementInfoList(List<CostSubElementInfo> subElementInfoList) {
        this.subElementInfoList = subElementInfoList;
    }
}
