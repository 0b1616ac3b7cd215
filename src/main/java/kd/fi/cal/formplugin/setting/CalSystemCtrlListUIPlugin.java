/*
 * Drives batch actions on the accounting-period control list, whose rows are cal_sysctrlentity
 * records per organization with entries holding a cost account, start period, current period and
 * enabled flag. Batch set checks permissions and opens a modal setting form; batch
 * finish-initialization and its reverse run doInit on a pooled thread, which stores its result in
 * the "cal" app cache while a progress form shows; batch log opens the period-setting log list.
 * doInit checks preconditions, collects errors keyed "orgId#costAccountId", writes logs to
 * cal_periodsettinglog and updates t_cal_systemctrlentry by SQL. closedCallBack chains the
 * progress, confirm and result forms by close action id.
 */
package kd.fi.cal.formplugin.setting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.LinkQueryPkIdCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.account.ReconciliationParam;
import kd.fi.cal.business.calculate.out.FIFOPeriodDataCalculate;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.BalanceDistinctValidatorHelper;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.PermissionHelper;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.formplugin.setting.accountparams.ShowAccountParamsModifyViewHelper;

/**
 * @Description 核算期间批量设置
 *
 */
public class CalSystemCtrlListUIPlugin extends AbstractListPlugin {

    /**
     * Written by the background batch job when it catches an exception, and by condition six for
     * each organization/material row whose inventory and costing opening quantities differ.
     */
    private static final Log logger = LogFactory.getLog(CalSystemCtrlListUIPlugin.class);

    /**
     * Custom-parameter key under which linkBatchSet hands the batch-set form the set of
     * cost-account ids produced by validateSet.
     */
    private static final String PAGE_PARAM_FIRST_SNAPSHOT = CalSystemCtrlHelper.PAGE_PARAM_FIRST_SNAPSHOT;// 核算期间第一快照

    private static final String BATCH_SET_PAGE = "cal_calperiod_batchset";// 核算期间批量设置页面
    private static final String BATCH_PROCESS_PAGE = "cal_calperiod_progress";// 批量初始化，反初始化：初始化进度页面
    /**
     * Also used as the key in doInit's result map that carries the operation string ("init" or
     * "uninit"), including in the fallback map written when the job throws.
     */
    private static final String BATCH_OPERATION = "system_edit_operation";// 操作标识
    private static final String BATCH_PROCESS_TITLE = "system_edit_processtitle";// 初始化进度页面，进度条title标识

    /**
     * Close action ids: the batch-set form returns with ACTION_BATCH_SET, the progress form with
     * AFTER_INIT or AFTER_UNINIT depending on the operation, and the confirm page with
     * AFTER_CONFIRM; closedCallBack switches on these values.
     */
    private static final String ACTION_BATCH_SET = "system_edit_batch_set_call_back";// 批量设置回调
    private static final String ACTION_AFTER_INIT = "AFTER_INIT";// 批量初始化回调
    private static final String ACTION_AFTER_UNINIT = "AFTER_UNINIT";// 批量反初始化回调
    private static final String ACTION_AFTER_CONFIRM = "AFTER_CONFIRM";// 确定
    /**
     * These four values are both the keys of doInit's result map and the custom-parameter names
     * given to the confirm and result pages; closedCallBack reads some of them back by the same
     * literal strings, so the texts must stay equal.
     */
    private static final String CONFIRM_SUCCESS = "confirm_success";// 成功的组织
    private static final String CONFIRM_FAIL = "confirm_fail";// 失败的组织
    private static final String CONFIRM_FAIL_DATA = "confirm_fail_data";// 有A等级的失败组织
    private static final String CONFIRM_FAIL_DETAIL = "confirm_fail_detail";// 失败的详细信息

    /**
     * Success codes are stored in the errortype column of success log rows and form part of the
     * "costAccountId#errortype" key used to find an existing success log, so they are kept apart
     * from the failure codes 2 to 12.
     */
    private static final int SUCC_INIT = 0;// 结束初始化成功
    private static final int SUCC_UNINIT = 1;// 反结束初始化成功
    /**
     * Failure codes are keys of doInit's message table and the errortype stored on failure log
     * rows; ERROR_CONDITION_THREE_SUF is only a message fragment appended after a list of bill
     * numbers.
     */
    private static final int ERROR_CONDITION_ONE = 2;// 前提条件一：启用期间未设置或者已结束初始化
    private static final int ERROR_CONDITION_TWO = 3;// 前提条件二：已结束初始化
    private static final int ERROR_CONDITION_THREE_PRE = 4;// 前提条件三：存在未审核的初始核算单
    private static final int ERROR_CONDITION_THREE_SUF = 5;
    private static final int ERROR_CONDITION_FOUR = 6;// 前提条件四：余额表同一维度重复记录，请联系研发解决
    private static final int ERROR_CONDITION_FIVE = 7;// 前提条件五：未设置初始化对账参数
    private static final int ERROR_CONDITION_SIX = 8;// 前提条件六：对账不平
    private static final int ERROR_CONDITION_SEVEN = 9;// 前提条件七：当前期间≠启用期间
    private static final int ERROR_CONDITION_EIGHT = 10;// 前提条件八：未结束初始化，不允许反初始化
    private static final int ERROR_CONDITION_NINE = 11;// 前提条件九：库存与核算的期初数量不一致
    private static final int ERROR_CONDITION_TEN = 12;// 前提条件十：未设置初始化对账参数

    /**
     * doInit picks CONFIRM_PAGE when any level-A cost account failed reconciliation, otherwise
     * RESULT_PAGE_SUCCESS when nothing failed and RESULT_PAGE_PART_SUCCESS when something did.
     */
    private static final String CONFIRM_PAGE = "cal_calperiod_confirm";// 部分A等级失败结果页面
    private static final String RESULT_PAGE_SUCCESS = "cal_calperiod_success";// 全部成功结果页面
    private static final String RESULT_PAGE_PART_SUCCESS = "cal_calperiod_partsucc";// 部分成功结果页面

    /**
     * linkBatchInvoke concatenates the user id, the list page id and this suffix into the
     * app-cache key for the job result, e.g. user 1001 and page "p1" give
     * "1001p1redis_cal_systemctrl_key_one".
     */
    private static final String REDIS_KEY_PART_ONE = "redis_cal_systemctrl_key_one"; // 初始化结果缓存key的后缀
    /**
     * Page-cache key holding the comma-separated ids of cost accounts that batch set reported as
     * successful, with a trailing comma, e.g. "101,102,"; showBatchAddParamsView reads it back
     * after the user confirms.
     */
    public static final String NOT_SET_ACCOUNT_PARAMS_COST_ACCOUNT_IDS = "notSetAccountParamsCostAccountIds";
    /**
     * Result-map key whose Boolean value is true when condition six recorded at least one cost
     * account with unequal inventory and costing opening quantities.
     */
    private static final String SPFAIL = "SPFAIL";


    /**
     * 给所有F7添加监听事件
     *
     */
    @SuppressWarnings("unchecked")
    public void addF7Listener(BeforeF7SelectListener form, String... f7Name) {
        // Walks the given control keys in order and registers the same listener on each base-data
        // field found.
        BasedataEdit f7 = null;
        for (int i = 0, len = f7Name.length; i < len; i++) {
            // 根据标识获取f7，并注册监听
            f7 = getControl(f7Name[i]);

            // Keys with no matching control on this view are skipped instead of failing.
            if (f7 != null) {
                f7.addBeforeF7SelectListener(form);
            }
        }
    }

    /**
     * Runs after the platform has executed a toolbar operation and routes by its key; validateSet
     * may throw KDBizException to stop batch set with a message, and an empty id set from it makes
     * linkBatchSet return without a form.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        String key = event.getOperateKey();

        if ("batchset".equals(key)) {// 批量设置
            linkBatchSet(validateSet());
        } else if ("initbatch".equals(key)) {// 批量结束初始化
            // The selected primary keys are cal_sysctrlentity ids, one per organization row;
            // beforeItemClick has already cancelled these buttons when nothing was selected.
            List<Object> selectedIds = getSelectedData();
            linkBatchInvoke("init", selectedIds);
        } else if ("uninitbatch".equals(key)) {// 批量反结束初始化
            List<Object> selectedIds = getSelectedData();
            linkBatchInvoke("uninit", selectedIds);
        } else if ("batchlog".equals(key)) {// 批量日志
            linkLog();
        }
    }

    /**
     * Stops the two batch initialization buttons before their operation runs when no list row is
     * selected, so no background job is started for an empty selection.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        if ("initbatch".equals(key) || "uninitbatch".equals(key)) {// 批量结束初始化 批量反结束初始化
            // 点击事件是在列表，所以ListSelectedRowCollection是存放所有选中的行
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            // 组织
            Object[] indexs = selectedRows.getPrimaryKeyValues();
            if (indexs == null || indexs.length == 0) {
                getView().showTipNotification(ResManager.loadKDString("请先选择分录行", "CalSystemCtrlEditUIPlugin_5",
                        "fi-cal-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        }
    }

    /**
     * Returns a fixed-size list view over the selected primary keys of the list.
     */
    private List<Object> getSelectedData() {
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        // 组织
        Object[] indexs = selectedRows.getPrimaryKeyValues();
        return Arrays.asList(indexs);
    }

