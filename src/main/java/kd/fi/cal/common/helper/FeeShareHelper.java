/*
 * Provides the cost-record field list and SQL used by fee sharing, recomputes unit cost on element
 * detail rows, and reverses estimated cost adjustments for one supplier on one cost-record entry.
 * Both public reversal methods delegate to reverseEstimate. It marks matching estimate rows as
 * reversed in place, builds a new negated bill for each such row and collects element detail
 * parameters. The three lists come back in a map under EST_BILLS, REVERSE_BILLS and PARAMS;
 * nothing is saved here.
 */
package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cal.common.model.CostAdjustDetailParams;
import kd.fi.cal.common.util.CommonUtils;

/**
 * 费用分摊：成本记录字段、成本要素明细、暂估成本调整单（标准成本差异单）的冲回
 */
public class FeeShareHelper {

    /** 暂估冲回结果中被冲回的暂估单、新的冲回单、冲回单分录的要素明细参数 */
    public static final String EST_BILLS = "estbills";
    public static final String REVERSE_BILLS = "reversebills";
    public static final String PARAMS = "params";

    private static final String COST_RECORD_FIELDS = "id,billno,billnumber,bizdate,bookdate,calorg,costaccount,"
            + "costaccount.id,costaccount.ismainaccount,costaccount.enablestandardcost,costaccount.costtype,supplier,"
            + "localcurrency,billtype,bizbillid,isfivoucher,isfeevoucher,iscostcarryover,istempvoucher,"
            + "isdischargevoucher,isvoucher,entry.id,entry.seq,entry.ownertype,entry.owner,entry.material,"
            + "entry.baseunit,entry.baseqty,entry.fee,entry.materialcost,entry.processcost,entry.manufacturecost,"
            + "entry.resource,entry.standardcost,entry.totalsharefee,entry.actualcost,entry.mainbillentity,"
            + "entry.mainbillnumber,entry.mainbillid,entry.mainbillentryid,entry.srcbillentity,entry.srcbillnumber,"
            + "entry.srcbillid,entry.srcbillentryid,entry.calentryid,entry.accounttype,entry.bizbillentryid";

    /**
     * 费用分摊用到的成本记录字段（含可作分摊标准的分录字段）
     */
    public static String getCostRecordFields() {
        return COST_RECORD_FIELDS;
    }

    /**
     * 新增成本记录分录要素明细的 SQL，参数：明细 id、分录 id、要素、子要素、实际成本
     */
    public static String getAddCostRecordDetailSql() {
        // The unit actual cost starts at 0 here; caculateDetailUnitActual fills it in from the
        // entry's base quantity afterwards.
        return "insert into t_cal_costrecord_detail (fdetailid, fentryid, fcostelementid, fcostsubelementid, "
                + "factualcost, funitactualcost) values (?, ?, ?, ?, ?, 0)";
    }

    /**
     * 按分录基本数量重算要素明细的单位实际成本
     */
    public static void caculateDetailUnitActual(Set<Long> costRecordEntryIds) {
        List<Object[]> params = new ArrayList<>(costRecordEntryIds.size());
        for (Long entryId : costRecordEntryIds) {
            params.add(new Object[]{entryId});
        }
        // The correlated subquery reads the entry's base quantity. Zero quantity gives 0, and a
        // missing entry row gives 0 through coalesce; for example, detail cost 30 on quantity 6
        // gives 5.
        DB.executeBatch(CommonUtils.getCalDBRouteKey(), "update t_cal_costrecord_detail d set funitactualcost = "
                + "coalesce((select case when e.fbaseqty = 0 then 0 else d.factualcost / e.fbaseqty end "
                + "from t_cal_calcostrecordentry e where e.fentryid = d.fentryid), 0) where d.fentryid = ?", params);
    }

    /**
     * 冲回成本记录分录上该供应商未冲回的暂估成本调整单：每行暂估生成一张负数的成本调整单
     */
    public static Map<String, Object> multiCostEstCostAdjust(List<DynamicObject> estBills, Date bizDate, Date bookDate,
            long costRecordEntryId, long shareId, long supplierId) {
        return reverseEstimate(estBills, bizDate, bookDate, costRecordEntryId, shareId, supplierId);
    }

