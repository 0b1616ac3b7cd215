/*
 * Drives the cost adjustment bill list. It toggles toolbar items, narrows the difference-type
 * choices and the listed rows by the pageType custom parameter, and seeds filter defaults from a
 * calling page. It also limits the org and cost account filters to the user's permitted orgs and
 * opens linked records from toolbar buttons and hyperlinks. Toolbar clicks reach beforeItemClick,
 * which reads the selected primary keys once and hands them to a helper that runs one or two
 * queries and opens a list or bill in a new main tab. afterCreateNewData arms two one-shot flags
 * that filterContainerInit and setFilter each use up on the first load when the caller's source is
 * CalHandleExpBillPlugin.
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
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterColumnSetFilterEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.cal.business.calculate.out.calintime.CalInTimeRptLinkHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.CostAdjustBillDiffTypeEnum;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.PermissionHelper;
import kd.fi.cal.common.helper.WriteOffServerHelper;
import kd.fi.cal.formplugin.base.CalOrgAcctLinkListPlugin;

/**
 * 
 * 成本调整单列表插件
 *
 *
 */
public class CostAdjustListPlugin extends CalOrgAcctLinkListPlugin {

    /**
     * 该变量用于记录是否由主页跳转过来，如果是的话，加入过滤条件初始化
     */
    private boolean isFirstInitFilterByMainPage = false;
    /**
     * 该变量用于记录是否第一次进入取过滤条件初始化后，如果是的话，加入setFilter()里面加入查询条件
     */
    private boolean isfirstSetFilterByMainPage = false;
    /**
     * 查看费用分摊记录按钮
     */
    private String BTNVIEWSHARERECORD = "view_feesharerecord";
    /**
     * 查看应付核销记录按钮
     */
    private String VIEW_APVERIFYRECORD = "view_apverifyrecord";
    
    /**
     * 采购价差调价单跳转成本调整单的页面标识
     */
    public static final String PURCHASE_SPREAD_PAGETYPE = "purchasespread";

    /**
     * The update stock type item is shown only while the calculation debug parameter is on.
     * Visibility is set again on every bind, so a change to the parameter shows up at the next
     * bind.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        if (CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_DEBUG_MODEL)) {
            this.getView().setVisible(true, "bar_updatestocktype");
        } else {
            this.getView().setVisible(false, "bar_updatestocktype");
        }
    }

    /**
     * Field key of the cost account column in the common filter. filterContainerInit compares
     * column names against it when it applies defaults taken from the parent page.
     */
    @Override
    public String getCostAcctFilterName() {
        return "costaccount.name";
    }

