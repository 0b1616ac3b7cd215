/*
 * Drives a form that lists one row per accounting system, showing its owner, a proposed close date
 * and the last close date, and closes or reopens the books for the owners the user selects.
 * loadGrid builds these rows from the organisations the user may close. A second grid lists data
 * check items whose on/off flags can be toggled and are kept across scheme switches. The close
 * button may first show confirmation dialogs; their callbacks re-run checkCloseDate and pass the
 * surviving row indexes to closeAccount, which locks each owner before calling CloseAccountFacade.
 * Results and failure messages are written back into each row's result and log fields, and a
 * progress bar reads its state from the page cache.
 */
package kd.fi.cal.formplugin.account;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.account.CloseAccountFacade;
import kd.fi.cal.business.account.CloseAccountParamBuilder;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.model.CloseAccountParam;
import kd.fi.cal.common.util.DateUtils;
import kd.fi.cal.formplugin.queryscheme.QuerySchemeHolder;
import kd.fi.cal.formplugin.queryscheme.SchemeSettingPlugin;

import org.apache.commons.lang.time.DateFormatUtils;

/**
 * Extends the query scheme settings plugin so that selecting or adding a scheme refreshes this
 * form; it also listens to the progress bar and to the organisation picker.
 */
public class CloseAccountPlugin extends SchemeSettingPlugin implements ProgresssListener, BeforeF7SelectListener {

    /**
     * Key of the progress bar control; afterBindData hides the same control by the literal key.
     */
    private static final String KEY_PROGRESSBAR = "progressbarap";
    /**
     * Page cache keys read by onProgress: the percentage done, and a flag whose absence means no
     * run has started and whose value "false" means the run was cancelled.
     */
    public static final String CACHEKEY_PROGRESS = "progress";
    public static final String CACHEKEY_STARTPROPGRESS = "startprogress";
    /**
     * Keys of the owner grid, the check item grid, the multi-select organisation filter field and
     * the query operation.
     */
    public static final String KEY_ENTRYENTITY = "entryentity";
    public static final String CHECKENTRY = "checkentry";
    public static final String MULCALORG = "mulcalorg";
    public static final String QUERY = "query";