    /**
     * 弹出【核算期间批量设置】界面
     *
     */
    private void linkBatchSet(Set<Long> costAccountIds) {

        // An empty cost-account set ends here without opening the batch-set form.
        if (costAccountIds.isEmpty()) {
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        // 组织
        Object[] indexs = selectedRows.getPrimaryKeyValues();

        showParameter.setAppId("cal");
        showParameter.setFormId(BATCH_SET_PAGE);

        // The cost-account ids computed by validateSet travel to the form as its first snapshot.
        showParameter.setCustomParam(PAGE_PARAM_FIRST_SNAPSHOT, costAccountIds);// 当前设置的成本账簿id放入第一快照
        // Tells the form whether the ids came from selected organization rows (true) or from every
        // organization the user may add to (false).
        showParameter.setCustomParam("selected_or_not", !(indexs == null || indexs.length == 0));// 是否选中组织
        showParameter.setCaption(
                ResManager.loadKDString("核算期间批量设置", "CalSystemCtrlEditUIPlugin_73", "fi-cal-formplugin", new Object[0]));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The close callback carries this plugin's class name and ACTION_BATCH_SET so the first
        // case of closedCallBack handles what the form returns.
        showParameter.setCloseCallBack(
                new CloseCallBack(this.getClass().getName(), CalSystemCtrlListUIPlugin.ACTION_BATCH_SET));// 回调标识
        this.getView().showForm(showParameter);
    }

    /**
     * 弹窗返回事件（回调）
     *
     */
    @SuppressWarnings("unchecked")
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Dispatches on the close action id: batch-set results, the three initialization callbacks
        // that share one branch, and the result page's "cal_result_callback"; any other id is
        // ignored.
        super.closedCallBack(e);
        String actionId = e.getActionId();
        switch (actionId) {
            // 【批量设置】弹窗返回事件
            case ACTION_BATCH_SET:
                // A null return (form closed without data) becomes an empty map, so every lookup
                // below falls back to an empty string or list.
                Map<String, Object> paramBatch =
                        e.getReturnData() == null ? new HashMap<>(16) : (Map<String, Object>) e.getReturnData();
                String errMsgBatch = paramBatch.get("cal_calperiod_errmsg") == null ? "" // 批量设置失败信息
                        : (String) paramBatch.get("cal_calperiod_errmsg");
                List<Long> successCostAccountBatch = paramBatch.get("confirm_success") == null ? new ArrayList<>(16)
                        : (List<Long>) paramBatch.get("confirm_success");

                List<Long> failCostAccountBatch = paramBatch.get("confirm_fail") == null ? new ArrayList<>(16)
                        : (List<Long>) paramBatch.get("confirm_fail");
                // Any failed cost account sends the user to the partial-success result page with
                // operation "batchset"; closing that page comes back as "cal_result_callback".
                if (!failCostAccountBatch.isEmpty()) {
                    String page = RESULT_PAGE_PART_SUCCESS;
                    // 弹出结果页面（部分成功）
                    linkResultPage(successCostAccountBatch, failCostAccountBatch, page, errMsgBatch, "batchset");
                } else {
                    // 回填参数的成本账簿的ID集合
                    List<Object> costAccountIds = (List<Object>) paramBatch.get("confirm_success");
                    if (costAccountIds != null && !costAccountIds.isEmpty()) {
                        StringBuilder builder = new StringBuilder();
                        for (Object costAccountId : costAccountIds) {
                            builder.append(costAccountId).append(",");
                        }
                        getPageCache().put(NOT_SET_ACCOUNT_PARAMS_COST_ACCOUNT_IDS, builder.toString());
                        ConfirmCallBackListener confirmCallBacks =
                            new ConfirmCallBackListener("setAccountParams", this);
                        getView().showConfirm(
                            ResManager.loadKDString("需要设置账簿级参数，是否现在设置？", "CalSystemCtrlEditUIPlugin_68",
                                "fi-cal-formplugin", new Object[0]),
                            MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
                    }
                }
                // The list is refreshed in every outcome of batch set so new or changed rows show.
                getView().invokeOperation("refresh");
                break;

            // The progress form closes with AFTER_INIT or AFTER_UNINIT and the confirm page with
            // AFTER_CONFIRM; all three deliver a map shaped like doInit's result, read here with
            // the same keys and empty defaults.
            case ACTION_AFTER_INIT:
            case ACTION_AFTER_UNINIT:
            case ACTION_AFTER_CONFIRM:
                Map<String, Object> returnData =
                        e.getReturnData() == null ? new HashMap<>(16) : (Map<String, Object>) e.getReturnData();
                // 初始化成功的成本账簿id
                List<Long> successCostAccount = returnData.get(CONFIRM_SUCCESS) == null ? new ArrayList<>(16)
                        : (List<Long>) returnData.get("confirm_success");
                // 初始化失败的成本账簿id
                List<Long> failCostAccount = returnData.get("confirm_fail") == null ? new ArrayList<>(16)
                        : (List<Long>) returnData.get("confirm_fail");
                // A等级的组织影响的成本账簿
                Map<Long, Map<Long, String>> showAList = returnData.get("confirm_fail_data") == null ? new HashMap<>(16)
                        : (Map<Long, Map<Long, String>>) returnData.get("confirm_fail_data");

                // "page" is the form id doInit chose; an empty value makes linkResultPage return
                // without opening anything.
                String page = returnData.get("page") == null ? "" : (String) returnData.get("page");
                String errDetail =
                        returnData.get("confirm_fail_detail") == null ? "" : (String) returnData.get("confirm_fail_detail");
                String operationConfirm = returnData.get("confirm_operation") == null ? "" : (String) returnData.get("confirm_operation");
                String sysException = returnData.get("cal_sys_exception") == null ? "" : (String) returnData.get("cal_sys_exception");
                // A non-empty "cal_sys_exception" text is shown as an error and ends handling, so
                // no confirm or result page opens.
                if (!StringUtils.isEmpty(sysException)) {
                    this.getView().showErrorNotification(sysException);
                    break;
                }
                // Level-A reconciliation failures go to the confirm page first; its close returns
                // as AFTER_CONFIRM and re-enters this branch with the map it returns.
                if (!showAList.isEmpty()) {
                    // 弹出确认页面
                    this.linkShowConfirmPage(successCostAccount, failCostAccount, showAList, page, errDetail);
                    break;
                } else {
                    // 弹出结果页面（全部成功、部分失败）
                    this.linkResultPage(successCostAccount, failCostAccount, page, errDetail, operationConfirm);
                }
                break;
            // Handles the close of any result page; the "operation" value decides whether errors
            // are shown as an operation result or as a filtered log list.
            case "cal_result_callback":
                Map<String, Object> param =
                        e.getReturnData() == null ? new HashMap<>(16) : (Map<String, Object>) e.getReturnData();
                List<Long> failCostAccountIds = param.get("confirm_fail") == null ? new ArrayList<>(1) : (List<Long>) param.get("confirm_fail");
                String operation = param.get("operation") == null ? "" : (String) param.get("operation");
                String errMsg = param.get("cal_calperiod_errmsg") == null ? "" : (String) param.get("cal_calperiod_errmsg");
                if ("batchset".equals(operation)) {
                    if (!StringUtils.isEmpty(errMsg)) {
                        // The batch-set error text is split on CRLF into one error entry per line,
                        // e.g. "a\r\nb" gives two entries.
                        String[] errorInfos = errMsg.split("\\r\\n");
                        OperationResult operationResult = new OperationResult();
                        for (String errorInfoMsg : errorInfos) {
                            OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                            operateErrorInfo.setEntityKey(this.getView().getEntityId());
                            operateErrorInfo.setMessage(errorInfoMsg);
                            // The later setEntityKey call leaves cal_periodsettinglog as the
                            // entity key on each error entry.
                            operateErrorInfo.setEntityKey("cal_periodsettinglog");
                            operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
                            operateErrorInfo.setErrorCode("audit");
                            operateErrorInfo.setTitle(
                                    ResManager.loadKDString("批量设置", "CalSystemCtrlEditUIPlugin_54", "fi-cal-formplugin", new Object[0]));
                            operationResult.addErrorInfo(operateErrorInfo);
                        }
                        FormShowParameter parameter = new FormShowParameter();

                        // The serialized OperationResult is put in this page's cache under
                        // "operationresult" before the ide_showoperationresult form opens.
                        this.getPageCache().put("operationresult", DataEntitySerializer.serializerToString(operationResult));// 将校验结果保存到pagecache中
                        parameter.getOpenStyle().setTargetKey(actionId);// 设置目标标识为actionId
                        parameter.setParentFormId(this.getView().getFormShowParameter().getParentFormId());
                        parameter.setStatus(OperationStatus.EDIT);
                        parameter.getOpenStyle().setShowType(ShowType.Modal);// 设置弹窗
                        parameter.setCustomParam("pkNumbers", new HashMap<String, Object>(16));// 空的主键集合
                        parameter.setFormId("ide_showoperationresult");// 设置子页面
                        this.getView().showForm(parameter);// 显示弹窗
                    }
                } else {
                    // For the initialization operations, failed cost accounts open the
                    // period-setting log list in a new tab restricted to the log rows of those
                    // accounts; an empty failure list opens nothing.
                    if (!failCostAccountIds.isEmpty()) {
                        ListShowParameter showParameter = new ListShowParameter();
                        showParameter.setShowFilter(false);
                        showParameter.setShowQuickFilter(false);
                        LinkQueryPkIdCollection linkQueryPkIdCollection = new LinkQueryPkIdCollection();
                        Set<Long> pkIds = new HashSet<>(16);
                        DynamicObjectCollection errLogInfos = QueryServiceHelper.query("cal_periodsettinglog", "id",
                                new QFilter[] {new QFilter("costaccount", "in", failCostAccountIds)});
                        for (DynamicObject errLogInfo : errLogInfos) {
                            long id = errLogInfo.getLong("id");
                            // Zero ids are skipped and the HashSet add drops duplicates, so each
                            // log id is linked once.
                            if (id != 0 && pkIds.add(id)) {
                                linkQueryPkIdCollection.addLinkQueryPkId(id);
                            }
                        }
                        showParameter.setLinkQueryPkIdCollection(linkQueryPkIdCollection);
                        showParameter.setBillFormId("cal_periodsettinglog");
                        showParameter.setAppId("cal");
                        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                        this.getView().showForm(showParameter);
                    }
                }
                // The list is refreshed after any result page closes so enabled flags and current
                // periods show their new values.
                getView().invokeOperation("refresh");
                break;
            default:
                break;
        }
    }

    /**
     * Starts doInit on a pooled thread and, without waiting, opens the progress form; the job's
     * result or error is handed over only through the "cal" app cache.
     */
    private void linkBatchInvoke(String operation, List<Object> selectedIds) {
        if (selectedIds.isEmpty()) {
            return;
        }
        // Key example: user id 1001 and page id "p1" give "1001p1" followed by REDIS_KEY_PART_ONE,
        // so each list page of each user has its own result slot.
        long currUserId = RequestContext.get().getCurrUserId();
        // 获取当前页面的id
        String pageId = this.getView().getPageId();
        String key = currUserId + pageId + REDIS_KEY_PART_ONE;
        IAppCache iAppCache = AppCache.get("cal");
        // 先清除缓存中的信息
        iAppCache.remove("CalSystemCtrlList_error");
        iAppCache.remove(key);
        // The request context is carried into the task so RequestContext.get() inside doInit and
        // its helpers still returns the current user.
        ThreadPools.executeOnceIncludeRequestContext(this.getClass().getName() + "loadDataByFilter", () -> {
            try {
                Map<String, Object> dataMap = this.doInit(selectedIds, operation);
                // 将初始化结果放入缓存
                iAppCache.put(key, dataMap);
                // The key is also written to one fixed entry, which the most recent batch run of
                // any user overwrites.
                iAppCache.put("CalSystemCtrlListUIPlugin_InfoMsgKey", key);
                logger.info("CalSystemCtrlList_start key " + key);
            } catch (Throwable e) {
                logger.error("核算期间批量初始化异常", e);
                String message = e.getMessage();
                if (!StringUtils.isEmpty(message) && message.length() > 255) {
                    message = message.substring(0, 250);
                }
                iAppCache.put("CalSystemCtrlList_error", message);
                Map<String, Object> returnMap = new HashMap<>(16);
                returnMap.put(CONFIRM_SUCCESS, null);
                returnMap.put("confirm_fail", null);
                returnMap.put("confirm_fail_data", null);
                returnMap.put("page", CONFIRM_PAGE);
                returnMap.put("confirm_fail_detail", null);
                returnMap.put(CalSystemCtrlListUIPlugin.BATCH_OPERATION, operation);
                iAppCache.put(key, returnMap);
            }
        });
        // 弹出进度动态条
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setAppId("cal");
        showParameter.setFormId(BATCH_PROCESS_PAGE);
        // The progress form receives this page's id; together with the user id and
        // REDIS_KEY_PART_ONE it is enough to rebuild the result key.
        showParameter.setCustomParam("redis_cal_systemctrl_key_two", this.getView().getPageId());
        showParameter.setCustomParam(BATCH_PROCESS_TITLE,
                ResManager.loadKDString("正在检查基础条件是否满足", "CalSystemCtrlEditUIPlugin_20", "fi-cal-formplugin", new Object[0]));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // Only "init" and "uninit" reach here from afterDoOperation; for those the close action id
        // and caption are set below.
        String callBack = null;
        String title = "";
        if ("init".equals(operation)) {
            callBack = ACTION_AFTER_INIT;
            title = ResManager.loadKDString("批量结束初始化", "CalSystemCtrlEditUIPlugin_21", "fi-cal-formplugin", new Object[0]);// 结束初始化
        } else if ("uninit".equals(operation)) {
            callBack = ACTION_AFTER_UNINIT;
            title = ResManager.loadKDString("批量反结束初始化", "CalSystemCtrlEditUIPlugin_44", "fi-cal-formplugin", new Object[0]);// 反结束初始化
        }
        showParameter.setCaption(title);
        showParameter.setCloseCallBack(new CloseCallBack(this, callBack));
        this.getView().showForm(showParameter);
    }

    /**
     * 根据成本账簿id集合和相应操作进行初始化
     *
     */
    private Map<String, Object> doInit(List<Object> selectedIds, String operation) {

        // Runs the whole batch for one operation and returns the map that closedCallBack reads:
        // ids that succeeded, ids that failed, level-A reconciliation failures, the page to open,
        // the error detail text and the SPFAIL flag.
        String curOperation = operation;

        // 缓存所有相关自定义实体
        Map<Long, DynamicObject> csIdAndPeriodSetting = new HashMap<>(16);
        Map<Long, DynamicObject> csIdAndCostAccount = new HashMap<>(16);
        Map<String, Map<Integer, List<Object>>> errInfoMap = new HashMap<>(16);
        // 检查口径 -> 组织 -> 成本账簿 -> 启用期间
        Map<String, Map<Long, Map<Long, Long>>> markOrgAndCostAccountAndStartPeriod = new HashMap<>(16);
        // 反结束初始化通过校验的成本账簿
        Set<Long> uninitSuccCostAccountIds = new HashSet<>(16);

        // 错误类型与提示信息
        Map<Integer, String> errNotificationMap = new HashMap<>(16);

        // Message table from error code to localized text; codes THREE_PRE and THREE_SUF are the
        // prefix and suffix wrapped around a list of bill numbers.
        errNotificationMap.put(ERROR_CONDITION_ONE,
                ResManager.loadKDString("启用期间未设置", "CalSystemCtrlEditUIPlugin_22", "fi-cal-formplugin", new Object[0]));
        errNotificationMap.put(ERROR_CONDITION_TWO,
                ResManager.loadKDString("已结束初始化", "CalSystemCtrlEditUIPlugin_23", "fi-cal-formplugin", new Object[0]));
        errNotificationMap.put(ERROR_CONDITION_THREE_PRE,
                ResManager.loadKDString("存在未审核的初始核算单", "CalSystemCtrlEditUIPlugin_24", "fi-cal-formplugin", new Object[0]));
        errNotificationMap.put(ERROR_CONDITION_THREE_SUF,
                ResManager.loadKDString("等", "CalSystemCtrlEditUIPlugin_25", "fi-cal-formplugin", new Object[0]));
        errNotificationMap.put(ERROR_CONDITION_FOUR,
                ResManager.loadKDString("存在余额表同一维度重复记录，请联系研发", "CalSystemCtrlEditUIPlugin_26", "fi-cal-formplugin", new Object[0]));
        errNotificationMap.put(ERROR_CONDITION_FIVE,
                ResManager.loadKDString("未设置初始化对账参数", "CalSystemCtrlEditUIPlugin_27", "fi-cal-formplugin", new Object[0]));
        errNotificationMap.put(ERROR_CONDITION_TEN,
                        ResManager.loadKDString("未设置初始化对账参数", "CalSystemCtrlEditUIPlugin_27", "fi-cal-formplugin", new Object[0]));
        errNotificationMap.put(ERROR_CONDITION_SIX,
                ResManager.loadKDString("对账不平", "CalSystemCtrlEditUIPlugin_35", "fi-cal-formplugin", new Object[0]));
        errNotificationMap.put(ERROR_CONDITION_SEVEN,
                ResManager.loadKDString("当前期间≠启用期间，不允许反初始化", "CalSystemCtrlEditUIPlugin_36", "fi-cal-formplugin", new Object[0]));
        errNotificationMap.put(ERROR_CONDITION_EIGHT,
                ResManager.loadKDString("未结束初始化，不允许反初始化", "CalSystemCtrlEditUIPlugin_43", "fi-cal-formplugin", new Object[0]));
        errNotificationMap.put(ERROR_CONDITION_NINE,
                ResManager.loadKDString("库存与核算的期初数量不一致，请查看详情", "CalSystemCtrlEditUIPlugin_71", "fi-cal-formplugin", new Object[0]));

        long curUserId = RequestContext.get().getCurrUserId();

        // 检查口径为A且对账不平的成本账簿
        Map<Long, Map<Long, String>> showAList = new HashMap<>(16);
        // 成功的成本账簿
        Set<Long> successCostAccount = new HashSet<>(16);
        // 失败的成本账簿
        Set<Long> failCostAccount = new HashSet<>(16);

        // 失败列表
        Map<Long, Long> conditionSixFailCsIdOrgId = new HashMap<>();

        // 结束初始化条件
        if ("init".equals(curOperation)) {
            // preInit validates, groups passing accounts by their "endinitcheck" level, and
            // already finishes initialization for level-B accounts before the reconciliation
            // below.
            this.preInit(selectedIds, markOrgAndCostAccountAndStartPeriod, csIdAndPeriodSetting, csIdAndCostAccount,
                    errInfoMap, errNotificationMap, conditionSixFailCsIdOrgId);

            for (Entry<String, Map<Long, Map<Long, Long>>> entry : markOrgAndCostAccountAndStartPeriod.entrySet()) {
                String level = entry.getKey();
                // Level-B accounts were finished in preInit, so here they are only counted as
                // successful.
                if ("B".equals(level)) {
                    // 检查口径为B的成本账簿直接视为通过
                    for (Entry<Long, Map<Long, Long>> orgAndCostAccountAndStartPeriod : entry.getValue().entrySet()) {
                        Map<Long, Long> costAccountAndStartPeriod = orgAndCostAccountAndStartPeriod.getValue();
                        for (Entry<Long, Long> costAccountAndStartPeriodEntry : costAccountAndStartPeriod.entrySet()) {
                            Long costAccountId = costAccountAndStartPeriodEntry.getKey();
                            successCostAccount.add(costAccountId);
                        }
                    }
                } else {
                    // 其他检查口径的成本账簿进行对账
                    for (Entry<Long, Map<Long, Long>> orgAndCostAccountAndStartPeriod : entry.getValue().entrySet()) {
                        Long orgId = orgAndCostAccountAndStartPeriod.getKey();
                        Map<Long, Long> csMap = orgAndCostAccountAndStartPeriod.getValue();
                        for (Entry<Long, Long> csEntry : csMap.entrySet()) {
                            Long costAccountId = csEntry.getKey();
                            Long startPeriodId = csEntry.getValue();
                            // code stays empty when the reconciliation service returns normally; a
                            // KDBizException with an error code supplies the code, while one
                            // without a code, or any other exception, propagates and aborts the
                            // whole batch into the job's catch block.
                            String code = "";
                            try {
                                ReconciliationParam param = new ReconciliationParam();
                                param.setPeriodId(startPeriodId);
                                param.setAppNumber("cal");
                                param.setBizBookId(costAccountId);
                                param.setOrgId(orgId);
                                param.setInit(true);
                                DispatchServiceHelper.invokeBizService("fi", "frm", "ReconciliationService", "execute",
                                        new Object[] {SerializationUtils.toJsonString(param)});
                            } catch (kd.bos.exception.KDBizException e) {
                                if (e.getArgs().length > 0) {
                                }
                                ErrorCode ec = e.getErrorCode();
                                if (ec == null) {
                                    throw e;
                                }
                                code = ec.getCode();
                            }
                            // Level A with code "2" is held for the confirm page and counted
                            // neither as success nor failure; any other code, including empty, is
                            // a success.
                            if ("A".equals(level)) {
                                if ("2".equals(code)) {
                                    this.putA(showAList, orgId, costAccountId, code);
                                } else {
                                    successCostAccount.add(costAccountId);
                                }
                            } else {
                                // For levels other than A and B, code "2" fails the account with
                                // the "reconciliation unbalanced" message linked to
                                // cal_sysctrlentity, and any other code succeeds.
                                if ("2".equals(code)) {
                                    failCostAccount.add(costAccountId);
                                    this.putErrInfo(errInfoMap, orgId, costAccountId,
                                            errNotificationMap.get(ERROR_CONDITION_SIX), ERROR_CONDITION_SIX,
                                            "cal_sysctrlentity", null);
                                } else {
                                    successCostAccount.add(costAccountId);
                                }
                            }
                        }
                    }
                }
            }
        } else if ("uninit".equals(curOperation)) {
            // 反结束初始化条件
            this.preUninit(selectedIds, uninitSuccCostAccountIds, csIdAndCostAccount, errInfoMap, errNotificationMap);
            successCostAccount.addAll(uninitSuccCostAccountIds);
        }
        // 4、生成错误详情
        for (String key : errInfoMap.keySet()) {
            String[] orgAndCostAccount = key.split("#");
            long costAccountId = Long.parseLong(orgAndCostAccount[1]);
            failCostAccount.add(costAccountId);
        }
        // The detail text is built before logging and goes to the result pages under
        // "confirm_fail_detail".
        String errDetail = this.createErrDetail(errInfoMap, csIdAndCostAccount);
        // 5、记录日志
        if (!errInfoMap.isEmpty()) {
            // Failure logs are written only when some error was collected.
            this.insertOrUpdateErrPeriodSettingLog(errInfoMap, curUserId, operation);
        }
        // 6、保存成功日志
        if (!successCostAccount.isEmpty()) {
            // Success logs are written for each successful account, per the operation.
            this.insertOrIgnoreSuccPeriodSettingLog(successCostAccount, csIdAndCostAccount, curUserId, curOperation);
        }

        // 7、对成功的成本账簿结束初始化并计算期初数据
        if (!successCostAccount.isEmpty() && "init".equals(curOperation)) {
            this.initFinish(successCostAccount);
            this.initBalance(successCostAccount);
        }

        if ("uninit".equals(curOperation)) {
        }

        String page;
        // Example: any level-A failure gives CONFIRM_PAGE; otherwise an empty failure set gives
        // the success page and any failure the partial-success page.
        if (!showAList.isEmpty()) {
            page = CONFIRM_PAGE;
        } else {
            page = failCostAccount.isEmpty() ? RESULT_PAGE_SUCCESS : RESULT_PAGE_PART_SUCCESS;
        }
        Map<String, Object> returnMap = new HashMap<>(16);
        returnMap.put(CONFIRM_SUCCESS, successCostAccount);
        returnMap.put("confirm_fail", failCostAccount);
        returnMap.put("confirm_fail_data", showAList);
        returnMap.put("page", page);
        returnMap.put("confirm_fail_detail", errDetail);
        returnMap.put(CalSystemCtrlListUIPlugin.BATCH_OPERATION, operation);
        // 是否存在期初数量不一致的成本账簿
        returnMap.put(SPFAIL, !conditionSixFailCsIdOrgId.isEmpty());
        return returnMap;
    }

    /**
     * Calculates opening data one cost account at a time, each with its own
     * FIFOPeriodDataCalculate built with an empty set; an exception in one stops the rest.
     */
    private void initBalance(Set<Long> costAccountIds) {
        if (!costAccountIds.isEmpty()) {
            for (Long costAccountId : costAccountIds) {
                FIFOPeriodDataCalculate fifoPeriodDataCalculate =
                        new FIFOPeriodDataCalculate(costAccountId, new HashSet<>(1));
                fifoPeriodDataCalculate.calBeginData4EndInit();
            }
        }
    }

    /**
     * Adds a cost account and its reconciliation code under its organization, creating the inner
     * map on first use; a repeated account replaces its code.
     */
    private void putA(Map<Long, Map<Long, String>> showAList, Long orgId, Long costAccountId, String code) {

        Map<Long, String> showACostAccounts = showAList.get(orgId);
        if (showACostAccounts == null) {
            showACostAccounts = new HashMap<>(16);
            showACostAccounts.put(costAccountId, code);
            showAList.put(orgId, showACostAccounts);
        } else {
            showACostAccounts.put(costAccountId, code);
        }

    }

    /**
     * Loads cost-account objects with name, organization and organization name for the given ids;
     * later steps read this cache for error-detail names, the organization of success logs and the
     * grouping of passing accounts. An empty id set runs no query.
     */
    private void cacheCostAccountId(Map<Long, DynamicObject> cacheCSIdAndCostAccount,
            Set<Long> selectedCostAccountIds) {
        if (!selectedCostAccountIds.isEmpty()) {
            QFilter idFilter = new QFilter("id", "in", selectedCostAccountIds);
            DynamicObject[] costAccountDynamic =
                    BusinessDataServiceHelper.load("cal_bd_costaccount", "id,name,calorg,calorg.name,calsystem,calpolicy",
                            new QFilter[] {idFilter}, null);
            if (costAccountDynamic != null) {
                for (DynamicObject costAccountObject : costAccountDynamic) {
                    long id = costAccountObject.getLong("id");
                    cacheCSIdAndCostAccount.put(id, costAccountObject);
                }
            }
        }
    }

    /**
     * 记录初始化或者反初始化时的错误日志
     *
     * @param errInfoMap
     * @param curUserId
     * @param operation
     */
    private void insertOrUpdateErrPeriodSettingLog(Map<String, Map<Integer, List<Object>>> errInfoMap, long curUserId,
            String operation) {

        // Collects the organization and cost-account ids from the "orgId#costAccountId" keys to
        // find earlier failure logs.
        Set<Long> orgIds = new HashSet<>(16);
        Set<Long> costAccountIds = new HashSet<>(16);
        for (Entry<String, Map<Integer, List<Object>>> entry : errInfoMap.entrySet()) {
            String orgAndCostAccount = entry.getKey();
            String[] orgIdAndCostAccountId = orgAndCostAccount.split("#");
            Long orgId = Long.parseLong(orgIdAndCostAccountId[0]);
            Long costAccountId = Long.parseLong(orgIdAndCostAccountId[1]);
            orgIds.add(orgId);
            costAccountIds.add(costAccountId);
        }

        // 已经记录过的日志
        Map<String, DynamicObject> existLogMap = new HashMap<>(16);
        // Earlier failure logs (issuccess "0") of these accounts are indexed by
        // "costAccountId#errortype", e.g. account 88 with error type 6 gives "88#6", so a repeated
        // failure updates its row instead of adding one.
        if (!orgIds.isEmpty() || !costAccountIds.isEmpty()) {
            QFilter costAccountFilter = new QFilter("costaccount", "in", costAccountIds);
            QFilter successFilter = new QFilter("issuccess", "=", "0");
            DynamicObject[] existLogs = BusinessDataServiceHelper.load("cal_periodsettinglog",
                    "id,calorg,costaccount,operation,issuccess,operationtime,operationuser,log,log_tag,faillink,linkbillobject,linkids,linkids_tag,errortype",
                    new QFilter[] {costAccountFilter, successFilter}, null);
            for (DynamicObject existLog : existLogs) {
                long costAccountId = existLog.getDynamicObject("costaccount").getLong("id");
                Integer errorType = existLog.getInt("errortype");
                String key = costAccountId + "#" + errorType;
                existLogMap.put(key, existLog);
            }
        }

        List<DynamicObject> insert = new ArrayList<>(16);
        List<DynamicObject> update = new ArrayList<>(16);
        for (Entry<String, Map<Integer, List<Object>>> entry : errInfoMap.entrySet()) {
            String orgAndCostAccount = entry.getKey();
            Map<Integer, List<Object>> info = entry.getValue();
            String[] orgIdAndCostAccountId = orgAndCostAccount.split("#");
            Long orgId = Long.parseLong(orgIdAndCostAccountId[0]);
            Long costAccountId = Long.parseLong(orgIdAndCostAccountId[1]);

            for (Entry<Integer, List<Object>> errorTypeAndLogData : info.entrySet()) {
                Integer errorType = errorTypeAndLogData.getKey();
                List<Object> logData = errorTypeAndLogData.getValue();
                String curKey = costAccountId + "#" + errorType;
                // operationCode is 1 for init and 2 for uninit, and stays 0 for any other
                // operation text.
                int operationCode = 0;// 1结束初始化，2反结束初始化
                switch (operation) {
                    case "init":
                        operationCode = 1;
                        break;
                    case "uninit":
                        operationCode = 2;
                        break;
                    default:
                        break;
                }
                // An existing failure log keeps its organization, success flag and detail-link
                // text; only time, user, message, link data, error type and operation are
                // refreshed.
                if (existLogMap.containsKey(curKey)) {
                    DynamicObject periodSettingLog = existLogMap.get(curKey);
                    periodSettingLog.set("operationtime", TimeServiceHelper.now());
                    periodSettingLog.set("operationuser", curUserId);

                    // The short log column holds at most 250 characters of the message while
                    // log_tag holds the full text; link ids are stored as JSON, or an empty string
                    // when there are none.
                    String curLog = logData.get(0) == null ? "" : (String) logData.get(0);
                    if (curLog.length() > 250) {
                        curLog = curLog.substring(0, 250);
                    }
                    periodSettingLog.set("log", curLog);
                    periodSettingLog.set("log_tag", logData.get(0));
                    periodSettingLog.set("linkbillobject", logData.get(1));
                    String linkIds = logData.get(2) == null ? "" : SerializationUtils.toJsonString(logData.get(2));
                    periodSettingLog.set("linkids_tag", linkIds);

                    periodSettingLog.set("errortype", logData.get(3));
                    periodSettingLog.set("operation", operationCode);
                    update.add(periodSettingLog);
                } else {
                    DynamicObject periodSettingLog = BusinessDataServiceHelper.newDynamicObject("cal_periodsettinglog");
                    periodSettingLog.set("calorg", orgId);
                    periodSettingLog.set("costaccount", costAccountId);
                    periodSettingLog.set("issuccess", "0");// 失败
                    periodSettingLog.set("operationtime", TimeServiceHelper.now());
                    periodSettingLog.set("operationuser", curUserId);
                    String curLog = logData.get(0) == null ? "" : (String) logData.get(0);
                    if (curLog.length() > 250) {
                        curLog = curLog.substring(0, 250);
                    }
                    periodSettingLog.set("log", curLog);
                    periodSettingLog.set("log_tag", logData.get(0));
                    periodSettingLog.set("linkbillobject", logData.get(1));
                    String linkIds = logData.get(2) == null ? "" : SerializationUtils.toJsonString(logData.get(2));
                    periodSettingLog.set("linkids_tag", linkIds);
                    periodSettingLog.set("errortype", logData.get(3));
                    periodSettingLog.set("faillink",
                            ResManager.loadKDString("查看详情", "CalSystemCtrlEditUIPlugin_28", "fi-cal-formplugin", new Object[0]));
                    periodSettingLog.set("operation", operationCode);
                    insert.add(periodSettingLog);
                }
            }
        }
        // New rows are saved and existing ones updated in two separate calls.
        SaveServiceHelper.save(insert.toArray(new DynamicObject[0]));
        SaveServiceHelper.update(update.toArray(new DynamicObject[0]));
    }

    /**
     * 前提条件三：存在未审核的初始核算单
     *
     * @param selectedCostAccountIds
     * @param errNotificationMap
     * @param errInfoMap
     */
    private void conditionThree(Set<Long> selectedCostAccountIds, Map<Integer, String> errNotificationMap,
            Map<String, Map<Integer, List<Object>>> errInfoMap) {

        // 存在非C已审核单据
        QFilter statusFilter = new QFilter("billstatus", "=", "A");
        // Bills in status A or B are treated as not yet audited.
        statusFilter.or(new QFilter("billstatus", "=", "B"));
        // The "1 = 1" base filter keeps the query valid when no cost account was collected, in
        // which case no account restriction is applied.
        QFilter costAccountAndStartPeriodFilter = QFilter.of("1 = 1");
        if (!selectedCostAccountIds.isEmpty()) {
            costAccountAndStartPeriodFilter.and(new QFilter("costaccount", "in", selectedCostAccountIds));
        }

        Map<String, Set<String>> groupBillNoMap = new HashMap<>(16);
        Map<String, Set<Long>> groupBillIdsMap = new HashMap<>(16);

        // Bill numbers and bill ids are grouped by "orgId#costAccountId" so each organization and
        // cost account gets one error entry.
        DynamicObjectCollection initCalColl = QueryServiceHelper.query("cal_initbill",
                "id,calorg,costaccount,costaccount.name,period,billno",
                new QFilter[] {statusFilter, costAccountAndStartPeriodFilter});
        for (DynamicObject init : initCalColl) {
            Long id = init.getLong("id");

            Long orgId = init.getLong("calorg");
            Long costAccountId = init.getLong("costaccount");
            String billno = init.getString("billno");

            String key = orgId + "#" + costAccountId;
            Set<String> billNos = groupBillNoMap.get(key);
            if (billNos == null) {
                billNos = new HashSet<>(16);
                billNos.add(billno);
                groupBillNoMap.put(key, billNos);
            } else {
                billNos.add(billno);
            }
            Set<Long> initIds = groupBillIdsMap.get(key);
            if (initIds == null) {
                initIds = new HashSet<>(16);
                initIds.add(id);
                groupBillIdsMap.put(key, initIds);
            } else {
                initIds.add(id);
            }
        }
        // 按组织和成本账簿记录单据编号
        for (Entry<String, Set<String>> entry : groupBillNoMap.entrySet()) {

            String orgAndCostAccount = entry.getKey();
            Set<String> billNos = entry.getValue();
            Long orgId = Long.parseLong(orgAndCostAccount.split("#")[0]);
            Long costAccountId = Long.parseLong(orgAndCostAccount.split("#")[1]);

            String errMsg = null;// 错误信息
            if (!billNos.isEmpty()) {
                String pre = errNotificationMap.get(ERROR_CONDITION_THREE_PRE);
                String suffix = errNotificationMap.get(ERROR_CONDITION_THREE_SUF);
                StringBuilder sb = new StringBuilder();
                for (String billNo : billNos) {
                    sb.append(billNo).append(",");
                }
                // Bill numbers are joined with commas, the last comma dropped and the text cut to
                // 200 characters; e.g. bills X1 and X2 give prefix + "X1,X2" + suffix, in HashSet
                // order.
                String content = sb.substring(0, sb.length() - 1);
                if (content.length() > 200) {
                    content = content.substring(0, 200);
                }
                errMsg = pre.concat(content).concat(suffix);
            }

            // The bill ids become the link ids, so the failure log points at the cal_initbill
            // records concerned.
            List<Object> initIds = new ArrayList<>(groupBillIdsMap.get(orgAndCostAccount));
            this.putErrInfo(errInfoMap, orgId, costAccountId, errMsg, ERROR_CONDITION_THREE_PRE, "cal_initbill",
                    initIds);
        }
    }

    /**
     * 前提条件四：余额表同一维度重复记录
     *
     * @param selectedCostAccountIds
     * @param errNotificationMap
     * @param errInfoMap
     */
    private void conditionFour(Set<Long> selectedCostAccountIds, Map<Integer, String> errNotificationMap,
                               Map<String, Map<Integer, List<Object>>> errInfoMap) {
        // Runs only under the older balance model and with a non-empty selection; duplicates are
        // merged first, and only accounts that still report duplicate dimensions afterwards get an
        // error.
        boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
        if (!selectedCostAccountIds.isEmpty() && !isNewBalance) {
            // 验证余额表同一纬度重复数据
            BalanceDistinctValidatorHelper helper = new BalanceDistinctValidatorHelper(selectedCostAccountIds);
            // 在结束初始化之前需要合并重复的数据
            helper.mergeDuplicateDimensions();
            Map<Long, Set<Long>> errOrgAndCostAccount = helper.distinctValidatorReturnError();
            if (errOrgAndCostAccount != null && !errOrgAndCostAccount.isEmpty()) {
                for (Map.Entry<Long, Set<Long>> entry : errOrgAndCostAccount.entrySet()) {
                    Long orgId = entry.getKey();
                    Set<Long> calCostAccountIds = entry.getValue();
                    for (Long calCostAccountId : calCostAccountIds) {
                        // Duplicate-dimension errors carry no link entity and no link ids.
                        putErrInfo(errInfoMap, orgId, calCostAccountId, errNotificationMap.get(ERROR_CONDITION_FOUR),
                                ERROR_CONDITION_FOUR, null, null);
                    }
                }
            }
        }
    }

    /**
     * 前提条件五：成本账簿是否已设置对账参数
     *
     * @param selectedCostAccountIds
     * @param errNotificationMap
     * @param errInfoMap
     */
    private void conditionFive(Set<Long> selectedCostAccountIds, Map<Integer, String> errNotificationMap,
            Map<String, Map<Integer, List<Object>>> errInfoMap, Map<Long, DynamicObject> cacheCSIdAndCostAccount,
            Map<Long, DynamicObject> csIdAndParamSetting) {
        // Reads the reconciliation parameters of the selected accounts; each row is kept in
        // csIdAndParamSetting for condition six (endcalinvcheck) and for grouping by endinitcheck
        // in filterFail.
        QFilter filter = new QFilter("costaccount", "in", selectedCostAccountIds);
        DynamicObjectCollection calAccountParamSettings = QueryServiceHelper.query("cal_accountparams",
                "costaccount,endinitcheck,endcalinvcheck", new QFilter[] {filter});
        Set<Long> hasAccountSettingCostId = new HashSet<>(16);
        for (DynamicObject calAccountParamSetting : calAccountParamSettings) {
            Long costAccountId = calAccountParamSetting.getLong("costaccount");
            if (selectedCostAccountIds.contains(costAccountId)) {
                hasAccountSettingCostId.add(costAccountId);
            }
            csIdAndParamSetting.put(costAccountId, calAccountParamSetting);
        }
        // Accounts without a parameter row fail with the "parameters not set" message; the
        // organization comes from the cached cost account, or 0 when it or its organization is
        // absent.
        for (Long selectedCostAccountId : selectedCostAccountIds) {
            DynamicObject costAccountDynamicObject = cacheCSIdAndCostAccount.get(selectedCostAccountId);
            long orgId =
                    (costAccountDynamicObject != null && costAccountDynamicObject.getDynamicObject("calorg") != null)
                    ? costAccountDynamicObject.getDynamicObject("calorg").getLong("id")
                    : 0;
            if (!hasAccountSettingCostId.contains(selectedCostAccountId)) {
                this.putErrInfo(errInfoMap, orgId, selectedCostAccountId, errNotificationMap.get(ERROR_CONDITION_FIVE),
                        ERROR_CONDITION_FIVE, "cal_accountparams", null);
            }
        }
    }

    /**
     * 前提条件六：库存期初与核算期初数量对账
     *
     * @param selectedCostAccountIds
     * @param errNotificationMap
     * @param errInfoMap
     */
    private void conditionSix(Set<Long> selectedCostAccountIds, Map<Integer, String> errNotificationMap,
            Map<String, Map<Integer, List<Object>>> errInfoMap, Map<Long, DynamicObject> csIdAndParamSetting,
            DynamicObject[] selectedSysCtrDynamic, Map<Long, Long> conditionSixFailOrgCsId) {

        // Both model switches are read once per call: the inventory side chooses
        // im_cal_periodbalance or im_invbalance, and the costing side chooses cal_bal or
        // cal_balance.
        boolean isNewPeriodInvBal = (boolean) DispatchServiceHelper.invokeBizService("scmc", "im", "InvBalanceService",
                "isNewPeriodBal", new Object[0]);
        boolean isNewBalance = CalBalanceModelHelper.isNewBalance();

        // Compares, for each selected organization row and each cost account in its entries,
        // inventory opening quantities of the linked storage organizations with costing opening
        // quantities on the account's start period.
        for (DynamicObject selectedSysCtr : selectedSysCtrDynamic) {

            long orgId = selectedSysCtr.getDynamicObject("org").getLong("id");
            DynamicObjectCollection entrys = selectedSysCtr.getDynamicObjectCollection("entry");
            // A null storage-organization list is replaced by an empty one so the query filters
            // can still be built.
            List<Long> invOrgIds = OrgHelper.getStorageOrgUnitByCalOrg(orgId);
            invOrgIds = null == invOrgIds ? new ArrayList<>(0) : invOrgIds;
            Set<Long> set = new HashSet<>(selectedCostAccountIds.size());
            for (DynamicObject entry : entrys) {
                long costAccountId = entry.getDynamicObject("costaccount").getLong("id");
                List<Long> ownerIds = Arrays.asList(AccountingSysHelper.getOwners(costAccountId));

                // 比对启用期间上的库存期初数量和核算期初数量
                int periodNumber = 0;
                DynamicObject startPeriodDynamic = PeriodHelper.getSysCtrlEntity(costAccountId);
                if (startPeriodDynamic != null && startPeriodDynamic.getDynamicObject("startperiod") != null) {
                    Long startPeriodId = startPeriodDynamic.getLong("startperiod.id");
                    DynamicObject peirod = BusinessDataServiceHelper.loadSingle("bd_period",
                            "periodyear,periodnumber,begindate,enddate", new QFilter("id", "=", startPeriodId).toArray());
                    // The period key is year*100 + period number, e.g. year Y and period 3 give
                    // Y*100+3; it stays 0 when the account has no start period.
                    periodNumber = peirod.getInt("periodyear") * 100 + peirod.getInt("periodnumber");
                }

                // 期初数量比对
                if (set.contains(costAccountId)) {
                    continue;
                }
                set.add(costAccountId);
                Algo algo = Algo.create(this.getClass().getName());
                List<OrmInput> allBillIOs = new ArrayList<>();

                // The inventory side yields rows of org, material, invqty, calqty 0 and
                // costaccount 0.
                OrmInput invBgnQtyDataSet = getInvBgnQtyDataSet(invOrgIds, periodNumber, isNewPeriodInvBal, ownerIds);
                allBillIOs.add(invBgnQtyDataSet);
                DataSet unionDataSet = algo.createDataSet(allBillIOs.toArray(new OrmInput[allBillIOs.size()]));
                // 设置字段类型
                unionDataSet.getRowMeta().getField("calqty").setDataType(DataType.BigDecimalType);
                unionDataSet.getRowMeta().getField("invqty").setDataType(DataType.BigDecimalType);
                unionDataSet.getRowMeta().getField("costaccount").setDataType(DataType.LongType);
                allBillIOs = new ArrayList<>();

                if (!isNewBalance) {
                    OrmInput calBalDataSet = getCalBalDataSet(invOrgIds, costAccountId, periodNumber, isNewBalance, ownerIds);
                    allBillIOs.add(calBalDataSet);
                    DataSet calBgnDs = algo.createDataSet(allBillIOs.toArray(new OrmInput[allBillIOs.size()]));
                    // 设置字段类型
                    unionDataSet.getRowMeta().getField("calqty").setDataType(DataType.BigDecimalType);
                    unionDataSet.getRowMeta().getField("invqty").setDataType(DataType.BigDecimalType);
                    unionDataSet.getRowMeta().getField("costaccount").setDataType(DataType.LongType);
                    unionDataSet = unionDataSet.union(calBgnDs);
                }
                else {
                    // Under the newer balance model the costing side comes from cal_bal already
                    // shaped into the same five columns.
                    DataSet newCalBgnDs = getNewCalBgnDs(invOrgIds, costAccountId, periodNumber, ownerIds);
                    // 设置字段类型
                    unionDataSet.getRowMeta().getField("calqty").setDataType(DataType.BigDecimalType);
                    unionDataSet.getRowMeta().getField("invqty").setDataType(DataType.BigDecimalType);
                    unionDataSet.getRowMeta().getField("costaccount").setDataType(DataType.LongType);
                    unionDataSet = unionDataSet.union(newCalBgnDs);
                }
                // Summing calqty - invqty per organization and material leaves only non-zero
                // differences, e.g. inventory 10 and costing 8 give -2, which marks a mismatch.
                DataSet ediffqty =
                        unionDataSet.groupBy(new String[] {"org", "material"}).sum("calqty - invqty", "ediffqty").finish()
                                .filter("ediffqty <> 0");
                if (!ediffqty.isEmpty()) {
                    // Iterates a copy of the difference set to log each organization, material and
                    // difference.
                    for (Row row : ediffqty.copy()) {
                        logger.info("calsystem_inv_cal_bal_not_equal : {}",
                                row.getLong("org") + " : " + row.getLong("material") + " : " + row.getBigDecimal("ediffqty"));
                    }
                    // With no parameter row, or an endcalinvcheck of A or B, a mismatch is logged
                    // but not recorded as an error.
                    DynamicObject costSettingParam = csIdAndParamSetting.get(costAccountId);
                    if (costSettingParam == null) {
                        continue;
                    }
                    String endcalinvcheck = costSettingParam.getString("endcalinvcheck");
                    // 检查口径为A或B时不记录该错误
                    if ("A".equals(endcalinvcheck) || "B".equals(endcalinvcheck)) {
                        continue;
                    }
                    // 不中断操作，而是记录结束初始化失败的成本账簿
                    conditionSixFailOrgCsId.put(costAccountId, orgId);
                    List<Object> linkedObjects = new ArrayList<>();
                    linkedObjects.add(orgId + "#" + costAccountId);
                    this.putErrInfo(errInfoMap, orgId, costAccountId, errNotificationMap.get(ERROR_CONDITION_NINE),
                            ERROR_CONDITION_NINE, "cal_invaccount_newrpt", linkedObjects);
                }
            }
        }
    }

    /**
     * Keeps one four-item entry per "orgId#costAccountId" and error type: message, link entity,
     * link ids, type. A second call for the same pair replaces the message, link entity and link
     * ids but keeps the stored type.
     */
    private void putErrInfo(Map<String, Map<Integer, List<Object>>> errInfoMap, Long orgId, Long costAccountId,
            String errMsg, int errorType, String linkObject, List<Object> linkIds) {

        String key = orgId + "#" + costAccountId;
        Map<Integer, List<Object>> errorTypeAndLogData = errInfoMap.get(key);
        if (errorTypeAndLogData == null) {
            errorTypeAndLogData = new HashMap<>(16);
            List<Object> info = new ArrayList<>();
            info.add(errMsg);
            info.add(linkObject);
            info.add(linkIds);
            info.add(errorType);

            errorTypeAndLogData.put(errorType, info);
            errInfoMap.put(key, errorTypeAndLogData);
        } else {
            List<Object> logData = errorTypeAndLogData.get(errorType);
            if (logData == null) {
                List<Object> info = new ArrayList<>();
                info.add(0, errMsg);
                info.add(1, linkObject);
                info.add(2, linkIds);
                info.add(3, errorType);
                errorTypeAndLogData.put(errorType, info);
            } else {
                logData.set(0, errMsg);
                logData.set(1, linkObject);
                logData.set(2, linkIds);
            }
        }
    }

    /**
     * Removes from the caller's set each cost account that has an error under any organization
     * key, e.g. selected {1,2,3} with error key "10#2" leaves {1,3}.
     */
    private void filterFail(Set<Long> selectedCostAccountIds, Map<String, Map<Integer, List<Object>>> errInfoMap) {

        Set<Long> retain = new HashSet<>(selectedCostAccountIds);
        Set<Long> errCostAccounts = new HashSet<>(16);
        Set<String> errOrgAndCostAccounts = errInfoMap.keySet();
        for (String errOrgAndCostAccount : errOrgAndCostAccounts) {
            String[] errOrgAndCostAccountStr = errOrgAndCostAccount.split("#");
            errCostAccounts.add(Long.parseLong(errOrgAndCostAccountStr[1]));
        }
        retain.retainAll(errCostAccounts);
        // 去除错误的数据
        selectedCostAccountIds.removeAll(retain);
    }

    /**
     * Does the same removal, then groups each remaining account that has reconciliation parameters
     * as endinitcheck level to organization to account to start period id.
     */
    private void filterFail(Set<Long> selectedCostAccountIds, Map<String, Map<Integer, List<Object>>> errInfoMap,
            Map<Long, DynamicObject> csIdAndParamSetting, Map<Long, DynamicObject> cacheCSIdAndSettingEntry,
            Map<Long, DynamicObject> cacheCSIdAndCostAccount,
            Map<String, Map<Long, Map<Long, Long>>> markOrgAndCostAccountAndStartPeriod) {

        Set<Long> retain = new HashSet<>(selectedCostAccountIds);
        Set<Long> errCostAccounts = new HashSet<>(16);
        Set<String> errOrgAndCostAccounts = errInfoMap.keySet();
        for (String errOrgAndCostAccount : errOrgAndCostAccounts) {
            String[] errOrgAndCostAccountStr = errOrgAndCostAccount.split("#");
            errCostAccounts.add(Long.parseLong(errOrgAndCostAccountStr[1]));
        }
        retain.retainAll(errCostAccounts);
        // 去除错误的数据
        selectedCostAccountIds.removeAll(retain);

        // Accounts without parameters already carry a condition-five error, so every account
        // reaching this loop has a parameter row.
        for (Long legalCostAccountId : selectedCostAccountIds) {
            DynamicObject paramSetting = csIdAndParamSetting.get(legalCostAccountId);
            // 已设置对账参数的成本账簿按检查口径分组
            if (paramSetting != null) {
                String checkLevel = paramSetting.getString("endinitcheck");

                Map<Long, Map<Long, Long>> orgAndCSAndStartPeriod = markOrgAndCostAccountAndStartPeriod.get(checkLevel);

                if (orgAndCSAndStartPeriod == null) {
                    orgAndCSAndStartPeriod = new HashMap<>(16);
                    Map<Long, Long> csAndStartPeriod = new HashMap<>(16);
                    // Accounts here passed condition one, so their cached entry has a start
                    // period; the organization comes from the cached cost account.
                    long startPeriod = cacheCSIdAndSettingEntry.get(legalCostAccountId).getDynamicObject("startperiod")
                            .getLong("id");
                    csAndStartPeriod.put(legalCostAccountId, startPeriod);

                    // 组织放入orgAndCSAndStartPeriod
                    long calorg = cacheCSIdAndCostAccount.get(legalCostAccountId).getDynamicObject("calorg")
                            .getLong("id");
                    orgAndCSAndStartPeriod.put(calorg, csAndStartPeriod);
                    markOrgAndCostAccountAndStartPeriod.put(checkLevel, orgAndCSAndStartPeriod);
                } else {
                    long calorg = cacheCSIdAndCostAccount.get(legalCostAccountId).getDynamicObject("calorg")
                            .getLong("id");
                    long startPeriod = cacheCSIdAndSettingEntry.get(legalCostAccountId).getDynamicObject("startperiod")
                            .getLong("id");
                    Map<Long, Long> csAndStartPeriod = orgAndCSAndStartPeriod.get(calorg);
                    if (csAndStartPeriod == null || csAndStartPeriod.isEmpty()) {
                        csAndStartPeriod = new HashMap<>(16);
                        csAndStartPeriod.put(legalCostAccountId, startPeriod);
                        orgAndCSAndStartPeriod.put(calorg, csAndStartPeriod);
                    } else {
                        csAndStartPeriod.put(legalCostAccountId, startPeriod);
                    }
                }

            }
        }
    }

    /**
     * 预处理
     *
     * @param selectedIds 选中行组织id
     * @param markOrgAndCostAccountAndStartPeriod 将不同检查口径的成本账簿标记为待结束初始化
     * @param cacheCSIdAndSetting 缓存核算组织启用期间分录
     * @param cacheCSIdAndCostAccount 缓存成本账簿
     * @param errInfoMap 待把错误信息传递过来
     */
    private void preInit(List<Object> selectedIds,
            Map<String, Map<Long, Map<Long, Long>>> markOrgAndCostAccountAndStartPeriod,
            Map<Long, DynamicObject> cacheCSIdAndSetting, Map<Long, DynamicObject> cacheCSIdAndCostAccount,
            Map<String, Map<Integer, List<Object>>> errInfoMap, Map<Integer, String> errNotificationMap,
            Map<Long, Long> conditionSixFailCsIdOrgId) {
        // 不同检查口径下的成本账簿的标记
        this.validateInit(selectedIds, markOrgAndCostAccountAndStartPeriod, cacheCSIdAndSetting, cacheCSIdAndCostAccount,
                errInfoMap, errNotificationMap, conditionSixFailCsIdOrgId);
        // Must run after validateInit, because it reads the level-B group that validateInit fills
        // and finishes those accounts straight away.
        this.readyInit(markOrgAndCostAccountAndStartPeriod);
    }

    /**
     * 前提条件校验
     *
     * @param ids
     * @param markOrgAndCostAccountAndStartPeriod
     * @return
     */
    private Map<String, Map<Long, Map<Long, Long>>> validateInit(List<Object> ids,
            Map<String, Map<Long, Map<Long, Long>>> markOrgAndCostAccountAndStartPeriod,
            Map<Long, DynamicObject> cacheCSIdAndSettingEntry, Map<Long, DynamicObject> cacheCSIdAndCostAccount,
            Map<String, Map<Integer, List<Object>>> errInfoMap, Map<Integer, String> errNotificationMap,
            Map<Long, Long> conditionSixFailCsIdOrgId) {
        // Checks every entry of the selected rows against the preconditions, records errors,
        // caches entries and cost accounts for later steps, and returns the level grouping of the
        // accounts that passed.
        Set<Long> selectedCostAccountIds = new HashSet<>(16);
        QFilter periodFilter = new QFilter("id", "in", ids);
        DynamicObject[] selectedData = BusinessDataServiceHelper.load("cal_sysctrlentity",
                "id,org,entry.costaccount,entry.startperiod,entry.currentperiod,entry.isenabled",
                new QFilter[] {periodFilter}, null);
        // 前提条件一：启用期间已经设置
        // 前提条件二：未结束初始化
        for (DynamicObject row : selectedData) {
            Long orgId = row.getDynamicObject("org").getLong("id");
            Long curId = row.getLong("id");
            DynamicObjectCollection entrys = row.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                // Missing cost account, start period or current period objects are read as id 0.
                Long costAccountId =
                        entry.getDynamicObject("costaccount") == null ? 0 : entry.getDynamicObject("costaccount").getLong("id");
                Long startPeriodId =
                        entry.getDynamicObject("startperiod") == null ? 0 : entry.getDynamicObject("startperiod").getLong("id");
                Long currentPeriodId =
                        entry.getDynamicObject("currentperiod") == null ? 0 : entry.getDynamicObject("currentperiod").getLong("id");
                Boolean isenabled = entry.getBoolean("isenabled");
                // An entry without a start period fails with a link to its row id.
                if (startPeriodId == null || startPeriodId == 0) {
                    List<Object> linkIds = new ArrayList<>(16);
                    linkIds.add(curId);
                    // 启用期间未设置
                    this.putErrInfo(errInfoMap, orgId, costAccountId, errNotificationMap.get(ERROR_CONDITION_ONE),
                            ERROR_CONDITION_ONE, "cal_sysctrlentity", linkIds);
                }
                // 已启用并且已设置当前期间
                if (isenabled && !(currentPeriodId == null || currentPeriodId == 0)) {
                    List<Object> linkIds = new ArrayList<>(16);
                    linkIds.add(curId);
                    // 已经结束初始化
                    this.putErrInfo(errInfoMap, orgId, costAccountId, errNotificationMap.get(ERROR_CONDITION_TWO),
                            ERROR_CONDITION_ONE, "cal_sysctrlentity", linkIds);
                }

                // Every entry's account is collected, failing or not, so conditions three to six
                // still check it and its entry is cached; failures are removed only by filterFail
                // at the end.
                selectedCostAccountIds.add(costAccountId);
                cacheCSIdAndSettingEntry.put(costAccountId, entry);
            }
        }
        // 缓存成本账簿实体
        this.cacheCostAccountId(cacheCSIdAndCostAccount, selectedCostAccountIds);

        // 成本账簿对应的对账参数
        Map<Long, DynamicObject> csIdAndParamSetting = new HashMap<>(16);

        // 前提条件三：是否存在未审核的初始核算单
        this.conditionThree(selectedCostAccountIds, errNotificationMap, errInfoMap);
        // 前提条件四：余额表同一维度重复记录，请联系研发解决
        this.conditionFour(selectedCostAccountIds, errNotificationMap, errInfoMap);
        // 前提条件五：成本账簿未设置对账参数时，不能够进行结束初始化
        this.conditionFive(selectedCostAccountIds, errNotificationMap, errInfoMap, cacheCSIdAndCostAccount,
                csIdAndParamSetting);
        // 前提条件六：期初对账：库存期初和核算期初是否能够对账。
        this.conditionSix(selectedCostAccountIds, errNotificationMap, errInfoMap, csIdAndParamSetting, selectedData,
                conditionSixFailCsIdOrgId);

        long curUserId = RequestContext.get().getCurrUserId();
        // 获取当前用户拥有的权限:
        PermissionHelper.getUserPermOrgs(curUserId, "cal_periodsettinglog", "47156aff000000ac");

        // 过滤校验未通过的记录
        this.filterFail(selectedCostAccountIds, errInfoMap, csIdAndParamSetting, cacheCSIdAndSettingEntry,
                cacheCSIdAndCostAccount, markOrgAndCostAccountAndStartPeriod);
        return markOrgAndCostAccountAndStartPeriod;
    }

