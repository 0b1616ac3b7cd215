/*
 * Lists the business actions passed to the cost accounting services; each constant's value equals
 * its own name, so getValue and name() give the same string.
 */
package kd.fi.cal.common.enums;

/**
 * 同步到成本核算的业务动作（CalBizService / CalCheckService 的动作参数）
 */
public enum ActionEnum {

    /** 审核 */
    AUDIT("AUDIT"),
    /** 采购核销 */
    PUR_WRITEOFF("PUR_WRITEOFF"),
    /** 销售核销 */
    SALE_WRITEOFF("SALE_WRITEOFF"),
    /** 采购反核销 */
    PUR_UN_WRITEOFF("PUR_UN_WRITEOFF"),
    /** 销售反核销 */
    SALE_UN_WRITEOFF("SALE_UN_WRITEOFF");

    private final String value;

    ActionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
