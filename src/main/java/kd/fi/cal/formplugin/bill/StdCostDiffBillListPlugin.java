/*
 * Drives the list page of standard cost difference bills (entity cal_stdcostdiffbill): toolbar
 * clicks are routed to lookups that query linked records and open them in new tabs, audit,
 * unaudit, submit and batch modify operations are prepared, and list and quick filters are shaped.
 * Most lookup handlers follow one pattern: read the selected primary keys, query linked ids, show
 * a tip and stop when none are found, otherwise open a list restricted to those ids with the
 * filter panels hidden. Two flags armed in afterCreateNewData let filterContainerInit and
 * setFilter apply a caller's parameters once when the page is opened with source
 * CalHandleExpBillPlugin. Organisation and cost account filters come from the user's permitted
 * organisations, where null means all organisations.
 */
package kd.fi.cal.formplugin.bill;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterColumnSetFilterEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.cal.business.calculate.out.calintime.CalInTimeRptLinkHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CalDiffGroupBillHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.PermissionHelper;
import kd.fi.cal.common.helper.WriteOffServerHelper;
import kd.fi.cal.formplugin.base.CalOrgAcctLinkListPlugin;

/**
 * 标准成本差异调整单列表插件
 */
public class StdCostDiffBillListPlugin extends CalOrgAcctLinkListPlugin {

    /**
     * Armed in afterCreateNewData and cleared after the first filterContainerInit that applies the
     * caller's defaults, so a later init of the filter container leaves the user's own choices
     * alone.
     */
    private boolean isFirstInitFilterByMainPage = false;
    /**
     * Same one-shot role for setFilter: the caller's serialized filter replaces the list filters
     * only on the first pass after the flag is armed.
     */
    private boolean isfirstSetFilterByMainPage = false;
    /**
     * Toolbar item key that opens the fee share records referenced by the selected bill.
     */
    private String BTNVIEWSHARERECORD = "view_feesharerecord";
    /**
     * Toolbar item key that opens the verification records reached through the selected bill's
     * entries.
     */
    private String VIEW_APVERIFYRECORD = "view_apverifyrecord";
    public static final String PURCHASE_SPREAD_PAGETYPE = "purchasespread";

    /**
     * Field name of the cost account quick filter column; filterContainerInit compares column
     * field names against it to place the cached cost account defaults.
     */
    @Override
    public String getCostAcctFilterName() {
        return "costaccount.name";
    }

