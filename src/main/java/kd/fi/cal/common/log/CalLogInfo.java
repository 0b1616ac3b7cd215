/*
 * Holds the fields of one business log entry, fixed at construction. CalLogUtils.buildCalAppLog
 * fills it from the current request, and CalLogUtils.addLog writes it to the log entity field by
 * field.
 */
package kd.fi.cal.common.log;

import java.util.Date;

/**
 * 成本核算的一条业务日志
 */
public class CalLogInfo {

    private final String bizObj;
    private final String opName;
    private final String opDescription;
    /**
     * Org and user ids are primitive longs and cannot be null.
     */
    private final long orgId;
    private final long userId;
    /**
     * The Date is stored as passed, without a copy.
     */
    private final Date opTime;

    public CalLogInfo(String bizObj, String opName, String opDescription, long orgId, long userId, Date opTime) {
        this.bizObj = bizObj;
        this.opName = opName;
        this.opDescription = opDescription;
        this.orgId = orgId;
        this.userId = userId;
        this.opTime = opTime;
    }

    public String getBizObj() {
        return bizObj;
    }

    public String getOpName() {
        return opName;
    }

    public String getOpDescription() {
        return opDescription;
    }

    public long getOrgId() {
        return orgId;
    }

    public long getUserId() {
        return userId;
    }

    public Date getOpTime() {
        return opTime;
    }
}
