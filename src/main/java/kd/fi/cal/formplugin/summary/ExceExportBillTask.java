/*
 * Saves the cost adjustment bills built on the page and links each one to the balance it was made
 * for, then notifies the requesting user. Under a distributed lock per calorg and cost account, it
 * first rejects the run if the given balances are already linked to a bill in the current period.
 * It then rebuilds the bills from JSON, assigns the current period, and saves the bills and the
 * link rows in one new transaction. The message starts as the success text. Any runtime exception
 * inside the try replaces it with the error text before being rethrown, and finally sends it in
 * either case.
 */
package kd.fi.cal.formplugin.summary;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.message.api.MessageChannels;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.PeriodHelper;

/**
 * 期末余额异常汇总出单（后台任务）：保存界面生成的成本调整单，并记下余额与调整单的关系（cal_balance_costadjust），
 * 完成后给用户发消息
 */
public class ExceExportBillTask extends AbstractTask {

    private static final String DLOCK_KEY = "fi-cal-excebalancesumlist";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
        // A missing or non-numeric id throws here, before the try, so no message is sent for that
        // failure.
        long userId = Long.parseLong(paramMap.get("userId").toString());
        long calorgId = Long.parseLong(paramMap.get("calorgId").toString());
        long costaccountId = Long.parseLong(paramMap.get("costaccountId").toString());
        MessageInfo msgInfo = new MessageInfo();
        List<Long> userList = new ArrayList<>(1);
        userList.add(userId);
        msgInfo.setUserIds(userList);
        msgInfo.setNotifyType(MessageChannels.MC.getNumber());
        msgInfo.setTitle(ResManager.loadKDString("期末余额汇报表", "ExceExportBillTask_3", "fi-cal-formplugin"));
        DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", "id,name", new QFilter("id", "=", costaccountId).toArray());
        // This success text stays unless the catch below replaces it.
        msgInfo.setContent(String.format(ResManager.loadKDString("成本账簿【%1$s】出单全部成功", "ExceExportBillTask_1", "fi-cal-formplugin"), costAccount.getString("name")));
        // tryLock does not wait: a second export for the same organization and cost account fails
        // at once. try-with-resources releases the lock.
        try (DLock lock = DLock.create(DLOCK_KEY + calorgId + costaccountId, "fi-cal-excebalancesumlist-exportbill")) {
            if (!lock.tryLock()) {
                throw new KDBizException(ResManager.loadKDString("正在进行出单操作，请稍后再试", "ExceExportBillTask_4", "fi-cal-formplugin"));
            }
            DynamicObject period = PeriodHelper.getCurrentPeriod(costaccountId);
            List<?> balanceids = (List<?>) paramMap.get("balanceids");
            // This guards against exporting twice. It collects the bills already linked to any of
            // these balances, and only those in the current period block the run, so links to
            // bills of earlier periods do not stop it.
            QFilter exportedFilter = new QFilter("id", "in", adjustBillIds(balanceids)).and("period", "=", period.getPkValue());
            if (QueryServiceHelper.exists("cal_costadjustbill", exportedFilter.toArray())) {
                throw new KDBizException(ResManager.loadKDString("出单失败：数据已出单请刷新后再操作", "ExceExportBillTask_6", "fi-cal-formplugin"));
            }
            List<DynamicObject> bills = new ArrayList<>(4);
            // Each map is one bill header. setValues skips list values, so entryentity is copied
            // row by row below.
            for (Map<?, ?> billMap : SerializationUtils.fromJsonStringToList((String) paramMap.get("costAdjustBillList"), Map.class)) {
                DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cal_costadjustbill");
                setValues(bill, billMap);
                bill.set("period", period);
                for (Object rowMap : (List<?>) billMap.get("entryentity")) {
                    setValues(bill.getDynamicObjectCollection("entryentity").addNew(), (Map<?, ?>) rowMap);
                }
                bills.add(bill);
            }
            // requiresNew makes both saves commit or roll back together, separately from any outer
            // transaction. On failure it marks the rollback and rethrows with the original
            // message.
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
                    // The links are built only after the bills are saved, since they read each
                    // bill's primary key and billno.
                    SaveServiceHelper.save(createBalanceCostAdjusts(bills, (String) paramMap.get("balanceCostAdjustBillList")));
                } catch (Exception ex) {
                    tx.markRollback();
                    throw new KDBizException(ex.getMessage());
                }
            }
        } catch (RuntimeException e) {
            msgInfo.setContent(e.getMessage() != null ? e.getMessage() : e.toString());
            throw e;
        } finally {
            MessageCenterServiceHelper.sendMessage(msgInfo);
        }
    }

    /** 余额已关联的调整单 */
    private List<Long> adjustBillIds(List<?> balanceids) {
        List<Long> ids = new ArrayList<>(16);
        // The result can hold the same bill id more than once when one bill covers several
        // balances; that does not affect the exists check.
        QueryServiceHelper.query("cal_balance_costadjust", "costadjustbillid", new QFilter("balanceid", "in", balanceids).toArray())
                .forEach(row -> ids.add(row.getLong("costadjustbillid")));
        return ids;
    }

    private static void setValues(DynamicObject obj, Map<?, ?> values) {
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            // Only keys that are properties of the object and not lists are set; unknown keys are
            // silently ignored.
            if (!(entry.getValue() instanceof List) && obj.containsProperty((String) entry.getKey())) {
                obj.set((String) entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * 余额与调整单的关系：余额的维度与调整金额对上的（未被占用的）调整单分录即为该余额生成的分录
     */
    private DynamicObject[] createBalanceCostAdjusts(List<DynamicObject> bills, String balanceCostAdjustJson) {
        // The balance entity is chosen by the active balance model, so the dimension fields are
        // read from the matching balance.
        String balName = CalBalanceModelHelper.isNewBalance() ? "cal_bal" : "cal_balance";
        List<String> dims = new ArrayList<>(CalBalanceModelHelper.getDimField());
        List<DynamicObject> used = new ArrayList<>(16);
        List<DynamicObject> result = new ArrayList<>(16);
        // For each balance, the first unused entry across the bills, in order, becomes its entry.
        // The entry needs an equal adjustamt (compareTo, so 5.0 equals 5.00) and the same
        // dimensions. used makes two balances with the same dimensions and amount map to different
        // entries. A balance with no match gets no link row.
        for (Map<?, ?> map : SerializationUtils.fromJsonStringToList(balanceCostAdjustJson, Map.class)) {
            long balanceId = Long.parseLong(map.get("balanceid").toString());
            BigDecimal adjustamt = new BigDecimal(map.get("adjustamt").toString());
            DynamicObject balance = BusinessDataServiceHelper.loadSingle(balanceId, balName);
            match:
            for (DynamicObject bill : bills) {
                for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                    if (!used.contains(entry) && entry.getBigDecimal("adjustamt").compareTo(adjustamt) == 0 && sameDims(entry, balance, dims)) {
                        used.add(entry);
                        DynamicObject link = BusinessDataServiceHelper.newDynamicObject("cal_balance_costadjust");
                        link.set("balanceid", balanceId);
                        link.set("costadjustbillid", bill.getPkValue());
                        link.set("costadjustbillno", bill.getString("billno"));
                        link.set("adjustamt", adjustamt);
                        result.add(link);
                        break match;
                    }
                }
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    private static boolean sameDims(DynamicObject entry, DynamicObject balance, List<String> dims) {
        for (String dim : dims) {
            // Dimensions are compared as strings after normalizing, so reference fields are
            // compared through getString.
            if (!norm(entry.getString(dim)).equals(norm(balance.getString(dim)))) {
                return false;
            }
        }
        return true;
    }

    /** 空值、空串、0 都是没有值 */
    private static String norm(String value) {
        // For example, an entry dimension read as null and a balance dimension read as "0" both
        // become "" and count as equal.
        return value == null || "0".equals(value) ? "" : value;
    }
}