    /**
     * 检查口径为B的成本账簿先行结束初始化
     *
     * @param markOrgAndCostAccountAndStartPeriod
     */
    private void readyInit(Map<String, Map<Long, Map<Long, Long>>> markOrgAndCostAccountAndStartPeriod) {
        // Takes the level-B group, if any, and finishes initialization for every account in it;
        // with no level-B accounts nothing is updated.
        Map<Long, Map<Long, Long>> bLevel = new HashMap<>(16);
        for (Entry<String, Map<Long, Map<Long, Long>>> entry : markOrgAndCostAccountAndStartPeriod.entrySet()) {
            String level = entry.getKey();
            Map<Long, Map<Long, Long>> orgAndCostAccountAndStartPeriod = entry.getValue();
            if ("B".equals(level)) {
                bLevel = orgAndCostAccountAndStartPeriod;
            }
        }

        if (!bLevel.isEmpty()) {
            Set<Long> costAccountIds = new HashSet<>(16);
            for (Entry<Long, Map<Long, Long>> entry : bLevel.entrySet()) {
                Map<Long, Long> costAccountAndStartPeriod = entry.getValue();
                for (Entry<Long, Long> csEntry : costAccountAndStartPeriod.entrySet()) {
                    Long costAccountId = csEntry.getKey();
                    costAccountIds.add(costAccountId);
                }
            }
            this.initFinish(costAccountIds);
        }
    }