    @Override
    public String getOrgFilterName() {
        // The org column key follows whatever property the list's bill entity metadata declares as
        // its main org, with .name appended so it matches the filter column key.
        String mainOrg = EntityMetadataCache.getDataEntityType(((ListView)  this.getView()).getBillFormId()).getMainOrg();
        return mainOrg + ".name";
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent e) {
        // The selected primary keys are read once here and passed to each handler. The show
        // helpers check for an empty selection themselves, but queryPrevBill does not, so its
        // branch checks first.
        String key = e.getItemKey();
        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Object[] ids = selectedRows.getPrimaryKeyValues();
        if (BTNVIEWSHARERECORD.equals(key)) {// 查看费用分摊记录
            showFeeShareRecord(ids);
        } else if (VIEW_APVERIFYRECORD.equals(key)) {
            showApVerifyRecord(ids);
        } else if ("btntrackup".equals(key)) {
            // queryPrevBill reads ids[0] directly, so an empty selection must be stopped here.
            if (ids == null || ids.length == 0) {
                getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据", "CostUpdateApplyBillListPlugin_0",
                        "fi-cal-formplugin", new Object[0]));
                return;
            }
            queryPrevBill(ids);
        } else if ("btntrackdown".equals(key)) {
            // Tracking downstream always reports that no downstream bill was found; no query is
            // run.
            getView().showTipNotification(
                    ResManager.loadKDString("没有找到相应下游单据。", "CostAdjustListPlugin_3", "fi-cal-formplugin", new Object[0]));
            return;
        } else if ("view_costestimaterecord".equals(key)) {// 查看成本暂估单记录
            showCostEstimateRecords(ids);
        } else if ("view_chargeoffbill".equals(key)) {
            // true lists the bills that charge off the selection, and false lists the bills the
            // selection charged off; showChargeoffBill swaps the flags to do this.
            showChargeoffBill(ids, true);
        } else if ("view_chargeoffedbill".equals(key)) {
            showChargeoffBill(ids, false);
        }
    }

    /**
     * 联查冲销或被冲销的成本调整单
     * 
     * @param ids
     */
    private void showChargeoffBill(Object[] ids, boolean isShowChargeOff) {
        if (ids == null || ids.length == 0) {
            getView().showTipNotification(
                    ResManager.loadKDString("请选择要执行的数据！", "CostAdjustListPlugin_0", "fi-cal-formplugin", new Object[0]));
            return;
        }

        // With isShowChargeOff true, the selection is first narrowed to bills flagged
        // ischargeoffed, and the second query looks for bills flagged ischargeoff that share an
        // inventory entry. false swaps the two flag names, so the same two queries run the other
        // way.
        String chargeoffedField = "ischargeoffed";
        String chargeoffField = "ischargeoff";

        if (!isShowChargeOff) {
            chargeoffedField = "ischargeoff";
            chargeoffField = "ischargeoffed";
        }

        Set<Long> recordEntryIds = new HashSet<>(16);
        // 根据调整单ID查询存货单据分录ID，再用分录ID查询对应的调整单
        QFilter q = new QFilter("id", "in", ids);
        q.and(chargeoffedField, "=", true);
        // Querying an entry field returns one row per entry, so a bill with three entries adds
        // three inventory entry ids. The set drops repeats shared by several bills.
        DynamicObjectCollection costAdjustColl = QueryServiceHelper.query("cal_costadjustbill", "entryentity.invbillentryid", q.toArray());
        for (DynamicObject dynamic : costAdjustColl) {
            recordEntryIds.add(dynamic.getLong("entryentity.invbillentryid"));
        }
        // Empty means none of the selected bills carries the first flag, so there is nothing to
        // match in the second query.
        if (recordEntryIds.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("没有对应的记录", "CostRecordEditPlugin_1", "fi-cal-formplugin", new Object[0]));
            return;
        }
        
        Set<Long> costAdjustIds = new HashSet<>();
        q = new QFilter("entryentity.invbillentryid", "in", recordEntryIds);
        q.and(chargeoffField, "=", true);
        // Bills that share an inventory entry and carry the opposite flag are the counterparts;
        // several entries may lead to the same bill, and the set keeps each id once.
        DynamicObjectCollection chargeoffCostAdjustColl = QueryServiceHelper.query("cal_costadjustbill", "id", q.toArray());
        for (DynamicObject dynamic : chargeoffCostAdjustColl) {
            costAdjustIds.add(dynamic.getLong("id"));
        }
        ListShowParameter showParameter = new ListShowParameter();
        // Counterparts open in the sub-entity list form rather than the bill list, with the filter
        // panels hidden. The list opens even when the second query found no bill; no tip is shown
        // for that case.
        showParameter.setBillFormId("cal_costadjust_subentity");

        /* 列表界面显示过滤数据 */
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("id", "in", costAdjustIds));
        showParameter.getListFilterParameter().setQFilters(qFilters);

        /* 联查打开时，列表页定位到该行，单据列表中的单据ID的集合 */
        for (long id : costAdjustIds) {
            // Link query ids let the opened list locate and focus these rows.
            showParameter.addLinkQueryPkId(id);
        }

        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // 如果想隐藏过滤条件，则调用该API即可
        showParameter.setShowFilter(false);

        /* 是否显示快速过滤条件 */
        showParameter.setShowQuickFilter(false);
        this.getView().showForm(showParameter);
    }
    
    /**
     * 根据成本调整单的差异类型来隐藏或删除正常成本
     */
    @Override
    public void listColumnCompareTypesSet(ListColumnCompareTypesSetEvent args){
        // Only the difftype column with a non-empty option list is changed; every other column
        // goes straight to super.
        if ("difftype".equals(args.getListFieldKey()) && !(args.getComboItems().size() == 0)) {
            List<ValueMapItem> comboItems = args.getComboItems();
            int index = -1;
            for (int i = 0; i < comboItems.size(); i++) {
                // Finds the first option whose value equals ACT_COST. index stays -1 when it is
                // absent, and then the list is handed back unchanged.
                if (CostAdjustBillDiffTypeEnum.ACT_COST.getValue().equals(comboItems.get(i).getValue())) {
                    index = i;
                    break;
                }
            }
            String pageType = (String)this.getView().getFormShowParameter().getCustomParams().get("pageType");
            if(index != -1){
                // Purchase spread pages drop the ACT_COST option, and every other page, including
                // one with no pageType, keeps ACT_COST as its only option. For example, options
                // [X, ACT_COST, Y] become [X, Y] on a purchase spread page and [ACT_COST]
                // elsewhere.
                if (PURCHASE_SPREAD_PAGETYPE.equals(pageType)) {
                    comboItems.remove(index);
                }else{
                    List<ValueMapItem> container = new ArrayList<>(16);
                    container.add(comboItems.get(index));
                    // A new list replaces the local reference, so the event only sees it through
                    // setComboItems below.
                    comboItems = container;
                }
            }
            args.setComboItems(comboItems);
        }
        super.listColumnCompareTypesSet(args);
    }

    /**
     * 查看成本暂估单记录
     */
    private void showCostEstimateRecords(Object[] ids) {
        if (ids == null || ids.length == 0) {
            getView().showTipNotification(
                    ResManager.loadKDString("请选择要执行的数据！", "CostAdjustListPlugin_0", "fi-cal-formplugin", new Object[0]));
            return;
        }

        // Reads the sub-entity of the selected bills, one row per entry, and keeps the source
        // entry id of each entry whose source business object is the cost estimate bill. Null or
        // zero source ids are skipped.
        QFilter costAdjustBillFilter = new QFilter("id", "in", ids);
        Set<Long> costEstimateBillEntryIds = new HashSet<>(16);
        // try-with-resources closes the DataSet even when the loop throws.
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costadjust_subentity",
                "id,entryentity.srcbillentryid,entryentity.srcbizentityobject", costAdjustBillFilter.toArray(), null);) {
            for (Row row : ds) {
                Long costEstimateBillEntryId = row.getLong("entryentity.srcbillentryid");
                String srcbizentityobject = row.getString("entryentity.srcbizentityobject");

                if (costEstimateBillEntryId != null && costEstimateBillEntryId != 0 && "cal_costestimatebill".equals(srcbizentityobject)) {
                    costEstimateBillEntryIds.add(costEstimateBillEntryId);
                }
            }

        }
        if (costEstimateBillEntryIds.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("没有对应的记录", "CostRecordEditPlugin_1", "fi-cal-formplugin", new Object[0]));
            return;
        }

        ListShowParameter param = new ListShowParameter();
        // The target opens through the generic bos_list form with cal_costestimaterecord as its
        // bill form, filtered on id by the collected source entry ids.
        param.setFormId("bos_list");
        param.setBillFormId("cal_costestimaterecord");

        param.getListFilterParameter().setFilter(new QFilter("id", "in", costEstimateBillEntryIds));
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        this.getView().showForm(param);
    }

    private void showBatchModify(Object[] ids, String key) {
        // Bill status is read from the first selected bill only. beforeDoOperation has already
        // checked that every selected bill shares a status, with B and C counted as equal, so this
        // value stands for the whole selection.
        DynamicObject billInfo = BusinessDataServiceHelper.loadSingle(ids[0], "cal_costadjustbill", "billstatus");
        String billStatus = billInfo.getString("billstatus");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cal_batchmodify");
        showParameter.getCustomParams().put("billstatus", billStatus);
        showParameter.getCustomParams().put("ids", ids);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The close callback carries the operation key; closedCallBack refreshes the list when the
        // modal closes.
        CloseCallBack closeCallBack = new CloseCallBack(this, key);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Any child form closing with this plugin as callback triggers a list refresh, because the
        // callback's action id is not checked.
        this.getView().invokeOperation("refresh");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate op = (FormOperate) args.getSource();
        String key = op.getOperateKey();
        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // ids is read for every operation, but only the batchmodify branch uses it.
        Object[] ids = selectedRows.getPrimaryKeyValues();
        if ("new".equals(key)) {
            // 判断成本调整单的类型，如果是采购价差的则为A,否则都默认为正常成本
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            String pageType = (String)formShowParameter.getCustomParams().get("pageType");
            if(PURCHASE_SPREAD_PAGETYPE.equals(pageType)){
                // The difftype placed in the page cache is A for a purchase spread page and B for
                // any other page, including when pageType is absent.
                this.getView().getPageCache().put("difftype","A");
            }else{
                this.getView().getPageCache().put("difftype","B");
            }
            
        } else if ("audit".equals(key) || "unaudit".equals(key) || "submit".equals(key)) {
            // 采购价差调整单不需要调整子单据明细
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            String pageType = (String)formShowParameter.getCustomParams().get("pageType");
            if (PURCHASE_SPREAD_PAGETYPE.equals(pageType)) {
             // 采购价差 不新增子单据明细
                op.getOption().setVariableValue("insertsubentry", "false");
            }else{
             // 正常成本 新增子单据明细
                op.getOption().setVariableValue("insertsubentry", "true");
            }
        } else if ("batchmodify".equals(key)) {
            // Checks run in order: same cost account, then same bill status, then period. The
            // first failure shows a tip and the modal is not opened. An empty selection returns
            // with no tip.
            if (ids == null || ids.length == 0) {
                return;
            }
            if (!isSameAccount(ids)) {
                getView().showTipNotification(ResManager.loadKDString("所选对象的成本账簿必须一致", "CostAdjustListPlugin_4", "fi-cal-formplugin", new Object[0]));
                return;
            }
            if (!isSameBillStatus(ids)) {
                getView().showTipNotification(ResManager.loadKDString("所选对象的单据状态必须一致", "CostAdjustListPlugin_5", "fi-cal-formplugin", new Object[0]));
                return;
            }
            if (!checkSelectPeriod(ids)) {
                getView().showTipNotification(
                        ResManager.loadKDString("所选对象的期间必须在成本账簿的当前期间及以后", "CostAdjustListPlugin_6", "fi-cal-formplugin", new Object[0]));
                return;
            }
            showBatchModify(ids, key);

        }

        // Unaudit also gets isdeletebill set to false, on top of the insertsubentry option set
        // above.
        if ("unaudit".equals(key)) {
            op.getOption().setVariableValue("isdeletebill", "false");
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // super builds its filters first; a call from the main page then replaces all of them with
        // the one passed in.
        super.setFilter(e);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 接收从主页面的过滤条件
        Map<String, Object> paramMap = formShowParameter.getCustomParams();
        // The replacement happens once per page, on the first setFilter after afterCreateNewData
        // armed the flag, so later searches keep the user's own filters. A blank filter string
        // leaves super's filters in place but still clears the flag.
        if (isMatchCondition(paramMap) && isfirstSetFilterByMainPage) {
            String filterStr = (String)paramMap.get("filter");
            if (StringUtils.isNotBlank(filterStr)) {
                // The filter parameter must be a QFilter serialized string.
                QFilter filter = QFilter.fromSerializedString(filterStr);
                e.getQFilters().clear();
                e.getQFilters().add(filter);
            }
            isfirstSetFilterByMainPage = false;
        }
        String pageType = (String)this.getView().getFormShowParameter().getCustomParams().get("pageType");
        // With any pageType present, rows are limited by difftype: purchase spread shows every
        // type except ACT_COST, and any other pageType shows ACT_COST only. Without pageType no
        // difftype filter is added. This runs on every call, after the main page replacement, so
        // that filter does not wipe it out.
        if(pageType != null){
            QFilter filter = null;
            if(PURCHASE_SPREAD_PAGETYPE.equals(pageType)){
                filter = new QFilter("difftype","<>",CostAdjustBillDiffTypeEnum.ACT_COST.getValue());
            }else{
                filter = new QFilter("difftype","=",CostAdjustBillDiffTypeEnum.ACT_COST.getValue());
            }
           e.getQFilters().add(filter);
        }
        
    }

    /**
     * 用于判断是否由主页面跳转过来的 如果是的话，加入过滤条件初始化
     * 
     * @param paramMap
     * @return
     */
    private boolean isMatchCondition(Map<String, Object> paramMap) {
        boolean flag = false;
        // Only the source value CalHandleExpBillPlugin counts; a missing source gives false.
        String key = (String)paramMap.get("source");
        if ("CalHandleExpBillPlugin".equals(key)) {
            flag = true;
        }
        return flag;
    }

    /**
     * 启用页面进入页面初始化变量
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // Both flags are armed here and each is used once: filterContainerInit clears the init
        // flag and setFilter clears the set flag, so main page defaults and filters apply only on
        // the first load.
        isFirstInitFilterByMainPage = true;
        isfirstSetFilterByMainPage = true;// 设置过滤条件
        
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String pageType = (String)formShowParameter.getCustomParams().get("pageType");
        // Purchase spread pages hide the import, import details and export items.
        if(PURCHASE_SPREAD_PAGETYPE.equals(pageType)){
            // 隐藏导入、导出、导入明细按钮
            this.getView().setVisible(Boolean.FALSE, "importdata","importdetails","exportdata_expt","exportdata");
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // Main page defaults are applied first. The parent page cache step below runs later and
        // may set the org and cost account defaults again.
        List<FilterColumn> filterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 接收从主页面的过滤条件
        Map<String, Object> paramMap = formShowParameter.getCustomParams();
        if (isMatchCondition(paramMap) && isFirstInitFilterByMainPage) {
            mainPageFilterInit(filterColumns, paramMap);
            isFirstInitFilterByMainPage = false;
        }
        
        // 采购价差页面去掉正常成本选项，其他页面只保留正常成本选项
        List<FilterColumn> schemeFilterColumns = args.getFilterContainerInitEvent().getSchemeFilterColumns();
        for (FilterColumn column : schemeFilterColumns) {
            // Scheme filter columns are cast to SchemeFilterColumn; only the difftype column is
            // changed.
            SchemeFilterColumn filterColumn=(SchemeFilterColumn) column;
            String fieldName = filterColumn.getFieldName();
            if("difftype".equals(fieldName)){
                List<ComboItem> comboItems = filterColumn.getComboItems();
                if (comboItems.size()>0) {
                    int index = -1;
                    for (int i = 0; i < comboItems.size(); i++) {
                        if (CostAdjustBillDiffTypeEnum.ACT_COST.getValue().equals(comboItems.get(i).getValue())) {
                            index = i;
                            break;
                        }
                    }
                    String pageType = (String)this.getView().getFormShowParameter().getCustomParams().get("pageType");
                    if(index != -1){
                        // Same rule as the list column: purchase spread drops ACT_COST, and other
                        // pages keep only ACT_COST.
                        if (PURCHASE_SPREAD_PAGETYPE.equals(pageType)) {
                            comboItems.remove(index);
                        }else{
                            // Here the option list is edited in place. Every option except
                            // ACT_COST is collected and then removed, so [X, ACT_COST, Y] leaves
                            // [ACT_COST].
                            List<ComboItem> container = new ArrayList<>(16);
                            for(int i=0;i < comboItems.size() ;i++){
                                if(i != index){
                                    container.add(comboItems.get(i));
                                }
                            }
                            comboItems.removeAll(container);
                        }
                    }
                }
            }
        }

        // 上级页面缓存了组织和成本账簿时，以其作为默认过滤值
        IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        // The parent view is fetched without plugins only to read its page cache. A missing parent
        // or cache leaves both values null.
        IPageCache pageCache = parentView == null ? null : parentView.getPageCache();
        String calOrg = pageCache == null ? null : pageCache.get("adj_calorg");
        String costAccount = pageCache == null ? null : pageCache.get("adj_costaccount");

        // Both keys must be present. With only one of them, the parent values are ignored and
        // super applies its default scope.
        if (calOrg != null && costAccount != null) {
            List<FilterColumn> columns = args.getFilterContainerInitEvent().getCommonFilterColumns();
            for (FilterColumn filterColumn : columns) {
                CommonFilterColumn commonFilterColumn = (CommonFilterColumn)filterColumn;
                String fieldName = commonFilterColumn.getFieldName();
                if (this.getOrgFilterName().equals(fieldName)) {
                    filterColumn.setDefaultValue(calOrg);
                    this.getPageCache().put("orgid", calOrg);
                } else if (this.getCostAcctFilterName().equals(fieldName)) {
                    // The cost account value is a JSON array, so several accounts can be defaulted
                    // at once. The org is a single value and is also stored under orgid in this
                    // page's cache.
                    List<Object> costAccounts = SerializationUtils.fromJsonString(costAccount, List.class);
                    filterColumn.setDefaultValues(costAccounts);
                }
            }
            // Removing the keys makes these defaults apply only to the first open from that
            // parent; later opens fall back to super. super.filterContainerInit is not called in
            // this branch.
            pageCache.remove("adj_calorg");
            pageCache.remove("adj_costaccount");
        } else {
            // 最后让父对象去处理默认的核算范围过滤条件 单据过滤条件
            super.filterContainerInit(args);
        }

    }

    /**
     * 主页面过滤条件初始化
     * 
     * @param filterColumns
     * @param paramMap
     */
    private void mainPageFilterInit(List<FilterColumn> filterColumns, Map<String, Object> paramMap) {
        // Every common filter column gets a default. Cost account, org and bill status come from
        // the custom params, and the rest are cleared to null. The params must hold costaccount,
        // calorg and billstatus, since each is turned into a string with no null check. The column
        // names are literals here, not taken from getOrgFilterName.
        for (int i = filterColumns.size() - 1; i >= 0; i--) {
            FilterColumn filterColumn = filterColumns.get(i);
            CommonFilterColumn schemeFilterColumn = (CommonFilterColumn)filterColumn;
            String schemeFilterColumnName = schemeFilterColumn.getFieldName();
            if ("costaccount.name".equals(schemeFilterColumnName)) {
                schemeFilterColumn.setDefaultValue(paramMap.get("costaccount").toString());
            } else if ("calorg.name".equals(schemeFilterColumnName)) {
                schemeFilterColumn.setDefaultValue(paramMap.get("calorg").toString());
            } else if ("billstatus".equals(schemeFilterColumnName)) {
                schemeFilterColumn.setDefaultValue(paramMap.get("billstatus").toString());
            } else {
                // 其他过滤条件设置成null,防止默认上次过滤条件
                schemeFilterColumn.setDefaultValue(null);
            }
        }
    }

    /**
     * 显示关联的费用分摊记录
     * 
     * @param ids
     */
    private void showFeeShareRecord(Object[] ids) {
        // Exactly one bill must be selected; both an empty selection and more than one bill stop
        // with a tip.
        if (ids == null || ids.length == 0) {
            getView().showTipNotification(
                    ResManager.loadKDString("请选择要执行的数据！", "CostAdjustListPlugin_0", "fi-cal-formplugin", new Object[0]));
            return;
        }
        if (ids.length > 1) {
            getView().showTipNotification(
                    ResManager.loadKDString("请只选择一条数据！", "CostAdjustListPlugin_1", "fi-cal-formplugin", new Object[0]));
            return;
        }

        DynamicObject[] costAdjustBills = BusinessDataServiceHelper.load("cal_costadjustbill", "feeshareflag",
                new QFilter("id", "in", ids).toArray());
        Set<Long> feeShareRecordIdSet = new HashSet<>(costAdjustBills.length);
        for (DynamicObject dynamic : costAdjustBills) {
            // feeshareflag holds the id of a fee share record; zero means the bill has none, so it
            // is skipped.
            long feeshareflag = dynamic.getLong("feeshareflag");
            if (feeshareflag != 0) {
                feeShareRecordIdSet.add(feeshareflag);
            }
        }
        if (feeShareRecordIdSet == null || feeShareRecordIdSet.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("没有对应的记录", "CostRecordEditPlugin_1", "fi-cal-formplugin", new Object[0]));
            return;
        }
        ListShowParameter showParameter = new ListShowParameter();
        // Opens the fee share record list filtered to that id, located on it, with the filter
        // panels hidden.
        showParameter.setBillFormId("cal_feeshare_newrecord");

        /* 列表界面显示过滤数据 */
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("id", "in", feeShareRecordIdSet));
        showParameter.getListFilterParameter().setQFilters(qFilters);

        /* 联查打开时，列表页定位到该行，单据列表中的单据ID的集合 */
        for (Long id : feeShareRecordIdSet) {
            showParameter.addLinkQueryPkId(id);
        }

        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // 如果想隐藏过滤条件，则调用该API即可
        showParameter.setShowFilter(false);

        /* 是否显示快速过滤条件 */
        showParameter.setShowQuickFilter(false);
        this.getView().showForm(showParameter);

    }

    /**
     * 
     * 显示应付核销记录
     *
     * @param ids
     */
    private void showApVerifyRecord(Object[] ids) {
        // Only one bill is allowed, since the target entity is chosen from that bill's org.
        if (ids == null || ids.length == 0) {
            getView().showTipNotification(
                    ResManager.loadKDString("请选择要执行的数据！", "CostAdjustListPlugin_0", "fi-cal-formplugin", new Object[0]));
            return;
        }
        if (ids.length > 1) {
            getView().showTipNotification(
                    ResManager.loadKDString("请只选择一条数据！", "CostAdjustListPlugin_1", "fi-cal-formplugin", new Object[0]));
            return;
        }

        Set<Long> invBillEntryIds = new HashSet<>();
        // Walks from the bill's entries to their inventory entry ids, then to cost record entries
        // with those ids, and collects each nonzero writeoffid.
        DynamicObjectCollection writeOffDynamics = QueryServiceHelper.query("cal_costadjustbill", "calorg,entryentity.invbillentryid",
                new QFilter("id", "=", ids[0]).toArray());
        for (DynamicObject dynamic : writeOffDynamics) {
            invBillEntryIds.add(dynamic.getLong("entryentity.invbillentryid"));
        }
        DynamicObjectCollection costRecordDynamics = QueryServiceHelper.query("cal_costrecord", "entry.writeoffid",
                new QFilter("entry.id", "in", invBillEntryIds).toArray());
        Set<Long> writeOffIds = new HashSet<>();
        for (DynamicObject dynamic : costRecordDynamics) {
            if (dynamic.getLong("entry.writeoffid") != 0L) {
                writeOffIds.add(dynamic.getLong("entry.writeoffid"));
            }
        }
        if (writeOffIds.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("没有对应的记录", "CostRecordEditPlugin_1", "fi-cal-formplugin", new Object[0]));
            return;
        }

        String entityNum = "ap_verifyrecord";
        // get(0) is reached only when write-off ids were found, which needs at least one row here.
        // That row's org and the ap_verifyrecord number go to WriteOffServerHelper, which returns
        // the entity to open.
        Long orgId = writeOffDynamics.get(0).getLong("calorg");
        entityNum = WriteOffServerHelper.getNewRecordEntityNum(orgId, entityNum);
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId(entityNum);

        /* 列表界面显示过滤数据 */
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("id", "in", writeOffIds));

        showParameter.getListFilterParameter().setQFilters(qFilters);

        /* 联查打开时，列表页定位到该行，单据列表中的单据ID的集合 */
        for (long id : writeOffIds) {
            showParameter.addLinkQueryPkId(id);
        }

        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // 如果想隐藏过滤条件，则调用该API即可
        showParameter.setShowFilter(false);
        /* 是否显示快速过滤条件 */
        showParameter.setShowQuickFilter(false);
        this.getView().showForm(showParameter);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // super handles the click first; billno links are left to it alone.
        super.billListHyperLinkClick(args);
        String fieldName = args.getFieldName();
        if (fieldName.equals("billno")) {
            return;
        }
        // Calculation status links open the in-time calculation report link for this entity.
        if ("ecalstatus".equals(fieldName) || "calstatus".equals(fieldName)) {
            CalInTimeRptLinkHelper calInTimeRptLinkHelper = new CalInTimeRptLinkHelper(this.getView());
            calInTimeRptLinkHelper.link("cal_costadjustbill", args);
        } else if ("invbillnum".equals(fieldName) || "srcbillnum".equals(fieldName)) {
            BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
            Object pkId = billList.getFocusRowPkId();
            // The default link is cancelled so that the linked bill, not this row's own bill, is
            // opened.
            args.setCancel(true);
            int selectRowIndex = args.getRowIndex();
            BillList list = (BillList) this.getControl("billlistap");
            int pageRows = list.getEntryState().getPageRows();
            int pageIndex = list.getEntryState().getCurrentPageIndex();
            // The event row index counts across pages, while the current row collection holds only
            // the shown page, so it is shifted back. With 20 rows per page on page 3, index 45
            // becomes 45 - 20 * 2 = 5.
            if (pageIndex > 1) {
                selectRowIndex = selectRowIndex - pageRows * (pageIndex - 1);
            }
            ListSelectedRowCollection allRowCollection = list.getCurrentListAllRowCollection();
            Object selectEntryPkId = allRowCollection.get(selectRowIndex).getEntryPrimaryKeyValue();
            // The entry primary key picks the clicked entry, since one bill may have several
            // entries that link to different bills.
            DynamicObject selectRowEntry = QueryServiceHelper.queryOne("cal_costadjustbill",
                    "entryentity.invbillid,entryentity.invbizentityobject,entryentity.srcbillid,entryentity.srcbizentityobject",
                    new QFilter("entryentity.id", "=", selectEntryPkId).toArray());
            // A null result means the entry no longer exists.
            if (selectRowEntry == null) {
                throw new KDBizException(
                        ResManager.loadKDString("数据可能已被删除，请刷新后重试。", "CostAdjustListPlugin_2", "fi-cal-formplugin", new Object[0]));
            }
            String formId = "";
            BillShowParameter showParameter = new BillShowParameter();
            if ("invbillnum".equals(fieldName)) {
                formId = selectRowEntry.getString("entryentity.invbizentityobject");
                pkId = selectRowEntry.getLong("entryentity.invbillid");
            } else {
                formId = selectRowEntry.getString("entryentity.srcbizentityobject");
                pkId = selectRowEntry.getLong("entryentity.srcbillid");
            }
            // Cost records are opened through their sub-entity form.
            if ("cal_costrecord".equals(formId)) {
                formId = "cal_costrecord_subentity";
            }
            showParameter.setFormId(formId);
            showParameter.setPkId(pkId);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // Cost estimate bills open in the default status; every other form is forced into view
            // status.
            if (!"cal_costestimatebill".equals(formId)) {
                showParameter.setStatus(OperationStatus.VIEW);// 设置单据显示状态为查看
            }
            this.getView().showForm(showParameter);

        }
    }

    /**
     * 核算组织、成本账簿过滤列加上权限范围内的过滤条件
     */
    @Override
    public void filterColumnSetFilter(SetFilterEvent e) {
        // Adds permission scope to the org and cost account filter column lookups before super
        // adds its own.
        String key = e.getFieldName();
        if ("calorg.name".equals(key)) {
            e.addCustomQFilter(getCalOrgFilter());
        } else if ("costaccount.name".equals(key)) {
            e.addCustomQFilter(getCostaccountFilter(e));
        }
        super.filterColumnSetFilter(e);
    }

    /**
     * 获取成本账簿过滤条件
     * 
     * 
     * @return
     */
    private QFilter getCostaccountFilter(SetFilterEvent e) {

        // The event is cast to FilterColumnSetFilterEvent to read the current org filter value;
        // only its first value is used.
        FilterColumnSetFilterEvent orgArgs = (FilterColumnSetFilterEvent)e;

        List<Object> calorgFilterValue = orgArgs.getCommonFilterValue("calorg.name");// 获取组织的值

        String calorg = null;
        if (calorgFilterValue != null && calorgFilterValue.size() > 0) {
            calorg = String.valueOf(calorgFilterValue.get(0));
        }
        // Outcomes: a chosen org gives calorg equal to it. With no org, a non-empty permitted list
        // gives calorg in that list, an empty list keeps id = 0, and a null list returns null.
        QFilter q = new QFilter("id", "=", 0);
        if (StringUtils.isNotEmpty(calorg)) {
            // Long.valueOf expects the org filter value to be a numeric id string.
            q = new QFilter("calorg", "=", Long.valueOf(calorg));
        } else {
            /* 登录帐号 */
            Long userId = Long.valueOf(RequestContext.get().getUserId());
            // Uses the same entity and permission item as getAllPermOrgs, but through
            // PermissionHelper, per user.
            List<Long> list = PermissionHelper.getUserPermOrgs(userId, "cal_costadjust_subentity", "47150e89000000ac");
            if (list == null) {
                q = null;
            } else if (list.size() > 0) {
                q = new QFilter("calorg", "in", list);
            }
        }
        return q;
    }

    /**
     * 获取核算组织过滤条件
     * 
     * 
     * @return
     */
    private QFilter getCalOrgFilter() {
        List<Long> list = getAllPermOrgs();// 获取当前用户权限允许内的组织
        // A null list means permission on all orgs, so the always-true 1 = 1 filter is kept.
        // Otherwise org ids are limited to the permitted list.
        QFilter q = QFilter.of("1 = 1");
        if (list != null) {
            q = new QFilter("id", "in", list);
        }
        return q;

    }

    /**
     * 
     * Description:取当前用户在成本核算权限内的所有成本核算组织ID，拥有全部组织权限时返回null
     * 
     * @return
     */
    private List<Long> getAllPermOrgs() {
        /* 登录帐号 */
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        /* 成本核算模块Id */
        String appInnerId = AppMetadataCache.getAppInfo("cal").getId();

        // The app id of cal is looked up so the permission check is scoped to that application.
        // hasAllOrgPerm decides between returning the list and null.
        HasPermOrgResult rs = PermissionServiceHelper.getAllPermOrgs(userId, appInnerId, "cal_costadjust_subentity", "47150e89000000ac");

        if (!rs.hasAllOrgPerm()) {
            return rs.getHasPermOrgs();
        } else {
            return null;
        }
    }

    /**
     * 根据来源单据显示单据
     * 
     * 
     * @param billentity
     * @param id
     */
    private void showBill4ApplyBill(String billentity, Object id) {

        // 构造单据显示对象
        BillShowParameter showParameter = new BillShowParameter();
        // Opens the given bill in a new main tab in the default status, with no view status
        // forced.
        showParameter.setPkId(id);
        showParameter.setFormId(billentity);// 设置要打开单据的MetaDataId
        // 以新页签方式打开
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    /**
     * 查询前驱单据
     * 
     * @param ids
     */
    private void queryPrevBill(Object[] ids) {
        // Only the first selected bill is traced. Its sub-entity is loaded with invbizentityobject
        // and invbillid, and the first entry decides the source.
        DynamicObject costadjustbill =
            BusinessDataServiceHelper.loadSingle(ids[0], "cal_costadjust_subentity", "id,invbizentityobject,invbillid");
        if (costadjustbill != null) {
            DynamicObjectCollection entry = costadjustbill.getDynamicObjectCollection("entryentity");
            if (entry == null) {
                return;
            }
            DynamicObject entryRow = entry.get(0);
            String srcbillentity = entryRow.getString("invbizentityobject");
            Long srcbillid = entryRow.getLong("invbillid");
            // Only a cost update apply bill with a nonzero id is opened. Any other source, or a
            // bill that cannot be loaded, falls through to the not-found tip.
            if (StringUtils.isNotEmpty(srcbillentity) && "cal_costupdateapplybill".equals(srcbillentity) && srcbillid != null
                && srcbillid != 0) {
                showBill4ApplyBill(srcbillentity, srcbillid);
                return;
            }
        }
        getView().showTipNotification(ResManager.loadKDString("没有找到相应来源单据。", "CostUpdateApplyBillPlugin_3", "fi-cal-formplugin", new Object[0]));

    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) {
        // The cost account F7 may be keyed by name, number or id, and each gets the calorg
        // permission filter; the org fields likewise get the org id filter.
        if ("costaccount.name".equals(e.getFieldName()) || "costaccount.number".equals(e.getFieldName())
                || "costaccount.id".equals(e.getFieldName())) {
            e.addCustomQFilter(getCostAccountFilter());
        } else if ("calorg.name".equals(e.getFieldName()) || "calorg.number".equals(e.getFieldName())
                || "calorg.id".equals(e.getFieldName())) {
            e.addCustomQFilter(getCalOrgFilter());

        }
    }

    /**
     * 判断所选单据的单据状态是否一致
     * 
     * @param ids
     * @return
     */
    private boolean isSameBillStatus(Object[] ids) {
        // Status B is counted as C, so a mix of B and C passes. For example, [B, C, C] gives C
        // three times and returns true, while [A, C] returns false at the second bill. The loop
        // stops at the first mismatch.
        boolean isSameBillStatus = true;
        String billStatus = null;

        DynamicObject[] billInfos = BusinessDataServiceHelper.load("cal_costadjustbill", "billstatus", new QFilter("id", "in", ids).toArray());
        for (DynamicObject billInfo : billInfos) {
            String nowBillStatus = billInfo.getString("billstatus");
            if ("B".equals(nowBillStatus)) {// 状态批量设置 B是一样的，重置为C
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

    /**
     * 校验期间
     * 
     * @param ids
     * @return
     */
    private boolean checkSelectPeriod(Object[] ids) {
        boolean isLegalPeriod = true;
        DynamicObject[] billInfos =
            BusinessDataServiceHelper.load("cal_costadjustbill", "bizdate,costaccount", new QFilter("id", "in", ids).toArray());

        // The current period comes from the first bill's cost account. isSameAccount has already
        // passed in beforeDoOperation, so that account stands for all selected bills.
        long costAccountId = (long)billInfos[0].getDynamicObject("costaccount").getPkValue();
        DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
        // When the account has no current period, the check fails.
        if (currentPeriod == null) {
            return false;
        }
        // Periods are packed as year * 100 + number so they compare as one integer. The bizdate
        // month is compared as the bill's period number, so month 3 gives year * 100 + 3.
        int currentPeriodInt = currentPeriod.getInt("periodyear") * 100 + currentPeriod.getInt("periodnumber");

        for (DynamicObject billInfo : billInfos) {
            Date billDate = billInfo.getDate("bizdate");
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(billDate);
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH) + 1;
            int billPeriod = year * 100 + month;
            // Any bill before the current period fails the whole selection; bills in the current
            // or a later period pass.
            if (billPeriod < currentPeriodInt) {
                isLegalPeriod = false;
                break;
            }

        }
        return isLegalPeriod;
    }

    /**
     * 判断所选单据的成本账簿是否一致
     * 
     * @param ids
     * @return
     */
    private boolean isSameAccount(Object[] ids) {
        // Compares each bill's cost account primary key with the first one; the first mismatch
        // returns false, and an empty result returns true.
        boolean isSameAccount = true;
        Long accountId = null;

        DynamicObject[] billInfos =
            BusinessDataServiceHelper.load("cal_costadjustbill", "costaccount", new QFilter("id", "in", ids).toArray());
        for (DynamicObject billInfo : billInfos) {
            Long nowAccountId = (Long)billInfo.getDynamicObject("costaccount").getPkValue();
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
        // Uses the same permission source as getCalOrgFilter but applies it to the account's
        // calorg field. A null list means all orgs and keeps 1 = 1.
        List<Long> list = getAllPermOrgs();// 获取当前用户权限允许内的组织
        QFilter q = QFilter.of("1 = 1");
        if (list != null) {
            q = new QFilter("calorg", "in", list);
        }
        return q;
    }

}
