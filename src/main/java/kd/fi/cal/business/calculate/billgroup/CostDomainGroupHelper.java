/*
 * Maintains cost domain group rows (cal_costdomaingroup), keyed by accounting bill id. Insertion
 * first deletes the existing rows for the bills. It then looks up the group bill record that holds
 * each bill, and writes one row per bill returned by
 * BillGroupRelationHelper.groupCalBillsByBizBill, linking the bill, its cost account and that
 * record. Deletion removes rows by bill id alone, whatever their cost account.
 */
package kd.fi.cal.business.calculate.billgroup;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 业务组成本域（cal_costdomaingroup）：已审核的出入库核算单所在的成组记录及其成本账簿
 */
public class CostDomainGroupHelper {

    private static final String DOMAIN_GROUP = "cal_costdomaingroup";

    /**
     * 新增（已有则替换）核算单的成本域成组；costAccountId 不为空时只处理该成本账簿的核算单
     */
    public void insertAndUpdateCostDomainGroup(Set<Long> calBillIds, Long costAccountId) {
        QFilter filter = new QFilter("id", "in", calBillIds);
        QFilter delFilter = new QFilter("calbillid", "in", calBillIds);
        // Both filters get the same cost account condition, so only that account's rows are
        // replaced and rows of other accounts for the same bills stay.
        if (costAccountId != null) {
            filter.and("costaccount", "=", costAccountId);
            delFilter.and("costaccount", "=", costAccountId);
        }
        DeleteServiceHelper.delete(DOMAIN_GROUP, delFilter.toArray());
        // Maps accounting bill id to the id of the cal_groupbillrecord whose entry holds it; if a
        // bill sits in several records the last row read wins, and a bill in none gets a null
        // grouprecordid.
        Map<Long, Long> recordIdMap = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("cal_groupbillrecord", "id,entryentity.billid billid",
                new QFilter("entryentity.billid", "in", calBillIds).toArray())) {
            recordIdMap.put(row.getLong("billid"), row.getLong("id"));
        }
        for (List<DynamicObject> calBills : BillGroupRelationHelper.groupCalBillsByBizBill(filter).values()) {
            for (DynamicObject calBill : calBills) {
                DynamicObject group = BusinessDataServiceHelper.newDynamicObject(DOMAIN_GROUP);
                group.set("calbillid", calBill.getLong("id"));
                group.set("costaccount", calBill.getLong("costaccount"));
                group.set("grouprecordid", recordIdMap.get(calBill.getLong("id")));
                SaveServiceHelper.save(new DynamicObject[]{group});
            }
        }
    }

    /**
     * 核算单移出成本域成组
     */
    public void deleteAndUpdateCostDomainGroup(Set<Long> calBillIds) {
        DeleteServiceHelper.delete(DOMAIN_GROUP, new QFilter("calbillid", "in", calBillIds).toArray());
    }
}