    /**
     * 反初始化结束操作
     *
     * @param successCostAccount
     */
    private void uninitFinish(Set<Long> successCostAccount) {
        // Resets each given cost account's entry to no current period and disabled, one batched
        // statement parameter per account; an empty set runs nothing.
        if (successCostAccount.isEmpty()) {
            return;
        }
        List<Object[]> params = new ArrayList<>(16);
        for (Long costAccountId : successCostAccount) {
            params.add(new Object[] {costAccountId});
        }
        String sql =
                "update t_cal_systemctrlentry set fcurrentperiodid = 0,fisenabled = '0' where fcostaccountid = ? ";
        DB.executeBatch(CommonUtils.getCalDBRouteKey(), sql, params);
    }

    /**
     * 结束初始化操作
     *
     */
    private void initFinish(Set<Long> successCostAccount) {
        // Marks each given cost account's entry as finished by copying its start period into the
        // current period and setting the enabled flag, in one batched statement; an empty set runs
        // nothing.
        if (successCostAccount.isEmpty()) {
            return;
        }
        List<Object[]> params = new ArrayList<>(16);
        for (Long costAccountId : successCostAccount) {
            params.add(new Object[] {costAccountId});
        }
        String sql = "update t_cal_systemctrlentry set fcurrentperiodid = fstartperiodid,fisenabled = '1' where fcostaccountid = ? ";
        DB.executeBatch(CommonUtils.getCalDBRouteKey(), sql, params);
    }

