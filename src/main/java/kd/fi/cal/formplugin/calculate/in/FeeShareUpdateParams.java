/*
 * Collects everything the fee sharing of one payable detail entry will save: adjustment and
 * difference bills built from a FeeShareRelation, share detail objects, batch parameter rows for
 * cost record updates, and bills and params merged from FeeShareHelper result maps. Callers fill
 * the lists through the create and add methods and read them back through getters, which return
 * the live lists themselves. The two setters for costAdjustCollection and
 * stdCostDiffBillCollection snapshot the bill lists, and their getters return empty lists until
 * those setters are called.
 */
package kd.fi.cal.formplugin.calculate.in;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.helper.FeeShareHelper;
import kd.fi.cal.common.model.CostAdjustDetailParams;

/**
 * 一行应付单费用分摊的待保存结果：成本调整单、标准成本差异单、成本记录的回写参数、分摊记录及其明细
 */
public class FeeShareUpdateParams {

    private static final String SHARE_DETAIL = "cal_fee_sharedetail";

    /**
     * A single-row batch parameter holding the payable detail entry id, filled once by the
     * constructor.
     */
    private final List<Object[]> finapBillParams = new ArrayList<>(1);
    private final List<DynamicObject> costAdjustList = new ArrayList<>();
    private final List<DynamicObject> stdCostDiffBillList = new ArrayList<>();
    /**
     * Stays an empty immutable list until setCostAdjustCollection runs; bills added to
     * costAdjustList after that call do not appear here.
     */
    private Collection<DynamicObject> costAdjustCollection = Collections.emptyList();
    private Collection<DynamicObject> stdCostDiffBillCollection = Collections.emptyList();
    private final List<DynamicObject> totalSharefeeList = new ArrayList<>();
    /**
     * Being a set, marking the same entry id twice keeps one element.
     */
    private final Set<Long> recordFeeEntryIdSet = new HashSet<>(16);
    private final List<Object[]> costRecordDetailList = new ArrayList<>();
    private final List<Object[]> isallocate = new ArrayList<>();
    /**
     * Each row is {amount, entryId}, the same layout as recordFeeParams.
     */
    private final List<Object[]> recordTotalParams = new ArrayList<>();
    private final List<Object[]> recordFeeParams = new ArrayList<>();
    private final List<DynamicObject> costEstAdjustBillArray = new ArrayList<>();
    private final List<DynamicObject> feeShareAdjustBillArray = new ArrayList<>();
    private final List<CostAdjustDetailParams> paramsList = new ArrayList<>();
    private final List<DynamicObject> costEstStdcostDiffBillArray = new ArrayList<>();
    private final List<DynamicObject> feeShareStdCostDiffBillArray = new ArrayList<>();
    private final List<CostAdjustDetailParams> paramsStdCostDiffBillList = new ArrayList<>();
    private final List<DynamicObject> shareRecordList = new ArrayList<>(1);
    private final List<DynamicObject> verifyRecordDetailList = new ArrayList<>();

    public FeeShareUpdateParams(long apDetailEntryId) {
        finapBillParams.add(new Object[]{apDetailEntryId});
    }

    /**
     * 为当前成本记录分录生成一张标准成本差异单（差异金额记入 diff_k）
     */
    public void createStdCostDiffBill(FeeShareRelation relation, BigDecimal amt, long shareId, long supplierId,
            FeeSharePrepare prepare, boolean isEstimate, String diffType) {
        DynamicObject bill = newAdjustBill("cal_stdcostdiffbill", relation, amt, shareId, supplierId, diffType);
        // newAdjustBill adds exactly one entry row, so index 0 is that row. diff_k gets the same
        // amount already placed in adjustamt.
        bill.getDynamicObjectCollection("entryentity").get(0).set("diff_k", amt);
        stdCostDiffBillList.add(bill);
    }

    /**
     * 为当前成本记录分录生成一张成本调整单
     */
    public void createCostAdjustBill(FeeShareRelation relation, BigDecimal amt, long shareId, long supplierId,
            FeeSharePrepare prepare, boolean isEstimate, String diffType) {
        // Uses the same builder as the difference bill but sets no extra entry field, and the bill
        // is only kept in memory here.
        costAdjustList.add(newAdjustBill("cal_costadjust_subentity", relation, amt, shareId, supplierId, diffType));
    }

