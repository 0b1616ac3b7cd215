/*
 * Maps each difference type of a cost adjustment bill to the letter stored in difftype; the codes
 * start at B.
 */
package kd.fi.cal.common.enums;

/**
 * 成本调整单差异类型（difftype 下拉值）
 */
public enum CostAdjustBillDiffTypeEnum {

    /** 正常成本（实际成本差异） */
    ACT_COST("B"),
    /** 标准成本变更差异 */
    STAND_CHANGE_DIFF("C"),
    /** 费用差异 */
    FEE_DIFF("D");

    private final String value;

    CostAdjustBillDiffTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
