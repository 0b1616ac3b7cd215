/*
 * Loads the shared data for one fee sharing run. The constructor parses the task parameters,
 * collects the cost records behind every match, and looks up their cost accounts' tax and
 * cost-element settings, current period start dates, and entries that already have share records.
 * dynamicField is then called once per payable row to reload the estimate bills to reverse. The
 * success sets are returned as live objects, so every holder of this instance shares them.
 */
package kd.fi.cal.formplugin.calculate.in;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.sharemodel.IStandardAmtExchange;
import kd.fi.cal.business.sharemodel.StandardAmtExchange;
import kd.fi.cal.common.helper.PeriodHelper;

/**
 * 费用分摊后台任务的准备数据：任务参数、所涉成本账簿的核算政策与当前期间、已有分摊记录的分录、
 * 各应付单行待冲回的暂估单，以及分摊成功的单据
 */
public class FeeSharePrepare {

    /**
     * Source entity marking bills created from cost estimates. Only those are loaded for reversal.
     */
    private static final String EST_FILTER_ENTITY = "cal_costestimatebill";

    private final Long shareNum;
    private final Long calorg;
    private final Date shareDate;
    private final String shareStandard;
    private final DynamicObject sharecurrency;
    private final IStandardAmtExchange ichange;
    /**
     * Business date condition keyed by payable bill id. dynamicField adds it for the row being
     * shared.
     */
    private final Map<Long, QFilter> bizDateFilters;
    /**
     * Keyed by cost account id. Filled once in the constructor from each account's accounting
     * policy.
     */
    private final Map<Long, Boolean> suppotTaxAmtMap = new HashMap<>(16);
    private final Map<Long, Boolean> calByCostElementMap = new HashMap<>(16);
    /**
     * Start date of each current period, keyed as returned by PeriodHelper.getCurrentPeriods.
     */
    private final Map<Long, Date> orgIdMaxPeriodsDate = new HashMap<>(16);
    private final Set<Long> verCalEntryIdSet = new HashSet<>(16);
    /**
     * Fixed order: expense item ids, then entry ids, then cost type ids. Readers index it by
     * position.
     */
    private final List<Object> exitemAndEntryIdList = new ArrayList<>(3);
    private final Set<Long> succAssBillIds = new HashSet<>(16);
    private final Set<Object> succMainBillEntryIds = new HashSet<>(16);
    /**
     * Not final: dynamicField swaps in new lists for each payable row. Before the first call they
     * are empty.
     */
    private List<DynamicObject> multiCostEstCostAdjust = new ArrayList<>();
    private List<DynamicObject> multiCostEstStdCostDiffBill = new ArrayList<>();

    public FeeSharePrepare(Map<String, Object> params, Map<DynamicObject, List<DynamicObject>> matchResultMap,
            List<DynamicObject> asstUnMainAccount, Map<Long, QFilter> bizDateFilters) {
        // Every parameter arrives as a string and is converted here. A missing key fails with an
        // exception, so the whole run stops before any work.
        shareNum = Long.valueOf((String) params.get("shareNum"));
        calorg = Long.valueOf((String) params.get("CALORG"));
        try {
            // Expects yyyy-MM-dd. Text that cannot be parsed is rethrown as a business exception
            // carrying the parse message.
            shareDate = new SimpleDateFormat("yyyy-MM-dd").parse((String) params.get("sharedate"));
        } catch (ParseException e) {
            throw new KDBizException(e.getMessage());
        }
        shareStandard = (String) params.get("sharestandard");
        sharecurrency = BusinessDataServiceHelper.loadSingle(Long.valueOf((String) params.get("sharecurrency")), "bd_currency");
        // The exchange converts into the sharing currency using the given rate table.
        ichange = new StandardAmtExchange(sharecurrency, Long.valueOf((String) params.get("exratetable")), "1");
        this.bizDateFilters = bizDateFilters;

        Set<Long> expenseItemIds = new HashSet<>(16);
        Set<Long> entryIds = new HashSet<>(16);
        Set<Long> costAccountIds = new HashSet<>(16);
        // Starts from the copied non-main-account cost records, then adds the parent of each
        // matched entry. A parent with several matched entries is added several times, which the
        // id sets below absorb.
        List<DynamicObject> costRecords = new ArrayList<>(asstUnMainAccount);
        for (Map.Entry<DynamicObject, List<DynamicObject>> entry : matchResultMap.entrySet()) {
            // Each match key is a payable row; its expense item is recorded even when its match
            // list is empty.
            expenseItemIds.add(entry.getKey().getLong("expenseitem_id"));
            for (DynamicObject costRecordEntry : entry.getValue()) {
                costRecords.add((DynamicObject) costRecordEntry.getParent());
            }
        }
        for (DynamicObject costRecord : costRecords) {
            costAccountIds.add(costRecord.getLong("costaccount_id"));
            // Every entry of each collected cost record is gathered, not just the matched ones, so
            // the share record and estimate lookups cover the whole record.
            for (DynamicObject costRecordEntry : costRecord.getDynamicObjectCollection("entry")) {
                entryIds.add(costRecordEntry.getLong("id"));
            }
        }
        Set<Long> costTypeIds = new HashSet<>(16);
        for (DynamicObject costAccount : QueryServiceHelper.query("cal_bd_costaccount",
                "id,costtype,calpolicy.supporttaxamt supporttaxamt,calpolicy.calbycostelement calbycostelement",
                new QFilter("id", "in", costAccountIds).toArray())) {
            suppotTaxAmtMap.put(costAccount.getLong("id"), costAccount.getBoolean("supporttaxamt"));
            calByCostElementMap.put(costAccount.getLong("id"), costAccount.getBoolean("calbycostelement"));
            costTypeIds.add(costAccount.getLong("costtype"));
        }
        for (Map.Entry<Long, DynamicObject> period : PeriodHelper.getCurrentPeriods(costAccountIds).entrySet()) {
            orgIdMaxPeriodsDate.put(period.getKey(), period.getValue().getDate("begindate"));
        }
        // Only rows with ismianbill "0" count, so an entry is marked as already shared only by
        // share rows on the cost record side.
        QFilter shared = new QFilter("entry.billentryid", "in", entryIds).and("entry.ismianbill", "=", "0");
        for (DynamicObject row : QueryServiceHelper.query("cal_fee_sharerecord", "entry.billentryid billentryid", shared.toArray())) {
            verCalEntryIdSet.add(row.getLong("billentryid"));
        }
        // Order must match the getter's documented layout: expense items, entries, cost types.
        exitemAndEntryIdList.addAll(Arrays.asList(expenseItemIds, entryIds, costTypeIds));
    }

