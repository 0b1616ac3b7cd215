/*
 * Sets one start period for a batch of cost accounts, grouping them by their calculation
 * organisations and writing the result into cal_sysctrlentity heads and t_cal_systemctrlentry
 * rows. The parent form passes in a list of cost account ids through its custom show parameters.
 * As the user picks organisations, a period type and a start period, the plugin narrows that list
 * in three page-cache slots: the first snapshot, the working set and the stored period type. Each
 * F7 lookup filters its list from those slots. On saveorupdate it drops accounts that already hold
 * costing or balance data, locks existing settings through DataMutex, inserts or updates entries,
 * logs the outcome and returns success and failure id lists to the parent before closing. Most
 * helpers change the id sets they receive in place, so the order of calls decides which accounts
 * remain.
 */
package kd.fi.cal.formplugin.setting;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DbInput;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.control.Button;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.IDGenerator;
import kd.fi.cal.common.util.CommonUtils;

/**
 * Acts both as the form plugin and as the BeforeF7SelectListener it registers on its own F7
 * fields, so every filtered lookup arrives in beforeF7Select.
 */
public class CalSystemCtrlBatchSetShowPlugin extends AbstractFormPlugin implements BeforeF7SelectListener{

    private static final Log logger = LogFactory.getLog(CalSystemCtrlBatchSetShowPlugin.class);
    /**
     * Key shared with CalSystemCtrlHelper: it is read from the form's custom show parameters and
     * also names the page-cache slot holding the first received list of candidate cost accounts,
     * minus those already initialized.
     */
    private static String PAGE_PARAM_FIRST_SNAPSHOT = CalSystemCtrlHelper.PAGE_PARAM_FIRST_SNAPSHOT;
    /**
     * Page-cache slot for the working set of cost account ids. It is rewritten whenever orgs,
     * period type or validation narrow the set, and the save reads it.
     */
    private static String PAGE_PARAM_COSTACCOUNT = CalSystemCtrlHelper.PAGE_PARAM_COSTACCOUNT;
    /**
     * Page-cache slot holding the chosen period type id. Its absence is how
     * periodTypeChangeAffectCalorg and calOrgBeforeSelect tell that no period type has been
     * applied yet.
     */
    private static String PAGE_PARAM_INIT_PERIOD_TYPE = CalSystemCtrlHelper.PAGE_PARAM_INIT_PERIOD_TYPE;

    @Override
    public void registerListener(EventObject e) {
        // Only these three F7 fields get filtered lookups, and beforeF7Select dispatches by the
        // same three names.
        addF7Listener(this, "mulcalorg", "periodtype", "startperiod");
    }

