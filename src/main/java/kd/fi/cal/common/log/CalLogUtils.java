/*
 * Builds and stores cost-accounting business logs: buildCalAppLog fills a CalLogInfo with the
 * current user and time, and addLog turns it into a new cal_businesslog object and saves it.
 */
package kd.fi.cal.common.log;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 成本核算业务日志：记入 cal_businesslog
 */
public class CalLogUtils {

    private static final String LOG_ENTITY = "cal_businesslog";

    /**
     * 按业务对象、操作名称、操作描述和组织构造当前用户此刻的日志
     */
    public static CalLogInfo buildCalAppLog(String bizObj, String opName, String opDescription, long orgId) {
        // The user is taken from the current request context and the time from the platform time
        // service, not from the caller.
        return new CalLogInfo(bizObj, opName, opDescription, orgId, RequestContext.get().getCurrUserId(),
                TimeServiceHelper.now());
    }

    public static void addLog(CalLogInfo logInfo) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(LOG_ENTITY);
        log.set("bizobj", logInfo.getBizObj());
        log.set("opname", logInfo.getOpName());
        log.set("opdescription", logInfo.getOpDescription());
        // Org and user are set by their ids.
        log.set("org", logInfo.getOrgId());
        log.set("user", logInfo.getUserId());
        log.set("optime", logInfo.getOpTime());
        // Each call saves one log on its own, so logs are not batched.
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