    private DynamicObject newAdjustBill(String entity, FeeShareRelation relation, BigDecimal amt, long shareId,
            long supplierId, String diffType) {
        // The relation must already point at a cost record entry (via setAsstBill or
        // asstShareRelation), because both the header fields and the row come from it.
        DynamicObject costRecord = relation.getAsstParentObj();
        DynamicObject costRecordEntry = relation.getAsstBill();
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        bill.set("id", DB.genLongId(entity));
        // The id is generated first so that the bill number can embed it: the prefix followed by
        // this id.
        bill.set("billno", "FYFT-" + bill.getPkValue());
        bill.set("calorg", costRecord.get("calorg"));
        bill.set("costaccount", costRecord.get("costaccount"));
        bill.set("currency", costRecord.get("localcurrency"));
        bill.set("supplier", supplierId);
        bill.set("difftype", diffType);
        // Both dates take the later of the payable header and the cost record header, so the bill
        // is never dated before either source.
        bill.set("bizdate", getMaxDateFromMainAsstBill(relation.getMainParentObj(), costRecord, "bizdate"));
        bill.set("bookdate", getMaxDateFromMainAsstBill(relation.getMainParentObj(), costRecord, "bookdate"));
        bill.set("billstatus", "A");
        DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
        row.set("id", DB.genLongId(entity + "_entry"));
        // The row links back to the cost record header and entry as the adjusted bill, and to the
        // share record through srcbillentryid.
        row.set("invbillid", costRecord.getPkValue());
        row.set("invbillentryid", costRecordEntry.getPkValue());
        row.set("invbizentityobject", "cal_costrecord");
        row.set("material", costRecordEntry.get("material"));
        row.set("feeprojectid", relation.getMainBill().get("expenseitem"));
        row.set("adjustamt", amt);
        row.set("srcbizentityobject", "cal_fee_sharerecord");
        row.set("srcbillentryid", shareId);
        return bill;
    }

    /**
     * 不回写成本记录时记下分录分到的费用
     */
    public void addTotalShareFee(long shareId, long costRecordEntryId, BigDecimal amt) {
        // The write-back amount is zero because this path records the share without changing the
        // cost record.
        totalSharefeeList.add(newShareDetail(shareId, costRecordEntryId, amt, BigDecimal.ZERO));
    }

    /**
     * 回写成本记录时记下分录分到与回写的费用
     */
    public void addVerifyRecordDetailList(FeeShareRelation relation, BigDecimal writeBackAmt, BigDecimal amt, long shareId) {
        // The entry id is read from the relation's current cost record entry, so the relation must
        // be pointed at the entry before this call.
        verifyRecordDetailList.add(newShareDetail(shareId, relation.getAsstBill().getLong("id"), amt, writeBackAmt));
    }

    private DynamicObject newShareDetail(long shareId, long costRecordEntryId, BigDecimal amt, BigDecimal writeBackAmt) {
        DynamicObject detail = BusinessDataServiceHelper.newDynamicObject(SHARE_DETAIL);
        detail.set("sharerecordid", shareId);
        detail.set("costrecordentryid", costRecordEntryId);
        detail.set("shareamt", amt);
        detail.set("writebackamt", writeBackAmt);
        return detail;
    }

    /**
     * 回写成本记录的要素明细：按成本要素核算的账簿取费用项目对应的要素，否则（或没有对应时）取默认材料要素
     *
     * @return 回写的金额
     */
    public BigDecimal addCostRecordDetailList(FeeSharePrepare prepare, DynamicObject asstEntry, BigDecimal amt,
            FeeShareRelation relation, long costTypeId, long costAccountId) {
        Long[] elements = null;
        // Only Boolean.TRUE enables the element lookup; a missing cost account key or a null value
        // falls through to the default elements.
        if (Boolean.TRUE.equals(prepare.getCalByCostElementMap().get(costAccountId))) {
            long expenseItemId = relation.getMainBill().getLong("expenseitem_id");
            // The helper's result is keyed costTypeId|expenseItemId, so cost type 7 and expense
            // item 42 look up "7|42". A missing key leaves elements null.
            elements = CostElementHelper.buildExitemElement(Collections.singleton(expenseItemId),
                    Collections.singleton(costTypeId)).get(costTypeId + "|" + expenseItemId);
        }
        if (elements == null) {
            elements = CostElementHelper.getDefaultMaterialElements();
        }
        // The row layout is new detail id, entry id, elements[1], elements[0], amount, with the
        // second array element written before the first.
        costRecordDetailList.add(new Object[]{DB.genLongId("t_cal_costrecord_detail"), asstEntry.getLong("id"),
            elements[1], elements[0], amt});
        // Returns the input amount unchanged; no rounding or splitting happens here.
        return amt;
    }

    public void addRecordFeeParams(long entryId, BigDecimal amt) {
        // The arguments arrive id first but are stored amount first, matching the row layout of
        // recordTotalParams.
        recordFeeParams.add(new Object[]{amt, entryId});
    }

    public void setRecordFeeEntryIdSet(long entryId) {
        recordFeeEntryIdSet.add(entryId);
    }

