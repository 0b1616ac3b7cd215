/*
 * Backs the edit form for a costing organization's system-control record, which holds one entry
 * row per cost account with its costing policy, start period, current period and an enabled flag.
 * When the form opens, it either loads the organization's saved record or fills new rows from the
 * organization's enabled cost accounts. Toolbar operations resync those rows, end initialization
 * for the selected rows, or reverse it. Ending runs checks on draft initial bills, balance
 * dimensions, opening quantities and reconciliation before each row is flagged and saved. The form
 * model and the grid's selected rows are the state that every step reads and writes.
 */
package kd.fi.cal.formplugin.setting;

import com.alibaba.fastjson.JSONObject;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.account.ReconciliationParam;
import kd.fi.cal.business.calculate.out.FIFOPeriodDataCalculate;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.BalanceDistinctValidatorHelper;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.formplugin.setting.accountparams.ShowAccountParamsModifyViewHelper;

/**
 * Also serves as the before-F7 listener of the start period field, so it can narrow that lookup to
 * the periods of the row's costing policy.
 */
public class CalSystemCtrlEditUIPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {


    @Override
    public void afterCreateNewData(EventObject e) {
        // Looks up the saved record for the organization currently on the form; when there is
        // none, the new record is seeded from the organization's enabled cost accounts.
        DynamicObject dbInfo = loadInfo();

        if(dbInfo == null){
            String orgID = getCalOrgID();
            DynamicObjectCollection costAccountColl = getCostAccount(orgID);

            addEntrys(costAccountColl);

        } else {
            // With an existing record, the primary key is set and the model reloaded, so the form
            // edits the stored record instead of creating a second one for the same organization.
            BillModel model = (BillModel) this.getModel();
            model.setPKValue(dbInfo.get("id"));
            model.load(dbInfo.get("id"));
        }
    }

    /**
     * Falls back to "0" when no organization is set, which keeps the later Long.valueOf calls from
     * failing and yields filters that compare against id 0.
     */
    private String getCalOrgID() {
        if (this.getModel().getDataEntity().getDynamicObject("org") != null) {
            return this.getModel().getDataEntity().getDynamicObject("org").getPkValue().toString();
        }
        return "0";
    }

    @Override
    public void registerListener(EventObject e) {
        // The listener must be attached here so beforeF7Select runs whenever the start period
        // lookup of a row is opened.
        BasedataEdit startperiod = this.getControl("startperiod");
        startperiod.addBeforeF7SelectListener(this);
        this.addItemClickListeners(new String[]{"tbmain"});

    }

