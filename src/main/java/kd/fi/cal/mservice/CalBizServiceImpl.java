/*
 * Syncs business-document actions to their cost records. Only AUDIT with a non-empty array is
 * handled; any other action returns null at once. For an audit, missing cost records are created
 * first, then the submitted (B) records of the bills are loaded. Those without a negative unit
 * actual cost entry are set to C and saved, and bills left with no submitted record are reported.
 * Audited records are then posted to balances through the new or old balance model. The result
 * maps bill id to reason, or is null when there are no errors.
 */
package kd.fi.cal.mservice;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cal.business.balance.BalanceCalculator;
import kd.fi.cal.business.balance.BalanceOpInvoker;
import kd.fi.cal.business.balance.BalanceSourceEnum;
import kd.fi.cal.business.service.CostRecordCreator;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.helper.CalBalanceModelHelper;

/**
 * 成本核算的业务同步服务（fi/cal CalBizService）：业务单据的动作同步到其成本记录。
 * 审核（AUDIT）：尚无成本记录的业务单据先按核算单据规则生成，再把已提交（B）的成本记录审核，并计入余额；不能审核的单据返回原因
 */
public class CalBizServiceImpl {

    /**
     * @param action 业务动作（ActionEnum 的值）
     * @param params 附加参数（type：余额更新来源 BalanceSourceEnum 的值），可为 null
     * @param bills  业务单据
     * @return 业务单据 id → 失败原因；全部成功时为 null
     */
    public Map<Long, String> doServiceSync(String action, Map<String, Object> params, DynamicObject[] bills) {
        if (!ActionEnum.AUDIT.getValue().equals(action) || bills.length == 0) {
            return null;
        }
        // This runs before the load below so that any submitted records it creates are picked up.
        new CostRecordCreator().createMissing(bills);
        Map<Long, DynamicObject> billMap = new HashMap<>(bills.length);
        for (DynamicObject bill : bills) {
            billMap.put(bill.getLong("id"), bill);
        }
        QFilter filter = new QFilter("bizbillid", "in", billMap.keySet());
        filter.and("billstatus", "=", "B");
        DynamicObject[] records = BusinessDataServiceHelper.load("cal_costrecord", "id,bizbillid,billstatus",
            filter.toArray());
        Set<Long> negative = new HashSet<>(16);
        // Same filter plus an entry-level condition: a record id is returned if any of its entries
        // has a negative unit actual cost, and that whole record is skipped.
        for (DynamicObject row : QueryServiceHelper.query("cal_costrecord", "id", new QFilter[]{filter,
                new QFilter("entry.unitactualcost", "<", 0)})) {
            negative.add(row.getLong("id"));
        }
        Map<Long, String> errors = new HashMap<>(16);
        Set<Long> audited = new HashSet<>(16);
        for (DynamicObject record : records) {
            if (negative.contains(record.getLong("id"))) {
                errors.put(record.getLong("bizbillid"), ResManager.loadKDString("成本记录存在单位实际成本小于0的分录，不能审核",
                    "CalBizServiceImpl_0", "fi-cal-mservice"));
                continue;
            }
            // This only changes memory; the save below persists it, together with the skipped
            // records, which are left unchanged.
            record.set("billstatus", "C");
            audited.add(record.getLong("id"));
        }
        SaveServiceHelper.save(records);
        for (Long billId : billMap.keySet()) {
            // A bill with several records can be partly audited. For example, with R1 negative and
            // R2 clean, R2 is audited and the bill is still reported with the negative-cost
            // reason.
            if (!errors.containsKey(billId) && !hasRecord(records, billId)) {
                errors.put(billId, ResManager.loadKDString("没有待审核的成本记录", "CalBizServiceImpl_1", "fi-cal-mservice"));
            }
        }
        // Balances are updated only for the audited ids, after their status has been saved.
        updateBalance(audited, getSource(params));
        return errors.isEmpty() ? null : errors;
    }

    /**
     * 批量同步：每项为 {动作, 参数, 业务单据}
     */
    public void doServiceSync(List<Object[]> syncParams) {
        for (Object[] param : syncParams) {
            // Each item is cast to action, params and bills; the result map of each call is not
            // returned.
            doServiceSync((String) param[0], (Map<String, Object>) param[1], (DynamicObject[]) param[2]);
        }
    }

    private static boolean hasRecord(DynamicObject[] records, Long billId) {
        for (DynamicObject record : records) {
            if (record.getLong("bizbillid") == billId) {
                return true;
            }
        }
        return false;
    }

    private static BalanceSourceEnum getSource(Map<String, Object> params) {
        // A missing or unknown type falls back to DEAL_ABNORMAL_COST.
        Object type = params == null ? null : params.get("type");
        for (BalanceSourceEnum source : BalanceSourceEnum.values()) {
            if (source.getValue().equals(type)) {
                return source;
            }
        }
        return BalanceSourceEnum.DEAL_ABNORMAL_COST;
    }

    private static void updateBalance(Set<Long> recordIds, BalanceSourceEnum source) {
        if (recordIds.isEmpty()) {
            return;
        }
        // The new balance model is driven by record ids; the old calculator needs entry ids,
        // gathered below.
        if (CalBalanceModelHelper.isNewBalance()) {
            new BalanceOpInvoker().invokeCostRecordUpdateBalOp(recordIds, source);
            return;
        }
        Set<Object> entryIds = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("cal_costrecord", "entry.id entryid",
                new QFilter("id", "in", recordIds).toArray())) {
            entryIds.add(row.get("entryid"));
        }
        new BalanceCalculator().updateBalance4Others(entryIds.toArray(), source);
    }
}