    /**
     * 同上，冲回暂估的标准成本差异单
     */
    public static Map<String, Object> multiCostEstStdCostDiffBill(List<DynamicObject> estBills, Date bizDate,
            Date bookDate, long costRecordEntryId, long shareId, long supplierId) {
        return reverseEstimate(estBills, bizDate, bookDate, costRecordEntryId, shareId, supplierId);
    }

    private static Map<String, Object> reverseEstimate(List<DynamicObject> estBills, Date bizDate, Date bookDate,
            long costRecordEntryId, long shareId, long supplierId) {
        List<DynamicObject> reversed = new ArrayList<>();
        List<DynamicObject> reverseBills = new ArrayList<>();
        List<CostAdjustDetailParams> params = new ArrayList<>();
        for (DynamicObject est : estBills) {
            // Only estimate bills belonging to the given supplier are touched.
            if (est.getLong("supplier_id") != supplierId) {
                continue;
            }
            for (DynamicObject row : est.getDynamicObjectCollection("entryentity")) {
                // Rows of other cost-record entries and rows already reversed are skipped, so
                // calling again on the same list creates no second reversal.
                if (row.getLong("invbillentryid") != costRecordEntryId || row.getBoolean("isreversed")) {
                    continue;
                }
                // The flag is set on the caller's own object, so the passed-in estimate bills
                // reflect the reversal even though nothing is saved here.
                row.set("isreversed", Boolean.TRUE);
                // contains keeps each estimate bill in the result only once even when several of
                // its rows are reversed.
                if (!reversed.contains(est)) {
                    reversed.add(est);
                }
                String entity = est.getDataEntityType().getName();
                // The new bill uses the estimate's own entity, so each kind of estimate bill is
                // reversed by a bill of the same kind.
                DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
                bill.set("id", DB.genLongId(entity));
                for (String field : new String[]{"calorg", "costaccount", "currency", "supplier", "difftype"}) {
                    bill.set(field, est.get(field));
                }
                bill.set("bizdate", bizDate);
                bill.set("bookdate", bookDate);
                bill.set("billstatus", "A");
                DynamicObject reverseRow = bill.getDynamicObjectCollection("entryentity").addNew();
                reverseRow.set("id", DB.genLongId(entity + "_entry"));
                for (String field : new String[]{"invbillid", "invbillentryid", "invbizentityobject", "material"}) {
                    reverseRow.set(field, row.get(field));
                }
                // The amount is negated, so an estimate row of 120 produces a reversal row of
                // -120.
                reverseRow.set("adjustamt", row.getBigDecimal("adjustamt").negate());
                reverseRow.set("srcbizentityobject", "cal_fee_sharerecord");
                reverseRow.set("srcbillentryid", shareId);
                // The reversal row is flagged as reversed too, so this method would skip it if it
                // were passed back in.
                reverseRow.set("isreversed", Boolean.TRUE);
                // One new bill per reversed row, so an estimate with three matching rows yields
                // three reversal bills.
                reverseBills.add(bill);
                CostAdjustDetailParams param = new CostAdjustDetailParams();
                // Queried once per row; when no default material sub-element exists it throws and
                // the whole reversal stops.
                Long[] elements = CostElementHelper.getDefaultMaterialElements();
                param.setAdjustAmt(reverseRow.getBigDecimal("adjustamt"));
                param.setEntryid(reverseRow.getLong("id"));
                param.setCostElementId(elements[1]);
                param.setCostSubElementId(elements[0]);
                // diff_k exists only on some bill entities; where it does, it is negated like the
                // amount and also carried into the parameters.
                if (reverseRow.containsProperty("diff_k")) {
                    reverseRow.set("diff_k", row.getBigDecimal("diff_k").negate());
                    param.setDdiff_k(reverseRow.getBigDecimal("diff_k"));
                }
                params.add(param);
            }
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put(EST_BILLS, reversed);
        result.put(REVERSE_BILLS, reverseBills);
        result.put(PARAMS, params);
        return result;
    }
}