    /**
     * Earlier success logs (issuccess "1") are indexed by "costAccountId#errortype", where
     * errortype is 0 for init and 1 for uninit, e.g. account 88 finishing initialization gives
     * "88#0".
     */
    private void insertOrIgnoreSuccPeriodSettingLog(Set<Long> successCostAccount,
            Map<Long, DynamicObject> csIdAndCostAccount, Long curUserId, String curOperation) {
        List<DynamicObject> succLogs = new ArrayList<>(16);
        List<DynamicObject> existSucctLogs = new ArrayList<>(16);

        // 已有的成功日志
        Map<String, DynamicObject> existLogMap = new HashMap<>(16);
        QFilter costAccountFilter = new QFilter("costaccount", "in", successCostAccount);
        QFilter successFilter = new QFilter("issuccess", "=", "1");
        DynamicObject[] existLogs = BusinessDataServiceHelper.load("cal_periodsettinglog",
                "id,calorg,costaccount,operation,issuccess,operationtime,operationuser,log,log_tag,faillink,linkbillobject,linkids,linkids_tag,errortype",
                new QFilter[] {costAccountFilter, successFilter}, null);
        for (DynamicObject existLog : existLogs) {
            long costAccountId = existLog.getDynamicObject("costaccount").getLong("id");
            Integer errorType = existLog.getInt("errortype");
            String key = costAccountId + "#" + errorType;
            existLogMap.put(key, existLog);
        }

        for (Long costAccountId : successCostAccount) {
            // 日志标志
            int operation = -1;
            String log = "";
            if ("init".equals(curOperation)) {
                operation = SUCC_INIT;
                log = ResManager.loadKDString("结束初始化成功", "CalSystemCtrlEditUIPlugin_37", "fi-cal-formplugin", new Object[0]);
            } else if ("uninit".equals(curOperation)) {
                operation = SUCC_UNINIT;
                log = ResManager.loadKDString("反结束初始化成功", "CalSystemCtrlEditUIPlugin_38", "fi-cal-formplugin", new Object[0]);
            }
            String curKey = costAccountId + "#" + operation;
            // A matching success log is updated with the current time, user and message instead of
            // adding a second row.
            if (operation == -1 || existLogMap.containsKey(curKey)) {
                // 更新已有的成功日志
                DynamicObject existLog = existLogMap.get(curKey);
                existLog.set("operationtime", TimeServiceHelper.now());
                existLog.set("operationuser", curUserId);
                existLog.set("log_tag", log);
                existSucctLogs.add(existLog);
            } else {
                // New success rows take the organization from the cached cost account and store
                // "1" for init or "2" for uninit as operation, with no link data.
                DynamicObject costAccountObject = csIdAndCostAccount.get(costAccountId);
                Long orgId = costAccountObject.getDynamicObject("calorg").getLong("id");

                DynamicObject periodSettingLog = BusinessDataServiceHelper.newDynamicObject("cal_periodsettinglog");
                periodSettingLog.set("calorg", orgId);
                periodSettingLog.set("costaccount", costAccountId);
                periodSettingLog.set("operation", "uninit".equals(curOperation) ? "2" : "1");
                periodSettingLog.set("issuccess", "1");// 成功
                periodSettingLog.set("operationtime", TimeServiceHelper.now());
                periodSettingLog.set("operationuser", curUserId);
                periodSettingLog.set("log", log);
                periodSettingLog.set("log_tag", log);
                periodSettingLog.set("linkbillobject", "");// 成功的不需要显示校验
                periodSettingLog.set("linkids", null);
                periodSettingLog.set("errortype", operation);
                periodSettingLog.set("faillink", "");
                succLogs.add(periodSettingLog);
            }
        }
        // New success rows are saved, then refreshed ones updated.
        SaveServiceHelper.save(succLogs.toArray(new DynamicObject[0]));
        SaveServiceHelper.update(existSucctLogs.toArray(new DynamicObject[0]));
    }

