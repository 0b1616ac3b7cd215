/*
 * Keeps split cost records in step with payable and receivable write-off records. An unwrite-off
 * deletes every split cost record whose entries reference any of the given write-off ids. A
 * write-off calls writeOff once per write-off record to create one split record, and any other
 * action throws. A write-off already present on a cost record is skipped, so repeating the call
 * does not create a duplicate. Errors are keyed by write-off id; the map is empty on success and
 * always empty for unwrite-off.
 */
package kd.fi.cal.mservice;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.helper.PeriodHelper;

/**
 * 存货核算的核销服务（fi/cal CalCheckService）：应付/应收核销记录核销时按主单的成本记录拆分生成核销成本记录，反核销时删除之
 */
public class CalCheckServiceImpl {

    private static final String COST_RECORD = "cal_costrecord";

    /**
     * @param action        核销动作（ActionEnum 的值）
     * @param params        未用
     * @param verifyRecords 核销记录（反核销只需 id）
     * @return 核销记录 id → 失败原因
     */
    public Map<Long, String> doService(String action, Map<String, Object> params, DynamicObject[] verifyRecords) {
        Map<Long, String> errors = new HashMap<>(16);
        if (ActionEnum.PUR_UN_WRITEOFF.getValue().equals(action) || ActionEnum.SALE_UN_WRITEOFF.getValue().equals(action)) {
            Set<Object> wfIds = new HashSet<>(16);
            for (DynamicObject verifyRecord : verifyRecords) {
                wfIds.add(verifyRecord.getPkValue());
            }
            // Only records flagged issplitcreate are deleted, so the source cost records are never
            // removed by this path.
            DeleteServiceHelper.delete(COST_RECORD, new QFilter[]{new QFilter("issplitcreate", "=", Boolean.TRUE),
                    new QFilter("entry.writeoffid", "in", wfIds)});
        } else if (ActionEnum.PUR_WRITEOFF.getValue().equals(action) || ActionEnum.SALE_WRITEOFF.getValue().equals(action)) {
            for (DynamicObject verifyRecord : verifyRecords) {
                // Only PUR_WRITEOFF takes the purchase branch; SALE_WRITEOFF takes the sales one.
                String error = writeOff(verifyRecord, ActionEnum.PUR_WRITEOFF.getValue().equals(action));
                if (error != null) {
                    errors.put(verifyRecord.getLong("id"), error);
                }
            }
        } else {
            throw new KDBizException(String.format(ResManager.loadKDString("不支持的核销动作：%s", "CalCheckServiceImpl_0",
                    "fi-cal-business"), action));
        }
        return errors;
    }

    /**
     * 一条核销记录生成一张拆分的核销成本记录：采购核销补记核销金额与原单位成本之差（数量为 0），销售核销按原单位成本结转核销数量
     */
    private String writeOff(DynamicObject verifyRecord, boolean isPurchase) {
        long wfId = verifyRecord.getLong("id");
        // An existing cost record carrying this writeoffid means it was already processed; return
        // null counts it as success.
        if (QueryServiceHelper.exists(COST_RECORD, new QFilter("entry.writeoffid", "=", wfId).toArray())) {
            return null;
        }
        QFilter filter = new QFilter("bizbillid", "=", verifyRecord.getLong("billid"));
        filter.and("issplitcreate", "=", Boolean.FALSE);
        filter.and("ischargeoff", "=", Boolean.FALSE);
        // The source is the business bill's original record, neither split nor charged off.
        DynamicObject srcRecord = BusinessDataServiceHelper.loadSingle(COST_RECORD, null, filter.toArray());
        DynamicObject srcEntry = null;
        if (srcRecord != null) {
            for (DynamicObject entry : srcRecord.getDynamicObjectCollection("entry")) {
                // If several entries share the bill entry id, the last one wins.
                if (entry.getLong("bizbillentryid") == verifyRecord.getLong("billentryid")) {
                    srcEntry = entry;
                }
            }
        }
        if (srcEntry == null) {
            return String.format(ResManager.loadKDString("单据%s尚未生成成本记录。", "CalCheckServiceImpl_1", "fi-cal-business"),
                    verifyRecord.getString("billno"));
        }
        // Quantity and amount are summed over all entries of the write-off record; for example,
        // entries of 3 and 2 give qty 5.
        BigDecimal qty = BigDecimal.ZERO;
        BigDecimal amount = BigDecimal.ZERO;
        for (DynamicObject verifyEntry : verifyRecord.getDynamicObjectCollection("entry")) {
            qty = qty.add(verifyEntry.getBigDecimal("e_verifyqty"));
            amount = amount.add(verifyEntry.getBigDecimal("e_verifyamount"));
        }
        // This is the cost at the source unit cost: unit 10 × qty 5 = 50.
        BigDecimal cost = srcEntry.getBigDecimal("unitactualcost").multiply(qty);
        DynamicObject record = (DynamicObject) OrmUtils.clone(srcRecord, srcRecord.getDynamicObjectType(), true, true);
        DynamicObjectCollection entries = record.getDynamicObjectCollection("entry");
        // The clone keeps only entries for this bill entry; at least one stays because srcEntry
        // matched it, so get(0) below has a row.
        entries.removeIf(entry -> entry.getLong("bizbillentryid") != verifyRecord.getLong("billentryid"));
        Date date = verifyRecord.getDate("billdate");
        record.set("issplitcreate", Boolean.TRUE);
        record.set("writeoffstatus", "A");
        // The split record is created already audited, with writeoffstatus A, and dated on the
        // write-off date. Its writeoffperiod is looked up for that date in the source's cost
        // account.
        record.set("billstatus", "C");
        record.set("bizdate", date);
        record.set("bookdate", date);
        record.set("writeoffdate", date);
        record.set("writeoffperiod", PeriodHelper.getPeriodByDate(date, srcRecord.getLong("costaccount_id")));
        DynamicObject entry = entries.get(0);
        entry.set("writeoffid", wfId);
        // The ancestor ids link the split entry back to the source record and entry.
        entry.set("ancestorbillid", srcRecord.getPkValue());
        entry.set("ancestorentryid", srcEntry.getPkValue());
        // Purchase: qty 0, unit 0, actualcost = amount − cost; with amount 54 and cost 50 that is
        // 4. Sales: qty 5, unit 10, actualcost 50, and the amount is not used.
        entry.set("baseqty", isPurchase ? BigDecimal.ZERO : qty);
        entry.set("unitactualcost", isPurchase ? BigDecimal.ZERO : srcEntry.getBigDecimal("unitactualcost"));
        entry.set("actualcost", isPurchase ? amount.subtract(cost) : cost);
        SaveServiceHelper.save(new DynamicObject[]{record});
        return null;
    }
}