    /**
     * Returns only the id column of the first record whose organization matches, or null when the
     * organization has none yet.
     */
    private DynamicObject loadInfo() {
        String orgID = getCalOrgID();
        QFilter qs = new QFilter("org.id", "=", Long.valueOf(orgID));
        return QueryServiceHelper.queryOne("cal_sysctrlentity", "id", new QFilter[] { qs });
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent e) {

        String key = e.getItemKey();
        // Throwing from the before-click handler stops both initialization buttons unless at least
        // one entry row is selected.
        if("btninit".equals(key) || "btnuninit".equals(key)){
            EntryGrid entryGrid = this.getControl("entry");
            int[] indexs = entryGrid.getSelectRows();
            if(indexs == null || indexs.length == 0){
                throw new KDBizException(ResManager.loadKDString("请先选择分录行","CalSystemCtrlEditUIPlugin_5","fi-cal-formplugin",new Object[0]));
            }
        }else if ("bar_save".equals(key)){
            // On the save button, the message depends on whether any cost account on the form
            // still lacks account-level parameters: with none missing a success notice is shown,
            // otherwise a confirm with callback id "bar_save" is handled later in confirmCallBack.
            Set<Object> notSetAccountParamsCostAccountIds = getNotSetAccountParamsCostAccountIds();
            //如果所有配置账簿的对应参数都已经配置
            if (notSetAccountParamsCostAccountIds.isEmpty()){
                String successMsg = ResManager.loadKDString("保存成功。", "CalSystemCtrlEditUIPlugin_70", "fi-cal-formplugin",
                        new Object[0]);
                this.getView().showSuccessNotification(successMsg);
            } else {

                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("bar_save", this);
                this.getView()
                        .showConfirm(ResManager
                                        .loadKDString("需要设置账簿级参数，是否现在设置？", "CalSystemCtrlEditUIPlugin_68", "fi-cal-formplugin",
                                                new Object[0]),
                                MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Rows already enabled have their start period locked, because the period must not change
        // once initialization has ended for that cost account.
        int rowCount = this.getModel().getEntryRowCount("entry");
        for(int i = 0; i < rowCount; i++){
            Object isenabled = this.getModel().getValue("isenabled", i);
            if(Boolean.parseBoolean(isenabled.toString())){
                this.getView().setEnable(Boolean.FALSE, i,new String[]{"startperiod"});
            }
        }
        // The organization field is made editable only when the form is opened in add-new status.
        if (OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())){
            this.getView().setEnable(Boolean.TRUE,new String[]{"org"});
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String key = e.getProperty().getName();
        // Only a change of the start period triggers validation; other fields pass through to the
        // base handling.
        if("startperiod".equals(key)){
            startPeriodChanged(e);
        }
    }

    private void startPeriodChanged(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();

        DynamicObject oldObject = (DynamicObject) changeSet[0].getOldValue();
        // The first assignment of a start period, where the old value is null, is allowed without
        // any balance check.
        if (oldObject == null) {
            return;
        } else {
            DynamicObject entryEntity = changeSet[0].getDataEntity();
            DynamicObject costaccount = entryEntity.getDynamicObject("costaccount");
            Long orgId = ((DynamicObject) this.getModel().getValue("org")).getLong("id");
            // Builds a filter for this organization and cost account. The entity queried depends
            // on which balance model is active: the newer model uses cal_bal, the older one
            // cal_balance.
            QFilter balanceStockFilter = new QFilter("calorg", "=", orgId);
            balanceStockFilter.and("costaccount", "=", costaccount.getPkValue());
            balanceStockFilter.and("period", "!=", 0);
            String balanceEntity = CalBalanceModelHelper.isNewBalance() ? "cal_bal" : "cal_balance";
            DynamicObjectCollection calBalanceCol = QueryServiceHelper.query(balanceEntity, "id",
                    new QFilter[] { balanceStockFilter });
            // Any balance row outside period 0 blocks the change, so a start period cannot move
            // once movements have been recorded against the cost account.
            if (calBalanceCol.size() > 0){
                throw new KDBizException(ResManager.loadKDString("该成本账簿在核算余额表存在收发数据，无法修改启用期间", "CalSystemCtrlEditUIPlugin_12", "fi-cal-formplugin",
                        new Object[] {}));
            }

            QFilter balanceInitFilter = new QFilter("calorg", "=", orgId);
            balanceInitFilter.and("costaccount", "=", costaccount.getPkValue());
            // Period 0 rows hold initial balances; if any exist, the user must delete them before
            // the start period can change.
            balanceInitFilter.and("period", "=", 0);
            DynamicObjectCollection calBalanceInitCol = QueryServiceHelper.query(balanceEntity, "id",
                    new QFilter[] { balanceInitFilter });
            if (calBalanceInitCol.size() > 0){
                throw new KDBizException(ResManager.loadKDString("该成本账簿在核算余额表存在初始化数据，请先删除再修改启用期间", "CalSystemCtrlEditUIPlugin_13", "fi-cal-formplugin",
                        new Object[] {}));
            }

        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {

        String key = e.getOperateKey();

        // Dispatch after operations: synaccount resyncs the rows; edituiinit validates and then
        // ends initialization row by row; edituiuninit checks and flags the selected rows, then
        // saves them; a successful save only has its default message hidden.
        if("synaccount".equals(key)){
            sysAccount();
        } else if("edituiinit".equals(key)){
            // distinctValidator runs before doBizService, so a failure in the bill or dimension
            // check stops the ending of initialization for every selected row.
            distinctValidator();
            doBizService();
        }else if("edituiuninit".equals(key)){
            initBalanceCheck(false);
            afterInitBalace(false);
        } else if("save".equals(key)){
            OperationResult operationResult = e.getOperationResult();
            // Success messages are hidden because beforeItemClick and the confirm callbacks show
            // their own save notifications.
            if(operationResult.isSuccess()){
                operationResult.setShowMessage(false);
            }
        }
    }
    /**
     * 结束初始化前的校验：
     * <p>
     * 1、所选分录中未启用且已维护启用期间的成本账簿，若在启用期间内存在未审核状态的初始核算单，不允许结束初始化。
     * <p>
     * 2、旧核算余额模型下，对所选成本账簿的余额维度进行合并及重复校验。
     */
    private void distinctValidator() {
        EntryGrid entryGrid = this.getControl("entry");
        int[] indexs = entryGrid.getSelectRows();
        // With no selection there is nothing to validate; doBizService then raises the selection
        // error itself.
        if(indexs == null || indexs.length == 0){
            return;
        }
        int indexLen = indexs.length;
        Set<Long> costAccountIds = new HashSet<>(indexLen);
        Map<Long, Long> costAcc2Period = new HashMap<>(indexLen);
        for (int rowIndex : indexs) {
            DynamicObject costaccount = (DynamicObject)this.getModel().getValue("costaccount",rowIndex);
            Boolean isenabled = (Boolean)this.getModel().getValue("isenabled", rowIndex);
            DynamicObject period = (DynamicObject)this.getModel().getValue("startperiod", rowIndex);

            if(costaccount == null){
                continue;
            }
            // Only rows not yet enabled and with a start period take part; already enabled rows
            // and rows without a period are left out of both checks.
            if(!isenabled && null != period){
                Long costaccountid = costaccount.getLong("id");
                costAccountIds.add(costaccountid);
                costAcc2Period.put(costaccountid, period.getLong("id"));
            }
        }
        // Matches initial bills whose status is either "B" or "A".
        QFilter statusFilter = new QFilter("billstatus", "=", "B");
        statusFilter.or(new QFilter("billstatus", "=", "A"));
        // Starts from a filter that is always false and ORs in one cost-account-and-period pair
        // per row, so an empty map matches no bills at all. For example, accounts 7 and 9 with
        // periods 3 and 4 give (account 7 and period 3) or (account 9 and period 4).
        QFilter cosAccPeriodFilter = QFilter.of("1 <> 1");
        for (Map.Entry<Long, Long> entry : costAcc2Period.entrySet()){
            QFilter filter1 = new QFilter("costaccount", "=",  entry.getKey());
            filter1.and("period", "=", entry.getValue());
            cosAccPeriodFilter.or(filter1);
        }
        DynamicObjectCollection initCalColl = QueryServiceHelper.query("cal_initbill", "id,costaccount.name,period", new QFilter[]{statusFilter, cosAccPeriodFilter});
        Set<String> verifyFailAcc = new HashSet<>(8);

        // Collecting names in a set lists each cost account once, however many open bills it has.
        for (DynamicObject initCal : initCalColl){
            verifyFailAcc.add(initCal.getString("costaccount.name"));
        }
        if (!verifyFailAcc.isEmpty()){
            StringBuilder sb = new StringBuilder();
            for (String costAccName : verifyFailAcc){
                sb.append(costAccName).append(",");
            }
            DynamicObject org = (DynamicObject)this.getModel().getValue("org");
            String costAcc = sb.toString();
            // The names were joined with a trailing comma, and the substring drops it, so "A,B,"
            // becomes "A,B" in the message.
            String errorMsg = String.format(ResManager.loadKDString("核算组织:%1$s下的成本账簿%2$s在启用期间内还存在未审核状态的初始核算单，不允许结束初始化。",
                    "CalSystemCtrlEditUIPlugin_66", "fi-cal-formplugin", new Object[0]), org.getString("name"), costAcc.substring(0, costAcc.length() - 1));
            throw new KDBizException(errorMsg);
        }

        boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
        // The dimension merge and duplicate check run only under the older balance model and only
        // when at least one row qualified.
        if (!costAccountIds.isEmpty() && !isNewBalance) {
            BalanceDistinctValidatorHelper helper = new BalanceDistinctValidatorHelper(costAccountIds);
            helper.mergeDuplicateDimensions();
            helper.distinctValidator();
        }
        return;
    }

    private void doBizService() {
        EntryGrid entryGrid = this.getControl("entry");
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        Long orgid = org.getLong("id");
        int[] indexs = entryGrid.getSelectRows();

        // The dispatch also needs a selection here, because afterDoOperation calls this method
        // directly after validation.
        if(indexs == null || indexs.length == 0){
            throw new KDBizException(ResManager.loadKDString("请先选择分录行", "CalSystemCtrlEditUIPlugin_5", "fi-cal-formplugin", new Object[0]));
        }

        // Rows are processed in selection order, and a thrown exception stops all remaining rows;
        // rows already finished stay saved, because each one is saved on its own.
        for (int i = 0; i < indexs.length; i++){
            int rowIndex = indexs[i];
            DynamicObject period = (DynamicObject)this.getModel().getValue("startperiod",rowIndex);
            DynamicObject costaccount = (DynamicObject)this.getModel().getValue("costaccount",rowIndex);
            Long costaccountid = costaccount.getLong("id");
            if(period == null){
                String msg = ResManager.loadKDString("核算组织:%1$s下的成本账簿%2$s未维护启用期间信息","CalSystemCtrlEditUIPlugin_67","fi-cal-formplugin",new Object[0]);
                throw new KDBizException(String.format(msg,org.getString("name"),costaccount.getString("name")));
            }
            Long periodid = period.getLong("id");
            // The reconciliation request is for the cost account's start period, flagged as an
            // initialization check.
            ReconciliationParam param = new ReconciliationParam();
            param.setPeriodId(periodid);
            param.setAppNumber("cal");
            param.setBizBookId(costaccountid);
            param.setOrgId(orgid);
            param.setInit(true);

            QFilter filter=new QFilter("costaccount", "=", costaccountid);
            // The account-level parameters must exist. endinitcheck picks how reconciliation is
            // handled, and endcalinvcheck is passed on to the opening quantity comparison.
            DynamicObject dy = QueryServiceHelper.queryOne("cal_accountparams", "endinitcheck,endcalinvcheck", new QFilter[]{filter});
            if(dy==null) {
                String errorMsg = MessageFormat.format(ResManager.loadKDString("请先在核算配置→账簿级参数设置界面，配置成本账簿【{0}】的对应参数", "CalSystemCtrlEditUIPlugin_14", "fi-cal-formplugin", new Object[0]), costaccount.getString("name"));
                throw new KDBizException(errorMsg);
            }
            // With endinitcheck "B", reconciliation is skipped entirely: only the opening quantity
            // comparison runs, and then the row is flagged and saved.
            if (dy.getString("endinitcheck").equals("B")) {
                this.conditionSix(costaccountid,orgid, dy.getString("endcalinvcheck"),costaccount.getString("name"),period);
                initBalanceCheck1(true,rowIndex);
                afterInitBalace1(true,rowIndex);
            } else {
                this.conditionSix(costaccountid,orgid,dy.getString("endcalinvcheck"),costaccount.getString("name"),period);
                String code="";
                String openParam="";
                // The reconciliation service reports through a KDBizException. Its first argument
                // is kept as the parameter for the result view, and its error code decides what
                // follows; an exception with no error code is rethrown as is.
                try{
                    DispatchServiceHelper.invokeBizService("fi", "frm", "ReconciliationService", "execute",
                            new Object[] {SerializationUtils.toJsonString(param)});
                }catch(KDBizException e){
                    if(e.getArgs().length>0){
                        openParam = e.getArgs()[0].toString();
                    }
                    ErrorCode ec = e.getErrorCode();
                    if(ec == null){
                        throw e;
                    }
                    code = ec.getCode();
                }
                // Code "2" means the service found data that does not balance. Any other outcome,
                // including no exception at all (code stays ""), goes on to end initialization for
                // this row.
                if("2".equals(code)){
                    String endinitcheck=dy.getString("endinitcheck");
                    // With endinitcheck "A", the user is asked whether to go on. The row index and
                    // the open parameter travel as a one-entry JSON map in the confirm's custom
                    // value, for example {"2": "..."} for row 2.
                    if(endinitcheck.equals("A")){
                        String loadKDString = ResManager.loadKDString("存在对账不平的数据，请确认是否还要结束初始化？","CalSystemCtrlEditUIPlugin_0","fi-cal-formplugin",new Object[0]);
                        ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("callbackId", this);
                        JSONObject json=new JSONObject();
                        json.put(String.valueOf(rowIndex),openParam);
                        this.getView().showConfirm(loadKDString, null,MessageBoxOptions.YesNo,null, callBackListener,null,SerializationUtils.toJsonString(json));
                    }else if (endinitcheck.equals("C")){
                        FormShowParameter parame=new FormShowParameter();
                        parame.setFormId("frm_reconciliation_rst_fst");
                        parame.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                        parame.setCustomParam("model", openParam);
                        this.getView().showForm(parame);
                    }
                }else{
                    initBalanceCheck1(true,rowIndex);
                    afterInitBalace1(true,rowIndex);
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // Handles the reconciliation confirm raised in doBizService. The custom value holds one
        // key, so the loop leaves index set to that single row number.
        if(e.getCallBackId().equals("callbackId")){
            MessageBoxResult result = e.getResult();
            String customVaule = e.getCustomVaule();
            Map<String, String> map = SerializationUtils.fromJsonString(customVaule, Map.class);
            Set<String> keySet = map.keySet();
            String index="";
            for (String string : keySet) {
                index=string;
            }
            // Answering No opens the result view with the stored parameter, and the row stays in
            // initialization. Any other answer flags the row as enabled and saves it.
            if(MessageBoxResult.No.equals(result)) {
                FormShowParameter parame=new FormShowParameter();
                parame.setFormId("ai_reconciliation_rst_fst");
                parame.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parame.setCustomParam("model", map.get(index));
                this.getView().showForm(parame);
            }else{
                initBalanceCheck1(true,Integer.parseInt(index));
                afterInitBalace1(true,Integer.parseInt(index));
            }
        }
        // The save-button confirm is handled separately: Yes opens the batch entry of
        // account-level parameters, Cancel just reports the save as successful.
        String value = e.getResultValue();

        if (MessageBoxResult.Yes.name().equals(value)) {
            String key = e.getCallBackId();
            if ("bar_save".equals(key)) {
                showBatchAddParamsView();
            }
        }else if (MessageBoxResult.Cancel.name().equals(value)){
            String key = e.getCallBackId();
            if ("bar_save".equals(key)) {
                String successMsg = ResManager.loadKDString("保存成功。", "CalSystemCtrlEditUIPlugin_70", "fi-cal-formplugin", new Object[0]);
                this.getView().showSuccessNotification(successMsg);
            }
        }

    }

    /**
     * 显示批量新增界面
     */
    private void showBatchAddParamsView(){
        // Checks the current user's permission on the account-parameter entity before offering the
        // batch add view.
        boolean hasPermission = PermissionServiceHelper.checkPermission(Long.valueOf(RequestContext.get().getCurrUserId()),
                "/KIUHEXROK3D", "cal_accountparams", "47156aff000000ac");

        if (hasPermission){
            Set<Object> notSetAccountParamsCostAccountIds = getNotSetAccountParamsCostAccountIds();
            StringBuilder builder = new StringBuilder();
            // The ids are joined with a trailing comma, for example "11,12,", and passed to the
            // batch add view.
            for (Object id : notSetAccountParamsCostAccountIds){
                builder.append(id);
                builder.append(",");
            }
            String caption = ResManager.loadKDString("新增","CalAccountParamsListPlugin_1", "fi-cal-formplugin", new Object[0]);
            // This plugin is passed as the owner of the view, so closing it comes back through
            // closedCallBack.
            ShowAccountParamsModifyViewHelper.showModifyView("batchadd", caption, builder.toString(),this);
        } else {

            // Without permission, the save is still reported as successful, followed by an error
            // notice about the missing right.
            String successMsg = ResManager.loadKDString("保存成功。", "CalSystemCtrlEditUIPlugin_70", "fi-cal-formplugin", new Object[0]);
            this.getView().showSuccessNotification(successMsg);
            String failMsg = ResManager.loadKDString("无“账簿级参数”的“新增”权限，请联系管理员", "CalSystemCtrlEditUIPlugin_69", "fi-cal-formplugin", new Object[0]);
            this.getView().showErrorNotification(failMsg);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String msg = ResManager.loadKDString("保存成功。", "CalSystemCtrlEditUIPlugin_70", "fi-cal-formplugin",
                new Object[0]);
                this.getView().showSuccessNotification(msg);
    }

    private Set<Object> getNotSetAccountParamsCostAccountIds() {
        // Collects the cost accounts of all entry rows, not only the selected ones, and then
        // removes those that already have a cal_accountparams record. What remains is the set
        // still needing parameters, which is empty when the form has no cost accounts.
        Set<Object> costAccountIds = new HashSet<>(16);
        //遍历分录，获取所有成本账簿
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entry");
        for (DynamicObject entry : entrys){
            DynamicObject costAccount = entry.getDynamicObject("costaccount");
            if (costAccount != null) {
                costAccountIds.add(costAccount.getPkValue());
            }
        }
        //获取已经设置了账簿参数的账簿信息
        DynamicObjectCollection col = QueryServiceHelper.query("cal_accountparams", "costaccount", new QFilter("costaccount", "in", costAccountIds).toArray());
        for (DynamicObject dynamicObject : col) {
            //从所有成本账簿中去除已经设置账簿级参数的
            costAccountIds.remove(dynamicObject.get("costaccount"));
        }
        return costAccountIds;
    }

    /**
     * 结束或反结束初始化后，更新所选行的当前期间并保存
     */
    private void afterInitBalace(boolean isInit) {
        // Locks the start period when initialization ends and unlocks it when reversed. In this
        // file the method is only called with false, after the reverse checks.
        boolean isEnable = !isInit;
        EntryGrid entryGrid = this.getControl("entry");
        int[] indexs = entryGrid.getSelectRows();
        for (int i = 0; i < indexs.length; i++) {
            int rowIndex = indexs[i];
            this.getView().setEnable(isEnable, rowIndex, new String[]{"startperiod"});
            // Ending copies the start period into current period; reversing clears current period.
            if (isInit){
                this.getModel().setValue("currentperiod", this.getModel().getValue("startperiod", rowIndex),rowIndex);
                this.getView().updateView("currentperiod", rowIndex);
            } else {
                this.getModel().setValue("currentperiod", null,rowIndex);
                this.getView().updateView("currentperiod", rowIndex);
            }
        }

        // Saves the whole record through the operation service. The result only has its message
        // hidden and is not checked here.
        OperationResult result = OperationServiceHelper.executeOperate("save", "cal_sysctrlentity",new DynamicObject[]{this.getModel().getDataEntity()},OperateOption.create());
        result.setShowMessage(false);
    }

    /**
     * Single-row counterpart used when ending initialization. It expects initBalanceCheck1 to have
     * already set isenabled, and it saves the record carrying that flag.
     */
    private void afterInitBalace1(boolean isInit,int rowIndex) {
        boolean isEnable = !isInit;
        this.getView().setEnable(isEnable, rowIndex, new String[]{"startperiod"});
        // The old current period is kept so the row can be put back if the save fails.
        Object oldCurrentPeriod = this.getModel().getValue("currentperiod", rowIndex);
        this.getModel().setValue("currentperiod",
                this.getModel().getValue("startperiod", rowIndex), rowIndex);
        this.getView().updateView("currentperiod", rowIndex);
        OperationResult result = OperationServiceHelper.executeOperate("save", "cal_sysctrlentity",new DynamicObject[]{this.getModel().getDataEntity(true)},OperateOption.create());
        // On a failed save, the start period is unlocked again, isenabled is reset to !isInit
        // (false when ending), the old current period is restored, and the failure result is
        // shown.
        if (!result.isSuccess()) {
            this.getView().setEnable(!isEnable, rowIndex, new String[]{"startperiod"});
            this.getModel().setValue("isenabled", !isInit, rowIndex);
            this.getModel().setValue("currentperiod", oldCurrentPeriod, rowIndex);
            this.getView().updateView("currentperiod", rowIndex);
            this.getView().showOperationResult(result);
            return;
        }
        result.setShowMessage(false);
        // Opening data is computed for the cost account only after the save has succeeded.
        DynamicObject costAccount = (DynamicObject)this.getModel().getValue("costaccount",rowIndex);
        //结束初始化时，计算该成本账簿的期初数据
        new FIFOPeriodDataCalculate(costAccount.getLong("id"), new HashSet<>(1)).calBeginData4EndInit();

    }

    private void initBalanceCheck(boolean isInit) {
        // An id of 0 means the record has never been saved, and the operations below need a stored
        // record.
        long id = this.getModel().getDataEntity().getLong("id");
        if(id == 0){
            throw new KDBizException(ResManager.loadKDString("请先保存记录", "CalSystemCtrlEditUIPlugin_4", "fi-cal-formplugin", new Object[0]));
        }
        EntryGrid entryGrid = this.getControl("entry");
        int[] indexs = entryGrid.getSelectRows();
        if(indexs == null || indexs.length == 0){
            return;
        }
        for (int i = 0; i < indexs.length; i++){
            int rowIndex = indexs[i];
            boolean isenabled = this.getModel().getEntryRowEntity("entry", rowIndex).getBoolean("isenabled");
            // Row numbers in the messages are one-based, so the grid's row index 0 is reported as
            // row 1.
            int row = rowIndex+1;
            if(isInit && isenabled){
                String content = String.format(ResManager.loadKDString("第%1$s行记录已经启用,不允许结束初始化", "CalSystemCtrlEditUIPlugin_34", "fi-cal-formplugin", new Object[0]),row);
                throw new KDBizException(content);
            }
            // Reversing needs the row to be enabled; ending needs it not to be.
            if (!isInit && !isenabled){
                String content = String.format(ResManager.loadKDString("第%1$s行记录未启用,不允许反结束初始化", "CalSystemCtrlEditUIPlugin_31", "fi-cal-formplugin", new Object[0]),row);
                throw new KDBizException(content);
            }

            if(isInit){
                DynamicObject startperiod = this.getModel().getEntryRowEntity("entry", rowIndex).getDynamicObject("startperiod");
                if(startperiod == null){
                    String content = String.format(ResManager.loadKDString("第%1$s行记录启用期间为空,不允许结束初始化", "CalSystemCtrlEditUIPlugin_32", "fi-cal-formplugin", new Object[0]),row);
                    throw new KDBizException(content);
                }
            }else if (!isInit){
                DynamicObject startperiod = this.getModel().getEntryRowEntity("entry", rowIndex).getDynamicObject("startperiod");
                DynamicObject currentperiod = this.getModel().getEntryRowEntity("entry", rowIndex).getDynamicObject("currentperiod");
                // Reversing is refused when the current period has moved past the start period,
                // compared by period number. A null current period passes.
                if (currentperiod != null && !startperiod.getString("number").equals(currentperiod.getString("number"))){
                    String content = String.format(ResManager.loadKDString("第%1$s行记录当前期间不是启用期间,不允许反结束初始化", "CalSystemCtrlEditUIPlugin_33", "fi-cal-formplugin", new Object[0]),row);
                    throw new KDBizException(content);
                }
            }
           // 更新是否已启用
            this.getModel().setValue("isenabled", isInit,rowIndex);
        }
    }
    /**
     * Same rules as initBalanceCheck, but applied to a single row index; doBizService and the
     * confirm callback use it for each row before afterInitBalace1.
     */
    private void initBalanceCheck1(boolean isInit,int rowIndex) {
        long id = this.getModel().getDataEntity().getLong("id");
        if(id == 0){
            throw new KDBizException(ResManager.loadKDString("请先保存记录", "CalSystemCtrlEditUIPlugin_4", "fi-cal-formplugin", new Object[0]));
        }
        boolean isenabled = this.getModel().getEntryRowEntity("entry", rowIndex).getBoolean("isenabled");
            int row = rowIndex+1;
            if(isInit && isenabled){
                String content = String.format(ResManager.loadKDString("第%1$s行记录已经启用,不允许结束初始化", "CalSystemCtrlEditUIPlugin_34", "fi-cal-formplugin", new Object[0]),row);
                throw new KDBizException(content);
            }
            if (!isInit && !isenabled){
                String content = String.format(ResManager.loadKDString("第%1$s行记录未启用,不允许反结束初始化", "CalSystemCtrlEditUIPlugin_31", "fi-cal-formplugin", new Object[0]),row);
                throw new KDBizException(content);
            }

            if(isInit){
                DynamicObject startperiod = this.getModel().getEntryRowEntity("entry", rowIndex).getDynamicObject("startperiod");
                if(startperiod == null){
                    String content = String.format(ResManager.loadKDString("第%1$s行记录启用期间为空,不允许结束初始化", "CalSystemCtrlEditUIPlugin_32", "fi-cal-formplugin", new Object[0]),row);
                    throw new KDBizException(content);
                }
            }else if (!isInit){
                DynamicObject startperiod = this.getModel().getEntryRowEntity("entry", rowIndex).getDynamicObject("startperiod");
                DynamicObject currentperiod = this.getModel().getEntryRowEntity("entry", rowIndex).getDynamicObject("currentperiod");
                if (currentperiod != null && !startperiod.getString("number").equals(currentperiod.getString("number"))){
                    String content = String.format(ResManager.loadKDString("第%1$s行记录当前期间不是启用期间,不允许反结束初始化", "CalSystemCtrlEditUIPlugin_33", "fi-cal-formplugin", new Object[0]),row);
                    throw new KDBizException(content);
                }
            }
           // 更新是否已启用
            this.getModel().setValue("isenabled", isInit,rowIndex);
    }

    /**
     * Resyncs the entry rows with the organization's enabled cost accounts. Example: accounts 1, 2
     * and 3 are enabled and the saved rows hold 2 and 4; the row for 4 is deleted and new rows are
     * added for 1 and 3.
     */
    private void sysAccount() {
        String orgID = getCalOrgID();
        DynamicObjectCollection coll = getCostAccount(orgID);

        Map<String, String> accountMap = new HashMap<>(16);
        Set<String> accountSet = new HashSet<>(16);
        for (int i = 0; i < coll.size(); i++){
            DynamicObject info = coll.get(i);
            // Maps each cost account id to its costing policy id, so newly added rows can get
            // their policy.
            accountMap.put(info.get("id").toString(), info.get("calpolicy.id").toString());
            accountSet.add(info.get("id").toString());
        }

        Object infoID = this.getModel().getDataEntity().getPkValue();
        // Reads the rows of the saved record from the database, not from the model. Without a
        // saved record, nothing changes.
        DynamicObject Info = BusinessDataServiceHelper.loadSingle("cal_sysctrlentity", "id,entry.costaccount,entry.startperiod,entry.currentperiod",
                new QFilter[] {new QFilter("id", "=", infoID)});
        if (Info == null){
            return;
        }
        List<Object> removeList = new ArrayList<>();

        DynamicObjectCollection entrys = Info.getDynamicObjectCollection("entry");
        for (int j = 0; j < entrys.size(); j++){
            DynamicObject entry = entrys.get(j);
            // A row whose cost account is missing or no longer enabled is queued for deletion by
            // its position in the saved record, and that position is then used as the model row
            // index.
            if(entry.get("costaccount") == null || entry.get("costaccount.id") == null){
                removeList.add(j);
            } else {
                Object accountID = entry.get("costaccount.id").toString();
                if(!accountSet.contains(accountID.toString())){
                    removeList.add(j);
                }else {
                    // Removing accounts that already have a row leaves accountSet holding only the
                    // accounts that still need a new row.
                    accountSet.remove(accountID);
                }
            }

        }

        //删除成本账簿已不存在的行
        int[] delIndxe = new int[removeList.size()];
        for (int i = 0; i < delIndxe.length; i++){
            delIndxe[i] = (Integer)removeList.get(i);
        }

        this.getModel().deleteEntryRows("entry",delIndxe);

        Iterator<String> iterator = accountSet.iterator();
        //添加新的成本账簿行
        while (iterator.hasNext()){
            String id = iterator.next();
            int rowIndex = this.getModel().createNewEntryRow("entry");
            
            this.getModel().setValue("costaccount", id, rowIndex);
            this.getModel().setValue("calpolicy", accountMap.get(id), rowIndex);
        }
        // The synaccount button is disabled after one sync.
        this.getView().setEnable(Boolean.FALSE, new String[]{"synaccount"});
    }

    /**
     * Fills a new record with one row per cost account. With an empty collection no rows are
     * created; otherwise all rows are created in one batch and then given their cost account and
     * costing policy.
     */
    private void addEntrys(DynamicObjectCollection costAccountColl) {
        IDataModel model = this.getModel();

        int costAccountCount = costAccountColl.size();
        if (costAccountCount == 0) {
            return;
        }
        int[] entryRows = model.batchCreateNewEntryRow("entry", costAccountCount);
        for (int i = 0; i < costAccountCount; i++){
            DynamicObject costAccountInfo = costAccountColl.get(i);
            model.setValue("costaccount", costAccountInfo.get("id"), entryRows[i]);
            model.setValue("calpolicy", costAccountInfo.get("calpolicy.id"), entryRows[i]);
        }
    }

    private DynamicObjectCollection getCostAccount(String orgID) {
        // Only cost accounts of the organization whose enable field equals "1" are returned, with
        // their costing policy id.
        QFilter qs = new QFilter("calorg.id", "=", Long.valueOf(orgID));
        qs.and(new QFilter("enable", "=", "1"));
        return QueryServiceHelper.query("cal_bd_costaccount", "id,calpolicy.id", new QFilter[]{qs});
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {

        int rowIndex = event.getRow();
        String sourceID = event.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        if ("startperiod".equals(sourceID)) {
            DynamicObject calpolicy =
                    this.getModel().getEntryRowEntity("entry", rowIndex).getDynamicObject("calpolicy");

            // Without a costing policy on the row, the lookup opens unfiltered; otherwise it lists
            // only periods of the policy's period type.
            if (calpolicy == null) {
                return;
            } else {
                Object periodTypeID = calpolicy.get("periodtype.id");
                QFilter qf = new QFilter("periodtype", "=", periodTypeID);
                showParameter.getListFilterParameter().setFilter(qf);
            }
        }
    }


    /**
     * 条件六校验：按组织+物料汇总库存余额表与核算余额表在启用期间的期初数量，
     * 参数为"C"且存在差异时不允许结束初始化。
     */

    private void conditionSix(Long costAccountId,Long orgId, String endcalinvcheck,String costAccountName,DynamicObject startPeriodDynamic) {
        // Asks the inventory service which balance model is active, because that decides the
        // entity and field the inventory quantities come from.
        boolean isNewPeriodInvBal =  (Boolean) DispatchServiceHelper.invokeBizService("scmc", "im",
                "InvBalanceService", "isNewPeriodBal", new Object[0]);
        boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
        int periodNumber = 0;
        if (startPeriodDynamic != null){
            Long startPeriodId = startPeriodDynamic.getLong("id");
            DynamicObject peirod = BusinessDataServiceHelper.loadSingle("bd_period", "periodyear,periodnumber,begindate,enddate",
                    new QFilter("id", "=", startPeriodId).toArray());

            // The start period is encoded as year times 100 plus period number, for example year
            // 10, period 3 gives 1003. Without a start period it stays 0.
            periodNumber = peirod.getInt("periodyear") * 100 + peirod.getInt("periodnumber");
        }
        // A null list of storage organizations is replaced by an empty one, so the "in" filters
        // still get a list.
        List<Long> invOrgIds = OrgHelper.getStorageOrgUnitByCalOrg(orgId);
        invOrgIds = invOrgIds == null ? new ArrayList<>(0) : invOrgIds;

        List<Long> ownerIds = Arrays.asList(AccountingSysHelper.getOwners(costAccountId));

        List<OrmInput> allBillIOs = new ArrayList<>();

        //收发余额表期初数量
        OrmInput invBgnQtyDataSet = getInvBgnQtyDataSet(invOrgIds, periodNumber, isNewPeriodInvBal, ownerIds);
        allBillIOs.add(invBgnQtyDataSet);

        //核算余额表初始化阶段期初数量
        if (!isNewBalance){
            OrmInput calBalDataSet = getCalBalDataSet(invOrgIds, costAccountId, periodNumber, isNewBalance, ownerIds);
            allBillIOs.add(calBalDataSet);
        }

        Algo algo = Algo.create(this.getClass().getName());
        DataSet unionDataSet = algo.createDataSet(allBillIOs.toArray(new OrmInput[allBillIOs.size()]));

        // Both sides are forced to the same column types, so the union and the subtraction line
        // up.
        unionDataSet.getRowMeta().getField("calqty").setDataType(DataType.BigDecimalType);
        unionDataSet.getRowMeta().getField("invqty").setDataType(DataType.BigDecimalType);
        unionDataSet.getRowMeta().getField("costaccount").setDataType(DataType.LongType);


        if (isNewBalance) {
            //(新)供应链核算余额表初始化阶段期初数量
            DataSet newCalBgnDs = getNewCalBgnDs(invOrgIds, costAccountId, periodNumber, ownerIds);
            newCalBgnDs.getRowMeta().getField("calqty").setDataType(DataType.BigDecimalType);
            newCalBgnDs.getRowMeta().getField("invqty").setDataType(DataType.BigDecimalType);
            newCalBgnDs.getRowMeta().getField("costaccount").setDataType(DataType.LongType);
            unionDataSet = unionDataSet.union(newCalBgnDs);
        }

        // Totals each organization and material as costing minus inventory quantity and keeps only
        // non-zero totals. For example, inventory 10 and costing 8 give -2, which counts as a
        // mismatch.
        DataSet ediffqty = unionDataSet.groupBy(new String[] {"org","material"})
                .sum("calqty - invqty", "ediffqty")
                .finish().filter("ediffqty <> 0");


        // A mismatch blocks ending initialization only when endcalinvcheck is "C"; for any other
        // value, differences are allowed.
        if(!ediffqty.isEmpty()&& !StringUtils.isEmpty(endcalinvcheck) && "C".equals(endcalinvcheck)){
            String errorMsg = MessageFormat.format(ResManager.loadKDString("账簿{0} 库存与核算的期初数量不一致，请查看库存与核算对数报表", "CalSystemCtrlEditUIPlugin_72", "fi-cal-formplugin", new Object[0]), costAccountName);
            throw new KDBizException(errorMsg);
        }
    }




    /**
     *  (新)供应链核算余额表的期初数量，用于与库存对数
     */

    protected DataSet getNewCalBgnDs(List<Long> invOrgIds, Long costAccount, int periodNumber, List<Long> ownerIds) {

        // Balance rows whose period range covers the start period, starting before it and ending
        // at or after it, carry the opening quantity, here limited to the given storage
        // organizations, owners and cost account.
        QFilter filter = new QFilter("storageorgunit", "in", invOrgIds);
        filter.and(new QFilter("owner", "in", ownerIds));

        QFilter periodf = new QFilter("period", "<", periodNumber);
        periodf.and(new QFilter("endperiod", ">=", periodNumber));

        filter.and(periodf);
        filter.and(new QFilter("costaccount", "=", costAccount));

        String dimStr = CalBalanceModelHelper.getDimFields(false);
        String selects = dimStr + ",material.number,baseqty_bal,baseunit";

        DataSet calBalDs = QueryServiceHelper.queryDataSet(this.getClass().getName() + "getCalBgnDs",
                "cal_bal", selects, new QFilter[] { filter }, null);

        // Groups on the dimension fields plus base unit and storage organization and takes the
        // maximum balance per group. The result is then shaped into the org, material, invqty,
        // calqty and costaccount columns shared by the other inputs.
        List<String> groupDims = new ArrayList<>(Arrays.asList(dimStr.split(",")));
        groupDims.add("baseunit");
        groupDims.add("storageorgunit");

        String selectFields = "storageorgunit as org, material,0 as invqty,baseqty_bal as calqty,costaccount";
        calBalDs = calBalDs.groupBy(groupDims.toArray(new String[0])).max("baseqty_bal").finish().select(selectFields);

        return calBalDs;
    }

    /**
     * 获取期初数量
     */

    protected OrmInput getInvBgnQtyDataSet(List<Long> invOrgIds, int periodNumber, boolean isNewPeriodBal,
                                           List<Long> ownerIds) {
        // Uses the same columns as the costing side, with zero costing quantity and cost account,
        // so rows from both sources can be summed together.
        String selectFields = getInvBalanceSelector(isNewPeriodBal);

        String entityName;

        QFilter filter;
        filter = new QFilter("org", "in", invOrgIds);
        filter.and(new QFilter("ownertype", "=", "bos_org"));
        filter.and(new QFilter("owner", "in", ownerIds));

        // Same period-range rule as on the costing side, applied to inventory balances of
        // organization owners within the given organizations and owners.
        QFilter periodf = new QFilter("period", "<", periodNumber);
        periodf.and(new QFilter("endperiod", ">=", periodNumber));

        filter.and(periodf);

        // The older inventory entity im_invbalance is limited to balance type "2"; the newer
        // im_cal_periodbalance has no such filter.
        if (!isNewPeriodBal) {
            filter.and(new QFilter("balancetype", "=", "2"));
        }

        entityName = "im_invbalance";

        if (isNewPeriodBal) {
            entityName = "im_cal_periodbalance";
        }

        OrmInput billIO = new OrmInput(this.getClass().getName() + "getInvBalanceDataSet", entityName, selectFields,
                new QFilter[] { filter });

        return billIO;
    }

    private String getInvBalanceSelector(boolean isNewPeriodBal) {

        StringBuilder sb = new StringBuilder();
        sb.append("org,");
        sb.append("material,");

        // The inventory quantity comes from baseqty_bal in the newer model and from endbaseqty in
        // the older one; the other two columns are zero placeholders.
        if (isNewPeriodBal) {
            sb.append("baseqty_bal as invqty, 0 as calqty, 0L as costaccount");
        } else {
            sb.append("endbaseqty as invqty, 0 as calqty, 0L as costaccount");
        }

        return sb.toString();
    }

    /**
     * 核算余额表初始化阶段期初数量
     */
    protected OrmInput getCalBalDataSet(List<Long> invOrgIds, Long costAccount, int periodNumber,boolean isNewCalBal,
                                        List<Long> ownerIds) {
        QFilter filter = new QFilter("storageorgunit", "in", invOrgIds);
        filter.and("costaccount", "=", costAccount);
        filter.and(new QFilter("owner", "in", ownerIds));
        filter.and("period", "<", periodNumber);
        filter.and("endperiod", ">=", periodNumber);

        // Costing rows carry zero inventory quantity; calqty comes from baseqty_bal in cal_bal or
        // from periodendqty in cal_balance. This file calls the method only with false.
        String curField = "storageorgunit as org, material,0 as invqty ";
        String balTableName;
        if (isNewCalBal) {
            balTableName = "cal_bal";
            curField = curField + ",baseqty_bal as calqty,costaccount";
        } else {
            balTableName = "cal_balance";
            curField = curField + ",periodendqty as calqty,costaccount";
        }

        // Builds the row meta with BigDecimal quantity types, so this input matches the inventory
        // input inside the same Algo data set.
        RowMeta rowMeta = ORM.create().createRowMeta(balTableName, curField);

        rowMeta.getField("invqty").setDataType(DataType.BigDecimalType);
        rowMeta.getField("calqty").setDataType(DataType.BigDecimalType);

        OrmInput billIO =
                new OrmInput(this.getClass().getName(), balTableName, curField, new QFilter[] { filter }, rowMeta);

        return billIO;
    }

}
