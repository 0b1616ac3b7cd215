/*
 * Rebuilds business group records. For the given form ids, bill numbers and book date range, it
 * deletes the matching cal_bizgrouprecord rows and regroups the accounting bills by business bill
 * through BillGroupRelationHelper. It then saves one record per business bill, whose entries list
 * that bill's accounting bill ids.
 */
package kd.fi.cal.business.calculate.bizbillgroup;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.business.calculate.billgroup.BillGroupRelationHelper;

/**
 * 业务凭证合并的成组记录（cal_bizgrouprecord）：每张业务单据一条，分录为其出入库核算单
 */
public class BizGroupRecordHelper {

    /**
     * 重建业务单据的成组记录；为空的条件不限制，end 为空表示不限截止日期
     *
     * @return 重建了成组记录的业务单据 id
     */
    public Set<Long> reCreateBizGroupRecord(Set<String> formIds, Set<String> billNos, Date start, Date end) {
        List<QFilter> filters = new ArrayList<>(4);
        if (!formIds.isEmpty()) {
            filters.add(new QFilter("bizentityobject", "in", formIds));
        }
        if (!billNos.isEmpty()) {
            filters.add(new QFilter("bizbillno", "in", billNos));
        }
        if (start != null) {
            filters.add(new QFilter("bookdate", ">=", start));
        }
        if (end != null) {
            filters.add(new QFilter("bookdate", "<=", end));
        }
        // The delete and the regrouping use the same filter array, so the records removed and the
        // records rebuilt cover the same range.
        QFilter[] filterArray = filters.toArray(new QFilter[0]);
        DeleteServiceHelper.delete("cal_bizgrouprecord", filterArray);
        Map<Long, List<DynamicObject>> groups = BillGroupRelationHelper.groupCalBillsByBizBill(filterArray);
        for (Map.Entry<Long, List<DynamicObject>> group : groups.entrySet()) {
            // Header fields are taken from the first bill of the group, so bills of one business
            // bill are expected to share form, bill number and book date.
            DynamicObject first = group.getValue().get(0);
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject("cal_bizgrouprecord");
            record.set("bizbillid", group.getKey());
            record.set("bizentityobject", first.getString("bizentityobject"));
            record.set("bizbillno", first.getString("bizbillno"));
            record.set("bookdate", first.getDate("bookdate"));
            for (DynamicObject calBill : group.getValue()) {
                record.getDynamicObjectCollection("entryentity").addNew().set("calbillid", calBill.getLong("id"));
            }
            SaveServiceHelper.save(new DynamicObject[]{record});
        }
        // Returns the key set of the grouping map, which by the language is a view of that map,
        // not a separate copy.
        return groups.keySet();
    }
}
