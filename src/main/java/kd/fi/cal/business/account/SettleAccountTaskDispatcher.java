/*
 * For each selected row of the settle form, looks up the cost account's system-control entry and
 * current period, works out the target period and writes it into currentperiod when nothing
 * failed. Settling needs a next period and passing check items; this reuses CloseAccountFacade's
 * check and book-date routines, with the period end date as the cutoff. Reopening is refused at
 * the start period. Every processed row gets one log entry, whether it succeeds or fails. The
 * setters must be called before dispatch.
 */
package kd.fi.cal.business.account;

import java.util.Collections;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.PeriodHelper;

/**
 * 结账（反结账）：按结账界面（cal_settleaccount）选中行的成本账簿，把当前期间推进到下一期间（反结账退回上一期间），
 * 结账前同关账执行勾选的检查项，每个成本账簿写一条结账日志（cal_settleaccountlog）
 */
public class SettleAccountTaskDispatcher {

    /** 结账检查的稽核任务 */
    private static final long CHECK_TASK_ID = 1266490172376219648L;

    private final DynamicObject settleFormData;
    /**
     * Defaults to an empty array, so dispatch does nothing until the row indexes are set.
     */
    private int[] selectedRowIndexs = new int[0];
    private Long querySchemeId;
    /**
     * True means settle, false means reopen; writeLog also reads it for the operation code.
     */
    private boolean settleAccount = true;

    public SettleAccountTaskDispatcher(DynamicObject settleFormData) {
        this.settleFormData = settleFormData;
    }

    public void setSelectedRowIndexs(int[] selectedRowIndexs) {
        this.selectedRowIndexs = selectedRowIndexs;
    }

    public void setQuerySchemeId(Long querySchemeId) {
        this.querySchemeId = querySchemeId;
    }

    /**
     * @param settleAccount true 结账（默认），false 反结账
     */
    public void setSettleAccout(boolean settleAccount) {
        this.settleAccount = settleAccount;
    }

    /**
     * 同关账：检查项中不检查该状态（A 暂存、B 提交）的库存单据时为 true
     */
    public static Boolean isUpdateInvDate(DynamicObject formData, String status) {
        // Delegates to the close builder and boxes the result.
        return CloseAccountParamBuilder.isUpdateInvDate(formData, status);
    }

    /**
     * 逐个成本账簿结账（反结账），结果写入结账日志
     */
    public void dispatch() {
        DynamicObjectCollection rows = settleFormData.getDynamicObjectCollection("entryentity");
        for (int rowIndex : selectedRowIndexs) {
            DynamicObject costAccount = rows.get(rowIndex).getDynamicObject("costaccount");
            long costAccountId = costAccount.getLong("id");
            // The system-control entry serves both the start-period check and the store for
            // currentperiod.
            DynamicObject sysCtrlEntry = PeriodHelper.getSysCtrlEntity(costAccountId);
            DynamicObject period = PeriodHelper.getCurrentPeriod(costAccountId);
            DynamicObject target = null;
            String msg = null;
            // Without a current period nothing else runs, and the log row has a null period.
            if (period == null) {
                msg = ResManager.loadKDString("未找到成本账簿【%1$s】的当前期间，请检查核算期间设置", "SettleAccountTaskDispatcher_0",
                        "fi-cal-business");
            } else if (settleAccount) {
                target = PeriodHelper.getNextPeriod(period.getLong("id"));
                if (target == null) {
                    msg = ResManager.loadKDString("成本账簿【%1$s】没有下一期间，请先维护会计期间", "SettleAccountTaskDispatcher_1",
                            "fi-cal-business");
                } else {
                    // Check items run only after a next period is found, so a missing period never
                    // triggers book-date changes.
                    msg = runCheckItems(costAccount, period);
                }
            } else if (period.getLong("id") == sysCtrlEntry.getLong("startperiod.id")) {
                msg = ResManager.loadKDString("成本账簿【%1$s】当前期间为启用期间，不能反结账", "SettleAccountTaskDispatcher_2",
                        "fi-cal-business");
            } else {
                target = PeriodHelper.getPrePeriod(period.getLong("id"));
            }
            // The period is written only when a target exists and no message was set.
            if (target != null && msg == null) {
                sysCtrlEntry.set("currentperiod", target.getPkValue());
                // The entry is a child row, so its parent object is the one saved.
                SaveServiceHelper.save(new DynamicObject[]{(DynamicObject) sysCtrlEntry.getParent()});
            }
            // The message templates take the account name as %1$s, which is filled in here and not
            // where the message is chosen.
            writeLog(costAccount, period, msg == null ? null : String.format(msg, costAccount.getString("name")));
        }
    }

    /**
     * 同关账：执行勾选的检查项（账簿的核算组织与成本账簿），错误级别的有异常数据时返回原因；通过后，未检查状态的单据
     * 记账日期改为期间结束日期后一天
     */
    private String runCheckItems(DynamicObject costAccount, DynamicObject period) {
        long calOrgId = costAccount.getLong("calorg.id");
        // Unlike closing, the scope includes this cost account's id as well as its cal org.
        String msg = CloseAccountFacade.runCheckItems(CHECK_TASK_ID, CloseAccountParamBuilder.getCheckedEntries(settleFormData),
                new DataCheckParam(Collections.singletonList(calOrgId), Collections.singletonList(costAccount.getLong("id"))),
                ResManager.loadKDString("检查项【%1$s】有%2$s条异常数据，不能结账", "SettleAccountTaskDispatcher_3", "fi-cal-business"));
        if (msg == null) {
            // Runs only after the checks pass; the period end date acts as the close date, and the
            // owners come from the cost account.
            CloseAccountFacade.updateBookDate(CloseAccountParamBuilder.getUpdateBillStatus(settleFormData), period.getDate("enddate"),
                    calOrgId, AccountingSysHelper.getOwners(costAccount.getLong("id")));
        }
        return msg;
    }

    private void writeLog(DynamicObject costAccount, DynamicObject period, String msg) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("cal_settleaccountlog");
        log.set("costaccount", costAccount.getPkValue());
        log.set("calorg", costAccount.getLong("calorg.id"));
        // Period is null when no current period was found.
        log.set("period", period == null ? null : period.getPkValue());
        log.set("operation", settleAccount ? "A" : "B");
        log.set("result", msg == null ? "A" : "B");
        log.set("message", msg);
        log.set("queryscheme", querySchemeId);
        log.set("operator", RequestContext.get().getCurrUserId());
        log.set("optime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
