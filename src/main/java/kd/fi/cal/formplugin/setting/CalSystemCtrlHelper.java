/*
 * Shared constants for the page parameters and cache keys of the batch period setting page, plus a
 * helper for writing operation logs.
 */
package kd.fi.cal.formplugin.setting;

import kd.bos.context.RequestContext;
import kd.fi.cal.common.log.CalLogUtils;

/**
 * 核算期间设置：批量设置界面的页面参数与缓存键，及操作日志
 */
public class CalSystemCtrlHelper {

    /** 列表传入的成本账簿（首次快照），也是批量设置界面的页面缓存键 */
    public static final String PAGE_PARAM_FIRST_SNAPSHOT = "cal_sysctrl_first_snapshot";
    /** 批量设置界面当前可设置的成本账簿 */
    public static final String PAGE_PARAM_COSTACCOUNT = "cal_sysctrl_costaccount";
    /** 批量设置界面已设置过的期间类型（标示不是首次设置） */
    public static final String PAGE_PARAM_INIT_PERIOD_TYPE = "cal_sysctrl_init_periodtype";

    /**
     * 记录业务对象的操作日志（当前用户、当前组织）
     */
    public void addSystemLog(String entityNumber, String opName, String message) {
        // The log is tied to the organization id of the current request context, so it needs a
        // thread on which a context has been set.
        CalLogUtils.addLog(CalLogUtils.buildCalAppLog(entityNumber, opName, message, RequestContext.get().getOrgId()));
    }
}