    /**
     * 创建详情
     *
     */
    private String createErrDetail(Map<String, Map<Integer, List<Object>>> errInfoMap,
            Map<Long, DynamicObject> csIdAndCostAccount) {
        // Builds one line per "orgId#costAccountId" key as organization name + account name + "  ：
        // " + message, with every error of that account on the same line; lines are joined by CRLF
        // and the last CRLF removed. No errors give an empty string.
        StringBuilder all = new StringBuilder();
        if (errInfoMap.isEmpty()) {
            return all.toString();
        }

        for (Entry<String, Map<Integer, List<Object>>> entry : errInfoMap.entrySet()) {
            String key = entry.getKey();
            String[] orgAndCostAccount = key.split("#");
            Long costAccountId = Long.parseLong(orgAndCostAccount[1]);
            StringBuilder sb = new StringBuilder();
            Map<Integer, List<Object>> costAccountAndLog = entry.getValue();
            for (Entry<Integer, List<Object>> costAccountAndLogEntry : costAccountAndLog.entrySet()) {
                List<Object> log = costAccountAndLogEntry.getValue();
                DynamicObject costAccountObject = csIdAndCostAccount.get(costAccountId);
                String costAccountName = costAccountObject.getString("name");
                String orgName = costAccountObject.getString("calorg.name");
                sb.append(orgName).append(costAccountName).append("  ： ").append(log.get(0));
            }
            all.append(sb).append("\r\n");
        }
        return all.substring(0, all.length() - 2);
    }

    /**
     * 预处理
     *
     * @param selectedIds 选中组织行id
     * @param costAccountIds
     * @param csIdAndCostAccount
     * @param errInfoMap
     * @param errNotificationMap
     */
    private void preUninit(List<Object> selectedIds, Set<Long> costAccountIds,
            Map<Long, DynamicObject> csIdAndCostAccount, Map<String, Map<Integer, List<Object>>> errInfoMap,
            Map<Integer, String> errNotificationMap) {

        // Validation fills the set of accounts that passed, and readyUninit resets them
        // immediately, so the database change happens before doInit writes any log.
        this.validateUninit(selectedIds, costAccountIds, csIdAndCostAccount, errInfoMap, errNotificationMap);
        this.readyUninit(costAccountIds);
    }