    /**
     * 按当前应付单行准备待冲回的暂估成本调整单与标准成本差异单：成本记录分录（含非主账簿的同一核算分录）上、
     * 记账日期不晚于分摊业务日期的已审核暂估单
     */
    public void dynamicField(Map<Long, Set<Long>> asstCostRecordEntryIdMap, FeeShareRelation feeShareRelation,
            List<DynamicObject> asstBills) {
        // Gathers the matched entries plus the non-main-account entries stored under each entry's
        // calentryid, so estimates on those books are reversed too.
        Set<Long> entryIds = new HashSet<>(16);
        for (DynamicObject asstBill : asstBills) {
            entryIds.add(asstBill.getLong("id"));
            Set<Long> unMainEntryIds = asstCostRecordEntryIdMap.get(asstBill.getLong("calentryid"));
            if (unMainEntryIds != null) {
                entryIds.addAll(unMainEntryIds);
            }
        }
        QFilter filter = new QFilter("entryentity.invbillentryid", "in", entryIds);
        filter.and("entryentity.srcbizentityobject", "=", EST_FILTER_ENTITY);
        // Only bills in status "C" are loaded.
        filter.and("billstatus", "=", "C");
        // Limits the bills by the business date condition registered for this payable bill.
        filter.and(bizDateFilters.get(feeShareRelation.getMainParentObj().getLong("id")));
        // The same filter is used for both bill types, and each replaces the previous row's list.
        multiCostEstCostAdjust = Arrays.asList(BusinessDataServiceHelper.load("cal_costadjust_subentity",
                null, filter.toArray()));
        multiCostEstStdCostDiffBill = Arrays.asList(BusinessDataServiceHelper.load("cal_stdcostdiffbill",
                null, filter.toArray()));
    }

    public String getShareStandard() {
        return shareStandard;
    }

    public IStandardAmtExchange getIchange() {
        return ichange;
    }

    public Date getShareDate() {
        return shareDate;
    }

    /**
     * Returns the org id typed as Object, although it is stored as Long.
     */
    public Object getCalorg() {
        return calorg;
    }

    public Long getShareNum() {
        return shareNum;
    }

    public DynamicObject getSharecurrency() {
        return sharecurrency;
    }

    /** 成本账簿 → 核算政策是否支持含税金额 */
    public Map<Long, Boolean> getSuppotTaxAmtMap() {
        return suppotTaxAmtMap;
    }

    /** 成本账簿 → 是否按成本要素核算 */
    public Map<Long, Boolean> getCalByCostElementMap() {
        return calByCostElementMap;
    }

    /** 成本账簿 → 当前期间的开始日期 */
    public Map<Long, Date> getOrgIdMaxPeriodsDate() {
        return orgIdMaxPeriodsDate;
    }

    /** 已有分摊记录的成本记录分录 */
    public Set<Long> getVerCalEntryIdSet() {
        return verCalEntryIdSet;
    }

    /** [费用项目, 成本记录分录, 成本类型] */
    public List<Object> getExitemAndEntryIdList() {
        return exitemAndEntryIdList;
    }

    public List<DynamicObject> getMultiCostEstCostAdjust() {
        return multiCostEstCostAdjust;
    }

    public List<DynamicObject> getMultiCostEstStdCostDiffBill() {
        return multiCostEstStdCostDiffBill;
    }

    /** 分摊成功、需更新余额的成本记录 */
    public Set<Long> getSuccAssBillIds() {
        return succAssBillIds;
    }

    /** 分摊成功的应付单分录 */
    public Set<Object> getSuccMainBillEntryIds() {
        return succMainBillEntryIds;
    }
}
