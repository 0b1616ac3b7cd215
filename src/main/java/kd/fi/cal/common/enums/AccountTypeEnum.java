/*
 * Maps each valuation method to the one-letter code stored in the accounttype field, returned by
 * getValue.
 */
package kd.fi.cal.common.enums;

/**
 * 计价方法（accounttype 下拉值）
 */
public enum AccountTypeEnum {

    /** 月加权平均 */
    ADD_AVERAGE("A"),
    /** 移动加权平均 */
    MOVE_ADD_AVERAGE("B"),
    /** 先进先出 */
    FIN_FOUT("C"),
    /** 个别计价 */
    SPECIAL_ACCT("D"),
    /** 标准成本 */
    STANDARDCOST("E");

    private final String value;

    AccountTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