    /**
     * 前提条件校验
     *
     * @param selectedIds
     * @param costAccountIds
     * @param cacheCSIdAndCostAccount
     * @param errInfoMap
     */
    private void validateUninit(List<Object> selectedIds, Set<Long> costAccountIds,
            Map<Long, DynamicObject> cacheCSIdAndCostAccount, Map<String, Map<Integer, List<Object>>> errInfoMap,
            Map<Integer, String> errNotificationMap) {

        // Loads the selected rows with their entries and checks each cost account for reversal.
        QFilter periodFilter = new QFilter("id", "in", selectedIds);
        DynamicObject[] selectedData = BusinessDataServiceHelper.load("cal_sysctrlentity",
                "id,org,entry.costaccount,entry.startperiod,entry.currentperiod,entry.isenabled",
                new QFilter[] {periodFilter}, null);
        Set<Long> selectedCostAccountIds = new HashSet<>(16);
        for (DynamicObject row : selectedData) {
            Long orgId = row.getDynamicObject("org").getLong("id");
            Long curId = row.getLong("id");
            DynamicObjectCollection entrys = row.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                Long costAccountId =
                        entry.getDynamicObject("costaccount") == null ? 0 : entry.getDynamicObject("costaccount").getLong("id");
                Long startPeriodId =
                        entry.getDynamicObject("startperiod") == null ? 0 : entry.getDynamicObject("startperiod").getLong("id");
                Long currentPeriodId =
                        entry.getDynamicObject("currentperiod") == null ? 0 : entry.getDynamicObject("currentperiod").getLong("id");
                Boolean isenabled = entry.getBoolean("isenabled");
                selectedCostAccountIds.add(costAccountId);
                // 成本账簿未结束初始化
                if (!isenabled) {
                    List<Object> linkIds = new ArrayList<>(16);
                    linkIds.add(curId);
                    // 未结束初始化，不允许反初始化
                    this.putErrInfo(errInfoMap, orgId, costAccountId, errNotificationMap.get(ERROR_CONDITION_EIGHT),
                            ERROR_CONDITION_EIGHT, "cal_sysctrlentity", linkIds);
                }
                // 启用期间未设置或者当前期间不等于启用期间
                if (startPeriodId == null || startPeriodId == 0
                        || !(currentPeriodId == null || currentPeriodId == 0 || startPeriodId.equals(currentPeriodId))) {
                    List<Object> linkIds = new ArrayList<>(16);
                    linkIds.add(curId);
                    // 当前期间≠启用期间，不允许反初始化
                    this.putErrInfo(errInfoMap, orgId, costAccountId, errNotificationMap.get(ERROR_CONDITION_SEVEN),
                            ERROR_CONDITION_SEVEN, "cal_sysctrlentity", linkIds);
                }
                costAccountIds.add(costAccountId);
            }
        }