    /**
     * 添加过滤监听
     * @param form
     * @param f7Name
     */
    public void addF7Listener(BeforeF7SelectListener form, String... f7Name){
        BasedataEdit f7 = null;
        for(int i = 0,len = f7Name.length;i < len; i++){
            f7 = (BasedataEdit)getControl(f7Name[i]);
            // A name with no matching control on the form is skipped instead of failing.
            if(f7 != null){
                f7.addBeforeF7SelectListener(form);
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Null here means the form was opened without custom params; a missing key gives an empty
        // set instead.
        Set<Long> costAccountIds = getCostAccountFromShowFormCache(PAGE_PARAM_FIRST_SNAPSHOT);
        if (costAccountIds != null && !costAccountIds.isEmpty()){
            //过滤掉已经初始化的账簿
            filterHasInitCostAccount(costAccountIds);
        }
        //根据账簿获取核算组织
        Map<Long, Set<Long>> orgAndCostAccounts = getOrgAndCostAccountByCosAccId(costAccountIds);
        // When costAccountIds is null or empty, the helper returns an empty map, so orgIds is
        // empty and the prefill below does not run.
        Set<Long> orgIds = orgAndCostAccounts.keySet();
        boolean selected = getSelectedOrNot("selected_or_not");
        // Orgs are prefilled only when the caller passed selected_or_not as true and at least one
        // uninitialized account remains. Both cache slots start with the same set, so the F7
        // filters and the period-type default read the same accounts.
        if (selected && !orgIds.isEmpty()){
            //设置账簿
            String param = SerializationUtils.toJsonString(costAccountIds);
            getPageCache().put(PAGE_PARAM_FIRST_SNAPSHOT, param);
            getPageCache().put(PAGE_PARAM_COSTACCOUNT,param);
            getModel().setValue("mulcalorg",orgIds.toArray());
            // The argument is ignored. The call clears the period type and then defaults it from
            // the cached accounts of the orgs just set.
            periodTypeDefaultValue(null);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        if ("mulcalorg".equals(key)){
            calOrgBeforeSelect(e);
        }else if ("periodtype".equals(key)){
            periodTypeBeforeSelect(e);
        }else if ("startperiod".equals(key)){
            startPeriodBeforeSelect(e);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if ("mulcalorg".equals(key)){
            // Every org change resets the period type to a default derived from the accounts of
            // the new orgs.
            periodTypeDefaultValue(e);
        }else if ("periodtype".equals(key)){
            //期间类型更新给对应核算组织，刷新期初
            periodTypeChangeAffectCalorg(e);
        }else if ("startperiod".equals(key)){
            // Only rejects a start period chosen before any period type; see startPeriodChanged.
            startPeriodChanged(e);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        //点击保存
        if ("saveorupdate".equals(operateKey)){
            // This is the working set as last narrowed in the page cache. A missing entry gives an
            // empty set, which validateHasCalData rejects.
            Set<Long> costAccountIds = getCostAccountFromCache(PAGE_PARAM_COSTACCOUNT);
            boolean legal = validateHasCalData(costAccountIds);
            // Returns with no message, log or close when orgs, period type, start period or
            // accounts are missing.
            if(!legal){
                return;
            }
            // validateIllegal fills this with the accounts that pass the period-type filter,
            // before accounts holding data are removed. Its difference from costAccountIds later
            // becomes the failure list.
            Set<Long> totalCostAccountIds = new HashSet<>(16);
            String errorMsg = null;
            // try-with-resources closes the DataMutex. An IOException from the block or from
            // closing is rethrown as KDException; any other exception is logged and turned into an
            // error message.
            try(DataMutex dataMutex = DataMutex.create()){
                // validateIllegal shrinks costAccountIds in place to the accounts that may be
                // written and only reports the rest. The save below still runs for the remaining
                // accounts even when a message comes back.
                errorMsg = validateIllegal(costAccountIds,totalCostAccountIds);
                List<Map<String, Object>> releaseParamList = new ArrayList<>();
                // saveOrUpdatePeriod adds one release parameter to releaseParamList for each
                // setting row it locked, so the same list is released right after.
                saveOrUpdatePeriod(dataMutex,costAccountIds,releaseParamList);
                dataMutex.batchRelease(releaseParamList);
            } catch (IOException exception){
                String pre = ResManager.loadKDString("释放数据对象互斥锁出错%1$s",
                        "CalSystemCtrlEditUIPlugin_40","fi-cal-formplugin",new Object[0]);
                String content = String.format(pre, ExceptionUtils.getExceptionStackTraceMessage(exception));
                // The stack trace text fills the resource message, and the original exception is
                // kept as the cause.
                throw new KDException(exception, new ErrorCode("MUTEX_REQUIRE_ERROR",content),new Object[0]);
            } catch (Exception ex){
                logger.error("CalSystemCtrlBatchSetShowPlugin-error:", ex);
                errorMsg = ex.toString();
                // On any other failure every account counts as failed. All accounts move to
                // totalCostAccountIds and the success set is emptied, so confirm_success is empty
                // and confirm_fail lists them all.
                totalCostAccountIds.addAll(costAccountIds);
                costAccountIds.clear();
            } finally {
                CalSystemCtrlHelper calSystemCtrlHelper = new CalSystemCtrlHelper();
                // This runs in finally so both outcomes can report accounts that still lack a
                // cal_accountparams record. After a generic failure costAccountIds is empty, so
                // this set is empty too.
                Set<Long> notSetAccountParamsIds = getNotSetAccountParams(costAccountIds);
                //设置失败
                if(!StringUtils.isEmpty(errorMsg)){
                    calSystemCtrlHelper.addSystemLog("cal_sysctrlentity",
                            ResManager.loadKDString("批量设置","CalSystemCtrlEditUIPlugin_58",
                                    "fi-cal-formplugin", new Object[0]), errorMsg);
                    //存在未设置账簿级参数的账簿
                    if (!notSetAccountParamsIds.isEmpty()){
                        Set<String> costAccountNames = getCostAccountNames(new HashSet<>(notSetAccountParamsIds));
                        String msg = ResManager.loadKDString("\r\n账簿：%1$S没有设置账簿级参数，请在结束初始化前到存货核算->核算配置->账簿级参数进行维护。"
                                ,"CalSystemCtrlBatchSetShowPlugin_0","fi-cal-formplugin", new Object[0]);
                        // The placeholder receives the names of those accounts joined by commas.
                        msg = String.format(msg,String.join(",",costAccountNames));
                        errorMsg += msg;
                    }
                    Map<String, Object> returnMap = new HashMap<>(16);
                    returnMap.put("cal_calperiod_errmsg",errorMsg);
                    returnMap.put("confirm_success", new ArrayList<>(costAccountIds));
                    // confirm_fail holds the accounts that passed the period-type filter but were
                    // dropped later. Example: total {A,B,C} where B has cost records, so success
                    // is {A,C} and fail is {B}.
                    totalCostAccountIds.removeAll(costAccountIds);
                    returnMap.put("confirm_fail", new ArrayList<>(totalCostAccountIds));
                    getView().returnDataToParent(returnMap);
                }else {
                    //设置成功但存在未设置账簿级参数的账簿时需更新列表
                    if(!notSetAccountParamsIds.isEmpty()){
                        // Only the success list is returned here, without an error message.
                        Map<String, Object> returnMap = new HashMap<>(16);
                        returnMap.put("confirm_success", new ArrayList<>(costAccountIds));
                        getView().returnDataToParent(returnMap);
                    }
                    calSystemCtrlHelper.addSystemLog("cal_sysctrlentity",
                            ResManager.loadKDString("批量设置","CalSystemCtrlEditUIPlugin_58",
                                    "fi-cal-formplugin", new Object[0]),
                            ResManager.loadKDString("批量设置成功","CalSystemCtrlEditUIPlugin_59",
                                    "fi-cal-formplugin", new Object[0]));
                }
                // This runs in finally, so the form closes in every outcome, including after a
                // KDException is thrown.
                getView().close();
            }
        }
    }

    /**
     * Returns a set, so duplicate names collapse, and ids with no cal_bd_costaccount row
     * contribute nothing.
     */
    private Set<String> getCostAccountNames(Set<Long> costAccountIds) {
        QFilter filter = new QFilter("id", "in", costAccountIds);
        DynamicObjectCollection costAccounts = QueryServiceHelper.query("cal_bd_costaccount", "name", filter.toArray());
        Set<String> costAccountNames = new HashSet<>(16);
        for (DynamicObject costAccount : costAccounts){
            costAccountNames.add(costAccount.getString("name"));
        }
        return costAccountNames;
    }

    private Set<Long> getNotSetAccountParams(Set<Long> costAccountIds) {
        // Works on a copy, so the caller's success set is untouched. The result is the ids that
        // have no cal_accountparams row.
        costAccountIds = new HashSet<>(costAccountIds);
        DynamicObjectCollection infos = QueryServiceHelper.query("cal_accountparams", "costaccount",
                new QFilter("costaccount", "in", costAccountIds).toArray());
        for(DynamicObject info : infos){
            costAccountIds.remove(info.getLong("costaccount"));
        }
        return costAccountIds;
    }

    /**
     * Narrows costAccountIds in place to the accounts that may be written, stores that set in the
     * COSTACCOUNT cache, and returns the reasons for dropped accounts separated by CRLF, or null
     * if there are none. totalCostAccountIds receives the accounts left after the period-type
     * filter. A non-null period type is required, which validateHasCalData has already checked.
     */
    private String validateIllegal(Set<Long> costAccountIds,Set<Long> totalCostAccountIds){

        //过滤正确的核算组织（有可用账簿，且具有申请的启用期间）
        DynamicObjectCollection mulcalorg = (DynamicObjectCollection)getModel().getValue("mulcalorg");
        DynamicObject periodtype = (DynamicObject)getModel().getValue("periodtype");
        DynamicObject startPeriodDynamic = (DynamicObject)getModel().getValue("startperiod");
        // A missing start period becomes 0, and the comparison loop below treats 0 as no match.
        Long startPeriod = startPeriodDynamic == null ? 0L : startPeriodDynamic.getLong("id");

        //根据核算组织获取符合要求的成本账簿
        Set<Long> suitableOrgIds = getLegalOrgAndCostAccount(periodtype, costAccountIds);
        totalCostAccountIds.addAll(costAccountIds);
        //过滤合法的核算组织
        DynamicObjectCollection legalSelectedOrg = new DynamicObjectCollection();
        for (DynamicObject calOrg : mulcalorg){
            long id = calOrg.getDynamicObject("fbasedataid").getLong("id");
            if (suitableOrgIds.contains(id)){
                legalSelectedOrg.add(calOrg);
            }
        }
        // If none of the selected orgs qualifies, the org field is cleared on the model.
        if (legalSelectedOrg.isEmpty()){
            getModel().setValue("mulcalorg",null);
        }
        //获取更新后的核算组织
        Set<Long> selectedOrgIds = new HashSet<>(16);
        for (DynamicObject calOrg : mulcalorg){
            selectedOrgIds.add(calOrg.getDynamicObject("fbasedataid").getLong("id"));
        }

        Set<Long> noChangeCostAccountIds = new HashSet<>(16);
        // 过滤启用期间没有发生变化的账簿
        QFilter orgFilter = new QFilter("org", "in", selectedOrgIds);
        QFilter costAccountFilter = new QFilter("entry.costaccount", "in", costAccountIds);
        // Each row is one entry of an existing setting for these orgs and accounts. An account
        // whose stored start period equals the chosen one counts as unchanged. Example: chosen
        // period id 501 and stored 501 for account 7 makes 7 unchanged, while a stored or chosen 0
        // never matches.
        List<DynamicObject> periodSettings = QueryServiceHelper.query("cal_sysctrlentity", "entry.costaccount,entry.startperiod",
                new QFilter[]{orgFilter, costAccountFilter}, null);
        for (DynamicObject periodSetting : periodSettings){
            Long startperiod = periodSetting.getLong("entry.startperiod");
            Long costaccount = periodSetting.getLong("entry.costaccount");
            if (startPeriod == null || startPeriod == 0L || startperiod == null || startperiod == 0L){
                continue;
            }
            if (startPeriod.equals(startperiod)){
                noChangeCostAccountIds.add(costaccount);
            }
        }

        String errInfo = null;
        // The three checks run in this order, and each removes the accounts it finds from
        // costAccountIds. An account is flagged only by the first check that finds it, and the
        // later checks never see it.
        Set<Long> illegalCostAccountIdsForCalData = hasNoCalData(costAccountIds,selectedOrgIds);
        // Balance rows are read from t_cal_bal or t_cal_balance, depending on what
        // CalBalanceModelHelper.isNewBalance reports.
        String balanceTable = CalBalanceModelHelper.isNewBalance() ? "t_cal_bal" : "t_cal_balance";
        Set<Long> illegalCostAccountIdsForBalanceInOut = hasCalBalanceDataInOut(costAccountIds,selectedOrgIds,balanceTable);
        Set<Long> illegalCostAccountIdsForBalanceInit = hasCalBalanceDataInit(costAccountIds,selectedOrgIds,balanceTable);
        Map<Long,String> idAndName = new HashMap<>(16);
        if ((!illegalCostAccountIdsForCalData.isEmpty()) || !illegalCostAccountIdsForBalanceInOut.isEmpty() ||
                !illegalCostAccountIdsForBalanceInit.isEmpty()){
            // Unchanged accounts are taken out of every flagged set, so keeping the same start
            // period never raises one of these errors.
            if (!illegalCostAccountIdsForCalData.isEmpty() && !noChangeCostAccountIds.isEmpty()){
                illegalCostAccountIdsForCalData.removeAll(noChangeCostAccountIds);
            }
            if (!illegalCostAccountIdsForBalanceInOut.isEmpty() && !noChangeCostAccountIds.isEmpty()){
                illegalCostAccountIdsForBalanceInOut.removeAll(noChangeCostAccountIds);
            }
            if (!illegalCostAccountIdsForBalanceInit.isEmpty() && !noChangeCostAccountIds.isEmpty()){
                illegalCostAccountIdsForBalanceInit.removeAll(noChangeCostAccountIds);
            }
            // All flagged accounts are merged into the first set so their names can be loaded into
            // idAndName with a single query.
            illegalCostAccountIdsForCalData.addAll(illegalCostAccountIdsForBalanceInOut);
            illegalCostAccountIdsForCalData.addAll(illegalCostAccountIdsForBalanceInit);

            DynamicObjectCollection costAccounts = QueryServiceHelper.query("cal_bd_costaccount", "id,name",
                    new QFilter[]{new QFilter("id", "in", illegalCostAccountIdsForCalData)});
            for (DynamicObject costAccount : costAccounts){
                long id = costAccount.getLong("id");
                String name = costAccount.getString("name");
                idAndName.put(id,name);
            }

        }
        StringBuilder sb = new StringBuilder();
        if (!illegalCostAccountIdsForCalData.isEmpty()) {
            for (Long illegalOrgId : illegalCostAccountIdsForCalData) {
                String warn = ResManager.loadKDString("账簿 ：%1$s，已发生核算数据，不允许重新设置启用期间"
                        ,"CalSystemCtrlEditUIPlugin_39","fi-cal-formplugin",new Object[0]);
                // Each flagged account gets its own line, with its name taken from idAndName.
                sb.append(String.format(warn,idAndName.get(illegalOrgId))).append("\r\n");
            }
        }
        if (!illegalCostAccountIdsForBalanceInOut.isEmpty()){
            for (Long illegalOrgId : illegalCostAccountIdsForBalanceInOut) {
                String warn = ResManager.loadKDString("账簿 ：%1$s，在核算余额表存在收发数据，无法修改启用期间"
                        ,"CalSystemCtrlEditUIPlugin_50","fi-cal-formplugin",new Object[0]);
                sb.append(String.format(warn,idAndName.get(illegalOrgId))).append("\r\n");
            }
        }
        if (!illegalCostAccountIdsForBalanceInit.isEmpty()){
            for (Long illegalOrgId : illegalCostAccountIdsForBalanceInit) {
                String warn = ResManager.loadKDString("账簿 ：%1$s，在核算余额表存在初始化数据，请先删除再修改启用期间"
                        ,"CalSystemCtrlEditUIPlugin_51","fi-cal-formplugin",new Object[0]);
                sb.append(String.format(warn,idAndName.get(illegalOrgId))).append("\r\n");
            }
        }

        if (sb.length() != 0) {
            // Drops the trailing two-character CRLF left after the last message.
            errInfo = sb.substring(0,sb.length() - 2);
        }

        if (!noChangeCostAccountIds.isEmpty()){
            // Unchanged accounts rejoin the set after the checks removed them, so their entries
            // are still written, as updates to the same start period.
            costAccountIds.addAll(noChangeCostAccountIds);
        }
        String param = SerializationUtils.toJsonString(costAccountIds);
        // The narrowed set becomes the working set in the cache as well as in the caller's
        // variable.
        getPageCache().put(PAGE_PARAM_COSTACCOUNT,param);

        return errInfo;

    }

    /**
     * 启用期间改变事件
     * @param e
     */
    private void startPeriodChanged(PropertyChangedArgs e) {
        // Only the first change entry is read.
        ChangeData[] changeSet = e.getChangeSet();
        DynamicObject oldObject = (DynamicObject)changeSet[0].getOldValue();
        DynamicObject newObject = (DynamicObject) changeSet[0].getNewValue();
        Object periodtype = getModel().getValue("periodtype");
        // A start period picked while no period type is set is refused: a tip is shown and the
        // value is cleared.
        if (periodtype == null && oldObject == null){
            getView().showTipNotification(ResManager.loadKDString("请先录入期间类型","CalSystemCtrlEditUIPlugin_48","fi-cal-formplugin", new Object[0]));
            getModel().setValue("startperiod",null);
            return;
        }
        if (newObject == null){
            return;
        }
    }

    /**
     * 校验是否录入核算组织，期间类型，启用期间，帐簿
     * @param costAccountIds
     */
    private boolean validateHasCalData(Set<Long> costAccountIds)  {
        // Returns true only when orgs, period type, start period and a non-empty account set are
        // all present. No data is queried here.
        DynamicObjectCollection mulcalorg = (DynamicObjectCollection)getModel().getValue("mulcalorg");
        DynamicObject periodtype = (DynamicObject)getModel().getValue("periodtype");
        DynamicObject startperiod = (DynamicObject)getModel().getValue("startperiod");
        if (mulcalorg == null || mulcalorg.isEmpty()){
            return false;
        }
        if(periodtype == null){
            return false;
        }
        if (startperiod == null){
            return false;
        }
        if (costAccountIds == null || costAccountIds.isEmpty()){
            return false;
        }
        return true;
    }

    /**
     * 获取页面缓存账簿
     * @param key
     * @return
     */
    private Set<Long> getCostAccountFromShowFormCache(String key) {
        // Reads the ids from the form's custom show parameters, not the page cache. It returns
        // null when there are no custom params and an empty set when the key is absent.
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        if(customParams == null) {
            return null;
        }
        // The value is parsed as a JSON list of longs and copied into a set, which also drops
        // duplicates.
        List<?> cur = customParams.get(key) != null ?
                SerializationUtils.fromJsonStringToList(customParams.get(key).toString(), long.class) : new ArrayList<>(16);
        Set<Long> costAccountIds = new HashSet<>(16);
        for (Object o : cur) {
            costAccountIds.add((Long) o);
        }
        return costAccountIds;
    }

    /**
     * 根据传入的key获取传入参数是否设置账簿级别的参数(标志)
     * @param key
     * @return
     */
    private boolean getSelectedOrNot(String key) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        if(customParams == null) {
            return false;
        }
        // An absent key defaults to false; a present value is cast to boolean.
        boolean selectedOrNot = customParams.get(key) == null ? false : (boolean) customParams.get(key);
        return selectedOrNot;
    }

    /**
     *  根据传入的key获取缓存账簿
     * @param key
     * @return
     */
    private Set<Long> getCostAccountFromCache(String key) {

        // Only the FIRST_SNAPSHOT and COSTACCOUNT keys are read. Any other key, a missing entry or
        // an empty entry yields an empty set, never null.
        Set<Long> costAccountIds = new HashSet<>(16);
        if (PAGE_PARAM_FIRST_SNAPSHOT.equals(key)){
            String param = getPageCache().get(PAGE_PARAM_FIRST_SNAPSHOT);
            if(!StringUtils.isEmpty(param)){
                List<?> ids = SerializationUtils.fromJsonStringToList(param, long.class);
                for (Object costAccountId : ids) {
                    costAccountIds.add((Long)costAccountId);
                }
            }
        }else if (PAGE_PARAM_COSTACCOUNT.equals(key)){
            String param = getPageCache().get(PAGE_PARAM_COSTACCOUNT);
            if(!StringUtils.isEmpty(param)){
                List<?> ids = SerializationUtils.fromJsonStringToList(param, long.class);
                for (Object costAccountId : ids) {
                    costAccountIds.add((Long)costAccountId);
                }
            }
        }
        return costAccountIds;
    }

    /**
     * 保存启用期间初始化账簿信息
     * @param dataMutex
     * @param curCostAccountIds
     * @param releaseParamList
     */
    private void saveOrUpdatePeriod(DataMutex dataMutex, Set<Long> curCostAccountIds, List<Map<String, Object>> releaseParamList) {
        // Needs a non-null period type and start period, which validateHasCalData ensured before
        // this runs.
        DynamicObjectCollection mulcalorg = (DynamicObjectCollection)getModel().getValue("mulcalorg");
        DynamicObject periodtype = (DynamicObject)getModel().getValue("periodtype");
        DynamicObject startperiod = (DynamicObject)getModel().getValue("startperiod");

        //过滤正确的核算组织（有可用账簿，且具有申请的启用期间）
        DynamicObjectCollection legalSelectedOrg = new DynamicObjectCollection();
        // Runs again on the set validateIllegal already narrowed, so curCostAccountIds may shrink
        // once more to accounts that are still enabled, uninitialized and of the chosen period
        // type.
        Set<Long> suitableOrgIds = getLegalOrgAndCostAccount(periodtype, curCostAccountIds);
        for (DynamicObject calOrg : mulcalorg){
            long id = calOrg.getDynamicObject("fbasedataid").getLong("id");
            if (suitableOrgIds.contains(id)){
                legalSelectedOrg.add(calOrg);
            }
        }
        // With no qualifying org, nothing is locked or written, the org field is cleared and
        // releaseParamList stays empty.
        if (legalSelectedOrg.isEmpty()){
            getModel().setValue("mulcalorg",null);
            return;
        }

        //记录期间类型
        getPageCache().put(PAGE_PARAM_INIT_PERIOD_TYPE, String.valueOf(periodtype.getLong("id")));
        //核算组织分组
        Set<Long> selectedOrgIds = new HashSet<>(16);
        for (DynamicObject selectedOrg : legalSelectedOrg){
            long selectedOrgId = selectedOrg.getDynamicObject("fbasedataid").getLong("id");
            selectedOrgIds.add(selectedOrgId);
        }
        // 根据核算组织查询出当前已存在的数据,加锁
        QFilter q = new QFilter("org", "in", selectedOrgIds);
        // Head and entry fields come back flattened, one row per entry, so a head with several
        // entries appears several times. One lock request is built per row.
        DynamicObjectCollection curPeriodSettings = QueryServiceHelper.query("cal_sysctrlentity", "id,org,entry.costaccount,entry.startperiod",
                new QFilter[]{q}, null);
        if (!curPeriodSettings.isEmpty()){
            for (DynamicObject periodSetting : curPeriodSettings){
                Map<String, Object> releaseParam = new HashMap<>();
                releaseParam.put("dataObjId", periodSetting.get("id").toString());
                releaseParam.put("groupId", "default_netctrl");
                releaseParam.put("entityKey", "cal_sysctrlentity");
                releaseParam.put("operationKey", "save");
                releaseParamList.add(releaseParam);
            }
            // Locks are requested only when settings exist for these orgs, and the caller releases
            // the same list after this method returns.
            dataMutex.batchrequire(releaseParamList);
        }

        //全新插入 orgId : costaccountId
        Map<Long,Set<Long>> totalInsert = new HashMap<>(16);
        //部分插入 orgId : costaccountId
        Map<Long,Set<Long>> partInsert = new HashMap<>(16);
        //需要更新的数据
        Map<Long,Set<Long>> partUpdate = new HashMap<>(16);

        //已存在的数据 orgId : costaccountId
        Map<Long,Set<Long>> existIdAndCostAccountId = new HashMap<>(16);

        getExistOrgAndCostAccount(curPeriodSettings,existIdAndCostAccountId);

        //全部的数据 orgId ：costaccountId
        Map<Long, Set<Long>> orgAndCostAccount = getOrgAndCostAccountByCosAccId(curCostAccountIds);

        //过滤已选的数据
        getSelected(orgAndCostAccount, selectedOrgIds);
        // Example: org 1 already holds accounts {10,11} and the chosen accounts are {11,12}, so 12
        // goes to partInsert and 11 to partUpdate. Org 2 has no setting, so its {20} goes to
        // totalInsert.
        createMark(orgAndCostAccount,existIdAndCostAccountId,totalInsert,partInsert,partUpdate);
        // Each org without a setting gets a new head through SaveServiceHelper, numbered with the
        // org's number and created by the current user. Each of its accounts becomes an entry
        // carrying the account's policy and the start period.
        if(!totalInsert.isEmpty()){
            Set<Long> accountIds = new HashSet<>();
            for (Set<Long> costAccountIds : totalInsert.values()){
                accountIds.addAll(costAccountIds);
            }
            Map<Long,String> orgAndNumber = new HashMap<>(16);
            Map<Long,DynamicObject> idAndCostAccount = new HashMap<>(16);
            QFilter orgFilter = new QFilter("id", "in", orgAndCostAccount.keySet());
            DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org", "id,number",
                    new QFilter[]{orgFilter}, null);
            for (DynamicObject org : orgs){
                orgAndNumber.put(org.getLong("id"),org.getString("number"));
            }
            QFilter accountFilter = new QFilter("id", "in", accountIds);
            accountFilter.and(new QFilter("enable", "=", "1"));
            // Only enabled accounts are loaded. The accounts in totalInsert already passed the
            // same enable filter in getLegalOrgAndCostAccount, so the lookup below finds each of
            // them.
            DynamicObjectCollection costAccounts = QueryServiceHelper.query("cal_bd_costaccount",
                    "id,number,calorg,calpolicy,enable",
                    new QFilter[]{accountFilter}, null);
            for (DynamicObject costAccount : costAccounts){
                long id = costAccount.getLong("id");
                idAndCostAccount.put(id,costAccount);
            }
            List<DynamicObject> data = new ArrayList<>(16);
            for (Map.Entry<Long,Set<Long>> entry : totalInsert.entrySet()){
                Long orgId = entry.getKey();
                Set<Long> costAccountIds = entry.getValue();
                DynamicObject headObject = BusinessDataServiceHelper.newDynamicObject("cal_sysctrlentity");
                headObject.set("number",orgAndNumber.get(orgId));
                headObject.set("org",orgId);
                headObject.set("creator", RequestContext.get().getCurrUserId());
                for (Long costAccountId : costAccountIds){
                    DynamicObject entryObject = headObject.getDynamicObjectCollection("entry").addNew();
                    DynamicObject costAccount = idAndCostAccount.get(costAccountId);
                    entryObject.set("costaccount",costAccountId);
                    entryObject.set("calpolicy",costAccount.getLong("calpolicy"));
                    entryObject.set("startperiod", startperiod);
                }
                data.add(headObject);
            }
            SaveServiceHelper.save(data.toArray(new DynamicObject[0]));
        }
        // Accounts new to an existing head are inserted with plain SQL into t_cal_systemctrlentry
        // rather than through the save service.
        if (!partInsert.isEmpty()){
            Set<Long> accountIds = new HashSet<>();
            for (Set<Long> costAccountIds : partInsert.values()){
                accountIds.addAll(costAccountIds);
            }
            Map<Long,DynamicObject> idAndCostAccount = new HashMap<>(16);
            QFilter accountFilter = new QFilter("id", "in", accountIds);
            accountFilter.and(new QFilter("enable", "=", "1"));
            DynamicObjectCollection costAccounts = QueryServiceHelper.query("cal_bd_costaccount",
                    "id,number,calorg,calpolicy,enable",
                    new QFilter[]{accountFilter}, null);
            for (DynamicObject costAccount : costAccounts){
                long id = costAccount.getLong("id");
                idAndCostAccount.put(id,costAccount);
            }
            Map<Long, Long> orgIdAndHeadId = new HashMap<>(16);
            Map<Long,Integer> orgIdAndMaxSeq = new HashMap<>(16);
            QFilter qFilter = new QFilter("org","in",partInsert.keySet());
            // Grouping entries by head id and org and taking the largest entry seq gives each org
            // its head id and last used seq.
            DataSet data = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_sysctrlentity", "id,org,entry.seq",
                        new QFilter[]{qFilter}, null)
                    .groupBy(new String[]{"id", "org"}).max("entry.seq").finish();
            for (Row row : data){
                Long id = row.getLong("id");
                Long orgId = row.getLong("org");
                Integer seq = row.getInteger("entry.seq");
                orgIdAndHeadId.put(orgId,id);
                orgIdAndMaxSeq.put(orgId,seq);
            }
            // Entry ids come from an IDGenerator for this table, one id per inserted row.
            IDGenerator entryGenerator = new IDGenerator("t_cal_systemctrlentry");
            String partInsertSql = "INSERT INTO t_cal_systemctrlentry "
                    +"(fid,fentryid,fseq,fcostaccountid,fstartperiodid,fcurrentperiodid,fisinited,fcalpolicyid) "
                    +"VALUES(?,?,?,?,?,?,?,?)";
            List<Object[]> param = new ArrayList<>(16);
            for (Set<Long> costAccountIds : partInsert.values()){
                for (Long costAccountId : costAccountIds){
                    DynamicObject costAccountObject = idAndCostAccount.get(costAccountId);
                    long calorg = costAccountObject.getLong("calorg");
                    long calpolicy = costAccountObject.getLong("calpolicy");
                    // Head and seq are looked up by the account's own calorg, which matches the
                    // partInsert keys because orgAndCostAccount was grouped by that same field.
                    Long headId = orgIdAndHeadId.get(calorg);
                    Integer preSeq = orgIdAndMaxSeq.get(calorg);
                    // Each new row gets the head's maximum seq plus one, a current period of 0 and
                    // an initialized flag of "0".
                    param.add(new Object[]{headId, entryGenerator.getId(),preSeq + 1,
                            costAccountId, startperiod.getPkValue(), 0L, "0", calpolicy});
                }
            }
            // The batch runs on the database route given by CommonUtils.getCalDBRouteKey.
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), partInsertSql, param);
        }
        if (!partUpdate.isEmpty()){
            // Rows are matched by cost account id alone, so every entry for that account receives
            // the new start period.
            String partUpdateSql = "UPDATE t_cal_systemctrlentry SET fstartperiodid = ? WHERE fcostaccountid = ?";
            List<Object[]> param = new ArrayList<>(16);
            for (Set<Long> costAccountIds : partUpdate.values()){
                for (Long costAccountId : costAccountIds){
                    param.add(new Object[]{startperiod.getPkValue(), costAccountId});
                }
            }
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), partUpdateSql, param);
        }
    }

    private void getSelected(Map<Long, Set<Long>> orgAndCostAccount, Set<Long> legalSelectedOrgIds) {
        // Removes from the map, in place, every org not in legalSelectedOrgIds. The keys are
        // copied first so the map is not changed while its own key set is being iterated.
        Set<Long> allOrgIds = new HashSet<>(orgAndCostAccount.keySet());
        allOrgIds.removeAll(legalSelectedOrgIds);
        for (Long allOrgId : allOrgIds){
            orgAndCostAccount.remove(allOrgId);
        }
    }

    /**
     * 分类数据
     * @param orgAndCostAccount
     * @param existDataMap
     * @param totalInsert
     * @param partInsert
     * @param partUpdate
     */
    public void createMark(Map<Long,Set<Long>> orgAndCostAccount,Map<Long,Set<Long>> existDataMap,
                            Map<Long,Set<Long>> totalInsert,Map<Long,Set<Long>> partInsert,
                            Map<Long,Set<Long>> partUpdate){
        // Splits each org's accounts against the existing settings. An org with no setting sends
        // all its accounts to totalInsert. Otherwise, accounts not yet present go to partInsert
        // and accounts already present go to partUpdate. An empty part is not added, so any key in
        // partInsert or partUpdate maps to a non-empty set.
        for(Map.Entry<Long, Set<Long>> entry : orgAndCostAccount.entrySet()) {
            Long orgId = entry.getKey();
            Set<Long> costAccountIds = entry.getValue();
            Set<Long> copyForRetain = new HashSet<>(costAccountIds);
            Set<Long> copyForDiff = new HashSet<>(costAccountIds);
            //说明该核算组织下对应账簿没有配置过启用期间
            if (!existDataMap.containsKey(orgId)) {
                // The caller's own set is stored here, not a copy.
                totalInsert.put(orgId, costAccountIds);
                continue;
            } else {
                Set<Long> existCostAccountIds = existDataMap.get(orgId);
                copyForRetain.retainAll(existCostAccountIds);
                copyForDiff.removeAll(existCostAccountIds);
                if (!copyForDiff.isEmpty()) {
                    partInsert.put(orgId, copyForDiff);
                }
                if (!copyForRetain.isEmpty()) {
                    partUpdate.put(orgId, copyForRetain);
                }
            }
        }
    }

    private void getExistOrgAndCostAccount(DynamicObjectCollection curPeriodSettings, Map<Long, Set<Long>> existIdAndCostAccountIds) {
        // Groups the flattened head and entry rows into org to account ids, and repeated rows
        // collapse in the set.
        for (DynamicObject curPeriodSetting: curPeriodSettings){
            long orgId = curPeriodSetting.getLong("org");
            long costaccountId = curPeriodSetting.getLong("entry.costaccount");
            Set<Long> costAccountIds = existIdAndCostAccountIds.get(orgId);
            if (costAccountIds == null){
                costAccountIds = new HashSet<>(16);
                costAccountIds.add(costaccountId);
                existIdAndCostAccountIds.put(orgId,costAccountIds);
            }else {
                costAccountIds.add(costaccountId);
            }
        }
    }

    /**
     * 根据核算组织得到帐簿
     */
    private void periodTypeDefaultValue(PropertyChangedArgs e){
        // The argument is not used. The period type is cleared between beginInit and endInit so
        // the change does not trigger propertyChanged, and updateView pushes the cleared value to
        // the client.
        getModel().beginInit();
        getModel().setValue("periodtype", null);
        getModel().endInit();
        getView().updateView("periodtype");
        Object mulcalorg = getModel().getValue("mulcalorg");
        if (mulcalorg != null && !((DynamicObjectCollection)mulcalorg).isEmpty()){
            Set<Long> costAccountIds = getCostAccountFromCache(PAGE_PARAM_COSTACCOUNT);
            Set<Long> calOrgIds = new HashSet<>(16);
            for (DynamicObject calOrg :((DynamicObjectCollection) mulcalorg)){
                calOrgIds.add(calOrg.getDynamicObject("fbasedataid").getLong("id"));
            }

            // Keeps only cached accounts that belong to the selected orgs, ordered by period type
            // number. That filtered list replaces the COSTACCOUNT cache.
            DynamicObjectCollection costAccountDynamicObject = QueryServiceHelper.query("cal_bd_costaccount",
                    "id,calpolicy.periodtype,calpolicy.periodtype.number",
                    new QFilter[]{new QFilter("id", "in", costAccountIds),
                            new QFilter("calorg", "in", calOrgIds)}, "calpolicy.periodtype.number");
            //更新帐簿缓存
            costAccountIds = new HashSet<>(16);
            for (DynamicObject dynamicObject : costAccountDynamicObject) {
                costAccountIds.add(dynamicObject.getLong("id"));
            }
            String param = SerializationUtils.toJsonString(costAccountIds);
            getPageCache().put(PAGE_PARAM_COSTACCOUNT,param);
            // The default is the period type of the first row in that order, or 0 when no account
            // matches. Example: accounts whose period types are numbered 01 and 02 default to the
            // 01 type.
            Long periodType = costAccountDynamicObject.isEmpty() ? 0L :
                    costAccountDynamicObject.get(0).getLong("calpolicy.periodtype");
            // Set silently, like the clear above, so periodTypeChangeAffectCalorg does not run for
            // this default.
            getModel().beginInit();
            getModel().setValue("periodtype", periodType);
            getModel().endInit();
            getView().updateView("periodtype");
        }else {
            getView().showTipNotification(ResManager.loadKDString("请先录入核算组织",
                    "CalSystemCtrlEditUIPlugin_47","fi-cal-formplugin", new Object[0]));
        }
    }

    private Map<Long, Set<Long>> getOrgAndCostAccountByCosAccId(Set<Long> costAccountIds) {
        // Never returns null: null or empty input gives an empty map.
        Map<Long,Set<Long>> orgAndCostAccount = new HashMap<>(16);
        if(costAccountIds == null || costAccountIds.isEmpty()){
            return orgAndCostAccount;
        }
        orgAndCostAccount = createOrgAndCostAccount(costAccountIds);
        return orgAndCostAccount;
    }

    /**
     * 期间类型更新给对应核算组织，刷新期初
     * @param e
     */
    private void periodTypeChangeAffectCalorg(PropertyChangedArgs e) {
        // Only the first change entry is read.
        ChangeData data = e.getChangeSet()[0];
        DynamicObject oldvalue = (DynamicObject)data.getOldValue();
        DynamicObject newvalue = (DynamicObject)data.getNewValue();
        Object calorg = getModel().getValue("mulcalorg");
        if (calorg == null || ((DynamicObjectCollection)calorg).isEmpty()){
            getView().showTipNotification(ResManager.loadKDString("请先录入核算组织",
                    "CalSystemCtrlEditUIPlugin_47","fi-cal-formplugin", new Object[0]));
            getModel().setValue("periodtype", null);
            getModel().setValue("startperiod", null);
            return;
        }
        // This is a reference comparison, so it returns only when both sides are the same object,
        // including both null.
        if (oldvalue == newvalue){
            return;
        }

        // Clearing the period type also clears the start period.
        if (newvalue == null){
            getModel().setValue("periodtype", null);
            getModel().setValue("startperiod", null);
            getView().showTipNotification(ResManager.loadKDString("请先录入期间类型",
                    "CalSystemCtrlEditUIPlugin_48","fi-cal-formplugin", new Object[0]));
            return;
        }
        //是否首次初始化
        boolean isInit = getPageCache().get(PAGE_PARAM_INIT_PERIOD_TYPE) == null;
        // Before any period type has been stored, a first value set on an empty field is accepted
        // without narrowing the orgs.
        if (isInit && oldvalue == null){
            return;
        }
        //过滤不正确的核算组织返回可用核算组织（有可用账簿）
        Set<Long> costAccountIds = getCostAccountFromCache(PAGE_PARAM_FIRST_SNAPSHOT);
        // costAccountIds is narrowed in place to the accounts valid for newvalue, and that set
        // becomes the working set below.
        Set<Long> suitableOrgIds = getLegalOrgAndCostAccount(newvalue, costAccountIds);
        DynamicObjectCollection mulcalorg = (DynamicObjectCollection)getModel().getValue("mulcalorg");
        //过滤不正确的核算组织
        DynamicObjectCollection legalSelectedOrg = new DynamicObjectCollection();
        for (DynamicObject calOrg : mulcalorg){
            long id = calOrg.getDynamicObject("fbasedataid").getLong("id");
            if (suitableOrgIds.contains(id)){
                legalSelectedOrg.add(calOrg);
            }
        }
        //成本账簿缓存下来
        String param = SerializationUtils.toJsonString(costAccountIds);
        getPageCache().put(PAGE_PARAM_COSTACCOUNT,param);
        //存储期间类型：用于标示是否是首次初始化
        getPageCache().put(PAGE_PARAM_INIT_PERIOD_TYPE, String.valueOf(newvalue.getLong("id")));
        // Orgs and start period change silently so propertyChanged is not re-entered, and a start
        // period chosen for the old type is always cleared.
        getModel().beginInit();
        getModel().setValue("mulcalorg", legalSelectedOrg.isEmpty() ? null : legalSelectedOrg);
        getModel().setValue("startperiod",null);
        getModel().endInit();
        getView().updateView("mulcalorg");
        getView().updateView("startperiod");
    }


    /**
     * 得到合法的核算组织、成本账簿
     * @return
     */
    private Set<Long> getLegalOrgAndCostAccount(DynamicObject curPeriodType, Set<Long> curCostAccountIds) {
        // Requires a non-null period type. Returns the orgs that own accounts which are enabled,
        // not yet initialized and on a policy of the given period type, and narrows
        // curCostAccountIds to those accounts as a side effect. Empty input returns an empty set
        // before any query.
        if (curCostAccountIds.isEmpty()){
            return new HashSet<>(1);
        }
        Map<Long,Set<Long>> orgAndCostAccount = getOrgAndCostAccountByCosAccId(curCostAccountIds);
        Set<Long> costAccountIds = new HashSet<>(16);
        //核算组织拍平
        Set<Long> orgIds = orgAndCostAccount.keySet();

        //成本账簿拍平
        Map<Long,Long> costAccountAndOrg = new HashMap<>(16);
        for (Map.Entry<Long,Set<Long>> entry : orgAndCostAccount.entrySet()){
            Long calOrg = entry.getKey();
            Set<Long> calCostAccounts = entry.getValue();
            for (Long calCostAccount : calCostAccounts){
                costAccountIds.add(calCostAccount);
                costAccountAndOrg.put(calCostAccount,calOrg);
            }
        }

        //期间类型  costAccountId  拍平处理
        Map<Long, Set<Long>> periodTypeAndCostAccount = new HashMap<>(16);
        //无用数据过滤
        QFilter costAccountFilter = new QFilter("id", "in", costAccountIds);
        QFilter orgFilter = new QFilter("calorg", "in", orgIds);
        //帐簿需处于启用状态
        QFilter stateFilter = new QFilter("enable", "=", "1");
        // Filtering on both id and calorg ties each account to the org it was grouped under above.
        DynamicObjectCollection costAccounts = QueryServiceHelper.query("cal_bd_costaccount",
                "id,calorg,calpolicy.periodtype", new QFilter[]{costAccountFilter,orgFilter,stateFilter});
        for (DynamicObject costAccount : costAccounts){
            long periodType = costAccount.getLong("calpolicy.periodtype");
            long costAccountId = costAccount.getLong("id");
            Set<Long> calCostAccountIds = periodTypeAndCostAccount.get(periodType);
            if (calCostAccountIds == null){
                calCostAccountIds = new HashSet<>(16);
                calCostAccountIds.add(costAccountId);
                periodTypeAndCostAccount.put(periodType,calCostAccountIds);
            }else {
                calCostAccountIds.add(costAccountId);
            }
        }

        Set<Long> suitableOrgIds = new HashSet<>(16);
        //获取当前选择的期间类型
        long selectedPeriodType = curPeriodType.getLong("id");
        // Example: accounts 10 (org 1, type M), 11 (org 1, type W) and 20 (org 2, type M, already
        // initialized). Choosing M leaves {10} and returns {1}, and the caller's set becomes {10}.
        Set<Long> legalCostAccounts = periodTypeAndCostAccount.getOrDefault(selectedPeriodType, new HashSet<>(1));
        if (!legalCostAccounts.isEmpty()) {
            filterHasInitCostAccount(legalCostAccounts);
        }
        for (Long curCostAccount : legalCostAccounts){
            Long orgId = costAccountAndOrg.get(curCostAccount);
            suitableOrgIds.add(orgId);
        }
        curCostAccountIds.retainAll(legalCostAccounts);
        return suitableOrgIds;
    }

    /**
     * 过滤已经初始化的帐簿
     * @param legalCostAccounts
     */
    private void filterHasInitCostAccount(Set<Long> legalCostAccounts) {
        // Removes, in place, every account that has an entry with isenabled equal to 1 under any
        // cal_sysctrlentity head, whatever its org.
        QFilter q = new QFilter("entry.costaccount","in",legalCostAccounts);
        q.and("entry.isenabled", "=", "1");
        DynamicObjectCollection alreadyInitDataSet = QueryServiceHelper.query("cal_sysctrlentity","entry.costaccount",
                new QFilter[]{ q }, null);
        for (DynamicObject initDataSet : alreadyInitDataSet) {
            long initCostAccountId = initDataSet.getLong("entry.costaccount");
            legalCostAccounts.remove(initCostAccountId);
        }
    }

    /**
     * 添加启用期间过滤条件
     * @param e
     */
    private void startPeriodBeforeSelect(BeforeF7SelectEvent e){
        // Cancels the lookup until a period type is chosen; otherwise the list shows only periods
        // of that type.
        DynamicObject periodType = (DynamicObject)getModel().getValue("periodtype");
        if (periodType == null){
            getView().showTipNotification(ResManager.loadKDString("请先录入期间类型","CalSystemCtrlEditUIPlugin_48","fi-cal-formplugin",new Object[0]));
            e.setCancel(true);
            return;
        }

        QFilter q = new QFilter("periodtype","in",periodType.getLong("id"));
        ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);


    }

    /**
     * 添加核算组织过滤条件
     * 首先判断是否首次进入界面
     * 若初次进入界面则直接进行核算组织过滤
     * 否则判断当前期间类型是否为空,为空返回上次请求的所有符合条件的帐簿,不为空则返回缓存中的帐簿
     */
    private void calOrgBeforeSelect(BeforeF7SelectEvent e){
        //是否首次进入
        boolean isInit = getPageCache().get(PAGE_PARAM_INIT_PERIOD_TYPE) == null;
        DynamicObject periodtype = (DynamicObject)getModel().getValue("periodtype");
        Set<Long> costAccountIds;
        // The form's custom params are the source until a period type has been stored or while the
        // field is empty; after that the narrowed working set is used.
        if (isInit || periodtype == null){
            //第一次进入界面
            costAccountIds = getCostAccountFromShowFormCache(PAGE_PARAM_FIRST_SNAPSHOT);
        }else {
            //非第一次进入界面
            costAccountIds = getCostAccountFromCache(PAGE_PARAM_COSTACCOUNT);
        }

        // Without custom params, the list filter is built on id in null instead of from accounts.
        if (costAccountIds == null){
            QFilter q = new QFilter("id", "in", null);
            ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);
            return;
        }
        if (!costAccountIds.isEmpty()){
            // Initialized accounts are dropped before caching, so later reads of the cache skip
            // them as well.
            filterHasInitCostAccount(costAccountIds);
        }
        String param = SerializationUtils.toJsonString(costAccountIds);
        // Only the first pass rewrites the first snapshot; later passes touch only the working
        // set.
        if (isInit){
            getPageCache().put(PAGE_PARAM_FIRST_SNAPSHOT,param);
            getPageCache().put(PAGE_PARAM_COSTACCOUNT,param);
        }else {
            getPageCache().put(PAGE_PARAM_COSTACCOUNT,param);

        }
        Set<Long> orgIds = new HashSet<>(16);
        if (!costAccountIds.isEmpty()){
            QFilter q = new QFilter("id","in",costAccountIds);
            try (DataSet costAccountObjects = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_bd_costaccount", "id,calorg",
                    new QFilter[]{q}, null)) {
                for (Row costAccountObject : costAccountObjects){
                    orgIds.add(costAccountObject.getLong("calorg"));
                }
            }
        }
        // With no accounts, the org set is empty and so is the filter's in list.
        QFilter q = new QFilter("id", "in", orgIds.toArray());
        ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    /**
     * 添加期间类型过滤条件
     */
    private void periodTypeBeforeSelect(BeforeF7SelectEvent e){
        Object mulcalorg = getModel().getValue("mulcalorg");
        if (mulcalorg == null || ((DynamicObjectCollection)mulcalorg).isEmpty()){
            getView().showTipNotification(ResManager.loadKDString("请先录入核算组织","CalSystemCtrlEditUIPlugin_47","fi-cal-formplugin",new Object[0]));
            e.setCancel(true);
            return;
        }
        //第一次进入界面获取的帐簿
        Set<Long> costAccountIds = getCostAccountFromCache(PAGE_PARAM_FIRST_SNAPSHOT);
        QFilter idFilter = new QFilter("id", "in", costAccountIds);
        //帐簿需处于启用状态
        QFilter stateFilter = new QFilter("enable", "=", "1");
        DynamicObjectCollection costAccountAndPeriodType = QueryServiceHelper.query(this.getClass().getName(), "cal_bd_costaccount", "id,calpolicy.periodtype"
                , new QFilter[]{idFilter,stateFilter}, null);
        Set<Long> periodTypeIds = new HashSet<>(16);
        for (DynamicObject entry : costAccountAndPeriodType) {
            periodTypeIds.add(entry.getLong("calpolicy.periodtype"));
        }
        QFilter q = new QFilter("id", "in", periodTypeIds);
        ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    //判断是否存在收发数据
    private Set<Long> hasCalBalanceDataInOut(Set<Long> costAccountIds,Set<Long> calOrgIds,String balanceTable){
        // Finds accounts that have balance rows for a non-zero period in the given orgs, removes
        // them from costAccountIds and returns them. Empty input returns an empty set before any
        // query.
        Set<Long> illegalCostAccountIds = new HashSet<>(16);
        if (costAccountIds.isEmpty()){
            return illegalCostAccountIds;
        }
        QFilter balanceStockFilter = new QFilter("fcalorgid", "in", calOrgIds);
        balanceStockFilter.and("fcostaccountid","in",costAccountIds);
        balanceStockFilter.and("fperiod","!=",0);
        RowMeta rowMeta = new RowMeta(new Field[]{new Field("fcostaccountid", DataType.LongType)});
        List<DbInput> billIOs = new ArrayList<>(16);
        String balanceInOutFilterStr = balanceStockFilter.toString();
        // The QFilter's text becomes the WHERE clause, and grouping by account returns each
        // account once.
        String sql = "SELECT fcostaccountid FROM " + balanceTable + " WHERE " + balanceInOutFilterStr + " GROUP BY fcostaccountid";
        DbInput balance = new DbInput(this.getClass().getName(), "cal", sql, null, rowMeta);
        billIOs.add(balance);
        Algo algo = Algo.create(this.getClass().getName());
        try (DataSet unionDataSet = algo.createDataSet(billIOs.toArray(new DbInput[billIOs.size()])).groupBy(new String[]{"fcostaccountid"}).finish()) {
            for (Row row : unionDataSet){
                Long costAccountId = row.getLong("fcostaccountid");
                // remove returns true only for ids still in the input, so only those ids are
                // reported.
                if (costAccountIds.remove(costAccountId)){
                    illegalCostAccountIds.add(costAccountId);
                }
            }
        }
        return illegalCostAccountIds;
    }

    //判断是否存在初始化数据
    private Set<Long> hasCalBalanceDataInit(Set<Long> costAccountIds,Set<Long> calOrgIds,String balanceTable){
        // Works the same way as hasCalBalanceDataInOut, but matches balance rows whose period is
        // 0.
        Set<Long> illegalCostAccountIds = new HashSet<>(16);
        if (costAccountIds.isEmpty()){
            return illegalCostAccountIds;
        }
        QFilter balanceStockFilter = new QFilter("fcalorgid", "in", calOrgIds);
        balanceStockFilter.and("fcostaccountid","in",costAccountIds);
        balanceStockFilter.and("fperiod","=",0);
        RowMeta rowMeta = new RowMeta(new Field[]{new Field("fcostaccountid", DataType.LongType)});
        List<DbInput> billIOs = new ArrayList<>(16);
        String balanceInOutFilterStr = balanceStockFilter.toString();
        String sql = "SELECT fcostaccountid FROM " + balanceTable + " WHERE " + balanceInOutFilterStr + " GROUP BY fcostaccountid";
        DbInput balance = new DbInput(this.getClass().getName(), "cal", sql, null, rowMeta);
        billIOs.add(balance);
        Algo algo = Algo.create(this.getClass().getName());
        try (DataSet unionDataSet = algo.createDataSet(billIOs.toArray(new DbInput[billIOs.size()])).groupBy(new String[]{"fcostaccountid"}).finish()) {
            for (Row row : unionDataSet){
                Long costAccountId = row.getLong("fcostaccountid");
                if (costAccountIds.remove(costAccountId)){
                    illegalCostAccountIds.add(costAccountId);
                }
            }
        }
        return illegalCostAccountIds;
    }

    /**
     * 该特定账簿、核算组织是否存在核算数据
     * @param costAccountIds
     * @param calOrgIds
     * @return
     */
    private Set<Long> hasNoCalData(Set<Long> costAccountIds,Set<Long> calOrgIds) {

        // Builds one row meta shared by three grouped queries, over cost records, cost adjustment
        // bills and initial bills, for the given orgs and accounts.
        RowMeta rowMeta = new RowMeta(new Field[]{new Field("fcalorgid", DataType.LongType),new Field("fcostaccountid", DataType.LongType)});
        List<DbInput> billIOs = new ArrayList<>(16);
        QFilter costAccountFilter = new QFilter("fcostaccountid","in",costAccountIds);
        String billOrgAccoutFilterStr = (new QFilter("fcalorgid", "in", calOrgIds)).and(costAccountFilter).toString();
        QFilter costAdjustAccountFilter = new QFilter("fcostaccount","in",costAccountIds);
        String costAdjustOrgAccountFilterStr = (new QFilter("forgid", "in", calOrgIds)).and(costAdjustAccountFilter).toString();
        String costRecordSql = "SELECT fcalorgid,fcostaccountid FROM T_CAL_CALCOSTRECORD WHERE " + billOrgAccoutFilterStr + " GROUP BY fcalorgid,fcostaccountid";
        // The adjustment bill query aliases forgid and fcostaccount so its rows fit the same row
        // meta as the other two.
        String costAdjustSql = "SELECT forgid fcalorgid,fcostaccount fcostaccountid FROM T_CAL_COSTADJUSTBILL WHERE "
                + costAdjustOrgAccountFilterStr + " GROUP BY forgid,fcostaccount";
        String initBillSql = "SELECT fcalorgid,fcostaccountid FROM T_CAL_INITBILL WHERE " + billOrgAccoutFilterStr + " GROUP BY fcalorgid,fcostaccountid";
        DbInput costRecord = new DbInput(this.getClass().getName(), "cal", costRecordSql, null, rowMeta);
        DbInput costAdjust = new DbInput(this.getClass().getName(), "cal", costAdjustSql, null, rowMeta);
        DbInput initBill = new DbInput(this.getClass().getName(), "cal", initBillSql, null, rowMeta);
        billIOs.add(costRecord);
        billIOs.add(costAdjust);
        billIOs.add(initBill);
        Set<Long> illegalCostAccountIds = new HashSet<>(16);
        Algo algo = Algo.create(this.getClass().getName());

        // The union is grouped by org and account. Each account found is removed from
        // costAccountIds and returned, whatever org its row has.
        try (DataSet unionDataSet = algo.createDataSet(billIOs.toArray(new DbInput[billIOs.size()])).groupBy(new String[]{"fcalorgid", "fcostaccountid"}).finish()) {
            for (Row row : unionDataSet){
                //从待选帐簿中删除,并存入无法选择的帐簿中
                Long calCostAccountId = row.getLong("fcostaccountid");
                costAccountIds.remove(calCostAccountId);
                illegalCostAccountIds.add(calCostAccountId);
            }
        }
        return illegalCostAccountIds;
    }

    private Map<Long, Set<Long>> createOrgAndCostAccount(Set<Long> costAccountIds) {
        // Groups accounts by their calorg, and ids with no cal_bd_costaccount row are left out of
        // the map.
        Map<Long,Set<Long>> orgAndCostAccount = new HashMap<>(16);
        if(costAccountIds == null || costAccountIds.isEmpty()){
            return orgAndCostAccount;
        }
        QFilter q = new QFilter("id", "in", costAccountIds);
        DataSet costAccountObjects = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_bd_costaccount", "id,calorg",
                new QFilter[]{q}, null);
        for (Row costAccountObject : costAccountObjects){
            Long costAccountId = costAccountObject.getLong("id");
            Long orgId = costAccountObject.getLong("calorg");
            Set<Long> costAccounts = orgAndCostAccount.get(orgId);
            if (costAccounts == null){
                costAccounts = new HashSet<>(16);
                costAccounts.add(costAccountId);
                orgAndCostAccount.put(orgId,costAccounts);
            }else {
                costAccounts.add(costAccountId);
            }
        }

        return orgAndCostAccount;
    }


    @Override
    public void click(EventObject evt) {
        if (evt.getSource() instanceof Button){
            String key = ((Button) evt.getSource()).getKey();
            if ("btnok".equals(key)){

            }
        }
    }
}
