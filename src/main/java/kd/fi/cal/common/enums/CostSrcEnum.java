/*
 * Holds the cost-source code written to a cost record entry when its cost comes from an expense
 * bill.
 */
package kd.fi.cal.common.enums;

/**
 * 成本记录分录的成本来源（t_cal_calcostrecordentry.fcostsrc）
 */
public enum CostSrcEnum {

    /** 费用单据（异常成本处理按费用单据更新） */
    EXPBILL("D");

    private final String value;

    CostSrcEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
