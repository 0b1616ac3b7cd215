/*
 * Reverses cost records produced from write-off records. Records linked through entry.writeoffid
 * are cloned into charge-off records with negated quantity and cost, and the originals are flagged
 * as charged off. Originals and reversals are saved in one call.
 */
package kd.fi.cal.chargeoff;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 成本记录冲销：核销记录被反写（已冲销）后，冲销其生成的成本记录
 */
public class CalChargeOffHelper {

    /**
     * 对核销记录生成且尚未冲销的成本记录各生成一张数量金额取反的冲销记录（ischargeoff，分录 srcbillid 指向原记录），
     * 原记录标记为已冲销（ischargeoffed）
     */
    public void autoInvokeCharge(List<DynamicObject> verifyRecords, String verifyEntity) {
        Set<Object> wfIds = new HashSet<>(16);
        for (DynamicObject verifyRecord : verifyRecords) {
            wfIds.add(verifyRecord.getPkValue());
        }
        QFilter filter = new QFilter("entry.writeoffid", "in", wfIds);
        // The ap_verifyrecord entity selects inbound (IN) cost records; any other verification
        // entity selects outbound (OUT) ones.
        filter.and("calbilltype", "=", "ap_verifyrecord".equals(verifyEntity) ? "IN" : "OUT");
        filter.and("issplitcreate", "=", Boolean.TRUE);
        // Only split-created records that are neither charge-off records nor already charged off
        // qualify, so a second run on the same write-offs creates no second reversal.
        filter.and("ischargeoff", "=", Boolean.FALSE);
        filter.and("ischargeoffed", "=", Boolean.FALSE);
        List<DynamicObject> saveRecords = new ArrayList<>(16);
        for (DynamicObject costRecord : BusinessDataServiceHelper.load("cal_costrecord", null, filter.toArray())) {
            // The charge-off record starts as a clone of the original, so its header and entry
            // fields match the original before the flag and the negation are applied.
            DynamicObject chargeRecord = (DynamicObject) OrmUtils.clone(costRecord, costRecord.getDynamicObjectType(), true, true);
            chargeRecord.set("ischargeoff", Boolean.TRUE);
            for (DynamicObject entry : chargeRecord.getDynamicObjectCollection("entry")) {
                entry.set("srcbillid", costRecord.getPkValue());
                // Only baseqty and actualcost are negated; for example, 5 units costing 100 become
                // -5 and -100.
                entry.set("baseqty", entry.getBigDecimal("baseqty").negate());
                entry.set("actualcost", entry.getBigDecimal("actualcost").negate());
            }
            costRecord.set("ischargeoffed", Boolean.TRUE);
            saveRecords.add(costRecord);
            saveRecords.add(chargeRecord);
        }
        // Each original is saved together with its reversal in the same call.
        SaveServiceHelper.save(saveRecords.toArray(new DynamicObject[0]));
    }
}
