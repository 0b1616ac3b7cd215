/*
 * Drives a cost-accounting period-closing screen: it lists the cost accounts the user may close,
 * with their current periods and a list of closing check items, and it submits closing or
 * reopening runs for the selected rows. Every action reads the selected rows of the "entryentity"
 * grid, checks organization permission through PermissionServiceHelper, and hands the rows to
 * SettleAccountTaskDispatcher. Closing can stop at a confirm dialog, and confirmCallBack resumes
 * it under the callback ids "updateInvDate", "periodConfirm" and "callbackId". The org and
 * cost-account pickers, the grid query and the F7 filters all share the filter from getCalOrgQ.
 * The page cache carries progress text to the progress bar.
 */
package kd.fi.cal.formplugin.account;

import com.alibaba.fastjson.JSONObject;

import java.text.MessageFormat;
import java.util.ArrayList;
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
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.account.ReconciliationParam;
import kd.fi.cal.business.account.SettleAccountTaskDispatcher;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.common.util.DateUtils;
import kd.fi.cal.formplugin.queryscheme.QuerySchemeHolder;
import kd.fi.cal.formplugin.queryscheme.SchemeSettingPlugin;

/**
 * Form plugin on the scheme-setting base that also answers progress-bar polling and F7 picker
 * opening for the org and cost-account fields.
 */
public class SettleAccountPlugin extends SchemeSettingPlugin implements ProgresssListener, BeforeF7SelectListener {
	
	private static final String KEY_PROGRESSBAR = "progressbarap";
	public static final String CACHEKEY_PROGRESS = "progress";
	public static final String CACHEKEY_STARTPROPGRESS = "startprogress";
	public static final String MULCALORG = "mulcalorg";
	public static final String MULCOSTACCOUNT = "mulcostaccount";
	public static final String QUERY = "query";
	/**
	 * ORed with each dispatch result, so once one row has been dispatched it stays true and drives
	 * the "request submitted" tip in doBizService.
	 */
	private boolean hasSuccess = false;
	
	@Override
    public void registerListener(EventObject e) {
        // The base class registers its own listeners first; then both toolbars, the progress bar
        // and the two multi-select pickers are wired to this plugin.
        super.registerListener(e); 
        this.addItemClickListeners("toolbarap");
		this.addItemClickListeners("itemsbar");
		
		ProgressBar progressBar = this.getControl(KEY_PROGRESSBAR);
		progressBar.addProgressListener(this);	
		this.addF7Listener(this,MULCALORG);//注册多核算组织基础资料F7过滤操作
		this.addF7Listener(this,MULCOSTACCOUNT);//注册多成本账簿基础资料F7过滤操作
    }
	
	@Override
    public void afterCreateNewData(EventObject e) {
        // The check-item list is filled from the data-check tasks on every new model, so the entry
        // is never empty unless those tasks have no rows.
        super.afterCreateNewData(e);
        // 加载结账检查项数据
        loadCheckItemList();
    }
	
	/**
	 * Adds the listener only to fields that exist on the view, so a form layout without one of the
	 * named pickers is skipped without error.
	 */
	private void addF7Listener(BeforeF7SelectListener form , String... f7Name) {
        for (String str : f7Name) {
            BasedataEdit f7Control = getView().getControl(str);
            if (null != f7Control) {
                f7Control.addBeforeF7SelectListener(form);
            }
        }
    }
	