    @Override
    public String getOrgFilterName() {
        // Builds the org column name from the entity's main organisation property, for example a
        // main org property calorg gives calorg.name, which filterContainerInit then matches
        // against column field names.
        String mainOrg = EntityMetadataCache.getDataEntityType(((ListView) this.getView()).getBillFormId()).getMainOrg();
        return mainOrg + ".name";
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The update stock type button is shown only when the debug model parameter is on; both
        // branches set visibility, so the state is explicit on every bind.
        if (CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_DEBUG_MODEL)) {
            this.getView().setVisible(true, "bar_updatestocktype");
        } else {
            this.getView().setVisible(false, "bar_updatestocktype");
        }
    }

    /**
     * Dispatches toolbar clicks by item key. The selected primary keys are read once and passed
     * on, and each handler makes its own checks on the selection.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent e) {

        String key = e.getItemKey();
        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Object[] ids = selectedRows.getPrimaryKeyValues();

        if (BTNVIEWSHARERECORD.equals(key)) {
            showFeeShareRecord(ids);
        } else if (VIEW_APVERIFYRECORD.equals(key)) {
            showApVerifyRecord(ids);
        } else if ("btntrackup".equals(key)) {
            // Tracing upstream needs at least one row, because queryPrevBill reads ids[0] without
            // a check of its own.
            if (ids == null || ids.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据", "CostUpdateApplyBillListPlugin_0", "fi-cal-formplugin", new Object[0]));
                return;
            }
            queryPrevBill(ids);
        } else if ("btntrackdown".equals(key)) {
            // No downstream bill is resolved from this list, so this tip is shown whatever is
            // selected.
            this.getView().showTipNotification(ResManager.loadKDString("没有找到相应下游单据。", "CostAdjustListPlugin_3", "fi-cal-formplugin", new Object[0]));
            return;
        } else if ("view_costestimaterecord".equals(key)) {//查看成本估价记录
            showCostEstimateRecords(ids);
        } else if ("view_chargeoffbill".equals(key)) {
            // true starts from selected bills flagged ischargeoffed and shows the bills flagged
            // ischargeoff that share their entry ids; false swaps the two flags.
            showChargeoffBill(ids, true);
        } else if ("view_chargeoffedbill".equals(key)) {
            showChargeoffBill(ids, false);
        } else if ("bar_previewvoucher".equals(key)) {
            doVoucherItemClick("previewvoucher", ids);
        } else if ("tracevoucher".equals(key)) {
            doVoucherItemClick("tracevoucher", ids);
        }
    }

    /**
     * Finds bills paired with the selection by reversal: first it collects the inventory bill
     * entry ids of selected bills carrying the first flag, then it lists every difference bill
     * that has any of those entry ids and carries the second flag.
     */
    private void showChargeoffBill(Object[] ids, boolean isShowChargeOff) {
        if (ids == null || ids.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据！", "CostAdjustListPlugin_0", "fi-cal-formplugin", new Object[0]));
            return;
        }

        String chargeoffedField = "ischargeoffed";
        String chargeoffField = "ischargeoff";

        // Swapping the two field names reverses the direction of the lookup without a second code
        // path.
        if (!isShowChargeOff) {
            chargeoffedField = "ischargeoff";
            chargeoffField = "ischargeoffed";
        }

        //查找表体记录的被冲销and冲销信息

        Set<Long> recordEntryIds = new HashSet<>(16);
        // Only selected bills whose first flag is true contribute entry ids; if none does, the set
        // stays empty and the no-record tip ends the lookup.
        QFilter q = new QFilter("id", QCP.in, ids);
        q.and(chargeoffedField, QCP.equals, true);
        DynamicObjectCollection costAdjustColl = QueryServiceHelper.query("cal_stdcostdiffbill",
                "entryentity.invbillentryid",
                q.toArray());

        for (DynamicObject dynamic : costAdjustColl) {
            recordEntryIds.add(dynamic.getLong("entryentity.invbillentryid"));
        }


        if (recordEntryIds.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("没有对应的记录", "CostRecordEditPlugin_1", "fi-cal-formplugin", new Object[0]));
            return;
        }

        Set<Long> costAdjustIds = new HashSet<>();
        // Bills are matched through a shared inventory bill entry id, so a bill and the bill
        // reversing it are linked by the same source entry.
        q = new QFilter("entryentity.invbillentryid", QCP.in, recordEntryIds);
        q.and(chargeoffField, QCP.equals, true);
        DynamicObjectCollection chargeoffCostAdjustColl = QueryServiceHelper.query("cal_stdcostdiffbill", "id", q.toArray());
        for (DynamicObject dynamic : chargeoffCostAdjustColl) {
            costAdjustIds.add(dynamic.getLong("id"));
        }
        // The target list is limited both by an id filter and by link-query primary keys, and its
        // filter panels are hidden so only the matched bills are shown.
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("cal_stdcostdiffbill");

        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("id", QCP.in, costAdjustIds));

        showParameter.getListFilterParameter().setQFilters(qFilters);

        for (long id : costAdjustIds) {
            showParameter.addLinkQueryPkId(id);
        }
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setShowFilter(false);
        showParameter.setShowQuickFilter(false);
        this.getView().showForm(showParameter);
    }


    /**
     * 查看成本估价记录
     */
    private void showCostEstimateRecords(Object[] ids) {
        if (ids == null || ids.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据！", "CostAdjustListPlugin_0", "fi-cal-formplugin", new Object[0]));
            return;
        }

        // Reads every entry row of the selected bills; only source entry ids that are non-null,
        // non-zero and whose source entity is cal_costestimatebill are kept, and
        // try-with-resources closes the DataSet.
        QFilter costAdjustBillFilter = new QFilter("id", QCP.in, ids);
        Set<Long> costEstimateBillEntryIds = new HashSet<>(16);
        //过滤出来源单据为成本估价单的
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cal_stdcostdiffbill",
                "id,entryentity.srcbillentryid,entryentity.srcbizentityobject", costAdjustBillFilter.toArray(), null)) {
            for (Row row : ds) {
                Long costEstimateBillEntryId = row.getLong("entryentity.srcbillentryid");
                String srcbizentityobject = row.getString("entryentity.srcbizentityobject");
                if (costEstimateBillEntryId != null && costEstimateBillEntryId != 0 && "cal_costestimatebill".equals(srcbizentityobject)) {
                    costEstimateBillEntryIds.add(costEstimateBillEntryId);
                }
            }
        }

        if (costEstimateBillEntryIds.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("没有对应的记录", "CostRecordEditPlugin_1", "fi-cal-formplugin", new Object[0]));
            return;
        }

        ListShowParameter param = new ListShowParameter();
        // Opened through the generic list form with the cost estimate record as the bill form; the
        // collected source entry ids are matched against the record's id field.
        param.setFormId("bos_list");
        param.setBillFormId("cal_costestimaterecord");
        // 按来源成本估价单分录ID过滤
        param.getListFilterParameter().setFilter(new QFilter("id", QCP.in, costEstimateBillEntryIds));
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(param);
    }

    /**
     * Opens the batch modify dialog modally, passing the selected ids, this entity number and the
     * status of the first selected bill. beforeDoOperation calls it only after cost account,
     * status and period checks have passed, and its status check treats B and C as the same
     * status. The operation key becomes the close callback key.
     */
    private void showBatchModify(Object[] ids, String key) {

        DynamicObject billInfo = BusinessDataServiceHelper.loadSingle(ids[0], "cal_stdcostdiffbill", "billstatus");
        String billStatus = billInfo.getString("billstatus");

        // 打开维护界面
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cal_batchmodify");
        showParameter.getCustomParams().put("billstatus", billStatus);
        showParameter.getCustomParams().put("ids", ids);
        showParameter.getCustomParams().put("caldifffromentity", "cal_stdcostdiffbill");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, key));
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Any dialog opened with this plugin as callback target, such as the batch modify dialog,
        // refreshes the list on close whatever the callback key.
        super.closedCallBack(closedCallBackEvent);
        this.getView().invokeOperation("refresh");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate op = (FormOperate) args.getSource();
        String key = op.getOperateKey();
        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Object[] ids = selectedRows.getPrimaryKeyValues();

        if ("audit".equals(key) || "unaudit".equals(key) || "submit".equals(key)) {
            // For audit, unaudit and submit the insertsubentry option is set to false on the
            // operation before it runs.
            op.getOption().setVariableValue("insertsubentry", "false");
        } else if ("batchmodify".equals(key)) {
            // An empty selection returns here, so no dialog is opened and no tip is shown.
            if (ids == null || ids.length == 0) {
                return;
            }
            // Each failed check shows a tip and returns before the dialog opens; the order means a
            // mixed cost account is reported before a mixed status, and both before the period
            // check, which relies on a common account.
            if (!isSameAccount(ids)) {
                this.getView().showTipNotification(ResManager.loadKDString("所选对象的成本账簿必须一致", "CostAdjustListPlugin_4", "fi-cal-formplugin", new Object[0]));
                return;
            }
            if (!isSameBillStatus(ids)) {
                this.getView().showTipNotification(ResManager.loadKDString("所选对象的单据状态必须一致", "CostAdjustListPlugin_5", "fi-cal-formplugin", new Object[0]));
                return;
            }
            if (!checkSelectPeriod(ids)) {
                this.getView().showTipNotification(ResManager.loadKDString("所选对象的期间必须在成本账簿的当前期间及以后", "CostAdjustListPlugin_6", "fi-cal-formplugin", new Object[0]));
                return;
            }
            showBatchModify(ids, key);
        }

        // Applied after the branch above, so unaudit carries both insertsubentry and isdeletebill
        // set to false.
        if ("unaudit".equals(key)) {
            op.getOption().setVariableValue("isdeletebill", "false");
        }

    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // The base filter runs first; then, on the first call of a page opened from
        // CalHandleExpBillPlugin, all list filters are replaced with the caller's deserialized
        // filter. A blank filter string keeps the base filters but still clears the flag.
        super.setFilter(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> paramMap = formShowParameter.getCustomParams();
        if (isMatchCondition(paramMap) && isfirstSetFilterByMainPage) {
            String filterStr = (String) paramMap.get("filter");
            if (StringUtils.isNotBlank(filterStr)) {
                QFilter filter = QFilter.fromSerializedString(filterStr);
                e.getQFilters().clear();
                e.getQFilters().add(filter);
            }
            isfirstSetFilterByMainPage = false;
        }
    }

    /**
     * True only when the custom parameter source equals CalHandleExpBillPlugin; a missing source
     * gives false.
     */
    private boolean isMatchCondition(Map<String, Object> paramMap) {
        boolean flag = false;
        String key = (String) paramMap.get("source");
        if ("CalHandleExpBillPlugin".equals(key)) {
            flag = true;
        }
        return flag;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // Arms both one-shot flags; until this event fires they are false, so caller parameters
        // are ignored by the filter hooks before it.
        isFirstInitFilterByMainPage = true;
        isfirstSetFilterByMainPage = true;
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // Defaults come from two independent sources: the caller's custom parameters on the first
        // init, and values left in the parent view's page cache under adj_calorg and
        // adj_costaccount.
        List<FilterColumn> filterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> paramMap = formShowParameter.getCustomParams();
        if (isMatchCondition(paramMap) && isFirstInitFilterByMainPage) {
            mainPageFilterInit(filterColumns, paramMap);
            isFirstInitFilterByMainPage = false;
        }

        // The parent's page cache is read only when a parent view exists, and the cached branch
        // needs both keys present.
        IPageCache pageCache = this.getView().getParentView() == null ? null : this.getView().getParentView().getPageCache();
        String calOrg = pageCache == null ? null : pageCache.get("adj_calorg");
        String costAccount = pageCache == null ? null : pageCache.get("adj_costaccount");
        if (calOrg != null && costAccount != null) {
            //赋值存在组织和成本账簿,组织只允许单值
            List<FilterColumn> columns = args.getFilterContainerInitEvent().getCommonFilterColumns();
            for (FilterColumn filterColumn : columns) {
                CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
                String fieldName = commonFilterColumn.getFieldName();
                if (this.getOrgFilterName().equals(fieldName)) {
                    filterColumn.setDefaultValue(calOrg);
                } else if (this.getCostAcctFilterName().equals(fieldName)) {
                    // The cost account cache entry is a JSON array, so that column takes several
                    // default values while the org column takes a single one.
                    List<Object> costAccounts = (List) SerializationUtils.fromJsonString(costAccount, List.class);
                    filterColumn.setDefaultValues(costAccounts);
                }
            }
            // Both keys are removed after use, so a later init of this list goes through the base
            // class instead of reusing stale values.
            pageCache.remove("adj_calorg");
            pageCache.remove("adj_costaccount");
        } else {
            // The base initialisation runs only when no cached pair is found, so cached defaults
            // fully replace it.
            super.filterContainerInit(args);
        }
    }

    /**
     * Sets defaults on every common filter column from caller parameters: the cost account name,
     * org name and bill status columns take costaccount, calorg and billstatus, and every other
     * column has its default cleared. Each of the three parameters must be present when its column
     * exists, because toString is called on it directly.
     */
    private void mainPageFilterInit(List<FilterColumn> filterColumns, Map<String, Object> paramMap) {
        for (int i = filterColumns.size() - 1; i >= 0; i--) {
            FilterColumn filterColumn = filterColumns.get(i);
            CommonFilterColumn schemeFilterColumn = (CommonFilterColumn) filterColumn;
            String schemeFilterColumnName = schemeFilterColumn.getFieldName();
            if ("costaccount.name".equals(schemeFilterColumnName)) {
                schemeFilterColumn.setDefaultValue(paramMap.get("costaccount").toString());
            } else if ("calorg.name".equals(schemeFilterColumnName)) {
                schemeFilterColumn.setDefaultValue(paramMap.get("calorg").toString());
            } else if ("billstatus".equals(schemeFilterColumnName)) {
                schemeFilterColumn.setDefaultValue(paramMap.get("billstatus").toString());
            } else {
                schemeFilterColumn.setDefaultValue(null);
            }
        }
    }

    /**
     * 显示费用分摊记录
     */
    private void showFeeShareRecord(Object[] ids) {
        // Accepts exactly one selected bill and opens the fee share records referenced by its
        // header feeshareflag.
        if (ids == null || ids.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据！", "CostAdjustListPlugin_0", "fi-cal-formplugin", new Object[0]));
            return;
        }
        if (ids.length > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请只选择一条数据！", "CostAdjustListPlugin_1", "fi-cal-formplugin", new Object[0]));

            return;
        }
        DynamicObject[] costAdjustBills = BusinessDataServiceHelper.load("cal_stdcostdiffbill", "feeshareflag", new QFilter("id", QCP.in, ids).toArray());
        Set<Long> feeShareRecordIdSet = new HashSet<>(costAdjustBills.length);
        for (DynamicObject dynamic : costAdjustBills) {
            //查看成本调整单单头的费用分摊记录号
            long feeshareflag = dynamic.getLong("feeshareflag");
            // A feeshareflag of 0 means the bill has no fee share record, so it is not collected.
            if (feeshareflag != 0) {
                feeShareRecordIdSet.add(feeshareflag);
            }
        }

        if (feeShareRecordIdSet == null || feeShareRecordIdSet.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("没有对应的记录", "CostRecordEditPlugin_1", "fi-cal-formplugin", new Object[0]));
            return;
        }

        // Same list-opening pattern as the other lookups: id filter, link-query keys and hidden
        // filter panels.
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("cal_fee_sharerecord");

        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("id", QCP.in, feeShareRecordIdSet));

        showParameter.getListFilterParameter().setQFilters(qFilters);

        for (long id : feeShareRecordIdSet) {
            showParameter.addLinkQueryPkId(id);
        }
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setShowFilter(false);
        showParameter.setShowQuickFilter(false);
        this.getView().showForm(showParameter);

    }

    /**
     * For one bill, follows the inventory bill entry ids of its entries into cost record entries,
     * gathers their non-zero write-off ids, and opens the verification record list whose entity
     * number is chosen per accounting organisation.
     */
    private void showApVerifyRecord(Object[] ids) {
        if (ids == null || ids.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据！", "CostAdjustListPlugin_0", "fi-cal-formplugin", new Object[0]));
            return;
        }
        if (ids.length > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请只选择一条数据！", "CostAdjustListPlugin_1", "fi-cal-formplugin", new Object[0]));
            return;
        }

        Set<Long> invBillEntryIds = new HashSet<>();
        // Returns one row per entry; calorg, read from the first row further down, is the same
        // header value on every row.
        DynamicObjectCollection writeOffDynamics = QueryServiceHelper.query("cal_stdcostdiffbill",
                "calorg,entryentity.invbillentryid", new QFilter("id", QCP.equals, ids[0]).toArray());
        for (DynamicObject dynamic : writeOffDynamics) {
            invBillEntryIds.add(dynamic.getLong("entryentity.invbillentryid"));
        }
        DynamicObjectCollection costRecordDynamics = QueryServiceHelper.query("cal_costrecord",
                "entry.writeoffid", new QFilter("entry.id", QCP.in, invBillEntryIds).toArray());
        Set<Long> writeOffIds = new HashSet<>();
        for (DynamicObject dynamic : costRecordDynamics) {
            // Cost record entries with writeoffid 0 have no write-off and are skipped.
            if (dynamic.getLong("entry.writeoffid") != 0)
                writeOffIds.add(dynamic.getLong("entry.writeoffid"));
        }

        if (writeOffIds.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("没有对应的记录", "CostRecordEditPlugin_1", "fi-cal-formplugin", new Object[0]));
            return;
        }
        String entityNum = "ap_verifyrecord";
        // The organisation of the first row is handed to WriteOffServerHelper together with
        // ap_verifyrecord as the starting entity number, and the returned number decides which
        // list form opens.
        Long orgId = writeOffDynamics.get(0).getLong("calorg");
        entityNum = WriteOffServerHelper.getNewRecordEntityNum(orgId, entityNum);
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId(entityNum);

        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("id", QCP.in, writeOffIds));

        showParameter.getListFilterParameter().setQFilters(qFilters);

        for (long id : writeOffIds) {
            showParameter.addLinkQueryPkId(id);
        }
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setShowFilter(false);
        showParameter.setShowQuickFilter(false);
        this.getView().showForm(showParameter);
    }


    /**
     * List里单击来源单据号 和 查看估价调整单据
     **/
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Handles list cell hyperlinks: billno keeps the default behaviour, the calculation status
        // fields link to the in-time calculation report, and any other link field opens the
        // entry's inventory or source bill instead of the default action.
        super.billListHyperLinkClick(args);
        String fieldName = args.getFieldName();
        if (fieldName.equals("billno")) {
            return;
        }
        if ("ecalstatus".equals(fieldName) || "calstatus".equals(fieldName)) {//联查核算状态
            CalInTimeRptLinkHelper calInTimeRptLinkHelper = new CalInTimeRptLinkHelper(getView());
            // The report link is requested with entity number cal_costadjustbill.
            calInTimeRptLinkHelper.link("cal_costadjustbill", args);
            return;
        }
        BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
        Object pkId = billList.getFocusRowPkId();
        // Cancelling stops the default hyperlink handling, so only the form opened below appears.
        args.setCancel(true);
        int selectRowIndex = args.getRowIndex();

        BillList list = (BillList) this.getControl("billlistap");

        int pageRows = list.getEntryState().getPageRows();
        int pageIndex = list.getEntryState().getCurrentPageIndex();
        // The row index is treated as counting across pages while the current row collection holds
        // only this page; with 20 rows per page on page 3, clicked index 45 becomes 45 - 20 * 2 =
        // 5.
        if (pageIndex > 1) {
            //页码>1的多页状态，需要索引减掉多页的总行数
            selectRowIndex -= (pageRows) * (pageIndex - 1);
        }

        ListSelectedRowCollection allRowCollection = list.getCurrentListAllRowCollection();

        // The entry key of the clicked row pins down the exact entry, since one bill can have
        // several entries pointing to different bills.
        Object selectEntryPkId = allRowCollection.get(selectRowIndex).getEntryPrimaryKeyValue();


        DynamicObject selectRowEntry = QueryServiceHelper.queryOne("cal_stdcostdiffbill",
                "entryentity.invbillid,entryentity.invbizentityobject,entryentity.srcbillid,entryentity.srcbizentityobject",
                new QFilter("entryentity.id", QCP.equals, selectEntryPkId).toArray());
        // No row means the entry no longer exists since the list was loaded; an exception asks the
        // user to refresh.
        if (selectRowEntry == null) {
            throw new KDBizException(ResManager.loadKDString("数据可能已被删除，请刷新后重试。", "CostAdjustListPlugin_2"
                    , "fi-cal-formplugin", new Object[0]));
        }
        String formId = "";
        BillShowParameter showParameter = new BillShowParameter();
        // 入库单或出库单
        if ("invbillnum".equals(fieldName)) {
            formId = selectRowEntry.getString("entryentity.invbizentityobject");
            pkId = selectRowEntry.getLong("entryentity.invbillid");
        }
        // 来源单如:采购入库单
        else {
            formId = selectRowEntry.getString("entryentity.srcbizentityobject");
            pkId = selectRowEntry.getLong("entryentity.srcbillid");
        }
        // 成本记录取子成本记录
        if ("cal_costrecord".equals(formId)) {
            // Cost records are opened through their sub-entity form instead of the main cost
            // record form.
            formId = "cal_costrecord_subentity";
        }
        showParameter.setFormId(formId);
        showParameter.setPkId(pkId);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        if (!"cal_costestimatebill".equals(formId)) {
            //单据状态设为只读。成本估价单除外，仍是可编辑
            showParameter.setStatus(OperationStatus.VIEW);
        }
        this.getView().showForm(showParameter);

    }


    /**
     * 自定义过滤的字段控件
     */
    @Override
    public void filterColumnSetFilter(SetFilterEvent e) {
        // Adds permission-based filters to the org and cost account quick filter columns before
        // the base class handles the event.
        String key = e.getFieldName();
        if ("calorg.name".equals(key)) {
            e.addCustomQFilter(this.getCalOrgFilter());
        } else if ("costaccount.name".equals(key)) {
            e.addCustomQFilter(this.getCostaccountFilter(e));
        }
        super.filterColumnSetFilter(e);
    }

    /**
     * 成本账簿快速过滤项，根据选中的核算组织过滤，若无，则取当前用户权限内组织下的成本账簿
     */
    private QFilter getCostaccountFilter(SetFilterEvent e) {
        // Uses the first value chosen in the org quick filter; when none is chosen, cost accounts
        // are limited to the orgs for which the user holds the fixed permission item.
        FilterColumnSetFilterEvent orgArgs = (FilterColumnSetFilterEvent) e;
        List<Object> calorgFilterValue = orgArgs.getCommonFilterValue("calorg.name");
        String calorg = null;
        if (calorgFilterValue != null && calorgFilterValue.size() > 0) {
            calorg = String.valueOf(calorgFilterValue.get(0));
        }
        // Initial filter on id 0; it is kept when the permitted org list comes back empty.
        QFilter q = new QFilter("id", QCP.equals, 0);
        if (StringUtils.isNotEmpty(calorg)) {
            // Long.valueOf needs the chosen org value to be numeric text.
            q = new QFilter("calorg", QCP.equals, Long.valueOf(calorg));
        } else {
            // 获取当前用户有权限的组织
            Long userId = Long.valueOf(RequestContext.get().getUserId());
            List<Long> list = PermissionHelper.getUserPermOrgs(userId, "cal_stdcostdiffbill", "47150e89000000ac");
            // A null list from PermissionHelper yields a null filter, which is returned as it is.
            if (list == null) {
                q = null;
            } else if (list.size() > 0) {
                q = new QFilter("calorg", QCP.in, list);
            }
        }
        return q;
    }

    /**
     * Limits org choices to permitted org ids; when getAllPermOrgs returns null, the always-true
     * filter 1 = 1 is kept instead.
     */
    private QFilter getCalOrgFilter() {
        List<Long> list = this.getAllPermOrgs();
        QFilter q = QFilter.of("1 = 1");
        if (list != null) {
            q = new QFilter("id", QCP.in, list);
        }
        return q;
    }

    private List<Long> getAllPermOrgs() {

        // Asks the permission service, within the cal application, for orgs the current user holds
        // for this entity and the fixed permission item; null is returned for all-org permission,
        // which callers read as no restriction.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        String appInnerId = AppMetadataCache.getAppInfo("cal").getId();
        HasPermOrgResult rs = PermissionServiceHelper.getAllPermOrgs(userId, appInnerId, "cal_stdcostdiffbill", "47150e89000000ac");
        if (!rs.hasAllOrgPerm()) {
            return rs.getHasPermOrgs();
        } else {
            return null;
        }
    }

    /**
     * 查看上游计划单
     */
    private void showBill4ApplyBill(String billentity, Object id) {
        // Opens one bill of the given entity by primary key in a new main tab, leaving its status
        // at the default.
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setPkId(id);
        showParameter.setFormId(billentity);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    private void queryPrevBill(Object[] ids) {

        // Traces upstream from the first selected bill only: its first entry decides the result,
        // and just a cost update apply bill with a non-zero id is opened; every other case ends in
        // the not-found tip.
        DynamicObject costadjustbill = BusinessDataServiceHelper.loadSingle(ids[0], "cal_stdcostdiffbill",
                "id,invbizentityobject,invbillid");
        if (costadjustbill != null) {
            DynamicObjectCollection entry = costadjustbill.getDynamicObjectCollection("entryentity");
            if (entry == null) {
                // A null entry collection returns without any tip.
                return;
            }
            DynamicObject entryRow = entry.get(0);
            String srcbillentity = entryRow.getString("invbizentityobject");
            Long srcbillid = entryRow.getLong("invbillid");
            if (StringUtils.isNotEmpty(srcbillentity)
                    // 区分是调整单是由计划单下推还是单据明细下推的,是计划单下推的
                    && "cal_costupdateapplybill".equals(srcbillentity) && srcbillid != null && srcbillid != 0) {
                showBill4ApplyBill(srcbillentity, srcbillid);
                return;
            }
        }
        this.getView().showTipNotification(ResManager.loadKDString("没有找到相应来源单据。",
                "CostUpdateApplyBillPlugin_3", "fi-cal-formplugin", new Object[0]));
    }


    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) {
        // 成本账簿按有权限的组织过滤,组织按权限过滤
        if ("costaccount.name".equals(e.getFieldName()) ||
                "costaccount.number".equals(e.getFieldName()) ||
                "costaccount.id".equals(e.getFieldName())) {

            // F7 pickers in the filter panel get the same permission limits as the quick filters,
            // whether the field is name, number or id: cost accounts by the calorg of permitted
            // orgs, orgs by permitted id.
            e.addCustomQFilter(this.getCostAccountFilter());
        } else if ("calorg.name".equals(e.getFieldName()) || "calorg.number".equals(e.getFieldName()) || "calorg.id".equals(e.getFieldName())) {
            e.addCustomQFilter(this.getCalOrgFilter());
        }
    }

    // 判断是否为相同单据状态
    private boolean isSameBillStatus(Object[] ids) {
        // Maps B to C before comparing, so B and C count as one status, and returns false at the
        // first differing status; statuses B, C, C give true while A, C gives false.
        boolean isSameBillStatus = true;
        String billStatus = null;
        DynamicObject[] billInfos = BusinessDataServiceHelper.load("cal_stdcostdiffbill", "billstatus", new QFilter("id", "in", ids).toArray());
        for (DynamicObject billInfo : billInfos) {
            String nowBillStatus = billInfo.getString("billstatus");
            if ("B".equals(nowBillStatus)) {
                nowBillStatus = "C";
            }

            if (billStatus == null) {
                billStatus = nowBillStatus;
            } else {
                if (!billStatus.equals(nowBillStatus)) {
                    isSameBillStatus = false;
                    return isSameBillStatus;
                }
            }

        }
        return isSameBillStatus;
    }

    // 判断期间是否在当前期间之后
    private boolean checkSelectPeriod(Object[] ids) {
        // Turns the cost account's current period and each bill's business date into year * 100 +
        // month and fails if any bill is earlier; with current period year y and number 3 giving
        // y*100+3, a bill dated in month 2 of year y gives y*100+2, which is smaller, so false.
        // The first loaded bill's cost account is used, which isSameAccount has already made
        // common to the selection.
        boolean isLegalPeriod = true;
        DynamicObject[] billInfos = BusinessDataServiceHelper.load("cal_stdcostdiffbill", "bizdate,costaccount", new QFilter("id", "in", ids).toArray());
        long costAccountId = (Long) billInfos[0].getDynamicObject("costaccount").getPkValue();
        DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
        // With no current period for the account, every selection is rejected.
        if (currentPeriod == null) {
            return false;
        }
        // 202209格式,当前期间
        int currentPeriodInt = currentPeriod.getInt("periodyear") * 100 + currentPeriod.getInt("periodnumber");

        for (DynamicObject billInfo : billInfos) {
            Date billDate = billInfo.getDate("bizdate");

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(billDate);
            int year = calendar.get(Calendar.YEAR);
            // 月份从0开始，需要加1
            int month = calendar.get(Calendar.MONTH) + 1;
            // 202209格式,单据期间
            int billPeriod = year * 100 + month;

            if (billPeriod < currentPeriodInt) {
                isLegalPeriod = false;
                break;
            }

        }
        return isLegalPeriod;
    }

    // 判断是否为相同成本账簿
    private boolean isSameAccount(Object[] ids) {
        // Returns false at the first bill whose cost account primary key differs from the first
        // bill's; equals is used because the keys are boxed Long values.
        boolean isSameAccount = true;
        Long accountId = null;
        DynamicObject[] billInfos = BusinessDataServiceHelper.load("cal_stdcostdiffbill", "costaccount", new QFilter("id", "in", ids).toArray());
        for (DynamicObject billInfo : billInfos) {
            Long nowAccountId = (Long) billInfo.getDynamicObject("costaccount").getPkValue();
            if (accountId == null) {
                accountId = nowAccountId;
            } else {
                if (!accountId.equals(nowAccountId)) {
                    isSameAccount = false;
                    return isSameAccount;
                }
            }

        }
        return isSameAccount;
    }

    private QFilter getCostAccountFilter() {
        // Same permission rule as getCalOrgFilter, but applied to cost accounts through their
        // calorg field.
        List<Long> list = this.getAllPermOrgs();
        QFilter q = QFilter.of("1 = 1");
        if (list != null) {
            q = new QFilter("calorg", "in", list);
        }
        return q;
    }

    private void doVoucherItemClick(String voucherOpKey, Object[] ids) {
        // Resolves which bills carry the vouchers: with group difference on they are the group
        // difference bills referenced by the selected bills' entries, otherwise the selected bills
        // themselves. tracevoucher opens the voucher list for the non-zero voucher ids;
        // previewvoucher runs the voucher operation on those bills with preview options.
        boolean isGroup = CalDiffGroupBillHelper.getIsgroupdiff();
        String entityNum = isGroup ? "cal_costdiffgroupbill" : "cal_stdcostdiffbill";
        Set<Long> billIds = new HashSet<>(16);
        if (isGroup) {
            DataSet diffBills = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    "cal_stdcostdiffbill", "id,entryentity.groupdiffbillid",
                    new QFilter("id", "in", ids).toArray(), null);
            for (Row row : diffBills) {
                Long groupBillId = row.getLong("entryentity.groupdiffbillid");
                // Entries without a group bill, null or 0, are skipped, and the set keeps one id
                // when several entries share a group bill.
                if (groupBillId == null || groupBillId.compareTo(0L) == 0) {
                    continue;
                }
                billIds.add(groupBillId);
            }
        } else {
            for (Object id : ids) {
                // Each list primary key is cast to Long, so the keys must be Long values.
                billIds.add((Long) id);
            }
        }

        // With no bill left to work on, the method returns without a tip.
        if (billIds.isEmpty()) {
            return;
        }

        // 追查凭证
        if ("tracevoucher".equals(voucherOpKey)) {
            DataSet billVoucherSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    entityNum, "voucherid",
                    new QFilter("id", "in", billIds).toArray(), null);
            Set<Long> voucherIds = new HashSet<>(16);
            for (Row row : billVoucherSet) {
                // A voucherid of 0 marks a bill with no voucher yet.
                if (row.getLong("voucherid").compareTo(0L) == 0) {
                    continue;
                }
                voucherIds.add(row.getLong("voucherid"));
            }
            // 标识未产生凭证
            if (voucherIds.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("尚未生成凭证",
                        "StdCostDiffBillListPlugin_3", "fi-cal-formplugin", new Object[0]));
                return;
            }

            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId("gl_voucher");

            List<QFilter> qFilters = new ArrayList<>();
            qFilters.add(new QFilter("id", QCP.in, voucherIds));

            showParameter.getListFilterParameter().setQFilters(qFilters);

            for (long id : voucherIds) {
                showParameter.addLinkQueryPkId(id);
            }
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setShowFilter(false);
            showParameter.setShowQuickFilter(false);
            this.getView().showForm(showParameter);
            return;
        }

        // For previewvoucher the option carries this page's id as previewpageid plus the multidap,
        // ignoretemplateunique and vchtemplateprevoucher flags; tracevoucher has already returned
        // above.
        OperateOption option = OperateOption.create();
        // 预览凭证参数
        if ("previewvoucher".equals(voucherOpKey)) {
            option.setVariableValue("previewpageid", this.getView().getPageId());
            // 多数据包凭证
            option.setVariableValue("multidap", "true");
            option.setVariableValue("ignoretemplateunique", "true");
            option.setVariableValue("vchtemplateprevoucher", "true");
        }
        OperationResult opResult = OperationServiceHelper.executeOperate(voucherOpKey, entityNum, billIds.toArray(), option);
        // Only a failed result is displayed; a successful or null result shows nothing here.
        if (opResult != null && !opResult.isSuccess()) {
            this.getView().showOperationResult(opResult);
        }
    }
}
