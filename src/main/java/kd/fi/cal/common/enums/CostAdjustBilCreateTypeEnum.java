/*
 * Maps each way a cost adjustment bill can be created to the letter stored in createtype, returned
 * by getValue.
 */
package kd.fi.cal.common.enums;

/**
 * 成本调整单（标准成本差异单）的单据生成方式（createtype 下拉值）
 */
public enum CostAdjustBilCreateTypeEnum {

    /** 手工录入 */
    HAND("A"),
    /** 引入 */
    HAND_IMPORT("B"),
    /** 标准成本变更 */
    STAND_CHANGE("C"),
    /** 期末余额出单 */
    END_BAL_BILL("D");

    private final String value;

    CostAdjustBilCreateTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