	@Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        if (MULCOSTACCOUNT.equals(key)) {
        	// 获取核算组织权限
        	DynamicObjectCollection costAccounts = QueryServiceHelper.query("cal_bd_costaccount", "id",new QFilter[]{getCalOrgQ()},null);
        	Set<Long> costAccountIdSet = new HashSet<>(costAccounts.size());
            for(DynamicObject costAccount : costAccounts){
                costAccountIdSet.add(costAccount.getLong("id"));
            }

            // Second pass: keeps only accounts that have an enabled entry in the system-control
            // entity, i.e. accounts already started in this system.
            QFilter sysCtrlQ = new QFilter("entry.costaccount", "in", costAccountIdSet);
            sysCtrlQ.and("entry.isenabled", "=", true);
            DynamicObjectCollection sysCtrlInfos = QueryServiceHelper.query("cal_sysctrlentity", "entry.costaccount", sysCtrlQ.toArray());
            // The id set is reused; it is cleared so it holds only the ids returned by the
            // system-control query.
            costAccountIdSet.clear();
            for(DynamicObject info : sysCtrlInfos){
                costAccountIdSet.add(info.getLong("entry.costaccount"));
            }

            ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(new QFilter("id", "in", costAccountIdSet));
        } else if (MULCALORG.equals(key)) {
        	List<Long> orgList = getAllPermOrgs();
        	// A null list means the user has permission on all orgs, so no filter is set and the
        	// picker shows every org.
        	if (orgList != null) {
	        	((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(
	        			new QFilter("id", "in", orgList));
        	}
        }
    }
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// The cost-account picker depends on the chosen orgs, so the chosen cost accounts are
		// cleared whenever the org selection changes, to avoid keeping accounts from orgs no
		// longer selected.
		if ("mulcalorg".equals(e.getProperty().getName())) {
			getModel().setValue("mulcostaccount", null);
		}
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs event) {
		super.beforeDoOperation(event);
		FormOperate formOperate = (FormOperate) event.getSource();
		String key = formOperate.getOperateKey();
		// Saving a scheme needs at least one selected cost-account row; with none, the operation
		// is cancelled and a tip is shown.
		if ("savescheme".equals(key)) {
			EntryGrid entryGrid = this.getControl("entryentity");
			int[] selectedRowIndexs = entryGrid.getSelectRows();
			if (selectedRowIndexs.length == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择需要结账的成本账簿", "SettleAccountPlugin_21", "fi-cal-formplugin"));
				event.setCancel(true);
			} 
		} 
		
    }
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs event) {
		super.afterDoOperation(event);
		String key = event.getOperateKey();
		// After the query operation the grid is rebuilt from the current org and cost-account
		// filters.
		if (QUERY.equals(key)) {
			loadGrid();
		}
	}
	
	@Override
    public void itemClick(ItemClickEvent evt) {
        // Dispatches toolbar buttons by item key; keys not listed here are left to the base class.
        super.itemClick(evt);
        if ("btn_settleaccount".equals(evt.getItemKey())) {        	
			settleAccount();
		}else if("btn_unsettleaccount".equals(evt.getItemKey())) {
			unSettleAccount();
		}else if("btn_refresh".equals(evt.getItemKey())) {
			// Refresh updates only the period column of existing rows and then reloads the check
			// items, which resets their checked flags to the task defaults.
			refresh();
			loadCheckItemList();
		}else if("bar_querylog".equals(evt.getItemKey())) {
			queryLog();
		}else if("openall".equals(evt.getItemKey())) {
			// 选中 结账检查项
			changeCheckEntryStatus(true);
		}else if("closeall".equals(evt.getItemKey())) {
			// 取消选中 结账检查项
			changeCheckEntryStatus(false);
		}
    } 
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Rebuilds the grid from the bound filter values, then hides the progress bar until a run
		// is started.
		loadGrid();
        // 隐藏进度条
		getView().setVisible(Boolean.FALSE,KEY_PROGRESSBAR);
		//清除模型里的脏数据
		this.getView().getModel().setDataChanged(false);
	}
	
    /**
     * Polled by the progress bar; reads the start flag and the percentage that some other code
     * places in the page cache.
     */
    public void onProgress(ProgressEvent e) {
		String startProgress = getPageCache().get(CACHEKEY_STARTPROPGRESS);
		// No start flag in the cache means nothing has run yet, so it reports 0 with the "not
		// started" text.
		if(StringUtils.isEmpty(startProgress)){
			e.setProgress(0);
			e.setText(ResManager.loadKDString(" 未开始 ","SettleAccountPlugin_0", "fi-cal-formplugin" ));
			return;
		}
		
		int progress = 0;
		String text = ResManager.loadKDString(" 进行中 ...","SettleAccountPlugin_1", "fi-cal-formplugin" );
		String cacheProgress = getPageCache().get(CACHEKEY_PROGRESS);
		// An empty or missing percentage counts as 0; a non-numeric value would make parseInt
		// throw.
		if(!StringUtils.isEmpty(cacheProgress)){
			progress = Integer.parseInt(cacheProgress);	
		} 
		// Example: start flag "true" and cached "100" give 100 with the "done" text; with a start
		// flag of "false" the text becomes "cancelled" whatever the percentage is.
		if(progress >= 100){
			text = ResManager.loadKDString(" 完成 ","SettleAccountPlugin_2", "fi-cal-formplugin" );
		}
		if(startProgress.equals("false")){
			text = ResManager.loadKDString("已取消执行 ","SettleAccountPlugin_3", "fi-cal-formplugin" );
		}
		e.setProgress(progress);
		e.setText(text);
	}
    
    @Override
	protected void afterAddScheme() {
		// After a new scheme is added, check items and grid are reloaded from scratch.
		super.afterAddScheme();
		loadCheckItemList();
		loadGrid();
	}

	@Override
	protected void afterSelScheme() {
		// On scheme selection the grid rows are kept; only their periods are refreshed and the
		// check-item flags restored.
		super.afterSelScheme();
		// 加载分录当前期间信息
		loadPeriod();
		// 选中检查项
		setCheckItem();
	}

	/**
	 * Closing flow: selection check, closing permission, optional close-account confirm,
	 * future-period confirm, then per-row reconciliation and dispatch in doBizService.
	 */
	private void settleAccount() {
		EntryGrid entryGrid = this.getControl("entryentity");
		int[] selectedRowIndexs = entryGrid.getSelectRows();
		if (selectedRowIndexs.length == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据","SettleAccountPlugin_4", "fi-cal-formplugin" ));
			return;
		}
		// The flag is the permission item id passed to checkPermission for each distinct org of
		// the selected rows.
		if (!doValidate(selectedRowIndexs,"4730fc9f000001ae",ResManager.loadKDString("无“结账”的“结账”权限，请联系管理员。","SettleAccountPlugin_22", "fi-cal-formplugin"))) {
			return;
		}
		// 判断是否需要关账
		DynamicObject settAcctDyc = getModel().getDataEntity(true);
		// The dispatcher is asked about status codes "A" and "B"; if either is true and an account
		// close is due, the user must confirm before continuing.
		Boolean isCheckSaveStatus = SettleAccountTaskDispatcher.isUpdateInvDate(settAcctDyc, "A");
		Boolean isCheckSubmitStatus = SettleAccountTaskDispatcher.isUpdateInvDate(settAcctDyc, "B");
		
		boolean isUpateInvBill = isCheckSaveStatus || isCheckSubmitStatus;
		if (isUpateInvBill && isNeedCloseAccount()) {
			ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("updateInvDate", this);
			String loadKDString = ResManager.loadKDString(
					"未校验库存未审核状态单据时，关账默认将暂存、提交状态的库存与核算单据记账日期修改为关账日期后一天，是否确认结账？", "CloseAccountPlugin_12",
					"fi-cal-formplugin");
			// The flow stops here; a Yes answer resumes it in confirmCallBack under
			// "updateInvDate", which runs checkPeriod and then doBizService.
			this.getView().showConfirm(loadKDString, null, MessageBoxOptions.YesNo, null, callBackListener, null, "");
			return;
		}
		// checkPeriod may itself show a confirm and return false; the run then continues from the
		// "periodConfirm" callback.
		if (!checkPeriod(selectedRowIndexs)) {return;}
		doBizService(selectedRowIndexs);
	}
	
	/**
	 * Collects the distinct orgs of the selected cost accounts and shows msg and returns false at
	 * the first org where checkPermission gives 0 or less; a row with no cost account or org would
	 * throw here.
	 */
	private boolean doValidate(int[] selectedRowIndexs , String flag,String msg) {
		//获取选中核算组织
		Set<Long> set = new HashSet<Long>(32);
		for (int i = 0; i < selectedRowIndexs.length; ++i) {
			DynamicObject costaccount = (DynamicObject)getModel().getValue("costaccount", selectedRowIndexs[i]);
			set.add(costaccount.getDynamicObject("calorg").getLong("id"));
		}
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		for (Long calorgid : set) {
			int result = getCalOrgPermission(calorgid, userId, flag);
			if (result <= 0) {
				this.getView().showErrorNotification(msg);
				return false;
			}
		}
		return true;
	}
	
	/**
	 * 函数作用：后台执行任务调起。
	 * 
	 * @param selectedRowIndexs
	 */
	private boolean afterDoBizService(int[] selectedRowIndexs) {
		DynamicObject settleAcctDyc = getModel().getDataEntity(true);
		// 调用服务(控制台模式)
		SettleAccountTaskDispatcher settleAccountTaskDispatcher = new SettleAccountTaskDispatcher(settleAcctDyc);
		settleAccountTaskDispatcher.setSelectedRowIndexs(selectedRowIndexs);
		Long querySchemeId = new QuerySchemeHolder(this.getView()).getCurSchemeId();
		settleAccountTaskDispatcher.setQuerySchemeId(querySchemeId);
		settleAccountTaskDispatcher.dispatch();
		return true;
	}
	
	/**
	 * Handles each selected row in turn: locks its cost account, finds its current period, runs
	 * reconciliation according to the account's endaccountcheck parameter, and dispatches,
	 * confirms or shows results.
	 */
	private void doBizService(int[] selectedRowIndexs) {
		List<DLock> lockList = new ArrayList<>(16);
		try {
			for (int i =0; i<selectedRowIndexs.length; i++) {
				int rowIndex = selectedRowIndexs[i];
				DynamicObject costAccount = (DynamicObject) getModel().getValue("costaccount",rowIndex);
				// 分布式锁必须加上成本账簿id后缀，否则所有账簿共用同一把锁
				String lockId = "doBizService_SettleAccount" + costAccount.getLong("id");
				DLock lock = DLock.create(lockId, ResManager.loadKDString("结账锁","SettleAccountPlugin_26", "fi-cal-formplugin"));
				// The lock is added to the list before tryLock so the finally block closes it
				// whether or not it was acquired.
				lockList.add(lock);
				// tryLock 不会锁住，只能一次加锁失败后给前台提示，否则容易死锁
				// 尝试获取锁，获取不到则提示该成本账簿正在结账
				if(!lock.tryLock()){
					String msgStr = String.format(ResManager
							.loadKDString("成本账簿【%1$s】正在进行结账，请稍后", "SettleAccountPlugin_27", "fi-cal-formplugin"),costAccount.getString("name"));
					throw new KDBizException(msgStr);
				}
				DynamicObject period =  PeriodHelper.getCurrentPeriod(costAccount.getLong("id"));
				// A missing current period ends the whole loop with a tip; rows already dispatched
				// stay dispatched and the locks are still closed in finally.
				if(period == null) {
					this.getView().showTipNotification(MessageFormat.format(ResManager.loadKDString("未找到成本账簿【{0}】的当前期间，请检查核算期间设置","SettleAccountPlugin_20", "fi-cal-formplugin"),costAccount.getString("name")));
					return;
				}
				Long costaccountid = costAccount.getLong("id");
				Long periodid = period.getLong("id");
				Long calorgid = costAccount.getLong("calorg.id");
				// Reconciliation parameters for this one account and period, marked as not an
				// initialization run.
				ReconciliationParam param = new ReconciliationParam();
				param.setPeriodId(periodid);
				param.setAppNumber("cal");
				param.setBizBookId(costaccountid);
				param.setOrgId(calorgid);
				param.setInit(false);
				// 根据账簿级参数 endaccountcheck 决定结账校验策略：B 不校验直接结账，A 校验不通过时确认是否结账，C 校验不通过时打开校验结果
				QFilter filter = new QFilter("entry.costaccount","=",costaccountid);
				DynamicObject dy = QueryServiceHelper.queryOne("cal_accountparamssetting", "entry.endaccountcheck", new QFilter[]{filter});
				// Without an account-level parameter row the run cannot choose a check strategy,
				// so it fails with a request to set the parameter first.
				if (dy == null) {
					throw new KDBizException(ResManager.loadKDString(
                            MessageFormat.format("请先在核算配置→账簿级参数设置界面，配置成本账簿【{0}】的对应参数", costAccount.getString("name")),
							"CalSystemCtrlEditUIPlugin_14", "fi-cal-formplugin"));
				} 
				
				if (dy.getString("entry.endaccountcheck").equals("B")) {// 不校验，直接结账
					hasSuccess = afterDoBizService(new int[] {rowIndex}) || hasSuccess;
				}else {
					// 校验结果
					String endaccountcheck = dy.getString("entry.endaccountcheck");
					// 对账服务返回的错误编码，2 表示校验不通过
					String code = "";
					String openParam = "";
					// A normal return leaves code empty, which falls through to dispatch; only a
					// KDBizException with error code "2" counts as a failed check.
					try {
						// 调服务
						DispatchServiceHelper.invokeBizService("fi", "frm", "ReconciliationService", "execute",
								new Object[] {SerializationUtils.toJsonString(param)});
					} 
					catch (KDBizException e) {
						// The first exception argument carries the reconciliation result model
						// used to open the result form.
						if (e.getArgs().length > 0) {
							openParam = e.getArgs()[0].toString();
						}
						ErrorCode ec = e.getErrorCode();
						// An exception without an error code is not a check result; it is rethrown
						// and ends up in the outer catch as a tip.
						if (ec == null) {
							throw e;
						}
						code = ec.getCode();
					}
					if ("2".equals(code)) {
						if (endaccountcheck.equals("A")) { // 提示结账 校验失败-弹确认框
							ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("callbackId", this);
		    				String loadKDString = ResManager.loadKDString("存在对账不平的数据，请确认是否要结账？", "SettleAccountPlugin_8", "fi-cal-formplugin");
		    				JSONObject json = new JSONObject();
		    				// The row index is stored as the JSON key with the result model as
		    				// value, so the callback knows which row to dispatch or which result
		    				// to open.
		    				json.put(String.valueOf(rowIndex), openParam);
		    				this.getView().showConfirm(loadKDString, null, MessageBoxOptions.YesNo, null, callBackListener, null, SerializationUtils.toJsonString(json)); 
						}else if (endaccountcheck.equals("C")) {// 提示校验结果
							// Strategy "C" opens the reconciliation result in a new main tab and
							// does not dispatch this row.
							FormShowParameter parame = new FormShowParameter();
							parame.setFormId("frm_reconciliation_rst_fst");
							parame.getOpenStyle().setShowType(ShowType.MainNewTabPage);
							parame.setCustomParam("model", openParam);
				    		this.getView().showForm(parame);
						}
					}else {
						// Check passed (or any error code other than "2"): the row is dispatched
						// right away.
						hasSuccess = afterDoBizService(new int[] {rowIndex}) || hasSuccess;
					}
				}
			}
			// Shown once after the loop, only if some row was dispatched during this or an earlier
			// run of this plugin instance.
			if (hasSuccess) {// 执行过 afterDoBizService 方法就提示
				this.getView().showTipNotification(ResManager.loadKDString("结账请求已提交处理，请查看日志或刷新界面", "SettleAccountPlugin_7", "fi-cal-formplugin"),5000);
			}
			return;
	    } catch (Exception e) {
	    	this.getView().showTipNotification(ResManager.loadKDString(e.getMessage(), "SettleAccountPlugin_25", "fi-cal-formplugin"));
			return;
		}finally {
		 	// Every lock created here, taken or not, is closed when the method leaves, including
		 	// the early return and exception paths.
		 	for (DLock lock : lockList) {
            if (lock != null) {
                lock.close();
            }
           }
	    }
	}
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		MessageBoxResult result = e.getResult();
		if (e.getCallBackId().equals("callbackId")) {
			String customVaule = e.getCustomVaule();
			// The custom value is the one-key JSON written in doBizService; the loop keeps the
			// last key, which is the only one.
			Map<String,String> map = (Map<String, String>)SerializationUtils.fromJsonString(customVaule, Map.class);
			Set<String> keySet = map.keySet();
			String index = "";
			for (String string : keySet) {index = string;}
	    	// No opens the reconciliation result for that row; any other answer dispatches the row
	    	// directly without running reconciliation again.
	    	if(MessageBoxResult.No.equals(result)) {
	    		FormShowParameter parame = new FormShowParameter();
				parame.setFormId("ai_reconciliation_rst_fst");
				parame.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				parame.setCustomParam("model", map.get(index));
	    		this.getView().showForm(parame);
	    	}else {
	    		hasSuccess = afterDoBizService(new int[] {Integer.parseInt(index)}) || hasSuccess;
	    	}
		} else if ("updateInvDate".equals(e.getCallBackId())) {
			// After the close-account confirm, the future-period check still runs before
			// doBizService.
			if (MessageBoxResult.Yes.equals(result)) {
				EntryGrid entryGrid = this.getControl("entryentity");
				int[] selectedRowIndexs = entryGrid.getSelectRows();
				if (checkPeriod(selectedRowIndexs)) {
					doBizService(selectedRowIndexs);
				}
			}
		} else if ("periodConfirm".equals(e.getCallBackId())) {
			// After the future-period confirm, doBizService runs on the current selection with no
			// further period check.
			if (MessageBoxResult.Yes.equals(result)) {
				EntryGrid entryGrid = this.getControl("entryentity");
				int[] selectedRowIndexs = entryGrid.getSelectRows();
				doBizService(selectedRowIndexs);
			}
		}
	}
	
	/**
	 * Reopening flow: selection check, reopening permission, general-ledger period check, then a
	 * dispatcher with settle set to false.
	 */
	private void unSettleAccount() {
		EntryGrid entryGrid = this.getControl("entryentity");
		int[] selectedRowIndexs = entryGrid.getSelectRows();
		if (selectedRowIndexs.length == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据","SettleAccountPlugin_4", "fi-cal-formplugin" ));
			return;
		}
		if (!doValidate(selectedRowIndexs,"4730fc9f000010ae",ResManager.loadKDString("无“结账”的“反结账”权限，请联系管理员。","SettleAccountPlugin_23", "fi-cal-formplugin"))) {
			return;
		}
		
		// A non-null message lists cost accounts whose period rules block reopening; the run stops
		// and nothing is dispatched.
		String msg = ValidateGLAccountPeriod(selectedRowIndexs);
		if (msg != null) {
			this.getView().showErrorNotification(msg);
			return;
		}
		
		DynamicObject settleAcctDyc = getModel().getDataEntity(true);
		// 调用服务(控制台模式)
		SettleAccountTaskDispatcher settleAccountTaskDispatcher = new SettleAccountTaskDispatcher(settleAcctDyc);
		// 反结账
		settleAccountTaskDispatcher.setSettleAccout(false);
		settleAccountTaskDispatcher.setSelectedRowIndexs(selectedRowIndexs);

		Long querySchemeId = new QuerySchemeHolder(this.getView()).getCurSchemeId();
		settleAccountTaskDispatcher.setQuerySchemeId(querySchemeId);
		settleAccountTaskDispatcher.dispatch();
		this.getView().showTipNotification(ResManager.loadKDString("反结账请求已提交处理，请查看日志或刷新界面","SettleAccountPlugin_11", "fi-cal-formplugin" ),5000);
	}
	
	/**
	 * Opens the closing log list in a new tab, filtered to the selected cost accounts and given an
	 * org id to name map.
	 */
	private void queryLog() {
		EntryGrid entryGrid = this.getControl("entryentity");
		int[] selectedRowIndexs = entryGrid.getSelectRows();
		if (selectedRowIndexs.length == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据","SettleAccountPlugin_4", "fi-cal-formplugin" ));
			return;
		}

		ListShowParameter listParameter = new ListShowParameter();
		listParameter.setBillFormId("cal_settleaccountlog");
		listParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		Set<Object> costAccountIds = new HashSet<>(16);
		Map<String,String> calOrgIdNameMap = new HashMap<>(16);
		for (int selectedRowIndex : selectedRowIndexs) {
			DynamicObject costAccountDyc = (DynamicObject) this.getModel().getValue("costaccount",selectedRowIndex);
			// Rows with no cost account or no org are left out of both the filter and the map.
			if (costAccountDyc == null) {
				continue;
			}
			DynamicObject calOrgDyc = costAccountDyc.getDynamicObject("calorg");
			if (calOrgDyc == null) {
				continue;
			}
			
			costAccountIds.add(costAccountDyc.getPkValue());
			calOrgIdNameMap.put(calOrgDyc.getString("id"),calOrgDyc.getString("name"));
		}
		QFilter q = new QFilter("costaccount", "in", costAccountIds);
		// The filter goes across as its string form in a custom parameter, not as a list filter.
		listParameter.setCustomParam("filter", q.toString());
		listParameter.setCustomParam("calorg", calOrgIdNameMap);
		this.getView().showForm(listParameter);

	}
	
	/**
	 * Updates only the period column; rows are neither added nor removed.
	 */
	private void refresh() {
		// 刷新当前期间
		refreshPeriod();
		getView().setVisible(Boolean.FALSE,KEY_PROGRESSBAR);
	}

	/**
	 * Rebuilds the grid: one row per enabled, permitted cost account that matches the chosen orgs
	 * and cost accounts and has a current period.
	 */
	private void loadGrid() {
		this.getModel().deleteEntryData("entryentity");
		QFilter q = getCalOrgQ();
		
		DynamicObjectCollection costAccountCollention  = (DynamicObjectCollection)getModel().getValue(MULCOSTACCOUNT);
		// Chosen cost accounts narrow the org filter further; with none chosen, every account
		// allowed by getCalOrgQ is listed.
		if (costAccountCollention.size() > 0) {
			List<Long> filterAccountList = new ArrayList<>();
			for (DynamicObject costAccount : costAccountCollention) {
				filterAccountList.add(costAccount.getDynamicObject("fbasedataid").getLong("id"));
			}
			q.and("id", "in", filterAccountList);
		}
		
        // Ordered by org number, so rows appear grouped by org.
        DynamicObjectCollection costAccounts = QueryServiceHelper.query("cal_bd_costaccount", "id,calorg.name,calorg.number,calsystem.name,calsystem.number,calpolicy.name,calpolicy.number", new QFilter[] {q}, "calorg.number");
        if (costAccounts.size() > 0) {
            Set<Long> set = new HashSet<>();
            for(DynamicObject info : costAccounts){
				set.add(info.getLong("id"));
			}
            Map<Long, Long> map = new HashMap<>();
            // Maps each account to the current period id from its system-control entry.
            DynamicObjectCollection sysCtrlColl = PeriodHelper.getSysCtrlEntity(set.toArray(new Long[0]),null);
            for(DynamicObject info : sysCtrlColl){
                map.put(info.getLong("costaccount"), info.getLong("currentperiod"));
            }

            // j is the next grid row and i the query row; they diverge once accounts are skipped.
            // Example: if the second of three accounts has no period, accounts 1 and 3 land on
            // rows 0 and 1.
            int j = 0;
        	// beginInit/endInit wrap the writes so the model does not run change handling for each
        	// value set during the load.
        	getModel().beginInit();
            for (int i = 0; i<costAccounts.size(); i++) {
                // 只显示启用期间
                Long period = map.get(costAccounts.get(i).getLong("id"));
                // A null or 0 current period means the account has not started in this system, so
                // it gets no row.
                if(period == null || period == 0){
                    continue;
                }

                this.getModel().createNewEntryRow("entryentity");
                getModel().setValue("costaccount",costAccounts.get(i).get("id"),j);
                getModel().setValue("period",period,j);
                j++;
            }
            getModel().endInit();
            this.getView().updateView("entryentity");
		}
	}
	
	/**
	 * 刷新当前期间
	 */
	private void refreshPeriod(){
		// Maps each account to its row index, fetches current periods in one query, and writes
		// them back; a row whose account has no system-control entry gets a null period.
		DynamicObjectCollection entryDycs = getModel().getEntryEntity("entryentity");
		Set<Long> accountIds = new HashSet<>(entryDycs.size());
		Map<Long, Long> acctPeriodMap = new HashMap<>(16);
		Map<Long, Integer> acctIndexMap = new HashMap<>(16);

		for(int i = 0 ; i < entryDycs.size() ; i ++){
			Object costAccount = getModel().getValue("costaccount", i);
			if (costAccount == null) {
				continue;
			}
			Long accountId = (Long) ((DynamicObject) costAccount).getPkValue();
			accountIds.add(accountId);
			// If the same account were in two rows, only the last row index is kept and updated.
			acctIndexMap.put(accountId,i);
		}

		DynamicObjectCollection sysPeriodDyc = PeriodHelper.getSysCtrlEntity(accountIds.toArray(new Long[0]),null);
		for(DynamicObject info : sysPeriodDyc){
			acctPeriodMap.put(info.getLong("costaccount"), info.getLong("currentperiod"));
		}

		for (Map.Entry<Long,Integer> item: acctIndexMap.entrySet()) {
			Long periodId = acctPeriodMap.get(item.getKey());
			getModel().setValue("period", periodId, item.getValue());
		}
	}
	

	
	// 获取所有有权限的核算组织
	private List<Long> getAllPermOrgs(){
		// Returns the orgs the user may access for this form and permission item, or null when the
		// user has permission on all orgs.
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		String appInnerId = AppMetadataCache.getAppInfo("cal").getId();
		HasPermOrgResult rs = PermissionServiceHelper.getAllPermOrgs(userId, appInnerId, "cal_settleaccount","47150e89000000ac");
		if(!rs.hasAllOrgPerm()) {
			return rs.getHasPermOrgs();
		} 
		return null;
	}
	
	// 判断某个核算组织 是否有 效力（生效或其他） 的权限
	private int getCalOrgPermission(Long orgId , Long userId , String flag) {
		// Positive results mean permission granted; doValidate treats 0 or less as denied.
		int result = PermissionServiceHelper.checkPermission(userId.longValue(), "DIM_ORG", orgId.longValue(), "/KIUHEXROK3D","cal_settleaccount" ,flag);
		return result;
	}
	
	/**
	 * Builds the shared account filter: enabled accounts, restricted to permitted orgs when the
	 * user lacks all-org permission, and ANDed with the orgs chosen on the form.
	 */
	private QFilter getCalOrgQ() {
		// 获取核算组织权限
		List<Long> orgList = getAllPermOrgs();
		QFilter q = new QFilter("enable", "=", "1");
		if (orgList != null) {
			q.and("calorg", "in", orgList);
        }
		// 从界面取出核算组织
        DynamicObjectCollection calorgs  = (DynamicObjectCollection) getModel().getValue(MULCALORG);
        if (calorgs.size()>0 ) {
			List<Long> filterCalOrgList = new ArrayList<>();
			for (DynamicObject calorg : calorgs) {
				filterCalOrgList.add(Long.valueOf(calorg.getDynamicObject("fbasedataid").getLong("id")));
			}
			// Both org lists are ANDed, so the result is their intersection; a chosen org without
			// permission yields no rows.
			q.and("calorg", "in", filterCalOrgList);
		}
        return q;
	}
	
	public boolean getIsCheckStatus() {
		// 结账不需要编辑事件检查状态
		return true;
	}
	
	/**
	 * 加载结账检查项
	 */
	private void loadCheckItemList() {
		// Fills the check-item entry from two fixed data-check tasks, ordered by purpose then
		// check item number, with each row's checked flag taken from the task entry's enable flag.
		String entryKey = "checkentry";
		// 这里取结账任务
		DynamicObjectCollection checkItems = QueryServiceHelper.query("cal_datacheck_task",
				"purpose,entryentity.checkitem,entryentity.entryenable,entryentity.level",
				new QFilter("id", "in", new Long[] {1255063777360084992L, 1266490172376219648L}).toArray(),
				"purpose asc,entryentity.checkitem.number asc");
		// With no task rows the current entry is left as is instead of being emptied.
		if (checkItems.isEmpty()) {
			return;
		}
		getModel().deleteEntryData(entryKey);
		// Rows are created in one batch, then filled by position in query order.
		getModel().batchCreateNewEntryRow(entryKey, checkItems.size());
		int row = 0;
		for (DynamicObject item : checkItems) {
			getModel().setValue("purpose", item.getString("purpose"), row); //用途
			getModel().setValue("checkitem", item.getLong("entryentity.checkitem"), row);//检查项
			getModel().setValue("ischeck", item.getBoolean("entryentity.entryenable"), row);//是否选中
			getModel().setValue("level", item.getString("entryentity.level"), row);//节点级别
			row++;
		}
		getView().updateView(entryKey);
	}
	
	/**
	 * 检查是否需要关账：所选成本账簿所属系统的关账日期为空或早于当前期间结束日期时需要关账。
	 * 
	 * @return
	 */
	private Boolean isNeedCloseAccount() {
		// True when the closing dates of the systems tied to the selected accounts are missing or
		// earlier than the selected periods' end dates; rows without a period are reported and
		// skipped.
		Boolean isNeedCloseAccount = Boolean.FALSE;
		// 获取选中的行
		EntryGrid entryGrid = this.getControl("entryentity");
		int[] selectedRowIndexs = entryGrid.getSelectRows();
		// 获取选择的成本账簿
		Set<Long> ownerIdSet = new HashSet<>(16);
		Map<Long, Set<Long>> accountOwnerMap = new HashMap<>(16);// 成本账簿 对应系统标识
		Map<Long, Date> accountEndDateMap = new HashMap<>(16);// 成本账簿 对应期间结束日期
		for (int i = 0; i < selectedRowIndexs.length; i++) {
			int rowIndex = selectedRowIndexs[i];
			DynamicObject costAccount = (DynamicObject) getModel().getValue("costaccount", rowIndex);
			Long costAccountId = costAccount.getLong("id");
			DynamicObject period = (DynamicObject) getModel().getValue("period", rowIndex);
			if (period == null) {
				this.getView().showTipNotification(MessageFormat.format(ResManager.loadKDString("未找到成本账簿【{0}】的当前期间，请检查核算期间设置","SettleAccountPlugin_20", "fi-cal-formplugin"),costAccount.getString("name")));
				continue;
			}
			Long[] ownerIds = AccountingSysHelper.getOwners(costAccount.getLong("id"));
			for (Long ownerId : ownerIds) {
				ownerIdSet.add(ownerId);
			}
			// Maps the account to the owner set built so far in this loop.
			accountOwnerMap.put(costAccountId, ownerIdSet);
			
			// 当前期间结束日期
			Date enddate = ((DynamicObject) getModel().getValue("period", rowIndex)).getDate("enddate");
			accountEndDateMap.put(costAccountId, enddate);
		}
			
		// Reads only leaf rows of the close-account table for the collected owners.
		QFilter q = new QFilter("owner", "in", ownerIdSet);
		q.and("isleaf", "=", Boolean.TRUE);
		DynamicObject[] infos = BusinessDataServiceHelper.load("cal_closeaccounttable",
				"id,calorg,costaccount,owner,isleaf,closedate",
				new QFilter[] {

						q});
		// No close-account record at all for these owners counts as needing a close.
		if (infos.length == 0) {
			return Boolean.TRUE;
		}

		for (DynamicObject info : infos) {
			// 关账中间表所属系统标识
			Long ownerId = info.getDynamicObject("owner").getLong("id");
			// 关账中间表关账日期
			Date closeDate = info.getDate("closedate");
			// Both dates are cut to day start, so only the calendar day is compared, not the time.
			closeDate = DateUtils.getDayStartTime(closeDate);
			if (closeDate == null) {
				isNeedCloseAccount = Boolean.TRUE;
				break;
			}
			for (Map.Entry<Long, Set<Long>> entry : accountOwnerMap.entrySet()) {
				Long accountId = entry.getKey();
				Set<Long> ownerIds = entry.getValue();
				if (!ownerIds.contains(ownerId)) {
					continue;
				}
				Date endDate = accountEndDateMap.get(accountId);
				endDate = DateUtils.getDayStartTime(endDate);
				// Example: a close date one day before the period end date means that day is not
				// yet closed, so the method returns true; an equal or later close date does not.
				if (closeDate.before(endDate)) {
					isNeedCloseAccount = Boolean.TRUE;
					break;
				}
			}
			// The inner break only leaves the account loop; this check stops the outer loop once a
			// result is found.
			if(Boolean.TRUE == isNeedCloseAccount) {break;}
		}
		return isNeedCloseAccount;
	}

	/**
	 * 改变所有检查项选中状态
	 * @param isOpen
	 */
	private void changeCheckEntryStatus(boolean isOpen) {
		// Sets the checked flag on every check-item row straight on the entities, then refreshes
		// the entry so the grid shows it.
		DynamicObjectCollection checkEntry = getModel().getEntryEntity("checkentry");
		for (DynamicObject item : checkEntry) {
			item.set("ischeck", isOpen);
		}
		this.getView().updateView("checkentry");
	}
	
	/**
	 * 加载当前期间
	 */
	private void loadPeriod() {
		// Asks PeriodHelper for each row's current period; rows with no cost account or no period
		// found keep their old period.
		int entryCount = getModel().getEntryRowCount("entryentity");
        for(int i = 0 ; i < entryCount ; i ++){
            DynamicObject costAccountDyc = (DynamicObject) this.getModel().getValue("costaccount" , i);
            if(costAccountDyc != null){
                DynamicObject periodDyc = PeriodHelper.getCurrentPeriod(costAccountDyc.getLong("id"));
                if(periodDyc != null){
                    this.getModel().setValue("period", periodDyc.getPkValue(), i);
                }
            }
        }
        
	}
	
	/**
	 * 根据 检查项ID 回显检查项选中状态
	 */
	private void setCheckItem() {
        // beginInit/endInit wrap the reload so that resetting and restoring the flags does not run
        // change handling.
        getModel().beginInit();
		String entryKey = "checkentry";
		DynamicObjectCollection checkEntryDycs = getModel().getEntryEntity(entryKey);
		// Snapshot of the user's checked flags by check-item id, taken before loadCheckItemList
		// resets them to the task defaults.
		Map<Long,Boolean> checkItemIdIsCheckMap = new HashMap<>(16);
		for (DynamicObject checkEntryDyc : checkEntryDycs) {
			DynamicObject checkItemDyc = checkEntryDyc.getDynamicObject("checkitem");
			if(checkItemDyc == null) {continue;}
			checkItemIdIsCheckMap.put(checkItemDyc.getLong("id"), checkEntryDyc.getBoolean("ischeck"));
		}
		
		// 清空并重新赋值
		loadCheckItemList();
		
		checkEntryDycs = getModel().getEntryEntity(entryKey);
		for (DynamicObject checkEntryDyc : checkEntryDycs) {
			DynamicObject checkItemDyc = checkEntryDyc.getDynamicObject("checkitem");
			if(checkItemDyc == null) {continue;}
			// 选中检查项
			Boolean isCheck = checkItemIdIsCheckMap.get(checkItemDyc.getLong("id"));
			// Check items not in the snapshot keep the default flag from the task.
			if(isCheck == null) {continue;}
			checkEntryDyc.set("ischeck", isCheck);
		}
		getModel().endInit();
		this.getView().updateView(entryKey);
	}

	/**
     * 校验选中的成本账簿当前期间是否大于总账当前期间，不满足时返回提示信息，否则返回 null
     * @return
     */
    private String ValidateGLAccountPeriod(int[] selectedRowIndexs) {
        // 存放成本账簿字段的选中的成本账簿
        Set<Long> accountIds = new HashSet<>(16);
        // Gathers the selected accounts by id and groups them by costing policy, since each policy
        // decides the period type used to match general-ledger books.
        Map<Long, DynamicObject> accountMap = new HashMap<>(16);
        // 每个公司期间类型的获取封装
        Map<Long,Set<Long>> calpolicyAndAccountMap = new HashMap<>(16);
        // The filter starts as always-false, so each ORed clause adds one policy's books; with no
        // policies loaded it matches nothing.
        QFilter glAccountQ = QFilter.of("1 != 1");
        for (int i = 0; i < selectedRowIndexs.length; i++) {
            int rowIndex = selectedRowIndexs[i];
            DynamicObject costAccount = (DynamicObject) getModel().getValue("costaccount", rowIndex);
            Long accountId = costAccount.getLong("id");
            calpolicyAndAccountMap.computeIfAbsent(costAccount.getLong("calpolicy.id"), k -> new HashSet<>()).add(accountId);
            accountIds.add(accountId);
            accountMap.put(accountId, costAccount);
        }
        DynamicObject[] calpolicyInfos = BusinessDataServiceHelper.load("cal_bd_calpolicy", "id,periodtype.id", new QFilter("id", "in", calpolicyAndAccountMap.keySet()).toArray());

        for(DynamicObject calpolicyInfo: calpolicyInfos){
            QFilter accountQ = new QFilter("periodtype","=",calpolicyInfo.getLong("periodtype.id"));
            // A general-ledger book matches when it has the policy's period type and is related to
            // one of that policy's selected cost accounts.
            accountQ.and("b_entry.b_relatebook.fbasedataid","in",calpolicyAndAccountMap.get(calpolicyInfo.getLong("id")));
            glAccountQ.or(accountQ);
        }
        glAccountQ.and("enable","=",'1');
        DynamicObjectCollection glAccounts = QueryServiceHelper.query(
        		"gl_accountbook", "number,b_entry.b_relatebook.fbasedataid.id,curperiod", glAccountQ.toArray());
        if (glAccounts.size() > 0) {
        	StringBuilder accountNameMsg = null;
            Map<Long,DynamicObject> accountAndCurPeriodMap = PeriodHelper.getCurrentPeriods(accountIds);
            for (DynamicObject glAccount : glAccounts) {
                Long glAccountCurPeriodId = glAccount.getLong("curperiod");
                Long accountId = glAccount.getLong("b_entry.b_relatebook.fbasedataid.id");
                DynamicObject calAccountCurPeriod = accountAndCurPeriodMap.get(accountId);
                if(calAccountCurPeriod == null){continue;}
                Long calAccountCurPeriodId = calAccountCurPeriod.getLong("id");
                // Period ids are compared as numbers; a cost-account current period id less than
                // or equal to the ledger's current period id puts the account's name in the
                // message.
                if (calAccountCurPeriodId.compareTo(glAccountCurPeriodId) <= 0) {
                	accountNameMsg = accountNameMsg == null ? new StringBuilder() : accountNameMsg;
                    // Each name is prefixed by a comma, so the joined text starts with one before
                    // it goes through trimComma.
                    accountNameMsg.append(',');
                    accountNameMsg.append(accountMap.get(accountId).getString("name"));
                }
            }
            if (accountNameMsg != null) {
            	return String.format(
                        ResManager.loadKDString("成本账簿【%1$s】当前期间不能小于总账当前会计期间",
                        		"SettleAccountPlugin_24", "fi-cal-formplugin"), CommonUtils.trimComma(accountNameMsg.toString()));
			}
        }
        // Null means no selected account breaks the rule, and reopening may go on.
        return null;
    }

	/**
	 * 检查下一期间开始日期是否晚于当前系统时间，如有则弹出确认框确定是否继续
	 * @param selectedRowIndex
	 * @return
	 */
    private boolean checkPeriod(int[] selectedRowIndex) {
		// Checks whether the next period of any selected account starts after the present time; if
		// so, it asks for confirmation and returns false, and the run continues from
		// "periodConfirm".
		List<Long> accountIds = new ArrayList<>(selectedRowIndex.length);
		for (int i = 0; i < selectedRowIndex.length; i++) {
			DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue("costaccount", selectedRowIndex[i]);
			Long costAccount = dynamicObject.getLong("id");
			accountIds.add(costAccount);
		}

		QFilter filter = new QFilter("entry.costaccount.id","in",accountIds);
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(
				"cal_sysctrlentity", "entry.costaccount.name as costaccountname,entry.currentperiod currentperiod",
				new QFilter[] { filter });
		Date nowDate = new Date();
		// Names are joined with the Chinese enumeration comma to match the message text.
		StringJoiner msg = new StringJoiner("、");

		for (DynamicObject dynamicObject : dynamicObjects) {
			String costAccountName = dynamicObject.getString("costaccountname");
			DynamicObject currentPeriod = PeriodHelper.getNextPeriod(dynamicObject.getLong("currentperiod"));
			// Accounts with no next period are not flagged.
			if (currentPeriod != null) {
				Date beginDate = currentPeriod.getDate("begindate");
				if (beginDate.after(nowDate))
					msg.add(costAccountName);
			}
		}

		String confirmMsg = msg.toString();
		// Any flagged name means a confirm dialog; the caller must not continue on its own when
		// this returns false.
		if(StringUtils.isNotEmpty(confirmMsg)){
			ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("periodConfirm", this);
			String loadKDString = String.format(ResManager.loadKDString("成本账薄【%1$s】对应的结账日期大于当前系统时间，是否继续结账？",
					"SettleAccountPlugin_30", "fi-cal-formplugin"),confirmMsg);
			this.getView().showConfirm(loadKDString, null, MessageBoxOptions.YesNo, null, callBackListener, null, "");
			return false;
		}

		return true;
	}


}
