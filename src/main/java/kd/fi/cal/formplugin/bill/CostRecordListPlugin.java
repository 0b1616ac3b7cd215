/*
 * Drives the cost-record list page. It picks a page helper from the "pagetype" custom parameter,
 * and that helper decides the caption, hidden buttons and columns, permitted organisations and the
 * default list filter. Toolbar clicks open linked documents in new tabs: source business bills,
 * write-off records, estimate and fee-share records, charge-off partners and cost adjustments.
 * After operations it refreshes the list or repairs voucher write-back, and before voucher
 * generation it rejects selections that leave grouped records out. The helper field is set in
 * initialize and used by the filter, bind and column hooks, so initialize must run first. Two
 * flags armed in afterCreateNewData let a caller's filter replace the defaults only on the first
 * filter pass.
 */
package kd.fi.cal.formplugin.bill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterColumnSetFilterEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.calculate.out.calintime.CalInTimeRptLinkHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.MulSelectBasisHelper;
import kd.fi.cal.common.helper.ShowBizBillHelper;
import kd.fi.cal.common.helper.WriteOffServerHelper;
import kd.fi.cal.formplugin.base.CalOrgAcctLinkListPlugin;
import kd.fi.cal.formplugin.bill.costrecord.CostRecordPageFactory;
import kd.fi.cal.formplugin.bill.costrecord.ICostRecordPageHelper;

/**
 * Registers itself as a BeforeFilterF7SelectListener on the filter container, but that listener's
 * beforeF7Select is empty. The F7 restrictions in this class are added through
 * filterContainerBeforeF7Select.
 */
public class CostRecordListPlugin extends CalOrgAcctLinkListPlugin implements BeforeFilterF7SelectListener {
    private static final Log logger = LogFactory.getLog(CostRecordListPlugin.class);

    /**
     * Null until initialize runs. Every later call on it (filters, hidden buttons and columns,
     * permitted orgs) assumes initialize has already assigned it from the "pagetype" parameter.
     */
    public ICostRecordPageHelper helper = null;

    /**
     * Set true in afterCreateNewData and cleared by the first filterContainerInit that applies a
     * caller's defaults, so those defaults are pushed into the filter columns only once.
     */
    private boolean isFirstInitFilterByMainPage = false;

    /**
     * Counterpart flag for setFilter. While it is true, a "voucherFilter" parameter or a matching
     * "source" parameter replaces the normal filter. Only the "source" branch clears it.
     */
    private boolean isfirstSetFilterByMainPage = false;

    /**
     * Toolbar item keys compared in beforeItemClick.
     */
    private static final String QUERY_COSTESTIMATERECORD = "tbl_querycostestimaterecord";
    private static final String QUERY_QUERYFEESHARERECORD= "tbl_queryfeesharerecord";
    private static final String QUERY_QUERYFEESHARERECORDDETAIL = "tbl_queryfeesharerecorddetail";
    /**
     * First argument to the costRecordWriteBack service in fixvoucher: "1" repairs records whose
     * voucher exists, "2" repairs records whose voucher was deleted.
     */
    private static final String CREATE_VOUCHER = "1";
    private static final String DELETE_VOUCHER = "2";

