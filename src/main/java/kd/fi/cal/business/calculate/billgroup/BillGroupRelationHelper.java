package kd.fi.cal.business.calculate.billgroup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 成组关系：同一业务单据生成的出入库核算单为一组，每组一条单据成组记录（cal_groupbillrecord）
 * 与一条单据级成组记录（cal_account_grouprecord）
 */
public class BillGroupRelationHelper {

    private static final String CALBILL_FIELDS = "id,billstatus,bizbillid,bizbillno,bookdate,costaccount,bizentityobject";

    private final Set<Long> createBizBillIds = new HashSet<>(16);

    /**
     * 为过滤出的出入库核算单建立成组关系
     */
    public void createRelations(QFilter calBillFilter) {
        // One record pair per business bill; the map key is the business bill id shared by all cal
        // bills in the group.
        for (Map.Entry<Long, List<DynamicObject>> group : groupCalBillsByBizBill(calBillFilter).entrySet()) {
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject("cal_groupbillrecord");
            DynamicObject accountRecord = BusinessDataServiceHelper.newDynamicObject("cal_account_grouprecord");
            for (DynamicObject calBill : group.getValue()) {
                DynamicObject entry = record.getDynamicObjectCollection("entryentity").addNew();
                entry.set("bizbillid", group.getKey());
                entry.set("billno", calBill.getString("bizbillno"));
                entry.set("bookdate", calBill.getDate("bookdate"));
                entry.set("billid", calBill.getLong("id"));
                accountRecord.getDynamicObjectCollection("entryentity").addNew().set("calbillid", calBill.getLong("id"));
            }
            // The group record is saved first so its pk exists before the account record points to
            // it through bizgrouprecordid.
            SaveServiceHelper.save(new DynamicObject[]{record});
            accountRecord.set("bizgrouprecordid", record.getPkValue());
            SaveServiceHelper.save(new DynamicObject[]{accountRecord});
            // Added only after both saves return, so the set lists just the bills whose two
            // records were written.
            createBizBillIds.add(group.getKey());
        }
    }

    /**
     * 已建立成组关系的业务单据 id
     */
    public Set<Long> getCreateBizBillIds() {
        // Returns the live set, not a copy; it keeps growing across createRelations calls on this
        // instance.
        return createBizBillIds;
    }

    /**
     * 过滤出的出入库核算单（id、billstatus、bizbillid、bizbillno、bookdate、costaccount、bizentityobject），按业务单据 id 分组
     */
    public static Map<Long, List<DynamicObject>> groupCalBillsByBizBill(QFilter... filters) {
        // LinkedHashMap keeps first-seen order: groups first seen in inbound bills come before
        // outbound-only groups.
        Map<Long, List<DynamicObject>> groups = new LinkedHashMap<>(16);
        // Both entities are queried with the same filters, so every filter field must exist on
        // each of them.
        for (String entity : new String[]{"cal_incalbill", "cal_outcalbill"}) {
            for (DynamicObject calBill : QueryServiceHelper.query(entity, CALBILL_FIELDS, filters)) {
                groups.computeIfAbsent(calBill.getLong("bizbillid"), k -> new ArrayList<>()).add(calBill);
            }
        }
        return groups;
    }
}
