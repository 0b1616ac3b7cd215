/*
 * Holds the app number, book, period and org for one reconciliation request, plus a flag marking
 * initialisation reconciliation.
 */
package kd.fi.cal.business.account;

/**
 * 对账服务（fi/frm ReconciliationService）的参数：按应用、账簿、期间与组织对账
 */
public class ReconciliationParam {

    private Long periodId;
    private String appNumber;
    private Long bizBookId;
    private Long orgId;
    /**
     * Defaults to false, so a request counts as ordinary period reconciliation unless
     * setInit(true) is called.
     */
    private boolean init;

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
    }

    public Long getBizBookId() {
        return bizBookId;
    }

    public void setBizBookId(Long bizBookId) {
        this.bizBookId = bizBookId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    /** 是否为初始化对账（结束初始化时） */
    public boolean isInit() {
        return init;
    }

    public void setInit(boolean init) {
        this.init = init;
    }
}
