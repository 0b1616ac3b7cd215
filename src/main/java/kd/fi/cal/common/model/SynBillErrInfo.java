/*
 * Holds a single immutable error message for bill processing.
 */
package kd.fi.cal.common.model;

/**
 * 单据处理时的错误信息
 */
public class SynBillErrInfo {

    private final String errorMsg;

    public SynBillErrInfo(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