    public void addRecordTotalParams(BigDecimal amt, long entryId) {
        recordTotalParams.add(new Object[]{amt, entryId});
    }

    /**
     * 应付单与成本记录中较晚的日期
     */
    public Date getMaxDateFromMainAsstBill(DynamicObject mainHeader, DynamicObject asstHeader, String field) {
        Date mainDate = mainHeader.getDate(field);
        Date asstDate = asstHeader.getDate(field);
        // Both headers must hold a date in the field. On equal dates after() is false, so the cost
        // record date is returned.
        return mainDate.after(asstDate) ? mainDate : asstDate;
    }

    @SuppressWarnings("unchecked")
    public void addFeeShareParams(Map<String, Object> adjustBillMap) {
        // The map must hold lists under all three FeeShareHelper keys. Lists are appended, so
        // repeated calls accumulate.
        costEstAdjustBillArray.addAll((List<DynamicObject>) adjustBillMap.get(FeeShareHelper.EST_BILLS));
        feeShareAdjustBillArray.addAll((List<DynamicObject>) adjustBillMap.get(FeeShareHelper.REVERSE_BILLS));
        paramsList.addAll((List<CostAdjustDetailParams>) adjustBillMap.get(FeeShareHelper.PARAMS));
    }

    @SuppressWarnings("unchecked")
    public void addFeeShareStdCostDiffBillParams(Map<String, Object> stdCostDiffBillMap) {
        costEstStdcostDiffBillArray.addAll((List<DynamicObject>) stdCostDiffBillMap.get(FeeShareHelper.EST_BILLS));
        feeShareStdCostDiffBillArray.addAll((List<DynamicObject>) stdCostDiffBillMap.get(FeeShareHelper.REVERSE_BILLS));
        paramsStdCostDiffBillList.addAll((List<CostAdjustDetailParams>) stdCostDiffBillMap.get(FeeShareHelper.PARAMS));
    }

    public void addIsallocate(Object[] entryId) {
        // The caller's array is stored by reference, so later changes to it show up in the batch
        // rows.
        isallocate.add(entryId);
    }

    public void addShareRecordList(DynamicObject shareRecord) {
        shareRecordList.add(shareRecord);
    }

    public List<DynamicObject> getTotalSharefeeList() {
        // Like the other getters, returns the live list, so changes made by the caller affect what
        // is later saved.
        return totalSharefeeList;
    }

    public Set<Long> getRecordFeeEntryIdSet() {
        return recordFeeEntryIdSet;
    }

    public List<Object[]> getCostRecordDetailList() {
        return costRecordDetailList;
    }

    public List<Object[]> getIsallocate() {
        return isallocate;
    }

    public List<Object[]> getRecordTotalParams() {
        return recordTotalParams;
    }

    public List<Object[]> getRecordFeeParams() {
        return recordFeeParams;
    }

    public List<DynamicObject> getCostEstAdjustBillArray() {
        return costEstAdjustBillArray;
    }

    public List<DynamicObject> getFeeShareAdjustBillArray() {
        return feeShareAdjustBillArray;
    }

    public List<CostAdjustDetailParams> getParamsList() {
        return paramsList;
    }

    public List<DynamicObject> getCostEstStdcostDiffBillArray() {
        return costEstStdcostDiffBillArray;
    }

    public List<DynamicObject> getFeeShareStdCostDiffBillArray() {
        return feeShareStdCostDiffBillArray;
    }

    public List<CostAdjustDetailParams> getParamsStdCostDiffBillList() {
        return paramsStdCostDiffBillList;
    }

    public List<DynamicObject> getShareRecordList() {
        return shareRecordList;
    }

    public List<DynamicObject> getVerifyRecordDetailList() {
        return verifyRecordDetailList;
    }

    public Collection<DynamicObject> getCostAdjustList() {
        return costAdjustList;
    }

    public Collection<DynamicObject> getCostAdjustCollection() {
        return costAdjustCollection;
    }

    public void setCostAdjustCollection() {
        // A copy is taken so that bills added to costAdjustList later do not change this snapshot;
        // the bill objects themselves are shared.
        costAdjustCollection = new ArrayList<>(costAdjustList);
    }

    public Collection<DynamicObject> getStdCostDiffBillList() {
        return stdCostDiffBillList;
    }

    public Collection<DynamicObject> getStdCostDiffBillCollection() {
        return stdCostDiffBillCollection;
    }

    public void setStdCostDiffBillCollection() {
        // A snapshot with the same rule: later additions to stdCostDiffBillList are not reflected.
        stdCostDiffBillCollection = new ArrayList<>(stdCostDiffBillList);
    }

    public List<Object[]> getFinapBillParams() {
        return finapBillParams;
    }
}
