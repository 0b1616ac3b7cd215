/*
 * Maps the discharge-type codes other than "B" to their display descriptions. Each constant pairs
 * the stored code with a fixed label and has no other behaviour.
 */
package kd.fi.cal.common.enums;

/**
 * 暂估冲回方式（系统参数 dischargetype 中 "B" 之外的取值）
 */
public enum DischargeTypeEnum {

    /** 单到冲回 */
    BILLCOMECLEAR("A", "单到冲回"),
    /** 不冲回 */
    UNCLEAR("C", "不冲回");

    private final String value;
    private final String desc;

    DischargeTypeEnum(String value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public String getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }
}