    /**
     * Hooks both toolbars to itemClick, makes this plugin the progress bar's listener, and
     * attaches beforeF7Select to the organisation filter field.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[]{"toolbarap"});
        this.addItemClickListeners(new String[]{"itemsbar"});
        ((kd.bos.form.control.ProgressBar) this.getControl(KEY_PROGRESSBAR)).addProgressListener(this);
        this.addF7Listener(this, MULCALORG);
    }

    /**
     * Keys for which the view has no base data editor are skipped, so an absent field simply gets
     * no listener.
     */
    private void addF7Listener(BeforeF7SelectListener listener, String... fs) {
        for (String f : fs) {
            BasedataEdit editor = this.getView().getControl(f);
            if (null != editor) {
                editor.addBeforeF7SelectListener(listener);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Limits the organisation picker to calculation organisations that appear in an accounting
        // system of an organisation the user may close; getAllPermOrgs returns null when the user
        // has rights on every organisation, and that null is passed on unchanged.
        String key = e.getProperty().getName();
        if (MULCALORG.equals(key)) {
            List<Long> orgList = getAllPermOrgs();
            DynamicObjectCollection accSysColl = AccountingSysHelper.getAccountingSysColls(orgList, null);
            //根据核算组织过滤数据。
            Set<Long> calorgSet = new HashSet<>();
            for (DynamicObject accSysInfo : accSysColl) {
                calorgSet.add(accSysInfo.getLong("calorgid"));
            }
            ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(new QFilter("id", "in", calorgSet));
        }
    }

    /**
     * Dispatches on the toolbar item key; each close path stops at the first dialog it shows and
     * resumes in confirmCallBack once the user answers Yes.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if ("btn_closeaccount".equals(evt.getItemKey())) {
            DynamicObject closeAcctDyc = this.getModel().getDataEntity(true);
            //修改记账日期的相关参数启用时，弹框提示
            if (CloseAccountParamBuilder.isUpdateInvDate(closeAcctDyc, "A") || CloseAccountParamBuilder.isUpdateInvDate(closeAcctDyc, "B")) {
                // Both codes "A" and "B" are checked; if either is on, the user must first accept
                // that draft and submitted documents get their booking date moved, and closing
                // continues in confirmCallBack under the id updateInvDate.
                ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("updateInvDate", this);
                String loadKDString = ResManager.loadKDString("未校验库存未审核状态单据时，关账默认将暂存、提交状态的库存与核算单据记账日期修改为关账日期后一天，是否确认关账？", "CloseAccountPlugin_8", "fi-cal-formplugin", new Object[0]);
                this.getView().showConfirm(loadKDString, null, MessageBoxOptions.YesNo, null, callBackListener, null, "");
                return;
            }
            // 关账日期大于当前系统时间时，弹框确认
            if (!checkCloseAccountDate()) {
                // checkCloseAccountDate runs checkCloseDate itself and may open the
                // closeDateConfirm dialog, returning false so nothing closes until the answer
                // comes back.
                return;
            }

            // checkCloseDate runs again here; it rewrites result and log on rejected rows and
            // returns null when none survive, in which case nothing is closed.
            int[] legalSelectIndexs = checkCloseDate();
            if (legalSelectIndexs != null) {
                closeAccount(legalSelectIndexs);
            }

        } else if ("btn_uncloseaccount".equals(evt.getItemKey())) {
            // Reopening shows no confirmation; rows that were never closed are marked and dropped
            // by CheckUnCloseDate.
            int[] legalSelectIndexs = CheckUnCloseDate();
            if (legalSelectIndexs != null) {
                unCloseAccount(legalSelectIndexs);
            }
        } else if ("btn_refresh".equals(evt.getItemKey())) {
            this.refresh();
        } else if ("bar_querylog".equals(evt.getItemKey())) {
            // 查看日志
            this.queryLog();
        } else if ("openall".equals(evt.getItemKey())) {
            // 全开
            changeCheckEntryStatus(true);
        } else if ("closeall".equals(evt.getItemKey())) {
            // 全关
            changeCheckEntryStatus(false);
        }
    }

    /**
     * Saving a scheme is cancelled with a tip when no owner row is selected.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs event) {
        super.beforeDoOperation(event);
        FormOperate formOperate = ((FormOperate) event.getSource());
        String key = formOperate.getOperateKey();
        if ("savescheme".equals(key)) {
            EntryGrid entryGrid = this.getControl("entryentity");
            int[] selectedRowIndexs = entryGrid.getSelectRows();
            if (selectedRowIndexs.length == 0) {
                //请选择需要关账的货主
                this.getView().showTipNotification(ResManager.loadKDString("请选择需要关账的货主", "CloseAccountPlugin_9", "fi-cal-formplugin", new Object[0]));
                event.setCancel(true);
            }
        }
    }

    /**
     * After the query operation the owner grid is rebuilt from the current organisation filter.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        String key = event.getOperateKey();
        if (QUERY.equals(key)) {
            this.loadGrid();
        }
    }

    /**
     * Check items are loaded only for new data; afterBindData then fills the owner grid.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 加载检查数据项
        this.loadCheckItemList();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.loadGrid();
        // The progress bar stays hidden here, and the data changed flag is cleared so the rows
        // loadGrid just wrote do not count as user edits.
        this.getView().setVisible(Boolean.FALSE, new String[]{"progressbarap"});
        this.getView().getModel().setDataChanged(false);
    }

    /**
     * Polled by the progress bar: with no startprogress value it shows 0 and the not-started text;
     * otherwise it shows the cached percentage, e.g. "100" gives 100 and the done text, while
     * startprogress equal to "false" replaces the text with the cancelled message but keeps the
     * percentage.
     */
    @Override
    public void onProgress(ProgressEvent e) {
        String startProgress = this.getPageCache().get(CACHEKEY_STARTPROPGRESS);
        if (StringUtils.isEmpty(startProgress)) {
            //判断是否执行了后台任务，如果没有则进度为0
            e.setProgress(0);
            e.setText(ResManager.loadKDString(" 未开始 ", "CloseAccountPlugin_0", "fi-cal-formplugin", new Object[0]));
            return;
        }

        int progress = 0;   //进度
        String text = ResManager.loadKDString(" 进行中 ...", "CloseAccountPlugin_1", "fi-cal-formplugin", new Object[0]);
        String cacheProgress = this.getPageCache().get(CACHEKEY_PROGRESS);
        if (!StringUtils.isEmpty(cacheProgress)) {
            // A missing value leaves progress at 0; Integer.parseInt throws on a non-numeric
            // value.
            progress = Integer.parseInt(cacheProgress);
        }

        if (progress >= 100) {
            text = ResManager.loadKDString(" 完成 ", "CloseAccountPlugin_2", "fi-cal-formplugin", new Object[0]);
        }

        //cancel
        if ("false".equals(startProgress)) {
            text = ResManager.loadKDString("已取消执行 ", "CloseAccountPlugin_3", "fi-cal-formplugin", new Object[0]);
        }

        e.setProgress(progress);
        e.setText(text);
    }

    /**
     * Two confirmation ids continue the close flow, and only on Yes; any other answer ends it with
     * no change to the rows.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        MessageBoxResult result = e.getResult();
        //确认修改记账日期后继续关账
        if (e.getCallBackId().equals("updateInvDate") && MessageBoxResult.Yes.equals(result)) {
            // After the booking date warning, the future close date check still runs, so a second
            // dialog may follow, and that one reports back as closeDateConfirm.
            int[] legalSelectIndex = checkCloseDate();
            if (checkCloseAccountDate() && legalSelectIndex != null) {
                closeAccount(legalSelectIndex);
            }
        }
        if (e.getCallBackId().equals("closeDateConfirm") && MessageBoxResult.Yes.equals(result)) {
            // The closeDateConfirm path skips both warnings and closes the rows that still pass
            // checkCloseDate.
            int[] legalSelectIndex = checkCloseDate();
            if (legalSelectIndex != null) {
                closeAccount(legalSelectIndex);
            }
        }
    }

    /**
     * Choosing a scheme keeps the current rows but recomputes their dates and clears results, then
     * reloads check items while keeping the user's on/off choices.
     */
    @Override
    protected void afterSelScheme() {
        super.afterSelScheme();
        this.reloadDycData();
        this.setCheckItem();
    }

    /**
     * Adding a scheme rebuilds both grids from scratch.
     */
    @Override
    protected void afterAddScheme() {
        super.afterAddScheme();
        this.refresh();
    }

    /**
     * 按照选定的货主行索引关账
     *
     * @param legalSelectIndexs
     */
    private void closeAccount(int[] legalSelectIndexs) {
        // lockList is created outside the try block so the finally block can release every lock
        // created, including one whose tryLock failed.
        List<DLock> lockList = new ArrayList<>(16);
        try {
            // Owners are keyed by id, so several rows sharing an owner get a single lock.
            Map<Long, String> ownerMap = new HashMap<>(16);
            for (int i = 0; i < legalSelectIndexs.length; i++) {
                DynamicObject ownerObject = (DynamicObject) this.getModel().getValue("owner", legalSelectIndexs[i]);
                ownerMap.put(ownerObject.getLong("id"), ownerObject.getString("name"));
            }
            //关账加锁
            for (Map.Entry<Long, String> entry : ownerMap.entrySet()) {
                // The lock name is "CloseAccount" followed by the owner id, e.g. owner 1001 locks
                // "CloseAccount1001", so two close runs on the same owner cannot overlap.
                String lockId = "CloseAccount" + entry.getKey();
                DLock lock = DLock.create(lockId, ResManager.loadKDString("关账锁", "CloseAccountPlugin_20", "fi-cal-formplugin", new Object[0]));
                lockList.add(lock);
                // A failed tryLock throws; the catch below shows the message naming the busy
                // owner, and the finally block still closes the locks already taken.
                if (!lock.tryLock()) {
                    String msgStr = MessageFormat.format(ResManager.loadKDString("货主【{0}】正在进行关账，请稍后", "CloseAccountPlugin_11", "fi-cal-formplugin", new Object[0]), entry.getValue());
                    throw new KDBizException(msgStr);
                }
            }
            DynamicObject closeAcctDyc = this.getModel().getDataEntity(true);
            // Parameters are built from the whole data entity and the selected indexes, with the
            // current query scheme id set before build.
            CloseAccountParamBuilder closeAccountParamBuilder = new CloseAccountParamBuilder(closeAcctDyc);
            //设置过滤方案id
            Long querySchemeId = new QuerySchemeHolder(this.getView()).getCurSchemeId();
            closeAccountParamBuilder.setQuerySchemeId(querySchemeId);
            CloseAccountParam[] params = closeAccountParamBuilder.build(legalSelectIndexs);
            // doCloseAccount returns failure messages keyed by owner id; owners missing from the
            // map are marked successful.
            Map<Long, String> failMap = new CloseAccountFacade().doCloseAccount(params);
            // Last close dates are re-read first, then results and logs are written with the close
            // codes.
            this.loadSuccessEntry(legalSelectIndexs);
            this.updateEntryResult(legalSelectIndexs, failMap, Boolean.TRUE);
            this.getView().showTipNotification(ResManager.loadKDString("关账请求已提交处理,请查看日志", "CloseAccountPlugin_6", "fi-cal-formplugin", new Object[0]));
        } catch (Exception e) {
            // Any exception, including the lock failure, ends as a tip carrying its message, and
            // no row result is changed.
            this.getView().showTipNotification(ResManager.loadKDString(e.getMessage(), "CloseAccountPlugin_13", "fi-cal-formplugin", new Object[0]));
            return;
        }finally {
            for (DLock lock : lockList) {
                if (lock != null) {
                    lock.close();
                }
            }
        }
    }

    /**
     * Follows the same flow as closeAccount for reopening, but without owner locks or exception
     * handling, and writes back the codes C and D.
     */
    private void unCloseAccount(int[] legalSelectIndexs) {
        DynamicObject closeAcctDyc = this.getModel().getDataEntity(true);
        CloseAccountParamBuilder closeAccountParamBuilder = new CloseAccountParamBuilder(closeAcctDyc);
        CloseAccountParam[] params = closeAccountParamBuilder.build(legalSelectIndexs);
        //设置过滤方案id
        Long querySchemeId = new QuerySchemeHolder(this.getView()).getCurSchemeId();
        closeAccountParamBuilder.setQuerySchemeId(querySchemeId);
        Map<Long, String> failMap = new CloseAccountFacade().doUnCloseAccount(params);
        this.loadSuccessEntry(legalSelectIndexs);
        this.updateEntryResult(legalSelectIndexs, failMap, Boolean.FALSE);
        this.getView().showTipNotification(ResManager.loadKDString("反关账请求已提交处理,请查看日志", "CloseAccountPlugin_7", "fi-cal-formplugin", new Object[0]));
    }

    /**
     * 刷新列表，加载检查数据项
     */
    private void refresh() {
        // Rebuilds the owner grid and the check item list; the check items' on/off choices go back
        // to the task's defaults.
        this.loadGrid();
        // 加载检查数据项
        this.loadCheckItemList();
    }

    /**
     * 加载grid数据
     */
    private void loadGrid() {
        // The owner grid is cleared first, so every call gives a fresh row set, even when it
        // returns early with no rows.
        this.getModel().deleteEntryData(KEY_ENTRYENTITY);
        //过滤方案
        DynamicObjectCollection mulcalorg = (DynamicObjectCollection) this.getModel().getValue(MULCALORG);
        List<Long> orgList;
        // An empty filter falls back to every organisation the user may close; fbasedataid_id
        // holds the organisation id in each row of the multi-select field.
        if (mulcalorg == null || mulcalorg.isEmpty()) {
            //全局核算组织
            orgList = this.getAllPermOrgs();
        } else {
            //当前过滤核算组织
            orgList = new ArrayList<>(mulcalorg.size());
            for (DynamicObject org : mulcalorg) {
                orgList.add(org.getLong("fbasedataid_id"));
            }
        }
        DynamicObjectCollection accSysColl = AccountingSysHelper.getAccountingSysColls(orgList, null);
        // No accounting systems means the grid stays empty.
        if (accSysColl.size() == 0) {
            return;
        }
        Set<Long> ownerIdSet = new HashSet<>();
        Set<Long> calorgSet = new HashSet<>();
        for (DynamicObject accSysInfo : accSysColl) {
            ownerIdSet.add(accSysInfo.getLong("ownerid"));
            calorgSet.add(accSysInfo.getLong("calorgid"));
        }
        // getCalOrgIds returns the organisations it can find, and retainAll drops the rest, e.g.
        // ids {1,2,3} with only {1,3} returned leave {1,3}.
        Long[] calOrgIds = AccountingSysHelper.getCalOrgIds(calorgSet);
        //过滤掉没有启用日期的组织（没有分配核算体系且对应的核算组织，在核算组织中查不到）
        calorgSet.retainAll(Arrays.asList(calOrgIds));
        //当期期间最大报表日期对象
        Map<Long, Date> calOrgIdCurPeriodMaxEndateMap = CloseAccountParamBuilder.getCalOrgCurPeriodMaxEndDateMap(calorgSet);


        // Both maps are fetched once for all ids rather than row by row.
        Map<Long, DynamicObject> ownerIdLastCloseAccountDycMap = CloseAccountParamBuilder.getOwnerIdLastCloseAcctDycMap(ownerIdSet);
        //若会计核算体系对应的启用日期不存在，则核算组织未启用，不展示在列表中
        List<DynamicObject> hasAccountAccSysDycs = new ArrayList<>(16);
        // Accounting systems whose organisation was dropped are removed from accSysColl in place,
        // so grid row i matches element i.
        for (DynamicObject accSysDyc : accSysColl) {
            Long calorgid = accSysDyc.getLong("calorgid");
            if (!calorgSet.contains(calorgid)) {
                continue;
            }
            hasAccountAccSysDycs.add(accSysDyc);
        }
        accSysColl.clear();
        accSysColl.addAll(hasAccountAccSysDycs);
        if (accSysColl.isEmpty()) {
            return;
        }

        // Rows are created in one batch, filled between beginInit and endInit, and shown with a
        // single updateView.
        this.getModel().batchCreateNewEntryRow(KEY_ENTRYENTITY, accSysColl.size());
        DynamicObject lastInfo = null;
        this.getModel().beginInit();
        for (int i = 0; i < accSysColl.size(); i++) {
            Long calorgid = accSysColl.get(i).getLong("calorgid");
            if (!calorgSet.contains(calorgid)) {
                continue;
            }
            Long ownerId = accSysColl.get(i).getLong("ownerid");
            // lastInfo is reassigned for each row; an owner with no close record gets a null last
            // close date.
            lastInfo = ownerIdLastCloseAccountDycMap.get(ownerId);
            this.getModel().setValue("owner", ownerId, i);
            this.getModel().setValue("accsys", accSysColl.get(i).get("id"), i);
            this.getModel().setValue("calorg", calorgid, i);
            //设置关账日期为当期期间最大结束日期
            Date maxEndDate = calOrgIdCurPeriodMaxEndateMap.get(calorgid);
            if (maxEndDate != null) {
                // The proposed close date is the start of the day of the organisation's current
                // period end date; when no date is found the cell stays empty and checkCloseDate
                // will reject the row.
                this.getModel().setValue("closedate", DateUtils.getDayStartTime(maxEndDate), i);
            }
            if (lastInfo != null) {
                this.getModel().setValue("lastclosedate", lastInfo.getDate("closedate"), i);
            } else {
                this.getModel().setValue("lastclosedate", null, i);
            }
        }
        this.getModel().endInit();
        this.getView().updateView(KEY_ENTRYENTITY);
    }

    /**
     * 成功之后的分录
     *
     * @param indexs
     */
    private void loadSuccessEntry(int[] indexs) {
        // Re-reads each affected owner's latest close record after an operation and refreshes the
        // last close date row by row; owners with no record get null.
        Set<Long> ownerSet = new HashSet<>(32);
        for (int i : indexs) {
            ownerSet.add(((DynamicObject) this.getModel().getValue("owner", i)).getLong("id"));
        }
        Map<Long, DynamicObject> ownerIdLastCloseAcctDycMap = CloseAccountParamBuilder.getOwnerIdLastCloseAcctDycMap(ownerSet);
        for (int i : indexs) {
            Long key = (Long) (((DynamicObject) this.getModel().getValue("owner", i)).getPkValue());
            if (ownerIdLastCloseAcctDycMap.get(key) != null) {
                this.getModel().setValue("lastclosedate", ownerIdLastCloseAcctDycMap.get(key).getDate("closedate"), i);
            } else {
                this.getModel().setValue("lastclosedate", null, i);
            }
            this.getView().updateView(KEY_ENTRYENTITY, i);
        }
    }

    /**
     * 更新列表分录内容
     *
     * @param selectedRowIndexs 选择的行
     * @param isClose           是否关账还是反关账
     */
    private void updateEntryResult(int[] selectedRowIndexs, Map<Long, String> failMap, boolean isClose) {
        // Closing uses A for success and B for failure, reopening uses C and D; checkCloseDate and
        // CheckUnCloseDate write the same B and D codes for the rows they reject.
        String successResult = "A";
        String failResult = "B";
        if (!isClose) {
            successResult = "C";
            failResult = "D";
        }
        this.getModel().beginInit();
        for (int i : selectedRowIndexs) {
            DynamicObject owner = (DynamicObject) this.getModel().getValue("owner", i);
            // A row fails when its owner id is a key in failMap; the mapped message goes into the
            // log, and successful rows have their log cleared.
            if (failMap.containsKey(owner.getLong("id"))) {
                this.getModel().setValue("result", failResult, i);
                this.getModel().setValue("log", failMap.get(owner.getLong("id")), i);
            } else {
                this.getModel().setValue("result", successResult, i);
                this.getModel().setValue("log", null, i);
            }
        }
        this.getModel().endInit();
        this.getView().updateView(KEY_ENTRYENTITY);
    }

    /**
     * 校验权限
     *
     * @param selectedRowIndexs
     * @param flag
     * @param msg
     * @return
     */
    private boolean doValidate(int[] selectedRowIndexs, String flag, String msg) {
        // Returns false, after showing a message, when nothing is selected or when the user lacks
        // the given permission item on any calculation organisation of the selected rows; each
        // distinct organisation is checked once.
        if (selectedRowIndexs.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("没有选择货主", "CloseAccountPlugin_4", "fi-cal-formplugin", new Object[0]));
            return false;
        }

        Set<Long> set = new HashSet<>(32);
        for (int i = 0; i < selectedRowIndexs.length; i++) {
            DynamicObject calorg = (DynamicObject) this.getModel().getValue("calorg", selectedRowIndexs[i]);
            set.add(calorg.getLong("id"));
        }

        Long userId = Long.valueOf(RequestContext.get().getUserId());
        for (Long calorgid : set) {
            int result = getCalOrgPermission(calorgid, userId, flag);
            // A checkPermission result of zero or less counts as denied, and the first denied
            // organisation stops the check.
            if (result <= 0) {
                this.getView().showErrorNotification(msg);
                return false;
            }
        }
        return true;
    }

    /**
     * 获取当前人全局下具备权限的核算组织
     *
     * @return
     */
    private List<Long> getAllPermOrgs() {
        // Returns the ids of the organisations the user may close, or null when the user holds the
        // permission on all organisations; callers hand that null to AccountingSysHelper
        // unchanged.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        String appInnerId = AppMetadataCache.getAppInfo("cal").getId();
        //查询有权限的核算组织，全局
        HasPermOrgResult permOrgResult = PermissionServiceHelper.getAllPermOrgs(userId, appInnerId, "cal_closeaccount", "47150e89000000ac");
        if (!permOrgResult.hasAllOrgPerm()) {
            return permOrgResult.getHasPermOrgs();
        } else {
            return null;
        }
    }

    /**
     * 获取用户权限
     *
     * @param orgId
     * @param userId
     * @param flag
     * @return
     */
    private int getCalOrgPermission(Long orgId, Long userId, String flag) {
        // Checks the given permission item on the cal_closeaccount form for one organisation.
        int result = PermissionServiceHelper.checkPermission(userId, "DIM_ORG", orgId, "/KIUHEXROK3D", "cal_closeaccount", flag);
        return result;
    }

    public boolean getIsCheckStatus() {
        return true;
    }

    /**
     * Rows come from one fixed data check task, sorted by purpose and then by check item number,
     * with ischeck taken from each entry's enable flag.
     */
    private void loadCheckItemList() {
        //加载检查项
        String entryKey = CHECKENTRY;
        DynamicObjectCollection checkItems = QueryServiceHelper.query("cal_datacheck_task", "purpose,entryentity.checkitem,entryentity.entryenable,entryentity.level", new QFilter("id", "in", Long.valueOf(1255063777360084992L)).toArray(), "purpose asc,entryentity.checkitem.number asc");
        // When the query finds no rows, the existing check grid is left as it was rather than
        // cleared.
        if (checkItems.isEmpty()) {
            return;
        }
        this.getModel().deleteEntryData(entryKey);
        this.getModel().batchCreateNewEntryRow(entryKey, checkItems.size());
        int row = 0;
        for (DynamicObject item : checkItems) {
            this.getModel().setValue("purpose", item.getString("purpose"), row);
            // Each query row is one task entry, so row numbers map one to one onto the grid rows
            // just created.
            this.getModel().setValue("checkitem", item.getLong("entryentity.checkitem"), row);
            this.getModel().setValue("ischeck", item.getBoolean("entryentity.entryenable"), row);
            this.getModel().setValue("level", item.getString("entryentity.level"), row);
            row++;
        }
        this.getView().updateView(entryKey);
    }

    /**
     * 查看日志
     */
    private void queryLog() {
        // Opens the close account log list in a new tab, filtered to the selected owners and given
        // a map of calculation organisation id to name as a custom parameter.
        EntryGrid entryGrid = this.getControl(KEY_ENTRYENTITY);
        int[] selectedRowIndexs = entryGrid.getSelectRows();
        if (selectedRowIndexs.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据", "SettleAccountPlugin_4", "fi-cal-formplugin", new Object[0]));
            return;
        }

        ListShowParameter listParameter = new ListShowParameter();
        listParameter.setBillFormId("cal_closeaccountlog");
        listParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        Set<Object> ownerIds = new HashSet<>(16);
        Map<String, String> calOrgIdNameMap = new HashMap<>(16);
        for (int selectedRowIndex : selectedRowIndexs) {
            DynamicObject ownerDyc = (DynamicObject) this.getModel().getValue("owner", selectedRowIndex);
            // Rows with no owner are skipped entirely; a row with an owner but no organisation
            // still adds its owner to the filter.
            if (ownerDyc == null) {
                continue;
            }
            ownerIds.add(ownerDyc.getPkValue());
            DynamicObject calOrgDyc = (DynamicObject) this.getModel().getValue("calorg", selectedRowIndex);
            if (calOrgDyc == null) {
                continue;
            }
            calOrgIdNameMap.put(calOrgDyc.getString("id"), calOrgDyc.getString("name"));
        }
        QFilter ownerFilter = new QFilter("owner", "in", ownerIds);
        // The owner filter is passed as text through the custom parameters.
        listParameter.setCustomParam("filter", ownerFilter.toString());
        listParameter.setCustomParam("calorg", calOrgIdNameMap);
        this.getView().showForm(listParameter);
    }

    /**
     * 校验关账日期，返回可关账的行索引
     *
     * @return
     */
    private int[] checkCloseDate() {
        // Permission is checked first; then a selected row is kept only if its close date is set
        // and is later than its last close date, or, with no last close date, is not earlier than
        // the first day of the owner's latest period. Rejected rows get result B and a log
        // message, and both are shown at once.
        EntryGrid entryGrid = this.getControl(KEY_ENTRYENTITY);
        int[] selectedRowIndexs = entryGrid.getSelectRows();
        //校验关账权限
        if (!this.doValidate(selectedRowIndexs, "/O6GR+6VXPQ2", ResManager.loadKDString("无“关账”的“关账”权限，请联系管理员。", "CloseAccountPlugin_5", "fi-cal-formplugin", new Object[0]))) {
            return null;
        }

        // A HashSet drops duplicate indexes, and the returned order need not follow the selection
        // order.
        Set<Integer> legalIndexSet = new HashSet<>(16);
        this.getModel().beginInit();
        for (int i = 0; i < selectedRowIndexs.length; i++) {
            DynamicObject owner = (DynamicObject) this.getModel().getValue("owner", selectedRowIndexs[i]);
            Date closeDate = (Date) this.getModel().getValue("closedate", selectedRowIndexs[i]);
            Date lastCloseDate = (Date) this.getModel().getValue("lastclosedate", selectedRowIndexs[i]);

            //关账日期不能为空
            if (closeDate == null) {
                this.getModel().setValue("result", "B", selectedRowIndexs[i]);
                this.getModel().setValue("log", ResManager.loadKDString("关账日期不能为空", "CloseAccountFacade_14", "fi-cal-business", new Object[0]), selectedRowIndexs[i]);
                this.getView().updateView("result", selectedRowIndexs[i]);
                this.getView().updateView("log", selectedRowIndexs[i]);
                continue;
            }

            // A close date equal to the last close date is rejected too: a row last closed on day
            // 10 cannot be closed again on day 10, only on day 11 or later.
            if (lastCloseDate != null) {
                //关账日期要大于上次关账日期
                if (closeDate.compareTo(lastCloseDate) <= 0) {
                    this.getModel().setValue("result", "B", selectedRowIndexs[i]);
                    String val = String.format(ResManager.loadKDString("货主【%1$s】已关账", "CloseAccountFacade_20", "fi-cal-business", new Object[0]), owner.getString("name"));
                    this.getModel().setValue("log", val, selectedRowIndexs[i]);
                    this.getView().updateView("result", selectedRowIndexs[i]);
                    this.getView().updateView("log", selectedRowIndexs[i]);
                    continue;
                }
            } else {
                //上次关账日期为空，关账日期不能早于货主当期最大期间日期
                Date maxBeginDate = AccountingSysHelper.getCurrentPeriodMaxDateByOwner(owner.getLong("id"));
                // A null maxBeginDate skips this check, and a close date on the same day as
                // maxBeginDate passes.
                if (maxBeginDate != null && closeDate.compareTo(maxBeginDate) < 0) {
                    this.getModel().setValue("result", "B", selectedRowIndexs[i]);
                    String val = String.format(ResManager.loadKDString("关账日期必须大于等于按核算体系与核算组织取核算期间中最大的一个期间的第一天【%1$s】", "CloseAccountFacade_7", "fi-cal-business", new Object[0]), DateFormatUtils.format(maxBeginDate, "yyyy-MM-dd"));
                    this.getModel().setValue("log", val, selectedRowIndexs[i]);
                    this.getView().updateView("result", selectedRowIndexs[i]);
                    this.getView().updateView("log", selectedRowIndexs[i]);
                    continue;
                }
            }
            legalIndexSet.add(selectedRowIndexs[i]);
        }
        this.getModel().endInit();

        // The boxed indexes are copied into a primitive array; null, not an empty array, signals
        // that no row may be closed.
        Integer[] legalIndex = legalIndexSet.toArray(new Integer[0]);
        if (legalIndex.length == 0) {
            return null;
        }
        int[] legalIndexInt = new int[legalIndex.length];
        int i = 0;
        for (Integer index : legalIndex) {
            legalIndexInt[i] = index;
            i++;
        }
        return legalIndexInt;
    }

    /**
     * Only rows with a last close date may be reopened; the others get result D and a message
     * naming the owner's number and name, and the whole grid is refreshed once after the loop.
     */
    private int[] CheckUnCloseDate() {
        EntryGrid entryGrid = this.getControl(KEY_ENTRYENTITY);
        int[] selectedRowIndexs = entryGrid.getSelectRows();
        //校验反关账权限
        if (!this.doValidate(selectedRowIndexs, "/O6GVID5/Q7Z", ResManager.loadKDString("无“关账”的“反关账”权限，请联系管理员。", "CloseAccountPlugin_10", "fi-cal-formplugin", new Object[0]))) {
            return null;
        }

        Set<Integer> legalIndexSet = new HashSet<>(16);
        this.getModel().beginInit();
        for (int i = 0; i < selectedRowIndexs.length; i++) {
            DynamicObject owner = (DynamicObject) this.getModel().getValue("owner", selectedRowIndexs[i]);
            Date lastCloseDate = (Date) this.getModel().getValue("lastclosedate", selectedRowIndexs[i]);
            //如果没有关账过，不需要反关账
            if (lastCloseDate == null) {
                this.getModel().setValue("result", "D", selectedRowIndexs[i]);
                String val = String.format(ResManager.loadKDString("货主编号【%1$s】名称【%2$s】未关账，不需要反关账","CloseAccountFacade_21","fi-cal-business",new Object[0]),owner.getString("number"),owner.getString("name"));
                this.getModel().setValue("log", val, selectedRowIndexs[i]);
                continue;
            }
            legalIndexSet.add(selectedRowIndexs[i]);
        }
        this.getModel().endInit();
        this.getView().updateView(KEY_ENTRYENTITY);

        Integer[] legalIndex = legalIndexSet.toArray(new Integer[0]);
        if (legalIndex.length == 0) {
            return null;
        }
        int[] legalIndexInt = new int[legalIndex.length];
        int i = 0;
        for (Integer index : legalIndex) {
            legalIndexInt[i] = index;
            i++;
        }
        return legalIndexInt;
    }

    /**
     * Sets ischeck directly on the check item entities, then refreshes the grid once.
     */
    private void changeCheckEntryStatus(boolean isOpen) {
        DynamicObjectCollection checkEntry = this.getModel().getEntryEntity(CHECKENTRY);
        for (DynamicObject item : checkEntry) {
            item.set("ischeck", isOpen);
        }
        this.getView().updateView(CHECKENTRY);
    }

    /**
     * Refreshes the close and last close dates of the current rows without rebuilding them, so the
     * same owners stay listed, and restores the row selection afterwards.
     */
    private void reloadDycData() {

        EntryGrid entryEntityGrid = (EntryGrid) this.getView().getControl(KEY_ENTRYENTITY);
        int[] selectRows = entryEntityGrid.getSelectRows();

        DynamicObject closeDyc = this.getModel().getDataEntity(true);
        DynamicObjectCollection closeEntryDycs = closeDyc.getDynamicObjectCollection(KEY_ENTRYENTITY);
        Set<Long> ownerIds = new HashSet<>(16);
        Set<Long> calOrgIds = new HashSet<>(16);
        for (DynamicObject closeEntryDyc : closeEntryDycs) {
            DynamicObject ownerDyc = closeEntryDyc.getDynamicObject("owner");
            if (ownerDyc != null) {
                ownerIds.add((Long) ownerDyc.getPkValue());
            }

            DynamicObject calOrgDyc = closeEntryDyc.getDynamicObject("calorg");
            if (calOrgDyc != null) {
                calOrgIds.add((Long) calOrgDyc.getPkValue());
            }
        }

        Map<Long, Date> calOrgIdCurPeriodMaxEndateMap = CloseAccountParamBuilder.getCalOrgCurPeriodMaxEndDateMap(calOrgIds);
        Map<Long, DynamicObject> ownerIdLastCloseAccountDycMap = CloseAccountParamBuilder.getOwnerIdLastCloseAcctDycMap(ownerIds);
        for (DynamicObject closeEntryDyc : closeEntryDycs) {
            DynamicObject ownerDyc = closeEntryDyc.getDynamicObject("owner");
            DynamicObject calOrgDyc = closeEntryDyc.getDynamicObject("calorg");
            if (ownerDyc != null) {
                DynamicObject lastCloseDyc = ownerIdLastCloseAccountDycMap.get((Long) ownerDyc.getPkValue());
                // With no last close record, the previous lastclosedate value is left in place.
                if (lastCloseDyc != null) {
                    closeEntryDyc.set("lastclosedate", lastCloseDyc.getDate("closedate"));
                }
            }
            if (calOrgDyc != null) {
                // closedate takes the map value as is, without the start-of-day step loadGrid
                // applies, and becomes null when the organisation has no entry.
                closeEntryDyc.set("closedate", calOrgIdCurPeriodMaxEndateMap.get((Long) calOrgDyc.getPkValue()));
            }
            // Results and logs from an earlier run are cleared.
            closeEntryDyc.set("result", null);
            closeEntryDyc.set("log", null);
        }
        this.getView().updateView(KEY_ENTRYENTITY);
        // The selection read before the update is reapplied after it.
        entryEntityGrid.selectRows(selectRows, 0);
    }

    /**
     * Carries the user's on/off choices across a reload: ischeck is saved per check item id,
     * loadCheckItemList resets the grid, and the saved values are put back; items new to the list
     * keep the task default.
     */
    private void setCheckItem() {
        this.getModel().beginInit();
        String entryKey = CHECKENTRY;
        DynamicObjectCollection checkEntryDycs = this.getModel().getEntryEntity(entryKey);
        Map<Long, Boolean> checkItemIdIsCheckMap = new HashMap<>(16);
        for (DynamicObject checkEntryDyc : checkEntryDycs) {
            DynamicObject checkItemDyc = checkEntryDyc.getDynamicObject("checkitem");
            if (checkItemDyc == null) {
                continue;
            }
            checkItemIdIsCheckMap.put(checkItemDyc.getLong("id"), checkEntryDyc.getBoolean("ischeck"));
        }

        //重新设置
        this.loadCheckItemList();
        checkEntryDycs = this.getModel().getEntryEntity(entryKey);
        for (DynamicObject checkEntryDyc : checkEntryDycs) {
            DynamicObject checkItemDyc = checkEntryDyc.getDynamicObject("checkitem");
            if (checkItemDyc == null) {
                continue;
            }
            Boolean isCheck = checkItemIdIsCheckMap.get(checkItemDyc.getLong("id"));
            if (isCheck == null) {
                continue;
            }
            checkEntryDyc.set("ischeck", isCheck);
        }
        this.getModel().endInit();
        this.getView().updateView(entryKey);
    }

    /**
     * 校验选择的货主分录关账日期是否大于当前系统时间
     *
     * @return
     */
    private boolean checkCloseAccountDate() {
        // Returns false after opening the closeDateConfirm dialog when any row passing
        // checkCloseDate has a close date after the current time, listing those owners joined by
        // 、; otherwise it returns true, including when no row passes.
        int[] selectedRowIndex = this.checkCloseDate();
        if (selectedRowIndex == null) {
            return true;
        }
        Date nowDate = new Date();
        StringJoiner msg = new StringJoiner("、");
        for (int i = 0; i < selectedRowIndex.length; i++) {
            DynamicObject ownerObject = (DynamicObject) this.getModel().getValue("owner", selectedRowIndex[i]);
            String ownerName = ownerObject.getString("name");
            Date closeDate = (Date) this.getModel().getValue("closedate", selectedRowIndex[i]);
            // The comparison is with the moment of the call, so a close date at the start of today
            // is not after now.
            if (closeDate != null && closeDate.after(nowDate)) {
                msg.add(MessageFormat.format(ResManager.loadKDString("货主-【{0}】", "CloseAccountPlugin_23", "fi-cal-formplugin", new Object[0]), ownerName));
            }
        }
        String confirmMsg = msg.toString();
        if (StringUtils.isNotEmpty(confirmMsg)) {
            ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("closeDateConfirm", this);
            String loadKDString = MessageFormat.format(ResManager.loadKDString("{0}对应的关账日期大于当前系统时间，是否继续关账？", "CloseAccountPlugin_24", "fi-cal-formplugin", new Object[0]), confirmMsg);
            this.getView().showConfirm(loadKDString, null, MessageBoxOptions.YesNo, null, callBackListener, null, "");
            return false;
        }
        return true;
    }
}