        // All selected accounts are cached, so names exist for error detail and success logs,
        // before filterFail leaves only the passing ones in costAccountIds.
        this.cacheCostAccountId(cacheCSIdAndCostAccount, selectedCostAccountIds);
        this.filterFail(costAccountIds, errInfoMap);
    }

    /**
     * 准备反结束初始化
     *
     * @param costAccountIds
     */
    private void readyUninit(Set<Long> costAccountIds) {
        this.uninitFinish(costAccountIds);
    }

    /**
     * Opens the period-setting log list in a new tab; with rows selected it is restricted to logs
     * of the cost accounts of those organizations the user may query, and with none selected no id
     * restriction is set.
     */
    private void linkLog() {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setShowFilter(false);
        showParameter.setShowQuickFilter(false);

        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        // 组织
        Object[] indexs = selectedRows.getPrimaryKeyValues();
        LinkQueryPkIdCollection linkQueryPkIdCollection = new LinkQueryPkIdCollection();

        if (indexs != null && indexs.length != 0) {
            QFilter periodFilter = new QFilter("id", "in", Arrays.asList(indexs));
            DynamicObject[] selectedData = BusinessDataServiceHelper.load("cal_sysctrlentity",
                    "id,org.name,org,entry.costaccount,entry.startperiod,entry.currentperiod,entry.isenabled",
                    new QFilter[] {periodFilter}, null);

            // Selected rows are indexed by organization id, keeping each organization and its
            // entries for the permission check.
            Map<Long, DynamicObject> orgIdAndHeadDynamic = new HashMap<>(16);
            Map<Long, DynamicObjectCollection> orgIdAndEntryDynamic = new HashMap<>(16);
            for (DynamicObject row : selectedData) {
                long orgId = row.getDynamicObject("org").getLong("id");
                DynamicObject org = row.getDynamicObject("org");
                orgIdAndHeadDynamic.put(orgId, org);
                DynamicObjectCollection entrys = row.getDynamicObjectCollection("entry");
                orgIdAndEntryDynamic.put(orgId, entrys);
            }

            Set<Long> costAccountIds = new HashSet<>(16);
            List<Long> permOrgs = PermissionHelper.getUserPermOrgs(RequestContext.get().getCurrUserId(),
                    "cal_periodsettinglog", "47150e89000000ac");

            // A null permission list is read as access to every organization, so all selected
            // accounts are used.
            if (permOrgs != null) {

                // 验证是否具有组织cal_periodsettinglog的查询权限
                Set<Long> orgIds = orgIdAndHeadDynamic.keySet();
                Set<Long> copyForValidate = new HashSet<>(orgIds);
                copyForValidate.retainAll(permOrgs);
                // When none of the selected organizations is permitted, a tip lists their names
                // and the log list is not opened.
                if (copyForValidate.isEmpty() && !orgIds.isEmpty()) {
                    StringBuilder sb = new StringBuilder();
                    for (Entry<Long, DynamicObject> e : orgIdAndHeadDynamic.entrySet()) {
                        DynamicObject orgDynamic = e.getValue();
                        if (orgDynamic != null) {
                            sb.append(orgDynamic.getString("name")).append(",");
                        }
                    }
                    String curContent = "";
                    if (sb.length() > 0){
                        curContent = sb.substring(0, sb.length() - 1);
                    }
                    String warn = ResManager.loadKDString("抱歉，您无【%1$S】核算期间设置日志的查询权限！",
                            "CalSystemCtrlEditUIPlugin_55", "fi-cal-formplugin", new Object[0]);
                    String content = String.format(warn, curContent);
                    getView().showTipNotification(content);
                    return;
                }
                for (Long legalOrgId : copyForValidate) {
                    DynamicObjectCollection entrys = orgIdAndEntryDynamic.get(legalOrgId);
                    for (DynamicObject entry : entrys) {
                        // Only entries of permitted organizations contribute accounts; a missing
                        // cost account adds id 0.
                        costAccountIds.add(
                                entry.getDynamicObject("costaccount") == null ? 0 : entry.getDynamicObject("costaccount").getLong("id"));
                    }
                }
            } else {
                for (DynamicObjectCollection entrys : orgIdAndEntryDynamic.values()) {
                    for (DynamicObject entry : entrys) {
                        DynamicObject costaccountDynamic = entry.getDynamicObject("costaccount");
                        costAccountIds.add(costaccountDynamic == null ? 0 : costaccountDynamic.getLong("id"));
                    }
                }
            }

            Set<Long> pkIds = new HashSet<>(16);
            DynamicObjectCollection errLogInfos = QueryServiceHelper.query("cal_periodsettinglog", "id",
                    new QFilter[] {new QFilter("costaccount", "in", costAccountIds)});
            for (DynamicObject errLogInfo : errLogInfos) {
                long id = errLogInfo.getLong("id");
                // Zero ids and duplicates are skipped before linking log ids.
                if (id != 0 && pkIds.add(id)) {
                    linkQueryPkIdCollection.addLinkQueryPkId(id);
                }
            }
            showParameter.setLinkQueryPkIdCollection(linkQueryPkIdCollection);
        }
        showParameter.setBillFormId("cal_periodsettinglog");
        showParameter.setAppId("cal");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    /**
     * 如果选中的核算组织有权限，并且每个核算组织都存在新增的成本账簿
     *
     * @return
     */
    private Set<Long> validateSet() {
        // Works out which cost accounts batch set may touch and throws KDBizException with a user
        // message when it must stop; it returns the enabled account ids of the organizations the
        // user may add to.
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        Object[] indexs = selectedRows.getPrimaryKeyValues();
        Set<Long> costAccounts = new HashSet<>(16);
        Set<Long> calOrgs = new HashSet<>(16);

        Map<Long, String> orgAndName = new HashMap<>(16);
        Map<Long, String> csAndName = new HashMap<>(16);

        Set<Long> selectedPermOrgs = new HashSet<>(16);
        Set<Long> selectedCostAccounts = new HashSet<>(16);

        // 获取当前用户在cal_sysctrlentity上有新增权限的组织
        long currUserId = RequestContext.get().getCurrUserId();
        // A null list from the permission lookup means every organization is allowed; a list names
        // the permitted ones.
        List<Long> userPermOrgs = PermissionHelper.getUserPermOrgs(currUserId, "cal_sysctrlentity", "47156aff000000ac");
        // 指定组织
        if (!(indexs == null || indexs.length == 0)) {

            StringBuilder sb = new StringBuilder();
            boolean error = false;
            // 校验组织是否存在cal_sysctrlentity的新增权限
            Set<Object> selectedIds = new HashSet<>(16);
            for (Object index : indexs) {
                selectedIds.add(index);
            }
            // 查询核算期间所绑定的核算组织，成本账簿
            QFilter periodFilter = new QFilter("id", "in", selectedIds);
            DynamicObject[] selectedData = BusinessDataServiceHelper.load("cal_sysctrlentity",
                    "id,org,entry.costaccount,entry.startperiod,entry.currentperiod,entry.isenabled",
                    new QFilter[] {periodFilter}, null);

            // Collects each selected row's organization, its name and the names of its entries'
            // cost accounts for later messages; missing objects give id 0 and an empty name.
            for (DynamicObject row : selectedData) {
                Long orgId = row.getDynamicObject("org") == null ? 0 : row.getDynamicObject("org").getLong("id");
                orgAndName.put(orgId, row.getDynamicObject("org") == null ? "" : row.getDynamicObject("org").getString("name"));
                selectedPermOrgs.add(orgId);
                DynamicObjectCollection entrys = row.getDynamicObjectCollection("entry");
                for (DynamicObject entry : entrys) {
                    Long costAccountId =
                            entry.getDynamicObject("costaccount") == null ? 0 : entry.getDynamicObject("costaccount").getLong("id");
                    String costAccountName =
                            entry.getDynamicObject("costaccount") == null ? "" : entry.getDynamicObject("costaccount").getString("name");
                    csAndName.put(costAccountId, costAccountName);
                    selectedCostAccounts.add(costAccountId);
                }
            }

            // 按组织进行权限判断
            if (userPermOrgs == null) {
                // 拥有全部数据的
                error = false;
                for (Long selectedPermOrg : selectedPermOrgs) {
                    calOrgs.add(selectedPermOrg);
                }
            }

            // 拥有部分数据的
            if (!(userPermOrgs == null || userPermOrgs.isEmpty())) {
                for (Long selectPermOrg : selectedPermOrgs) {
                    if (!userPermOrgs.contains(selectPermOrg)) {
                        if (!error) {
                            error = true;
                        }
                        sb.append(orgAndName.get(selectPermOrg)).append(",");
                    } else {
                        calOrgs.add(selectPermOrg);
                    }
                }
            }

            // getCostAccount throws when the usable organizations have no enabled cost account.
            if (!calOrgs.isEmpty()) {
                this.getCostAccount(costAccounts, calOrgs);
            }
            // Any refused organization stops batch set with a message naming all of them.
            if (!error || sb.length() == 0) {
                // 所选组织均有新增权限
            } else {
                String content = sb.toString().substring(0, sb.length() - 1);
                String warn = ResManager.loadKDString("抱歉，您无【%1$S】核算期间设置的新增权限！", "CalSystemCtrlEditUIPlugin_49",
                        "fi-cal-formplugin", new Object[0]);
                String errMsg = String.format(warn, content);
                throw new KDBizException(errMsg);
            }

        } else {
            // 未选择组织
            if (userPermOrgs == null) {
                // 取全部启用的成本账簿
                costAccounts = this.getAllCostAccount();
            } else {
                for (Long orgId : userPermOrgs) {
                    calOrgs.add(orgId);
                }
                if (!calOrgs.isEmpty()) {
                    this.getCostAccount(costAccounts, calOrgs);
                }
            }
        }

        // 每个核算组织都存在新增的成本账簿
        if (costAccounts == null || costAccounts.isEmpty()) {
            // 没有可设置的成本账簿
            if (indexs == null || indexs.length == 0) {
                ResManager.loadKDString("抱歉，您无核算期间设置的新增权限！", "CalSystemCtrlEditUIPlugin_56", "fi-cal-formplugin",
                        new Object[0]);
            } else {
                if (!orgAndName.isEmpty()) {
                    StringBuilder sb = new StringBuilder();
                    for (String orgName : orgAndName.values()) {
                        sb.append(orgName).append(",");
                    }
                    String content = "";
                    if (sb.length() > 0) {
                        content = sb.substring(0, sb.length() - 1);
                    }
                    String warn = ResManager.loadKDString("抱歉，您无【%1$S】核算期间设置的新增权限！",
                            "CalSystemCtrlEditUIPlugin_49", "fi-cal-formplugin", new Object[0]);
                    String errMsg = String.format(warn, content);
                    throw new KDBizException(errMsg);
                }
            }
        } else {
            // 存在新增的
            // 如果存在已经被初始化的，应该禁用
            Set<Long> existCostAccountIds = new HashSet<>(16);
            // Each returned row carries one entry's cost account and enabled flag; one entry that
            // is not enabled is enough to allow the batch set.
            QFilter costAccountFilter = new QFilter("entry.costaccount", "in", costAccounts);
            DynamicObjectCollection rows = QueryServiceHelper.query("cal_sysctrlentity",
                    "id,org,entry.costaccount,entry.startperiod,entry.currentperiod,entry.isenabled",
                    new QFilter[] {costAccountFilter}, null);
            boolean hasLegalData = false;
            for (DynamicObject row : rows) {
                existCostAccountIds.add(row.getLong("entry.costaccount"));
                boolean initFinish = row.getBoolean("entry.isenabled");
                if (initFinish) {

                } else {
                    hasLegalData = true;
                    break;
                }
            }
            // Only when every candidate account has an entry and all are finished does batch set
            // stop, e.g. selected {1,2} with enabled {1}, all finished, leaves {2}, whose name is
            // reported as a disabled book; with nothing left the "all finished" message is thrown.
            if (existCostAccountIds.size() == costAccounts.size() && !hasLegalData) {
                // 全部已经启用初始化的，不允许重新设置
                if (selectedCostAccounts.isEmpty() || costAccounts.isEmpty()) {
                    throw new KDBizException(ResManager.loadKDString("所选组织已全部结束初始化，不能重新设置！", "CalSystemCtrlEditUIPlugin_18",
                            "fi-cal-formplugin", new Object[0]));
                } else {
                    selectedCostAccounts.removeAll(costAccounts);
                    if (!selectedCostAccounts.isEmpty()) {
                        // 所选的成本账簿中已禁用的账簿
                        StringBuilder disableStringBuilder = new StringBuilder();
                        for (Long selectedCostAccount : selectedCostAccounts) {
                            String csName = csAndName.get(selectedCostAccount);
                            disableStringBuilder.append(csName).append(",");
                        }
                        String content = "";
                        if (disableStringBuilder.length() > 0) {
                            content = disableStringBuilder.substring(0, disableStringBuilder.length() - 1);
                        }
                        String errMsg = String.format(ResManager.loadKDString("账簿%1$s已禁用，请先到编辑界面点击“同步账簿”，更新最新数据。",
                                "CalSystemCtrlEditUIPlugin_57", "fi-cal-formplugin", new Object[0]), content);
                        throw new KDBizException(errMsg);
                    } else {
                        throw new KDBizException(ResManager.loadKDString("所选组织已全部结束初始化，不能重新设置！",
                                "CalSystemCtrlEditUIPlugin_18", "fi-cal-formplugin", new Object[0]));
                    }
                }
            }
        }
        return costAccounts;
    }

    /**
     * 获取组织下启用的成本账簿
     *
     */
    private void getCostAccount(Set<Long> costAccountIds, Set<Long> orgIds) {

        // Adds the ids of enabled cost accounts of the given organizations to the caller's set,
        // throwing the "all finished" message when there are none.
        QFilter qs = new QFilter("calorg.id", "in", orgIds);
        qs.and(new QFilter("enable", "=", "1"));
        DynamicObjectCollection costAccounts = QueryServiceHelper.query("cal_bd_costaccount", "calorg.id,id,calpolicy.id",
                new QFilter[] {qs});
        if (costAccounts == null || costAccounts.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("所选组织已全部结束初始化，不能重新设置！", "CalSystemCtrlEditUIPlugin_18",
                    "fi-cal-formplugin", new Object[0]));
        } else {
            for (DynamicObject costAccount : costAccounts) {
                long costAccountId = costAccount.getLong("id");
                costAccountIds.add(costAccountId);
            }
        }

    }

    /**
     * Returns the ids of every enabled cost account.
     */
    private Set<Long> getAllCostAccount() {
        Set<Long> costAccountIds = new HashSet<>(16);
        QFilter q = QFilter.of("1=1");
        QFilter stateFilter = new QFilter("enable", "=", "1");
        DataSet allCostAccount = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_bd_costaccount",
                "id,calorg", new QFilter[] {q, stateFilter}, null);
        for (Row row : allCostAccount) {
            Long costAccountId = row.getLong("id");
            costAccountIds.add(costAccountId);
        }
        return costAccountIds;
    }

    private void linkShowConfirmPage(List<Long> successCostAccounts, List<Long> failCostAccounts,
            Map<Long, Map<Long, String>> showAList, String page, String errDetail) {
        // Opens the confirm page with both id lists, the level-A failures and the detail text; its
        // close comes back as AFTER_CONFIRM.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setAppId("cal");
        showParameter.setFormId(page);
        showParameter.setCustomParam(CONFIRM_SUCCESS, successCostAccounts);
        showParameter.setCustomParam(CONFIRM_FAIL, failCostAccounts);
        showParameter.setCustomParam(CONFIRM_FAIL_DATA, showAList);
        showParameter.setCustomParam(CONFIRM_FAIL_DETAIL, errDetail);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this.getClass().getName(), ACTION_AFTER_CONFIRM));
        this.getView().showForm(showParameter);
    }

    private void linkResultPage(List<Long> successCostAccounts, List<Long> failCostAccounts, String page,
            String errDetail, String operation) {
        // An empty page id ends here with nothing shown.
        if (StringUtils.isEmpty(page)) {
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setAppId("cal");
        showParameter.setFormId(page);
        showParameter.setCustomParam(CONFIRM_SUCCESS, successCostAccounts);
        showParameter.setCustomParam(CONFIRM_FAIL, failCostAccounts);
        showParameter.setCustomParam(CONFIRM_FAIL_DETAIL, errDetail);
        String title = "";
        // "confirm" shares the finish-initialization caption, "uninit" and "batchset" have their
        // own, and any other value leaves the caption empty.
        switch (operation) {
            case "init":
            case "confirm":// 确认
                title = ResManager.loadKDString("结束初始化提示", "CalSystemCtrlEditUIPlugin_41", "fi-cal-formplugin", new Object[0]);
                break;
            case "uninit":
                title = ResManager.loadKDString("反结束初始化提示", "CalSystemCtrlEditUIPlugin_42", "fi-cal-formplugin", new Object[0]);
                break;
            case "batchset":
                title = ResManager.loadKDString("批量设置提示", "CalSystemCtrlEditUIPlugin_52", "fi-cal-formplugin", new Object[0]);
                break;
            default:
                break;
        }
        // The operation is passed on to the page, and its close returns as "cal_result_callback".
        showParameter.setCustomParam("confirm_operation", operation);
        showParameter.setCaption(title);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "cal_result_callback"));
        this.getView().showForm(showParameter);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Only a positive answer to the "setAccountParams" prompt opens the account-parameter
        // form.
        super.confirmCallBack(e);
        String value = e.getResultValue();
        if (MessageBoxResult.Yes.name().equals(value)) {
            // 回调标识
            String key = e.getCallBackId();
            if("setAccountParams".equals(key)) {
                showBatchAddParamsView();
            }
        }
    }

    private void showBatchAddParamsView() {
        // Passes the cached comma-separated cost-account ids, as stored by closedCallBack, to the
        // parameter form in batch-add mode.
        String s = getPageCache().get(NOT_SET_ACCOUNT_PARAMS_COST_ACCOUNT_IDS);
        // operationKey = batchadd
        String caption = ResManager.loadKDString("新增", "CalAccountParamsListPlugin_1", "fi-cal-formplugin", new Object[0]);
        ShowAccountParamsModifyViewHelper.showModifyView("batchadd", caption, s,this);
    }

    /**
     * Builds the inventory opening-balance input for the given storage organizations and owners,
     * owner type bos_org, with rows whose period span covers the key: period < N <= endperiod,
     * e.g. a row with period 101 and endperiod 105 covers N = 103; the older model also needs
     * balancetype "2".
     */
    protected OrmInput getInvBgnQtyDataSet(List<Long> invOrgs, int periodNumber, boolean isNewPeriodBal,
                                              List<Long> ownerIds) {
        String selectFields = getInvBalanceSelector(isNewPeriodBal);
        QFilter filter = new QFilter("org", "in", invOrgs);
        filter.and(new QFilter("owner", "in", ownerIds));
        filter.and(new QFilter("ownertype", "=", "bos_org"));
        QFilter periodf = new QFilter("period", "<", periodNumber);
        periodf.and(new QFilter("endperiod", ">=", periodNumber));
        filter.and(periodf);
        if (!isNewPeriodBal) {
            filter.and(new QFilter("balancetype", "=", "2"));
        }
        String entityName = "im_invbalance";
        if (isNewPeriodBal) {
            entityName = "im_cal_periodbalance";
        }
        OrmInput billIO = new OrmInput(this.getClass().getName() + "getInvBalanceDataSet", entityName, selectFields,
            new QFilter[] {filter});
        return billIO;
    }

    /**
     * Reads cal_bal rows of one cost account for the same span, groups by the balance dimensions
     * plus base unit and storage organization taking the largest baseqty_bal, and reshapes them
     * into org, material, invqty 0, calqty and costaccount to match the inventory side.
     */
    protected DataSet getNewCalBgnDs(List<Long> invOrgIds, Long costAccount, int periodNumber, List<Long> ownerIds) {
        QFilter filter = new QFilter("storageorgunit", "in", invOrgIds);
        filter.and(new QFilter("owner", "in", ownerIds));
        QFilter periodf = new QFilter("period", "<", periodNumber);
        periodf.and(new QFilter("endperiod", ">=", periodNumber));
        filter.and(periodf);
        filter.and(new QFilter("costaccount", "=", costAccount));

        String dimStr = CalBalanceModelHelper.getDimFields(false);
        String selects = dimStr + ",material.number,baseqty_bal,baseunit";

        DataSet calBalDs =
            QueryServiceHelper.queryDataSet(this.getClass().getName() + "getCalBgnDs", "cal_bal", selects, new QFilter[] {filter}, null);
        List<String> groupDims = new ArrayList<>(Arrays.asList(dimStr.split(",")));
        groupDims.add("baseunit");
        groupDims.add("storageorgunit");
        String selectFields = "storageorgunit as org, material,0 as invqty,baseqty_bal as calqty,costaccount";
        calBalDs =
            calBalDs.groupBy(groupDims.toArray(new String[0])).max("baseqty_bal").finish().select(selectFields);
        return calBalDs;
    }

    /**
     * Single-organization form of the inventory opening query without an owner filter, returning a
     * DataSet directly.
     */
    protected DataSet getInvBgnQtyDataSet(Long orgId, Long period, boolean isNewPeriodBal) {
        String selectFields = getInvBalanceSelector(isNewPeriodBal);
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and(new QFilter("ownertype", "=", "bos_org"));
        QFilter periodf = new QFilter("period", "<", period);
        periodf.and(new QFilter("endperiod", ">=", period));
        filter.and(periodf);
        if (!isNewPeriodBal) {
            filter.and(new QFilter("balancetype", "=", "2"));
        }
        String entityName = "im_invbalance";
        if (isNewPeriodBal) {
            entityName = "im_cal_periodbalance";
        }
        DataSet billIO = QueryServiceHelper.queryDataSet(this.getClass().getName() + "getInvBalanceDataSet", entityName,
                selectFields, new QFilter[] {filter}, null);
        return billIO;
    }

    /**
     * Both inventory sources return org, material, invqty, calqty 0 and costaccount 0, differing
     * only in the quantity field, so they union with the costing side column for column.
     */
    private String getInvBalanceSelector(boolean isNewPeriodBal) {
        StringBuilder sb = new StringBuilder();
        sb.append("org,");
        sb.append("material,");

        if(isNewPeriodBal) {
            sb.append("baseqty_bal as invqty, 0 as calqty, 0L as costaccount");
        }else {
            sb.append("endbaseqty as invqty, 0 as calqty, 0L as costaccount");
        }
        return sb.toString();
    }

    /**
     * Builds the older-model costing opening input from cal_balance, using periodendqty as calqty
     * over the same period span and a row meta that makes invqty BigDecimal.
     */
    protected OrmInput getCalBalDataSet(List<Long> invOrgIds, Long costAccount, int periodNumber, boolean isNewCalBal,
                                        List<Long> ownerIds) {
        QFilter filter = new QFilter("storageorgunit", "in", invOrgIds);
        filter.and(new QFilter("owner", "in", ownerIds));
        filter.and("costaccount", "=", costAccount);
        filter.and("period", "<", periodNumber);
        filter.and("endperiod", ">=", periodNumber);
        String curField = "storageorgunit as org, material,0 as invqty,periodendqty as calqty,costaccount";
        RowMeta rowMeta = ORM.create().createRowMeta("cal_balance", curField);
        rowMeta.getField("invqty").setDataType(DataType.BigDecimalType);
        OrmInput billIO = new OrmInput(this.getClass().getName(), "cal_balance", curField, new QFilter[]{filter},rowMeta);
        return billIO;
    }

    /**
     * Reads audited (status C) initial costing bills of one organization, cost account and period,
     * exposing each entry's base quantity as calqty with invqty 0.
     */
    protected DataSet getInitBillDataSet(Long orgId, Long costAccount, Long period, boolean query) {
        QFilter filter = new QFilter("calorg", "=", orgId);
        filter.and("costaccount", "=", costAccount);
        filter.and(new QFilter("period", "=", period));
        filter.and(new QFilter("billstatus", "=", "C"));
        DataSet billIO = QueryServiceHelper.queryDataSet(this.getClass().getName() + "getInvBalanceDataSet",
                "cal_initbill", "calorg as org,entryentity.material as material,0 as invqty,entryentity.baseqty as calqty,costaccount", new QFilter[] {filter}, null);
        return billIO;
    }
}
