/*
 * Creates submitted cost records for business bills that have none. createMissing drops bills
 * whose id already appears as bizbillid in cal_costrecord, builds one record for each remaining
 * bill with create, and saves them together. create finds the bill's enabled cal_calbillrule and a
 * cost account through getCostAccount, then copies header data. It then adds one record entry per
 * row of the bill entry that the field map points to, filling the mapped fields and the unit cost.
 */
package kd.fi.cal.business.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.helper.OrgHelper;

/**
 * 按启用的核算单据规则（cal_calbillrule）为尚无成本记录的业务单据生成已提交的成本记录：
 * 业务单据的组织（或其委托的核算组织）的主账簿，规则的字段映射（核算字段 ← 源单字段）逐分录取值
 */
public class CostRecordCreator {

    private static final String COST_RECORD = "cal_costrecord";

    public void createMissing(DynamicObject[] bills) {
        Set<Long> billIds = new HashSet<>(16);
        for (DynamicObject bill : bills) {
            billIds.add(bill.getLong("id"));
        }
        // Bills that already have a cost record are removed from the id set, so running again on
        // the same bills creates nothing new.
        for (DynamicObject row : QueryServiceHelper.query(COST_RECORD, "bizbillid", new QFilter("bizbillid", "in", billIds).toArray())) {
            billIds.remove(row.getLong("bizbillid"));
        }
        List<DynamicObject> records = new ArrayList<>(16);
        for (DynamicObject bill : bills) {
            if (billIds.contains(bill.getLong("id"))) {
                DynamicObject record = create(bill);
                // A bill with no enabled rule or no cost account is skipped without error.
                if (record != null) {
                    records.add(record);
                }
            }
        }
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
    }

    private DynamicObject create(DynamicObject bill) {
        MainEntityType billType = (MainEntityType) bill.getDataEntityType();
        QFilter ruleFilter = new QFilter("enable", "=", Boolean.TRUE);
        // Only enabled rules whose source bill number equals this bill's entity name qualify.
        ruleFilter.and("sourcebill.number", "=", billType.getName());
        DynamicObject rule = BusinessDataServiceHelper.loadSingle("cal_calbillrule", null, ruleFilter.toArray());
        // The org field is the entity's main org property when one is declared, else "org"; the
        // _id suffix reads the stored id.
        DynamicObject costAccount = getCostAccount(bill.getLong((billType.getMainOrg() == null ? "org" : billType.getMainOrg()) + "_id"));
        if (rule == null || costAccount == null) {
            return null;
        }
        String entryName = null;
        // The entry to copy from is the parent entry of a mapped source field that lives on an
        // entry; if fields map from several entries, the last one in the map wins.
        for (DynamicObject map : rule.getDynamicObjectCollection("fieldmap")) {
            // Dropping .masterid lets a path such as material.masterid be found as the material
            // property.
            IDataEntityProperty prop = billType.findProperty(map.getString("sourcefield").replace(".masterid", ""));
            if (prop != null && prop.getParent() instanceof EntryType) {
                entryName = prop.getParent().getName();
            }
        }
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(COST_RECORD);
        record.set("calorg", costAccount.getLong("calorg"));
        record.set("costaccount", costAccount.getLong("id"));
        record.set("bizbillid", bill.getLong("id"));
        record.set("billno", bill.getString("billno"));
        record.set("billnumber", bill.getString("billno"));
        record.set("bizentityobject", billType.getName());
        record.set("calbilltype", rule.getString("calbilltype"));
        // The record is created directly in status B, the submitted state.
        record.set("billstatus", "B");
        // The bill's bookdate is used when the entity has one, otherwise biztime; bizdate and
        // bookdate get the same value.
        Object date = bill.get(billType.findProperty("bookdate") != null ? "bookdate" : "biztime");
        record.set("bizdate", date);
        record.set("bookdate", date);
        // With no entry-level mapped field the record has no entries, but it is still returned and
        // saved.
        for (DynamicObject billEntry : entryName == null ? new ArrayList<DynamicObject>(0) : bill.getDynamicObjectCollection(entryName)) {
            DynamicObject entry = record.getDynamicObjectCollection("entry").addNew();
            entry.set("bizbillentryid", billEntry.getPkValue());
            for (DynamicObject map : rule.getDynamicObjectCollection("fieldmap")) {
                String sourceField = map.getString("sourcefield").replace(".masterid", "");
                IDataEntityProperty prop = billType.findProperty(sourceField);
                if (prop == null) {
                    continue;
                }
                // Header fields are read from the bill and entry fields from the current row,
                // using the full path including any .masterid.
                Object value = (prop.getParent() instanceof EntryType ? billEntry : bill).get(map.getString("sourcefield"));
                (entry.getDataEntityType().getProperties().containsKey(map.getString("calfield")) ? entry : record)
                        .set(map.getString("calfield"), value);
            }
            // Unit cost is actual cost divided by base quantity to 10 places, HALF_UP; for
            // example, 100 over 3 gives 33.3333333333, and zero quantity gives zero.
            BigDecimal qty = entry.getBigDecimal("baseqty");
            entry.set("unitactualcost", qty.signum() == 0 ? BigDecimal.ZERO
                    : entry.getBigDecimal("actualcost").divide(qty, 10, RoundingMode.HALF_UP));
        }
        return record;
    }

    /**
     * 组织的主账簿；组织不是核算组织时取其委托核算的核算组织的主账簿
     */
    private DynamicObject getCostAccount(long orgId) {
        // The org is first treated as a cal org. If it has no main cost account, a
        // bos_org_bizrelation row with it as fromorg names the cal org to use. The result is null
        // when neither yields an account.
        DynamicObject costAccount = OrgHelper.getCostAccountByCalOrg(orgId);
        if (costAccount == null) {
            DynamicObject relation = QueryServiceHelper.queryOne("bos_org_bizrelation", "toorg",
                    new QFilter("fromorg", "=", orgId).toArray());
            costAccount = relation == null ? null : OrgHelper.getCostAccountByCalOrg(relation.getLong("toorg"));
        }
        return costAccount;
    }
}
