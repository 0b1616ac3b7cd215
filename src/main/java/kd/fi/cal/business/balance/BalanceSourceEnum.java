/*
 * Lists the balance update sources; each constant carries a string value equal to its own name,
 * which getValue returns.
 */
package kd.fi.cal.business.balance;

/**
 * 余额更新的来源（哪类业务改动了成本记录的成本）
 */
public enum BalanceSourceEnum {

    /** 入库汇总核算 */
    CAL_INCOST("CAL_INCOST"),
    /** 异常成本处理 */
    DEAL_ABNORMAL_COST("DEAL_ABNORMAL_COST"),
    /** 费用分摊 */
    FEE_DIVIDE("FEE_DIVIDE");

    private final String value;

    BalanceSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