    /**
     * Reads the debug-mode database parameter on every bind, so the update-stock-type button shows
     * only while that parameter is true.
     */
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        boolean isDebugModel = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_DEBUG_MODEL);
        if (isDebugModel) {
            this.getView().setVisible(true, new String[] { "bar_updatestocktype" });                   // 可见
        } else {
            this.getView().setVisible(false, new String[] { "bar_updatestocktype" });              // 不可见
        }
    }

    /**
     * Resolves the page helper before any filter or column hook runs, because those hooks call it
     * directly.
     */
    public void initialize() {
        super.initialize();
        String pageType = (String) this.getView().getFormShowParameter().getCustomParam("pagetype");
        helper = CostRecordPageFactory.getPageHelper(pageType);
        // A null caption keeps the caption from the show parameter.
        if (helper.getCaption() != null)
        {
            this.getView().getFormShowParameter().setCaption(helper.getCaption());
        }
    }

    /**
     * Hooks the F7 listener onto the common filter container and listens for clicks on the
     * "tblfixvoucher" item.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        FilterContainer filterContainer = (FilterContainer)this.getView().getControl("filtercontainerap");
        filterContainer.addBeforeF7SelectListener(this);

        addClickListeners(new String[] { "tblfixvoucher" });
    }

    /**
     * Reads the selected primary keys once, then routes on the item key. Each show method checks
     * for an empty selection itself, and keys not listed here fall through to super only.
     */
    public void beforeItemClick(BeforeItemClickEvent e) {
        super.beforeItemClick(e);

        String key = e.getItemKey();
        BillList billList = (BillList)getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Object[] ids = selectedRows.getPrimaryKeyValues();
        //查看来源单据
        if ("tbl_viewbizbill".equals(key))
        {
            showBizBill(ids);
        }
        else if ("tbl_queryinwriteoffrecord".equals(key))
        {
            String entityNum = "ap_verifyrecord";
            // The base entity number is passed through WriteOffServerHelper, which may return a
            // different record entity. showWriteOffRecord accepts either the "ap_" name or
            // "cal_purwfrecord" as the inbound side.
            entityNum = WriteOffServerHelper.getNewRecordEntityNum(0L, entityNum);
            showWriteOffRecord(ids, entityNum);
        }
        else if ("tbl_queryoutwriteoffrecord".equals(key))
        {
            String entityNum = "ar_verifyrecord";
            entityNum = WriteOffServerHelper.getNewRecordEntityNum(0L, entityNum);
            showWriteOffRecord(ids, entityNum);
        }
        else if (QUERY_COSTESTIMATERECORD.equals(key))
        {
            showCostEstimateRecord(ids);
        } else if (QUERY_QUERYFEESHARERECORD.equals(key)) {
            showFeeShareRecord(ids);
        } else if (QUERY_QUERYFEESHARERECORDDETAIL.equals(key)) {
            showFeeShareRecordDetail(ids);
        }
        else if ("tblrefresh".equals(key))
        {
            // Blanks the cached organisation id so the refreshed list does not reuse the earlier
            // org choice.
            getPageCache().put("currentFilterOrgId", "");
        } else if ("tbl_querychargeoffbill".equals(key)) {
            showChargeOffBill(ids, true);
        }else if ("tbl_querychargeoffedbill".equals(key)) {
            showChargeOffBill(ids, false);
        } else if ("tbl_querycostadjust".equals(key)) {
            showCostAdjustBill(ids);
        }

    }

    /**
     * Finds cost adjustment bills and standard cost difference bills whose entry "invbillid"
     * points at a selected record. It then opens each kind, as one bill in view status or as a
     * filtered list. All selected records must share one cost calculation org.
     */
    private void showCostAdjustBill(Object[] ids) {
        if (ids == null || ids.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据！",
                    "CostRecordListPlugin_0", "fi-cal-formplugin", new Object[0]));
            return;

        }
        // The same entry-level filter is used for both bill entities, so a record can be linked
        // from either or both.
        QFilter filter = new QFilter("entryentity.invbillid", "in", ids);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(
                "cal_costadjust_subentity", "id,costaccount", new QFilter[] { filter });
        DynamicObjectCollection stdCostObjs = QueryServiceHelper.query(
               "cal_stdcostdiffbill", "id,costaccount", new QFilter[] { filter });
        if (dynamicObjects.isEmpty() && stdCostObjs.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("没有找到关联的业务单据",
                    "CostRecordListPlugin_1", "fi-cal-formplugin", new Object[0]));
            return;
        }
        DynamicObjectCollection query = QueryServiceHelper.query(
                "cal_costrecord", "calorg", new QFilter[] {
                        new QFilter("id", "in", ids) });
        // Distinct orgs of the selected records. Records from orgs 1 and 2 give a set of size 2
        // and stop with a tip.
        Set<Long> calOrgs = query.stream().map(r -> r.getLong("calorg")).collect(Collectors.toSet());
        if (calOrgs.size() > 1) {
            getView().showTipNotification(
                    ResManager.loadKDString("联查成本调整单时仅支持选择同一组织的数据。",
                            "CostRecordListPlugin_12", "fi-cal-formplugin", new Object[0]));
            return;
        }
        // The org is read from the first row only, which is enough after the single-org check
        // above.
        String calOrg = query.get(0).getString("calorg");
        Set<String> costAccountList = new HashSet<>(16);
        List<Long> costAdjustIds = new ArrayList<>(16);
        Set<String> stdCostAccountList = new HashSet<>(16);
        List<Long> stdCostIds = new ArrayList<>(16);
        for (DynamicObject dynamicObject : dynamicObjects) {
            costAdjustIds.add(dynamicObject.getLong("id"));
            costAccountList.add(dynamicObject.getString("costaccount"));
        }
        for (DynamicObject stdCostObj : stdCostObjs) {
            stdCostIds.add(stdCostObj.getLong("id"));
            stdCostAccountList.add(stdCostObj.getString("costaccount"));
        }

        // When both kinds are found, two tabs open, and the second list overwrites the "adj_"
        // page-cache keys written by the first.
        if (!costAdjustIds.isEmpty()) {
            if (costAdjustIds.size() == 1) {
                BillShowParameter bill = new BillShowParameter();
                bill.setFormId("cal_costadjust_subentity");
                bill.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                bill.setPkId(costAdjustIds.get(0));
                bill.setStatus(OperationStatus.VIEW);
                getView().showForm(bill);
            } else {
                ListShowParameter param = new ListShowParameter();
                param.setFormId("bos_list");
                param.setBillFormId("cal_costadjust_subentity");
                param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                param.getListFilterParameter().setFilter(new QFilter("id", "in", costAdjustIds));
                IPageCache pageCache = getView().getPageCache();
                pageCache.put("adj_calorg", calOrg);
                pageCache.put("adj_costaccount", SerializationUtils.toJsonString(costAccountList));
                getView().showForm(param);
            }
        }
        if (!stdCostIds.isEmpty()) {
            if (stdCostIds.size() == 1) {
                BillShowParameter bill = new BillShowParameter();
                bill.setFormId("cal_stdcostdiffbill");
                bill.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                bill.setPkId(stdCostIds.get(0));
                bill.setStatus(OperationStatus.VIEW);
                getView().showForm(bill);
            } else {
                ListShowParameter param = new ListShowParameter();
                param.setFormId("bos_list");
                param.setBillFormId("cal_stdcostdiffbill");
                param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                param.getListFilterParameter().setFilter(new QFilter("id", "in", stdCostIds));
                IPageCache pageCache = getView().getPageCache();
                pageCache.put("adj_calorg", calOrg);
                pageCache.put("adj_costaccount", SerializationUtils.toJsonString(stdCostAccountList));
                getView().showForm(param);
            }
        }
    }

    /**
     * With isShowChargeOff true it finds the records that charged off the selection; with false it
     * finds the records the selected charge-off records reversed. Split-created and ordinary
     * records are linked by different fields, so each kind is handled in its own pass and the
     * results are merged into one id set.
     */
    private void showChargeOffBill(Object[] ids, boolean isShowChargeOff) {
        if (ids == null || ids.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据！",
                    "CostRecordListPlugin_0", "fi-cal-formplugin", new Object[0]));
            return;
        }
        Set<Long> chargeOffRecordSet = new HashSet<>(16);
        QFilter q = new QFilter("id", "in", ids);
        q.and("issplitcreate", "=", Boolean.valueOf(true));
        Set<Long> childIds = new HashSet<>(16);
        DynamicObjectCollection billColl = null;
        // First pass covers split-created records only. For them the link is the entry's
        // "srcbillid" pointing at the other record's id.
        billColl = QueryServiceHelper.query("cal_costrecord", "id", q.toArray());
        for (DynamicObject info : billColl)
            childIds.add(Long.valueOf(info.getLong("id")));
        if (!(childIds.isEmpty() )) {
            String fitlerField = "id";
            String selectField = "entry.srcbillid";
            // Swaps the direction. For true, the selected id 10 finds records whose entry
            // srcbillid is 10 and takes their ids. For false, the selected charge-off record 20
            // returns its own entry srcbillid, which is the original record.
            if (isShowChargeOff) {
                fitlerField = "entry.srcbillid";
                selectField = "id";
            }
            q = new QFilter(fitlerField, "in", childIds);
            q.and("ischargeoff", "=", Boolean.valueOf(true));
            q.and("issplitcreate", "=", Boolean.valueOf(true));
            DynamicObjectCollection chargeOffRecordColl = QueryServiceHelper.query("cal_costrecord", selectField, q.toArray());
            for (DynamicObject info : chargeOffRecordColl)
                chargeOffRecordSet.add(Long.valueOf(info.getLong(selectField)));
        }
        Set<Long> bizBillIds = new HashSet<>(ids.length);
        Set<Long> costAccountIds = new HashSet<>(16);
        // Second pass covers ordinary records, which link by business bill and cost account. The
        // cost account is matched as a set and is not paired with each bill.
        if(isShowChargeOff){
            q = new QFilter("id", "in", ids);
            q.and("issplitcreate", "=", Boolean.valueOf(false));
            billColl = QueryServiceHelper.query("cal_costrecord", "id,bizbillid,costaccount", q.toArray());
            for (DynamicObject info : billColl) {
                bizBillIds.add(Long.valueOf(info.getLong("bizbillid")));
                costAccountIds.add(Long.valueOf(info.getLong("costaccount")));
            }
            if (!(bizBillIds.isEmpty() )) {
                // Charge-off records carry the original business bill in their entry srcbillid and
                // have "ischargeoff" set.
                q = new QFilter("entry.srcbillid", "in", bizBillIds);
                q.and("costaccount", "in", costAccountIds);
                q.and("ischargeoff", "=", Boolean.valueOf(true));
                q.and("issplitcreate", "=", Boolean.valueOf(false));
                DynamicObjectCollection chargeOffRecordColl = QueryServiceHelper.query("cal_costrecord", "id", q.toArray());
                for (DynamicObject info : chargeOffRecordColl)
                    chargeOffRecordSet.add(Long.valueOf(info.getLong("id")));
            }
        }else{
            q = new QFilter("id", "in", ids);
            q.and("issplitcreate", "=", Boolean.valueOf(false));
            billColl = QueryServiceHelper.query("cal_costrecord", "id,entry.srcbillid,costaccount", q.toArray());
            for (DynamicObject info : billColl) {
                bizBillIds.add(Long.valueOf(info.getLong("entry.srcbillid")));
                costAccountIds.add(Long.valueOf(info.getLong("costaccount")));
            }
            if (!(bizBillIds.isEmpty() )) {
                // The reverse direction: the selected charge-off's entry srcbillid is the
                // original's bizbillid, and the original is flagged "ischargeoffed".
                q = new QFilter("bizbillid", "in", bizBillIds);
                q.and("costaccount", "in", costAccountIds);
                q.and("ischargeoffed", "=", Boolean.valueOf(true));
                q.and("issplitcreate", "=", Boolean.valueOf(false));
                DynamicObjectCollection chargeOffRecordColl = QueryServiceHelper.query("cal_costrecord", "id", q.toArray());
                for (DynamicObject info : chargeOffRecordColl)
                    chargeOffRecordSet.add(Long.valueOf(info.getLong("id")));
            }
        }

        if (chargeOffRecordSet.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("没有对应的记录", "CostRecordEditPlugin_1", "fi-cal-formplugin", new Object[0]));
            return;
        }
        // Opens the subentity list restricted to the found ids, both by filter and by link-query
        // primary keys, with the filter panels hidden so the user sees only those rows.
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("cal_costrecord_subentity");
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("id", "in", chargeOffRecordSet));
        showParameter.getListFilterParameter().setQFilters(qFilters);
        for (Iterator<Long> iterator = chargeOffRecordSet.iterator(); iterator.hasNext(); ) {
            long billId = iterator.next().longValue();
            showParameter.addLinkQueryPkId(billId);
        }
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setShowFilter(false);
        showParameter.setShowQuickFilter(false);
        getView().showForm(showParameter);
    }

    /**
     * Runs only after the "fixisvoucher" operation succeeds, and only for the rows still selected.
     * It re-sends voucher write-back, creation for records the voucher tracker knows and deletion
     * for records whose stored voucher id has no tracker row. The list is refreshed at the end
     * either way.
     */
    private void fixvoucher(AfterDoOperationEventArgs e) {
        boolean success =  e.getOperationResult().isSuccess();
        if (!success) {
            return;
        }

        BillList billList = (BillList)getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Object[] ids = selectedRows.getPrimaryKeyValues();
        if (ids == null || ids.length == 0) {
            return;
        }
        // 存在单据对应凭证的单据
        Map<Long, Set<Long>> voucher2Record = new HashMap<>(ids.length);
        Set<Long> hasVoucherRecord = new HashSet<>(ids.length);
        Set<Long> hasCalVoucherRecord = new HashSet<>(ids.length);
        // Tracker rows give the voucher for each selected record, and a record may appear once per
        // voucher.
        DataSet dapDataSet = QueryServiceHelper.queryDataSet(CostRecordListPlugin.class.getName(),
                "ai_daptracker", "sourcebillid,voucherid", new QFilter[] { new QFilter("sourcebillid", "in", ids)}, null);
        DataSet calvoucherDataSet = QueryServiceHelper.queryDataSet(CostRecordListPlugin.class.getName(),
                "cal_voucher", "costrecordid,voucherid", new QFilter[] { new QFilter("costrecordid", "in", ids)}, null);
        // Must be read fully before the tracker loop, because that loop checks membership in this
        // set to skip records whose voucher came from the cal_voucher table.
        for (Row row : calvoucherDataSet) {
            hasCalVoucherRecord.add(row.getLong("costrecordid"));
        }
        for (Row row : dapDataSet) {
            long sourcebillid = row.getLong("sourcebillid");
            // Recorded before the skip, so records with a cal_voucher entry are also kept out of
            // the deletion repair below.
            hasVoucherRecord.add(sourcebillid);
            // 排除是计算平台生成的凭证
            if (hasCalVoucherRecord.contains(sourcebillid)){
                continue;
            }
            long voucherid = row.getLong("voucherid");
            // Groups records by voucher: tracker rows (r1, v9) and (r2, v9) give {v9: [r1, r2]},
            // so each voucher makes one service call.
            Set<Long> recordIdSet = voucher2Record.get(voucherid);
            if (recordIdSet == null) {
                recordIdSet = new HashSet<>(16);
            }
            recordIdSet.add(sourcebillid);
            voucher2Record.put(voucherid, recordIdSet);
        }
        // Voucher numbers are passed along with each creation call. A voucher missing from
        // gl_voucher sends a null number.
        Map<Long, String> voucherMap = new HashMap<>(ids.length);
        DataSet voucherDataSet = QueryServiceHelper.queryDataSet(CostRecordListPlugin.class.getName(),
                "gl_voucher", "id,billno", new QFilter[] { new QFilter("id", "in", voucher2Record.keySet())}, null);
        for (Row row : voucherDataSet) {
            voucherMap.put(row.getLong("id"), row.getString("billno"));
        }
        // 有凭证维护关联关系
        for (Map.Entry<Long, Set<Long>> entry : voucher2Record.entrySet()) {
            Long voucherId = entry.getKey();
            logger.info("凭证id：" + voucherId + "开始调用微服务VoucherWriteBackService.costRecordWriteBack,修复生成凭证的反写");
            // Each voucher is repaired on its own. A failure is logged and the remaining vouchers
            // still run.
            try {
                DispatchServiceHelper.invokeBizService("fi", "cal", "VoucherWriteBackService",
                        "costRecordWriteBack", new Object[]{CREATE_VOUCHER, entry.getValue(), voucherId,voucherMap.get(voucherId)});
            } catch (Throwable ex) {
                logger.error("凭证id：" + voucherId + "调用微服务VoucherWriteBackService.costRecordWriteBack异常", ex);
            }
        }
        // Selected records with no tracker row at all are the candidates for the deletion repair.
        Set<Object> notHasVoucher = new HashSet<>(32);
        for (Object id : ids) {
            if (!hasVoucherRecord.contains(id)) {
                notHasVoucher.add(id);
            }
        }
        // Nothing is left to repair as deleted, but the list is still refreshed to show the
        // creation results.
        if (notHasVoucher.isEmpty()) {
            ((IListView)this.getView()).refresh();
            return;
        }
        Map<Long, Set<Long>> delvoucher2Record = new HashMap<>(ids.length);
        DataSet recordDataSet = QueryServiceHelper.queryDataSet(CostRecordListPlugin.class.getName(),
                "cal_costrecord_subentity", "id,fivoucherid", new QFilter[] { new QFilter("id", "in", notHasVoucher)}, null);
        for (Row row : recordDataSet) {
            long fivoucherid = row.getLong("fivoucherid");
            // A zero voucher id means the record never held a voucher, so there is nothing to
            // undo.
            if (fivoucherid == 0) {
                continue;
            }
            Set<Long> recordIdSet = delvoucher2Record.get(fivoucherid);
            if (recordIdSet == null) {
                recordIdSet = new HashSet<>(16);
            }
            recordIdSet.add(row.getLong("id"));
            delvoucher2Record.put(fivoucherid, recordIdSet);
        }
        // 有凭证已删除未维护关联关系
        for (Map.Entry<Long, Set<Long>> entry : delvoucher2Record.entrySet()) {
            Long voucherId = entry.getKey();
            logger.info("凭证id：" + voucherId + "开始调用微服务VoucherWriteBackService.costRecordWriteBack,修复删除凭证的反写");
            try {
                DispatchServiceHelper.invokeBizService("fi", "cal", "VoucherWriteBackService",
                        "costRecordWriteBack", new Object[]{DELETE_VOUCHER, entry.getValue(), voucherId," "});
            } catch (Throwable ex) {
                logger.error("凭证id：" + voucherId + "调用微服务VoucherWriteBackService.costRecordWriteBack异常", ex);
            }
        }
        ((IListView)this.getView()).refresh();

    }

    /**
     * Opens the source business bills of the selected records, grouped by their form. For records
     * with bills b1 and b2 of form X, it builds {X: [b1, b2]} and keys "X#b1" and "X#b2" to the
     * record bill numbers, then hands both maps to ShowBizBillHelper. The dataset is closed in
     * finally.
     */
    private void showBizBill(Object[] ids) {
        if (ids == null || ids.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据！",
                    "CostRecordListPlugin_0", "fi-cal-formplugin", new Object[0]));
            return;
        }
        DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_costrecord",
                "id,billnumber,bizbillid,billtype.billformid",
                new QFilter[] { new QFilter("id", "in", ids)}, null);
        try {
            Map<String, Set<Object>> entity2idMap = new HashMap<>(16);
            Map<String, String> entityId2BillnoMap = new HashMap<>(16);
            for (Row row : dataSet) {
                Object bizbillid = row.get("bizbillid");
                String entity = row.getString("billtype.billformid");
                String billnumber = row.getString("billnumber");
                Set<Object> bizbillids = entity2idMap.computeIfAbsent(entity, k -> new HashSet<>(16));
                bizbillids.add(bizbillid);
                entityId2BillnoMap.put(entity + "#" + bizbillid, billnumber);
            }
            ShowBizBillHelper.showForms(entity2idMap, getView(), entityId2BillnoMap);
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
    }

    /**
     * Collects write-off record ids linked to the selected cost records and lists them in the
     * billName entity. Purchase-side names keep only "IN" records and sales-side names only "OUT"
     * records. Any other name adds no direction filter.
     */
    private void showWriteOffRecord(Object[] ids, String billName) {
        if (ids == null || ids.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据！",
                    "CostRecordListPlugin_0", "fi-cal-formplugin", new Object[0]));
            return;
        }

        Set<Long> writeOffIds = new HashSet<>();
        QFilter filter = new QFilter("id", "in", ids);
        if ("ap_verifyrecord".equals(billName) || "cal_purwfrecord".equals(billName)) {
            filter.and("calbilltype", "=", "IN");
        } else if ("ar_verifyrecord".equals(billName) || "cal_salwfrecord".equals(billName)) {
            filter.and("calbilltype", "=", "OUT");
        }
        DynamicObjectCollection costRecordColl = QueryServiceHelper.query("cal_costrecord",
                "id,billno,issplitcreate,entry.writeoffid", filter.toArray());
        // Also hit when every selected record is on the other side, for example asking for inbound
        // write-offs of outbound records.
        if (costRecordColl.size() < 1) {
            getView().showTipNotification(ResManager.loadKDString("没有对应的记录",
                    "CostRecordEditPlugin_1", "fi-cal-formplugin", new Object[0]));
            return;
        }
        Set<Long> ancestorBillIdSet = new HashSet<>(costRecordColl.size());
        // Split-created records hold their own write-off id on the entry. Ordinary records are
        // treated as ancestors, and their write-off ids are gathered from the records whose
        // entries name them as "ancestorbillid".
        for (DynamicObject costRecordInfo : costRecordColl) {
            boolean isSplitCreate = costRecordInfo.getBoolean("issplitcreate");
            if (!isSplitCreate) {
                ancestorBillIdSet.add(costRecordInfo.getLong("id"));
                continue;
            }
            long writeoffId = costRecordInfo.getLong("entry.writeoffid");
            // Zero means the entry has no write-off and is left out.
            if (writeoffId != 0) {
                writeOffIds.add(writeoffId);
            }
        }
        if (!ancestorBillIdSet.isEmpty()) {
            QFilter q = new QFilter("entry.ancestorbillid", "in", ancestorBillIdSet);
            DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(),
                    "cal_costrecord", "entry.writeoffid", new QFilter[] { q }, null);
            try {
                for (Row row : dataSet) {
                    long writeOffId = row.getLong("entry.writeoffid");
                    if (writeOffId != 0) {
                        writeOffIds.add(writeOffId);
                    }
                }
            } finally {
                if (dataSet != null) {
                    dataSet.close();
                }
            }
        }
        if (writeOffIds.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("没有对应的记录",
                    "CostRecordEditPlugin_1", "fi-cal-formplugin", new Object[0]));
            return;
        }
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId(billName);
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("id", "in", writeOffIds));
        showParameter.getListFilterParameter().setQFilters(qFilters);
        for (Iterator<Long> iterator = writeOffIds.iterator(); iterator.hasNext(); ) {
            long id = iterator.next().longValue();
            showParameter.addLinkQueryPkId(id);
        }
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setShowFilter(false);
        showParameter.setShowQuickFilter(false);
        getView().showForm(showParameter);
    }

    /**
     * Limits the org column to permitted orgs. Limits the cost account column to accounts of
     * permitted orgs and, when an org is chosen in the common filter, to that org alone (only its
     * first value is used). Super runs last so its filters are added after these.
     */
    public void filterColumnSetFilter(SetFilterEvent e)
    {
        if ("calorg.name".equals(e.getFieldName()))
        {
            e.addCustomQFilter(getCalOrgFilter());
        }

        if ("costaccount.name".equals(e.getFieldName()))
        {
            e.addCustomQFilter(getCostAccountFilter());

            FilterColumnSetFilterEvent orgArgs = (FilterColumnSetFilterEvent)e;
            List<Object> calorgFilterValue = orgArgs.getCommonFilterValue("calorg.name");
            if ((calorgFilterValue != null) && (calorgFilterValue.size() > 0))
            {
                String calorgId = String.valueOf(calorgFilterValue.get(0));
                if (StringUtils.isNotBlank(calorgId)) {
                    e.addCustomQFilter(new QFilter("calorg", "=", Long.valueOf(calorgId)));
                }
            }
        }
        super.filterColumnSetFilter(e);
    }

    public String getCostAcctFilterName()
    {
        return "costaccount.name";
    }

    /**
     * Builds the org filter name from the list's bill form. A main org property "calorg" gives
     * "calorg.name", the name the filter hooks in this class test for.
     */
    public String getOrgFilterName() {
        String mainOrg = EntityMetadataCache.getDataEntityType(((ListView)getView()).getBillFormId()).getMainOrg();
        return mainOrg + ".name";                       // 这里的主体组织是成本计算组织
    }

    /**
     * Applies the same permission filters whether the F7 is opened from the name, number or id
     * form of the cost account or org field.
     */
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) {
        if (("costaccount.name".equals(e.getFieldName())) || ("costaccount.number".equals(e.getFieldName())) || ("costaccount.id".equals(e.getFieldName())))
        {
            e.addCustomQFilter(getCostAccountFilter());
        }

        if (("calorg.name".equals(e.getFieldName())) || ("calorg.number".equals(e.getFieldName())) || ("calorg.id".equals(e.getFieldName())))
        {
            e.addCustomQFilter(getCalOrgFilter());
        }
        if (("material.number".equals(e.getFieldName())) || ("material.name".equals(e.getFieldName())) )
        {
            // Sets the model entity type's main org to "calorg" before the material F7 opens, and
            // restricts choices with MulSelectBasisHelper's audit filter.
            getModel().getDataEntityType().setMainOrg("calorg");
            e.addCustomQFilter(MulSelectBasisHelper.auditFilter());
        }
    }

    /**
     * After the normal search, stores the chosen cost account values as JSON under "costAccountId"
     * in the page cache. Only the first common filter field is checked, and an empty value list
     * leaves the cache unchanged.
     */
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args)
    {
        super.filterContainerSearchClick(args);

        Map<String, List<Object>> map = args.getSearchClickEvent().getCurrentCommonFilter();
        if (map == null) {
            return;
        }
        List<Object> names = map.get("FieldName");
        if ("costaccount.id".equals(String.valueOf(names.get(0)))) {
            List<Object> vals = map.get("Value");
            logger.info("filterContainerSearchClick—>vals:" + vals);
            if ((vals == null) || (vals.size() < 1)) {
                return;
            }
            getPageCache().put("costAccountId", SerializationUtils.toJsonString(vals));
        }
    }

    /**
     * Only the calculation-status columns link further; their click opens the in-time calculation
     * report link for cost records.
     */
    public void billListHyperLinkClick(HyperLinkClickArgs e)
    {
        super.billListHyperLinkClick(e);
        String fieldName = e.getFieldName();
        if ((!"ecalstatus".equals(fieldName)) && (!"calstatus".equals(fieldName))) {
            return;
        }
        CalInTimeRptLinkHelper calInTimeRptLinkHelper = new CalInTimeRptLinkHelper(this.getView());
        calInTimeRptLinkHelper.link("cal_costrecord", e);
    }

    /**过滤成本核算组织下的成本要素*/
    private QFilter getCostAccountFilter() {
        // A null org list from the helper means no restriction ("1 = 1"). An empty list yields an
        // "in" over nothing. The field is "calorg", so the filter fits entities that carry the
        // org, such as cost accounts.
        List<Long> list = helper.getAllPermOrgs();
        QFilter q = QFilter.of("1 = 1",new Object[0]);
        if (list != null) {
            q = new QFilter("calorg", "in", list);
        }
        return q;
    }

    /**过滤组织界面只有成本核算组织*/
    private QFilter getCalOrgFilter() {
        // Same rule as the cost account filter, applied to the org's own id for the org F7 and
        // column.
        List<Long> list = helper.getAllPermOrgs();
        QFilter q = QFilter.of("1 = 1",new Object[0]);
        if (list != null) {
            q = new QFilter("id", "in", list);
        }
        return q;
    }

    /**
     * Order of precedence: a "voucherFilter" parameter on the first pass, then a serialized
     * "filter" from a matching source on the first pass. Pages using the common helper keep
     * whatever filters exist. Otherwise it gathers the cost accounts the user filtered on and adds
     * the helper's default filter for them.
     */
    public void setFilter(SetFilterEvent e) {
        String orderModel = CalDbParamServiceHelper.getString(CalDbParamConstant.COSTRECORDLIST_ORDER_MODEL, null);
        // Database parameter value "A" sorts the newest ids first. Any other value or null keeps
        // the default order.
        if ("A".equals(orderModel)) {
            e.setOrderBy("id desc");
        }
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> paramMap = formShowParameter.getCustomParams();
        if ((paramMap.get("voucherFilter") != null) && (isfirstSetFilterByMainPage)) {            // 跳过默认过滤 加上获取凭证关联传的过滤
            e.getQFilters().clear();
            e.getQFilters().add(QFilter.of((String)paramMap.get("voucherFilter"), new Object[0]));
            return;
        }
        // A blank "filter" leaves the existing filters in place, but the flag is still cleared so
        // later searches use the normal path.
        if ((isMatchCondition(paramMap)) && (isfirstSetFilterByMainPage)) {             // 跳过默认过滤 加上传进来的参数过滤
            String filterStr = (String)paramMap.get("filter");
            if (StringUtils.isNotBlank(filterStr)) {
                QFilter filter = QFilter.fromSerializedString(filterStr);
                e.getQFilters().clear();
                e.getQFilters().add(filter);
            }
            isfirstSetFilterByMainPage = false;
            return;                               // 这个时候过滤不应该只是保存的才显示
        }
        if (helper.getClass().getName().equals("kd.fi.cal.formplugin.bill.costrecord.CommonCostRecordPageHelper")) {
            return;                     // 不需要根据成本要素和成本核算组织过滤
        }


        List<Long> costAccountlist = new ArrayList<>();
        List<QFilter> list = e.getQFilters();
        // Turns the user's cost account conditions into ids. Id conditions are taken as a single
        // Long or a List, while name and number conditions are resolved by querying
        // cal_bd_costaccount. Ids already collected are not added again.
        for (QFilter q : list) {
            if (q.getProperty().equals("costaccount.id")) {
                if ((q.getValue() instanceof Long)) {
                    costAccountlist.add((Long)q.getValue());
                }else if ((q.getValue() instanceof List)) {
                    costAccountlist.addAll((List<Long>)q.getValue());
                }

            } else if ((q.getProperty().equals("costaccount.name")) || (q.getProperty().equals("costaccount.number"))) {
                String colName = "name";
                if (q.getProperty().equals("costaccount.number")) {
                    colName = "number";
                }
                DynamicObjectCollection coll = null;
                // An "=" condition arrives as a String and an "in" condition as a List. Other
                // value types leave coll null, and that condition adds nothing.
                if ((q.getValue() instanceof String)) {
                    coll = QueryServiceHelper.query("cal_bd_costaccount", "id", new QFilter[] {new QFilter(colName, "=", q.getValue())});
                }else if ((q.getValue() instanceof List)) {
                    coll = QueryServiceHelper.query("cal_bd_costaccount", "id", new QFilter[]{new QFilter(colName, "in", q.getValue())});
                }
                if (coll != null) {
                    for (DynamicObject info : coll) {
                        if (!costAccountlist.contains(Long.valueOf(info.getLong("id"))))
                            costAccountlist.add(Long.valueOf(info.getLong("id")));
                    }
                }
            }
        }
        Map<Object, DynamicObject> costAccountMap;
        // With no cost account chosen, every cost account under the permitted orgs is used, so the
        // default filter never runs without accounts.
        if (costAccountlist.isEmpty()) {
            costAccountMap = BusinessDataServiceHelper.loadFromCache("cal_bd_costaccount", "id", getCostAccountFilter().toArray());
            for (DynamicObject costAccount : costAccountMap.values()) {
                costAccountlist.add(Long.valueOf(costAccount.getLong("id")));
            }
        }
        QFilter defaultListFilter = helper.getDefaultListFilter(costAccountlist);
        String pageType = (String)this.getView().getFormShowParameter().getCustomParam("pagetype");
        QFilter billStatusf = new QFilter("billstatus", "=", "C");
        // The audited-status condition is added only when the page was opened with a "pagetype"
        // parameter, the same parameter that chose the helper.
        if (StringUtils.isNotEmpty(pageType)) {
            defaultListFilter.and(billStatusf);
        }
        e.addCustomQFilter(defaultListFilter);
    }

    /**
     * 检查列表显示模式是否匹配
     */
    private boolean isMatchCondition(Map<String, Object> paramMap)
    {
        // True only for the three caller names below. A missing "source" gives null and false.
        boolean flag = false;
        String key = (String)paramMap.get("source");
        if (("CalHandleExpCostPlugin".equals(key)) || ("CalHandleCertificatePlugin".equals(key))||"QueryVoucherItemTask".equals(key))
        {
            flag = true;
        }
        return flag;
    }

    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Hides the helper's button names after each bind, so they stay hidden even if the base
        // class shows them.
        this.getView().setVisible(Boolean.valueOf(false), helper.getHideButtonNames());
    }

    /**
     * Columns named by the helper are set to invisible rather than removed, so they stay in the
     * column list.
     */
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs e) {
        List<IListColumn> list = e.getListColumns();
        String[] hideCols = helper.getHideColNames();
        List<String> hideColList = new ArrayList<>(Arrays.asList(hideCols));

        for (int i = list.size() - 1; i >= 0; i--) {
            IListColumn col = list.get(i);
            if (hideColList.contains(col.getListFieldKey())) {
                col.setVisible(0);
            }
        }
    }

    public void afterCreateNewData(EventObject e) {  // 给isFirstInitFilterByMainPage赋值
        super.afterCreateNewData(e);


        // Arms both one-time flags, so the caller's parameters shape the first filter init and the
        // first setFilter.
        isFirstInitFilterByMainPage = true;
        isfirstSetFilterByMainPage = true;
    }

    /**
     * On the first init from a matching caller, it fills the filter column defaults from the
     * parameters. Otherwise, for every helper except the common one, it removes the bill status
     * column, because setFilter already adds the status condition itself.
     */
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> filterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> paramMap = formShowParameter.getCustomParams();
        if ((isMatchCondition(paramMap)) && (isFirstInitFilterByMainPage)) {
            mainPageFilterInit(filterColumns, paramMap);
            isFirstInitFilterByMainPage = false;
        } else {
            // Walks backwards so removing index i does not shift the columns still to be visited.
            for (int i = filterColumns.size() - 1; i >= 0; i--) {
                FilterColumn filterColumn = filterColumns.get(i);
                CommonFilterColumn commonFilterColumn = (CommonFilterColumn)filterColumn;
                if ((commonFilterColumn.getFieldName().equals("billstatus")) && (!helper.getClass().getName().equals("kd.fi.cal.formplugin.bill.costrecord.CommonCostRecordPageHelper")))
                {
                    filterColumns.remove(i);
                }
            }
        }
    }
    /**
     * The cost account and org columns take the caller's "costaccount" and "calorg" values, so
     * both parameters must be present when those columns exist. Every other column loses its
     * default value.
     */
    private void mainPageFilterInit(List<FilterColumn> filterColumns, Map<String, Object> paramMap){
        for (int i = filterColumns.size() - 1; i >= 0; i--) {
            FilterColumn filterColumn = filterColumns.get(i);
            CommonFilterColumn schemeFilterColumn = (CommonFilterColumn)filterColumn;
            String schemeFilterColumnName = schemeFilterColumn.getFieldName();
            if ("costaccount.name".equals(schemeFilterColumnName)) {
                schemeFilterColumn.setDefaultValue(paramMap.get("costaccount").toString());
            } else if ("calorg.name".equals(schemeFilterColumnName)) {
                schemeFilterColumn.setDefaultValue(paramMap.get("calorg").toString());
            }else{
                schemeFilterColumn.setDefaultValue(null);
            }
        }
    }

    public void afterDoOperation(AfterDoOperationEventArgs e) {
        String key = e.getOperateKey();
        // Each of these five voucher deletions changes the list's voucher state, so the list is
        // reloaded.
        if ("deletefivoucher".equals(key) || "deletetempvoucher".equals(key) || "deletedischargevoucher".equals(key) || "delcarryovervoucher".equals(key) || "delfeevoucher".equals(key) ) {
            ((IListView)this.getView()).refresh();
        } else if ("fixisvoucher".equals(key)) {
            fixvoucher(e);
        }
    }

        public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs e) {
    	// Swaps in a ListDataProvider whose only change is that isOnlyPK4SelectedAllRows answers
    	// true. Everything else is inherited.
    	e.setListDataProvider(new ListDataProvider() {
            public boolean isOnlyPK4SelectedAllRows() {
                return true;
            }
        });
    }

    /**
     * 查看暂估明细
     */
    protected void showCostEstimateRecord(Object[] ids) {
        // Needs exactly one record. Estimate records are matched through the parent id of their
        // cost detail, and the selected id travels to the list as custom parameter "costrecordid".
        if (ids == null || ids.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据！",
                    "CostRecordListPlugin_0", "fi-cal-formplugin", new Object[0]));
            return;
        }
        if (ids.length > 1) {
            getView().showTipNotification(ResManager.loadKDString("请只选择一条成本记录查看暂估明细",
                    "CostRecordListPlugin_2", "fi-cal-formplugin", new Object[0]));
            return;
        }
        DynamicObjectCollection records = QueryServiceHelper.query("cal_costestimaterecord", "id",
                new QFilter("costdetail.parent.id", "=", ids[0]).toArray());
        Set<Long> idSet = new HashSet<>(16);
        for (DynamicObject info : records) {
            idSet.add(Long.valueOf(info.getLong("id")));
        }
        if (idSet.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("没有对应的记录",
                    "CostRecordEditPlugin_1", "fi-cal-formplugin", new Object[0]));
            return;
        }
        ListShowParameter param = new ListShowParameter();
        param.setFormId("bos_list");
        param.setBillFormId("cal_costestimaterecord");
        param.getListFilterParameter().setFilter(new QFilter("id", "in", idSet));
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setCustomParam("costrecordid", ids[0]);
        getView().showForm(param);
    }


    /**
     * Needs exactly one record. It collects the calculation entry ids of that record's entries,
     * then finds fee-share records with any entry on those ids. If the record has no entries, the
     * second query matches nothing and a tip is shown.
     */
    private void showFeeShareRecord(Object[] ids) {
        if (ids == null || ids.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据！",
                    "CostRecordListPlugin_0", "fi-cal-formplugin", new Object[0]));
            return;
        }
        // 只能选择一条成本记录
        if (ids.length > 1) {
            getView().showTipNotification(ResManager.loadKDString("请只选择一条成本记录查看费用分摊记录",
                    "CostRecordListPlugin_3", "fi-cal-formplugin", new Object[0]));
            return;
        }

        Set<Long> calEntryIds = new HashSet<>(16);
        DataSet costRecordDS = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_costrecord",
                "entry.calentryid", new QFilter("id", "in", ids).toArray(), null);
        try {
            // Grouping removes duplicate entry ids, so each one goes into the "in" filter once.
            costRecordDS = costRecordDS.groupBy(new String[] {"entry.calentryid"}).finish();
            for (Row row : costRecordDS) {
                calEntryIds.add(row.getLong("entry.calentryid"));
            }
        } finally {
            if (costRecordDS != null) {
                costRecordDS.close();
            }
        }
        Set<Long> recordIds = new HashSet<>(16);
        DataSet recordDs = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_feeshare_newrecord",
                "id", new QFilter("entry.calentryid", "in", calEntryIds).toArray(), null);
        try {
            // The query returns one row per matching entry, so grouping by id leaves each
            // fee-share record once.
            recordDs =  recordDs.groupBy(new String[] {"id"}).finish();
            for (Row row : recordDs) {
                recordIds.add(row.getLong("id"));
            }
        } finally {
            if (recordDs != null) {
                recordDs.close();
            }
        }

        // 没有关联的数据给出提示
        if (recordIds.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("没有对应的记录",
                    "CostRecordEditPlugin_1", "fi-cal-formplugin", new Object[0]));
            return;
        }

        // 生成查看费用分摊记录的列表
        ListShowParameter param = new ListShowParameter();
        param.setFormId("bos_list");
        param.setBillFormId("cal_feeshare_newrecord");
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        List<QFilter> qFilters = new ArrayList<>(1);
        QFilter qFilter = new QFilter("id","in",recordIds);
        qFilters.add(qFilter);
        param.getListFilterParameter().setQFilters(qFilters);
        // The ids are set both as the list filter and as link-query keys, the same pattern the
        // charge-off and write-off lists use.
        for (Long id : recordIds) {
            param.addLinkQueryPkId(id);
        }
        this.getView().showForm(param);
    }

    /**
     * Needs exactly one record. Detail rows are matched directly on "costrecordid", with no
     * entry-level lookup.
     */
    private void showFeeShareRecordDetail(Object[] ids) {
        if (ids == null || ids.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据！",
                    "CostRecordListPlugin_0", "fi-cal-formplugin", new Object[0]));
            return;
        }
        // 只能选择一条成本记录
        if (ids.length > 1) {
            getView().showTipNotification(ResManager.loadKDString("请只选择一条成本记录查看费用分摊记录",
                    "CostRecordListPlugin_3", "fi-cal-formplugin", new Object[0]));
            return;
        }
        DynamicObjectCollection records = QueryServiceHelper.query("cal_fee_sharedetail", "id",
                new QFilter("costrecordid", "=", ids[0]).toArray());

        Set<Long> idSet = new HashSet<>(16);
        for (DynamicObject info : records) {
            idSet.add(Long.valueOf(info.getLong("id")));
        }
        // 没有关联的数据给出提示
        if (idSet.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("没有对应的记录",
                    "CostRecordEditPlugin_1", "fi-cal-formplugin", new Object[0]));
            return;
        }
        ListShowParameter param = new ListShowParameter();
        param.setFormId("bos_list");
        param.setBillFormId("cal_fee_sharedetail");
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // 生成查看费用分摊记录的列表
        param.getListFilterParameter().setFilter(new QFilter("id", "in", idSet));
        this.getView().showForm(param);
    }

    /**
     * Callback for the listener registered in registerListener. Its body is empty, and this class
     * adds its F7 restrictions in filterContainerBeforeF7Select.
     */
    public void beforeF7Select(BeforeFilterF7SelectEvent e) {

    }


    /**
     * Applies only to the five voucher-generation operations and skips the check when nothing is
     * selected. An exception thrown from doValidate propagates out of this hook with the message
     * listing the missing bill numbers.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        // 生成凭证 检查单据只有主直或主次单据同时勾选才能执行生成凭证
        if ("generatevoucher".equals(key) || "generatetempvoucher".equals(key) || "generatedischargevoucher".equals(key)
                || "generatecarryovervoucher".equals(key) || "generatefeevoucher".equals(key)) {
            BillList billList = (BillList) this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            if (selectedRows.isEmpty()) {
                return;
            }
            Object[] ids = selectedRows.getPrimaryKeyValues();
            Set<Long> costAccountIdSet = new HashSet<>(16);
            // The set is filled by doValidate as an output but is not read here afterwards.
            doValidate(ids, costAccountIdSet);
        }
    }

    /**
     * Checks that every ordinary record of a group is selected. A group is the records sharing a
     * business bill and cost account but belonging to different calculation bills. Split-created
     * records add their cost account but are otherwise skipped.
     */
    private void doValidate(Object[] ids, Set<Long> costAccountIdSet) {
        String selectedFields = "id,costaccount,issplitcreate,isinitbill,bizbillid,calbillid";
        DynamicObjectCollection costRecords = QueryServiceHelper.query("cal_costrecord", selectedFields,
                new QFilter[] { new QFilter("id", "in", ids)});

        Set<Long> bizBillIdSet = new HashSet<>(costRecords.size());
        Set<Long> calBillIdSet = new HashSet<>(costRecords.size());
        Set<Long> recordIdSet = new HashSet<>(costRecords.size());
        for (DynamicObject costRecord : costRecords) {
            costAccountIdSet.add(costRecord.getLong("costaccount"));
            if (costRecord.getBoolean("issplitcreate")) {
                continue;
            }
            bizBillIdSet.add(costRecord.getLong("bizbillid"));
            calBillIdSet.add(costRecord.getLong("calbillid"));
            recordIdSet.add(costRecord.getLong("id"));
        }
        StringBuilder errSb = new StringBuilder();
        if (!bizBillIdSet.isEmpty()) {
            // The left side is the selected ordinary records. The right side is the unselected
            // group members, recognised by a calculation bill id not among the selected ones.
            QFilter q1 = new QFilter("id", "in", recordIdSet);
            QFilter q = new QFilter("bizbillid", "in", bizBillIdSet);
            q.and("costaccount", "in", costAccountIdSet);
            q.and("calbillid", "not in", calBillIdSet);
            q.and("issplitcreate", "=", Boolean.valueOf(false));
            try (DataSet costRecordDataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_costrecord", "id,bizbillid,costaccount", q1.toArray(), null);
                 DataSet groupDataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_costrecord", "id,bizbillid,billno,costaccount", q.toArray(), null); ) {
                // Joining on bill and cost account lists each missing member. If A (biz 5, account
                // 1, calbill 100) is selected and B (biz 5, account 1, calbill 101) is not, B's
                // number is reported. A member matched by two selected records appears twice.
                try (DataSet dataSet = costRecordDataSet.join(groupDataSet).on("bizbillid", "bizbillid").on("costaccount", "costaccount").select(new String[] { "id" }, new String[] { "billno" }).finish()) {
                    String comma = "，";
                    for (Row row : dataSet) {
                        errSb.append(row.getString("billno")).append(comma);
                    }
                }
            }
        }
        if (errSb.length() > 0) {
            // Drops the trailing full-width comma before formatting the message.
            String content = String.format(ResManager.loadKDString("如下的单号存在成组的单据未勾选：%1$s", "CostRecordListPlugin_11", "fi-cal-formplugin", new Object[0]), errSb.substring(0, errSb.length() - 1));
            throw new KDBizException(content);
        }
    }
}
