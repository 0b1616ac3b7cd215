/*
 * Drives the cost estimate bill form. It embeds a multi-select list of cost record details, lets
 * the user pick a share type and match rule, and, after a successful estimate operation, spreads
 * each expense line's amounts over the chosen details. estimateCost runs the steps in order:
 * reload intermediate cost from the linked payable bill, validate, collect detail ids, map
 * expenses to details, clear old results, then fill the results and their totals. Each result row
 * carries up to ten per-expense column groups named by prefix plus expense seq, mirrored by
 * sub-rows keyed by exitemseq. Edits to those columns flow back through propertyChanged into the
 * sub-rows and row totals. The page cache holds the embedded list's page id and the permitted org
 * id list.
 */
package kd.fi.cal.formplugin.bill;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.fi.cal.business.matchrule.MatchResult;
import kd.fi.cal.business.matchrule.MatchRuleAlgorithm;
import kd.fi.cal.business.sharemodel.AmtShareModel;
import kd.fi.cal.business.sharemodel.AmtShareParams;
import kd.fi.cal.business.sharemodel.IStandardAmtExchange;
import kd.fi.cal.business.sharemodel.StandardAmtExchange;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.PermissionHelper;

/**
 * Registered in registerListener as the F7 listener for share type, match rule, accounting org and
 * expense currency; beforeF7Select narrows or blocks those lookups.
 */
public class CostEstimateBillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
	/**
	 * Page cache key: showCostDetailView stores the embedded list's page id under it and
	 * getChildDetailList reads it back, so the list must be shown before any selection is read.
	 */
	private static final String COSTRECORDDETAIL_PAGEID = "COSTRECORDDETAIL_PAGEID";
	/**
	 * Container key on the bill form into which the cost detail list is opened in place.
	 */
	private static final String COSTDETALAP = "costdetailap";

	/**
	 * Toolbar item that afterBindData hides when the bill is opened from the BOTP tracker lookup.
	 */
	private static final String BAR_DIVIDE = "bar_divide";

	private static final String OP_ESTIMATE = "estimate";

	private static final String BAR_SETTING = "bar_setting";

	private static final String SHARETYPE = "sharetype";
	private static final String MATCHRULE = "matchrule";
	private static final String ESTIMATEDATE = "estimatedate";
	private static final String SHAREAMT = "shareamt";
	private static final String SHAREAMOUNT = "shareamount";
	private static final String SHARETAXAMT = "sharetaxamt";
	private static final String SHARETAXAMOUNT = "sharetaxamount";
	private static final String STANDARDCURRENCY = "standardcurrency";
	private static final String EXRATETABLE = "exratetable";
	private static final String CONVERTMODE = "convertmode";
	private static final String CALORG = "calorg";
    /**
     * Page cache key for the JSON-serialized org id list built once per page by
     * getCurrentUserCalOrgIds.
     */
    private static final String CALORGIDKEY = "calorgidkey";
	private static final String EXPENSEENTITY = "expenseentity";
	private static final String ESTIMATESTANDARD = "estimatestandard";
	private static final String AMOUNT = "amount";
	private static final String TAXAMOUNT = "taxamount";
	private static final String EXPENSECURRENCY = "expensecurrency";
	private static final String LOCALCURRENCY = "localcurrency";
	private static final String EXPENSEITEM = "expenseitem";
	private static final String RATE = "rate";
	private static final String EXRATEDATE = "exratedate";
	private static final String INTERCOSTAMT = "intercostamt";
	private static final String ESTIMATEAMOUNT = "estimateamount";
	private static final String ESTIMATETAXAMOUNT = "estimatetaxamount";
	private static final String ASSTACTYPE = "asstacttype";
	private static final String ASSTACT = "asstact";
	private static final String ENTRYBARAP = "entrybarap";
	private static final String RESULTENTITY = "resultentity";

	/**
	 * Result grid column groups are named this prefix plus expense seq; hideResultExItem treats 10
	 * as the highest group index.
	 */
	private static final String PREFIX_EXITEMGROUP = "exitemgroup";
	/**
	 * Per-expense share columns on a result row: amt and taxamt hold source-currency values,
	 * amount and taxamount hold standard-currency values, each suffixed by the expense seq.
	 */
	private static final String PREFIX_SHAREAMT = "preshareamt";
	private static final String PREFIX_SHARETAXAMT = "presharetaxamt";
	private static final String PREFIX_SHAREAMOUNT = "preshareamount";
	private static final String PREFIX_SHARETAXAMOUNT = "presharetaxamount";

	private static final String CURRENCY = "currency";
	private static final String COSTDETAIL = "costdetail";
	private static final String CALENTRYID = "calentryid";
	private static final String ISDIRECT = "isdirect";
	private static final String SUBRESULTENTITY = "subresultentity";

	/**
	 * Sub-result field that ties a share detail row to the seq of the expense line it came from;
	 * shareAmountChange and initResultEntry match on it.
	 */
	private static final String EXITEMSEQ = "exitemseq";

	private static final String SHAREDETAILAMT = "sharedetailamt";
	private static final String SHAREDETAILTAXAMT = "sharedetailtaxamt";
	private static final String SHAREDETAILAMOUNT = "sharedetailamount";
	private static final String SHAREDETAILTAXAMOUNT = "sharedetailtaxamount";
	private static final String SHAREDETAILEXITEM = "sharedetailexitem";
	private static final String SHAREDETAILATYPE = "sharedetailatype";
	private static final String SHAREDETAILASSTAT = "sharedetailasstact";

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		initExpenseStandard();
		String status = (String) this.getModel().getValue("billstatus");
		// 显示成本记录明细视图
		this.showCostDetailView();
		if ("A".equals(status)) {
			// 单据状态为A时，隐藏所有分摊费用列
			this.hideResultExItem(1);
		}
		// 如果是从追溯过来的，则隐藏分摊按钮，不可以进行分摊维护
		IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
		if (null != parentView && "botp_lookuptracker".equals(parentView.getEntityId())) {
			this.getView().setVisible(Boolean.FALSE, new String[] { BAR_DIVIDE });
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		if (BAR_SETTING.equals(key)) {
			DynamicObject calOrg = (DynamicObject) this.getModel().getValue(CALORG);
			if (calOrg == null) {
				throw new KDBizException(ResManager.loadKDString("核算组织为空", "FeeShareParent_0",
						"fi-cal-formplugin", new Object[0]));
			}
			// 单据权限
			Long userId = Long.valueOf(RequestContext.get().getUserId());
			// Permission is checked against the org currently on the bill, not against the user's
			// full org list.
			if (!PermissionHelper.orgPermVerify(userId, "cal_costestimatebill",
					"0EMSP8HW1NIH", calOrg.getLong("id"))) {
				throw new KDBizException(ResManager.loadKDString("请先配置暂估的权限",
						"CostEstimateBillPlugin_18", "fi-cal-formplugin", new Object[0]));
			}
			this.showEstimateSettingView();
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String key = e.getOperateKey();
		if (OP_ESTIMATE.equals(key) && e.getOperationResult().isSuccess()) {
			this.estimateCost();
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 设置默认的核算组织
		List<Long> calorgids = getCurrentUserCalOrgIds();
		Long defaultorgid = calorgids != null && calorgids.size() != 0 ? calorgids.get(0) : null;
		IDataModel model = this.getModel();
		model.setValue(CALORG, defaultorgid);
		if (defaultorgid != null) {
			changeStandardByCalOrg((DynamicObject) model.getValue(CALORG));
		}
	}

	/**
	 * Looks up the accounting system record whose base org is calOrg and copies its base currency
	 * and exchange rate table onto the bill. Both are cleared together when no record exists.
	 * Callers pass a non-null org: afterCreateNewData and the org change branch of
	 * propertyChanged.
	 */
	protected void changeStandardByCalOrg(DynamicObject calOrg) {
		DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache("bd_accountingsys_base",
				new QFilter("baseacctorg.id", "=", calOrg.getPkValue()).toArray());
		IDataModel model = this.getModel();
		if (obj == null) {
			model.setValue(STANDARDCURRENCY, null);
			model.setValue(EXRATETABLE, null);
		} else {
			model.setValue(STANDARDCURRENCY, obj.getDynamicObject("basecurrrency").getPkValue());
			model.setValue(EXRATETABLE, obj.getDynamicObject("exratetable").getPkValue());
		}

	}

	/**
	 * Returns the org ids the user may pick for this bill, computed on the first call and then
	 * served from the page cache for the rest of the page's life.
	 */
	protected List<Long> getCurrentUserCalOrgIds() {
		IPageCache cache = this.getPageCache();  
        String idstr = cache.get(CALORGIDKEY );
        if (idstr != null) {
            		return (List<Long>) SerializationUtils.fromJsonString(idstr,List.class);
        }
		
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		// A null result means no permission group is assigned to the user; the fallback is every
		// org in the accounting view.
		List<Long> idlist = PermissionHelper.getUserPermOrgs(userId, "cal_costestimatebill",
				"47150e89000000ac");
		if (idlist == null) { // 如果当前账号没有分配权限组
			idlist = OrgUnitServiceHelper.getAllOrg(OrgViewTypeEnum.IS_ACCOUNTING.getViewType());
		}
		// An empty list is cached and returned at once, so the org query below never runs with an
		// empty "in" list.
		if (idlist.size() == 0) {
            cache.put(CALORGIDKEY, SerializationUtils.toJsonString( idlist));
			return idlist;
		}
		// 加入过滤
		QFilter filter = new QFilter("id", "in", idlist);
		// Keeps only orgs whose org pattern type is "1" or "2"; ids that fail this test are
		// dropped from the cached list.
		filter.and(new QFilter("orgpattern.patterntype", "in", new String[] { "1", "2" }));
		DynamicObject[] orgs = BusinessDataServiceHelper.load("bos_org", "id", filter.toArray());
		// The same list object is emptied and refilled with the ids of the loaded orgs, so the
		// returned list holds only orgs that passed the filter.
		idlist.clear();
		for (DynamicObject org : orgs) {
			idlist.add(Long.valueOf(org.getLong("id")));
		}
       cache.put(CALORGIDKEY, SerializationUtils.toJsonString( idlist));
		return idlist;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		ChangeData data = e.getChangeSet()[0];
		int rowIndex = data.getRowIndex();
		Object oldvalue = data.getOldValue();
		Object newvalue = data.getNewValue();
		IDataModel model = this.getModel();
		if (SHARETYPE.equals(key)) {
			// The match rule lookup is filtered by share type, so a share type change clears the
			// rule. The list selection is also cleared, and the list view is pushed to the client
			// so the cleared selection shows.
			ListView listview = this.getChildDetailList();
			listview.clearSelection();
			this.getModel().setValue(MATCHRULE, null);
			this.getView().sendFormAction(listview);
		} else if (CALORG.equals(key)) {
			// Clearing the org is refused: the previous org is written back and the user gets a
			// tip.
			if (newvalue == null) {
				this.getModel().setValue(CALORG, ((DynamicObject) oldvalue).getPkValue());
				this.getView().showTipNotification(ResManager.loadKDString("核算组织不能为空！",
						"CostEstimateBillPlugin_0", "fi-cal-formplugin", new Object[0]));
				return;
			}
			// An org switch resets the currency and rate table, leaves a single empty expense row,
			// deletes all results and sub-results, hides all ten column groups and reloads the
			// embedded list.
			this.changeStandardByCalOrg((DynamicObject) newvalue);
			// 切换核算组织时，清空费用信息和分摊结果
			model.deleteEntryData(EXPENSEENTITY);
			model.createNewEntryRow(EXPENSEENTITY);
			model.deleteEntryData(RESULTENTITY);
			model.deleteEntryData(SUBRESULTENTITY);
			this.hideResultExItem(1);
			this.refreshChildList();
		} else if (EXPENSECURRENCY.equals(key)) {
			// 实时汇率要动态写入，本位币金额也要动态写入
			DynamicObject exchangeTable = (DynamicObject) model.getValue(EXRATETABLE);
			DynamicObject standardCurrency = (DynamicObject) model.getValue(STANDARDCURRENCY);
			DynamicObject expenseCurrency = (DynamicObject) model.getValue(EXPENSECURRENCY, rowIndex);
			if (expenseCurrency == null) {
				return;
			}
			BigDecimal amount = (BigDecimal) model.getValue(AMOUNT, rowIndex);
			Date estimatedate = (Date) model.getValue(ESTIMATEDATE);
			BigDecimal exRate = null;
			if (standardCurrency.getPkValue().equals(expenseCurrency.getPkValue())) {
				exRate = BigDecimal.ONE;
			} else {
				exRate = BaseDataServiceHelper.getExchangeRate(exchangeTable.getLong("id"),
						expenseCurrency.getLong("id"), standardCurrency.getLong("id"), estimatedate);
			}
			exRate = exRate == null ? BigDecimal.ZERO : exRate;
			BigDecimal estimateamount = amount.multiply(exRate).setScale(standardCurrency.getInt("amtprecision"),
					RoundingMode.HALF_UP);
			model.setValue(RATE, exRate, rowIndex);
			model.setValue(ESTIMATEAMOUNT, estimateamount, rowIndex);
		} else if (AMOUNT.equals(key)) {
			// An amount edit reuses the rate already stored on the row instead of looking it up
			// again, and rounds half-up to the standard currency's precision.
			DynamicObject standardCurrency = (DynamicObject) model.getValue(STANDARDCURRENCY);
			BigDecimal amount = (BigDecimal) model.getValue(AMOUNT, rowIndex);
			BigDecimal exRate = (BigDecimal) model.getValue(RATE, rowIndex);
			BigDecimal estimateamount = amount.multiply(exRate).setScale(standardCurrency.getInt("amtprecision"),
					RoundingMode.HALF_UP);
			model.setValue(ESTIMATEAMOUNT, estimateamount, rowIndex);
		} else if (key.startsWith(PREFIX_SHAREAMOUNT)) {
			this.shareAmountChange(key, e.getChangeSet()[0]);
		} else if (key.startsWith(PREFIX_SHARETAXAMOUNT)) {
			this.shareTaxAmountChange(key, e.getChangeSet()[0]);
		}
	}

	/**
	 * Reloads the embedded list's data and sends it to the client; used after an org switch, when
	 * the set of visible details can change.
	 */
	protected void refreshChildList() {
		ListView childview = this.getChildDetailList();
		childview.refresh();
		this.getView().sendFormAction(childview);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String key = e.getProperty().getName();
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		if (SHARETYPE.equals(key)) {
			this.addSharetypeFilter(showParameter);
		} else if (MATCHRULE.equals(key)) {
			this.addMatchRuleFilter(showParameter);
		} else if (CALORG.equals(key)) {
			this.addCalOrgFilter(showParameter);
		} else if (EXPENSECURRENCY.equals(key)) {
			IDataModel model = this.getModel();
			Object standardcurrency = model.getValue(STANDARDCURRENCY);
			if (standardcurrency == null) {
				throw new KDBizException(
						ResManager.loadKDString("分摊币种为空，请选择存在核算组织本位币设置的核算组织",
								"CostEstimateBillPlugin_1", "fi-cal-formplugin", new Object[0]));
			}
		}
	}

	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		BillView view = (BillView) e.getSource();
		EntryGrid entrygrid = (EntryGrid) view.getControl(RESULTENTITY);
		IDataModel model = view.getModel();
		// 初始化分组列
		initResultEntry(model, entrygrid);
		model.setDataChanged(false);
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		if (!OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())) {
			this.getModel().setDataChanged(false);
		}
	}

	/**
	 * Prepares the loaded result entry for display. Column groups beyond the expense count are
	 * hidden: with 3 expense rows, hideResultExItem(4) hides groups 4 to 10. Each remaining group
	 * is titled with its expense item's full name.
	 */
	protected void initResultEntry(IDataModel model, EntryGrid entrygrid) {
		DynamicObjectCollection resultcol = model.getDataEntity(true).getDynamicObjectCollection(RESULTENTITY);
		DynamicObjectCollection expensecol = model.getDataEntity(true).getDynamicObjectCollection(EXPENSEENTITY);
		Iterator<DynamicObject> it = resultcol.iterator();
		// 隐藏多余的费用列
		this.hideResultExItem(expensecol.size() + 1);
		// 初始化费用项目
		for (DynamicObject expense : expensecol) {
			entrygrid.setColumnProperty(PREFIX_EXITEMGROUP + expense.getInt("seq"), "header",
					expense.getDynamicObject(EXPENSEITEM).get("fullname"));
		}
		DynamicObject resultentry = null;
		Object costrecordid = this.getCostRecordID();
		// Rows are removed through the iterator from the loaded entity itself. Without a
		// costrecordid parameter only direct rows stay; with one, only rows whose cost detail's
		// parent key equals it.
		while (it.hasNext()) {
			resultentry = it.next();
			if (costrecordid == null) {
				if (!resultentry.getBoolean(ISDIRECT)) {
					it.remove();
					continue;
				}
			} else {
				if (!costrecordid.equals(resultentry.getDynamicObject(COSTDETAIL).getDynamicObject("parent").getPkValue())) {
					it.remove();
					continue;
				}
			}
			// 分摊金额需要手动写入以便显示
			for (DynamicObject entrydetail : resultentry.getDynamicObjectCollection(SUBRESULTENTITY)) {
				int exitemseq = entrydetail.getInt(EXITEMSEQ);
				resultentry.set(PREFIX_SHAREAMT + exitemseq, entrydetail.getBigDecimal(SHAREDETAILAMT));
				resultentry.set(PREFIX_SHAREAMOUNT + exitemseq, entrydetail.getBigDecimal(SHAREDETAILAMOUNT));
				resultentry.set(PREFIX_SHARETAXAMT + exitemseq, entrydetail.getBigDecimal(SHAREDETAILTAXAMT));
				resultentry.set(PREFIX_SHARETAXAMOUNT + exitemseq, entrydetail.getBigDecimal(SHAREDETAILTAXAMOUNT));
			}
		}
	}

	/**
	 * Custom parameter passed by the opener. When it is null, initResultEntry shows only direct
	 * result rows.
	 */
	protected Object getCostRecordID() {
		return this.getView().getFormShowParameter().getCustomParam("costrecordid");
	}

	/**
	 * Handles a user edit of one standard-currency share cell. The new value is converted back to
	 * the row's currency at the estimate date, then written into the source column, the matching
	 * sub-row and both row totals. Totals move by the difference only. Example: source total 300,
	 * old source cell 100, new converted 120 gives 320; standard total 200 with an old cell 40 and
	 * a new one 50 gives 210.
	 */
	protected void shareAmountChange(String key, ChangeData changeData) {
		int index = changeData.getRowIndex();
		IDataModel model = this.getModel();
		BigDecimal standardamt = (BigDecimal) model.getValue(key);
		Date bizdate = (Date) model.getValue(ESTIMATEDATE);
		// The expense seq is the key with the prefix removed, so "preshareamount3" gives 3.
		// replaceAll treats the prefix as a regex, which works here because it has no special
		// characters.
		int expenseseq = Integer.parseInt(key.replaceAll(PREFIX_SHAREAMOUNT, ""));
		DynamicObject currency = (DynamicObject) model.getValue(STANDARDCURRENCY);
		Long exratetableid = ((DynamicObject) model.getValue(EXRATETABLE)).getLong("id");
		IStandardAmtExchange exchange = new StandardAmtExchange(currency, exratetableid);
		BigDecimal sourceamt = exchange.exchangeToSourceAmt(standardamt, (DynamicObject) model.getValue(CURRENCY, index),
				bizdate);
		BigDecimal sourceamtNew = sourceamt.subtract((BigDecimal) model.getValue(PREFIX_SHAREAMT + expenseseq, index))
				.add((BigDecimal) model.getValue(SHAREAMT));
		model.setValue(PREFIX_SHAREAMT + expenseseq, sourceamt, index);
		model.setValue(SHAREAMT, sourceamtNew, index);
		// 同时在子分录中写入分摊明细数据
		model.setEntryCurrentRowIndex(RESULTENTITY, index);
		int size = model.getEntryRowCount(SUBRESULTENTITY);
		for (int i = 0; i < size; i++) {
			Integer currentexitemseq = (Integer) model.getValue(EXITEMSEQ, i);
			if (expenseseq == currentexitemseq.intValue()) {
				model.setValue(SHAREDETAILAMT, sourceamt, i);
				model.setValue(SHAREDETAILAMOUNT, standardamt, i);
				break;
			}
		}

		// The standard total is adjusted by new minus old from the change event rather than
		// re-summed from the sub-rows.
		BigDecimal standardamtNew = ((BigDecimal) changeData.getNewValue()).subtract((BigDecimal) changeData.getOldValue())
				.add((BigDecimal) model.getValue(SHAREAMOUNT));
		model.setValue(SHAREAMOUNT, standardamtNew, index);
	}

	/**
	 * Tax counterpart of shareAmountChange: the same steps using the tax columns, the tax sub-row
	 * fields and the tax totals.
	 */
	protected void shareTaxAmountChange(String key, ChangeData changeData) {
		int index = changeData.getRowIndex();
		IDataModel model = this.getModel();
		BigDecimal standardtaxamt = (BigDecimal) model.getValue(key);
		Date bizdate = (Date) model.getValue(ESTIMATEDATE);
		int expenseseq = Integer.parseInt(key.replaceAll(PREFIX_SHARETAXAMOUNT, ""));
		DynamicObject currency = (DynamicObject) model.getValue(STANDARDCURRENCY);
		Long exratetableid = ((DynamicObject) model.getValue(EXRATETABLE)).getLong("id");
		IStandardAmtExchange exchange = new StandardAmtExchange(currency, exratetableid);
		BigDecimal sourcetaxamt = exchange.exchangeToSourceAmt(standardtaxamt,
				(DynamicObject) model.getValue(CURRENCY, index), bizdate);
		BigDecimal sourcetaxamtNew = sourcetaxamt
				.subtract((BigDecimal) model.getValue(PREFIX_SHARETAXAMT + expenseseq, index))
				.add((BigDecimal) model.getValue(SHARETAXAMT));
		model.setValue(PREFIX_SHARETAXAMT + expenseseq, sourcetaxamt, index);
		model.setValue(SHARETAXAMT, sourcetaxamtNew, index);
		// 同时在子分录中写入分摊明细数据
		model.setEntryCurrentRowIndex(RESULTENTITY, index);
		int size = model.getEntryRowCount(SUBRESULTENTITY);
		for (int i = 0; i < size; i++) {
			Integer currentexitemseq = (Integer) model.getValue(EXITEMSEQ, i);
			if (expenseseq == currentexitemseq.intValue()) {
				model.setValue(SHAREDETAILTAXAMT, sourcetaxamt, i);
				model.setValue(SHAREDETAILTAXAMOUNT, standardtaxamt, i);
				break;
			}
		}

		BigDecimal standardtaxamtNew = ((BigDecimal) changeData.getNewValue()).subtract((BigDecimal) changeData.getOldValue())
				.add((BigDecimal) model.getValue(SHARETAXAMOUNT));
		model.setValue(SHARETAXAMOUNT, standardtaxamtNew, index);
	}

	/**
	 * The estimate date must be set and must not be earlier than the max date for the org's
	 * current cost book period. An equal date passes because only compareTo greater than zero
	 * throws. A null max date means no enabled or initialized cost book.
	 */
	protected void checkEsDate(Date date) {
		IDataModel model = this.getModel();
		if (date == null) {
			throw new KDBizException(ResManager.loadKDString("暂估日期不能为空", "CostEstimateBillPlugin_2",
					"fi-cal-formplugin", new Object[0]));
		}
		DynamicObject calOrg = (DynamicObject) model.getValue(CALORG);
		Date maxDate = AccountingSysHelper.getCurrentPeriodMaxDateByOrg(calOrg.getLong("id"));
		if (maxDate == null) {
			throw new KDBizException(ResManager.loadKDString("当前核算组织下没有启用中的成本账簿，或成本账簿未初始化",
					"CostEstimateBillPlugin_3", "fi-cal-formplugin", new Object[0]));
		}
		if (maxDate.compareTo(date) > 0) {
			throw new KDBizException(
					ResManager.loadKDString("暂估日期不能小于当前核算组织下成本账簿当前期间最大一期的开始时间",
							"CostEstimateBillPlugin_4", "fi-cal-formplugin", new Object[0]));
		}
	}

	/**
	 * Updates are wrapped in beginInit and endInit, and the three entries are refreshed explicitly
	 * afterwards. reLoadInterCost runs before validation and may already save the bill.
	 */
	protected void estimateCost() {
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		model.beginInit();
		// 如果有暂估费用，则补充暂估费用金额
		this.reLoadInterCost();
		// 暂估前检查费用分录和暂估日期是否合法
		this.checkAndReturnBill();
		IStandardAmtExchange exchange = this.getIExchange();
		Object[] detailids = this.getDetailIDs();
		// 针对选定的成本记录明细，按照分摊类型和匹配规则，将成本记录明细按关联的费用进行分类
		Map<DynamicObject, List<DynamicObject>> relationmap = this.getExpenseToCostdetailsRelations(detailids);
		// 清空分录上原有的分摊数据
		this.clearResultData();
		// 隐藏多余的费用列
		this.hideResultExItem(relationmap.size() + 1);
		// 根据相关的匹配关系，先刷新每一行的分摊金额，包括本位币和原币字段
		this.shareExpense(relationmap, exchange);
		// 再计算总的分摊值
		this.calTotalSharedAmt();
		model.endInit();
		view.updateView(EXPENSEENTITY);
		view.updateView(RESULTENTITY);
		view.updateView(SUBRESULTENTITY);
	}

	/**
	 * Re-sums every result row from its sub-rows. Example: sub-rows with source amounts 30 and 70
	 * give shareamt 100, and each of the other three totals is summed the same way. The current
	 * row index is reset to -1 at the end.
	 */
	protected void calTotalSharedAmt() {
		IDataModel model = this.getModel();
		int resultsize = model.getEntryRowCount(RESULTENTITY);
		for (int i = 0; i < resultsize; i++) {
			model.setEntryCurrentRowIndex(RESULTENTITY, i);
			int resultentrysize = model.getEntryRowCount(SUBRESULTENTITY);
			BigDecimal totalsharedAmt = BigDecimal.ZERO, totalsharedstandardamt = BigDecimal.ZERO, totalsharedTaxAmt = BigDecimal.ZERO,
					totalsharedstandardtaxamt = BigDecimal.ZERO;
			for (int j = 0; j < resultentrysize; j++) {
				totalsharedAmt = totalsharedAmt.add((BigDecimal) model.getValue(SHAREDETAILAMT, j));
				totalsharedstandardamt = totalsharedstandardamt
						.add((BigDecimal) model.getValue(SHAREDETAILAMOUNT, j));
				totalsharedTaxAmt = totalsharedTaxAmt.add((BigDecimal) model.getValue(SHAREDETAILTAXAMT, j));
				totalsharedstandardtaxamt = totalsharedstandardtaxamt
						.add((BigDecimal) model.getValue(SHAREDETAILTAXAMOUNT, j));
			}
			model.setValue(SHAREAMT, totalsharedAmt, i);
			model.setValue(SHAREAMOUNT, totalsharedstandardamt, i);
			model.setValue(SHARETAXAMT, totalsharedTaxAmt, i);
			model.setValue(SHARETAXAMOUNT, totalsharedstandardtaxamt, i);
		}
		model.setEntryCurrentRowIndex(RESULTENTITY, -1);
	}

	/**
	 * Builds the currency converter from the bill's standard currency and exchange table id; the
	 * table must already be set. The third argument is passed as "1".
	 */
	protected IStandardAmtExchange getIExchange() {
		IDataModel model = this.getModel();
		DynamicObject standardcurrency = (DynamicObject) model.getValue(STANDARDCURRENCY);
		DynamicObject extable = (DynamicObject) model.getValue(EXRATETABLE);
		return new StandardAmtExchange(standardcurrency, extable.getLong("id"), "1");
	}

	/**
	 * Runs one share model per expense line over its matched cost details. A nonzero intermediate
	 * cost switches to sharing that value as both source amount and source tax in the local
	 * currency, at the payable bill's rate date. Otherwise the standard-currency estimate amount
	 * and tax are shared in the expense currency at the estimate date.
	 */
	protected void shareExpense(Map<DynamicObject, List<DynamicObject>> relationmap, IStandardAmtExchange exchange) {
		List<DynamicObject> costdetails = null;
		IDataModel model = this.getModel();
		DynamicObject bill = model.getDataEntity(true);
		Date bizdate = bill.getDate(ESTIMATEDATE);
		EntryGrid entrygrid = (EntryGrid) this.getView().getControl(RESULTENTITY);
		for (Map.Entry<DynamicObject, List<DynamicObject>> entry : relationmap.entrySet()) {
			DynamicObject expense = entry.getKey();
			costdetails = entry.getValue();
			String dividestandard = expense.getString(ESTIMATESTANDARD);
			BigDecimal interCostAmt = expense.getBigDecimal(INTERCOSTAMT);
			BigDecimal expenseamount = expense.getBigDecimal(ESTIMATEAMOUNT);
			BigDecimal expensetax = expense.getBigDecimal(ESTIMATETAXAMOUNT);
			DynamicObject expensecurrency = expense.getDynamicObject(EXPENSECURRENCY);
			DynamicObject expenseitem = expense.getDynamicObject(EXPENSEITEM);
			String asstActype = expense.getString(ASSTACTYPE);
			DynamicObject asstact = expense.getDynamicObject(ASSTACT);
			AmtShareParams param = new AmtShareParams();
			if ((interCostAmt != null) && (interCostAmt.compareTo(BigDecimal.ZERO) != 0)) {
				// 账面存储的是暂估费用，则取本位币金额进行分摊数据的处理
				param.setIsInterCostAmt(Boolean.TRUE);
				// 分摊原币默认为本位币
				param.setBizdate(expense.getDate(EXRATEDATE));
				param.setSourcecurrency(expense.getDynamicObject(LOCALCURRENCY));
				param.setTotalsourceamt(interCostAmt);
				param.setTotalsourcetaxamt(interCostAmt);
			} else {
				param.setIsInterCostAmt(Boolean.FALSE);
				param.setBizdate(bizdate);
				param.setSourcecurrency(expensecurrency);
				param.setTotalstandardamt(expenseamount);
				param.setTotalstandardtaxamt(expensetax);
			}
			param.setDividestandard(dividestandard);
			param.setExchange(exchange);
			param.setSharebills(costdetails);
			AmtShareModel sharemodel = new AmtShareModel(param);
			int seq = expense.getInt("seq");
			entrygrid.setColumnProperty(PREFIX_EXITEMGROUP + seq, "header", expenseitem.get("fullname"));
			// Reveals the column group of this expense; hideResultExItem hides groups by setting
			// vi to 0.
			entrygrid.setColumnProperty(PREFIX_EXITEMGROUP + seq, "vi", 63);
			// A detail matched by several expenses keeps one result row, found by
			// findResultEntryIndex, and gets one sub-row per expense. The prefixed columns for
			// this seq mirror that sub-row's four amounts.
			for (DynamicObject costdetail : costdetails) {
				int resultindex = this.findResultEntryIndex(costdetail.getPkValue());
				model.setValue(COSTDETAIL, costdetail.getPkValue(), resultindex);
				model.setValue(CURRENCY, costdetail.getDynamicObject(CURRENCY).getPkValue(), resultindex);
				model.setValue(CALENTRYID, Long.valueOf(costdetail.getLong(CALENTRYID)), resultindex);
				model.setEntryCurrentRowIndex(RESULTENTITY, resultindex);
				int resultentryindex = model.createNewEntryRow(SUBRESULTENTITY);
				model.setValue(SHAREDETAILEXITEM, expenseitem.getPkValue(), resultentryindex);
				BigDecimal sharedetailamt = sharemodel.getSharedBillAmt(costdetail.getPkValue(),
						costdetail.getDynamicObject(CURRENCY));
				BigDecimal sharedetailamount = sharemodel.getSharedStandardAmt(costdetail.getPkValue());
				BigDecimal sharedetailtax = sharemodel.getSharedBillTaxAmt(costdetail.getPkValue(),
						costdetail.getDynamicObject(CURRENCY));
				BigDecimal sharedetailtaxamt = sharemodel.getSharedStandardTaxAmt(costdetail.getPkValue());
				model.setValue(SHAREDETAILAMT, sharedetailamt, resultentryindex);
				model.setValue(SHAREDETAILTAXAMT, sharedetailtax, resultentryindex);
				model.setValue(SHAREDETAILAMOUNT, sharedetailamount, resultentryindex);
				model.setValue(SHAREDETAILTAXAMOUNT, sharedetailtaxamt, resultentryindex);
				model.setValue(EXITEMSEQ, Integer.valueOf(seq), resultentryindex);
				model.setValue(SHAREDETAILATYPE, asstActype, resultentryindex);
				model.setValue(SHAREDETAILASSTAT, asstact, resultentryindex);
				model.setValue(PREFIX_SHAREAMT + seq, sharedetailamt, resultindex);
				model.setValue(PREFIX_SHARETAXAMT + seq, sharedetailtax, resultindex);
				model.setValue(PREFIX_SHAREAMOUNT + seq, sharedetailamount, resultindex);
				model.setValue(PREFIX_SHARETAXAMOUNT + seq, sharedetailtaxamt, resultindex);
			}
		}
	}

	/**
	 * Hides column groups count through 10; a count of 11 or more hides nothing. Groups below
	 * count keep their current visibility.
	 */
	protected void hideResultExItem(int count) {
		EntryGrid entrygrid = (EntryGrid) this.getView().getControl(RESULTENTITY);
		for (; count <= 10; count++) {
			entrygrid.setColumnProperty(PREFIX_EXITEMGROUP + count, "vi", 0);
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit sharetype = (BasedataEdit) this.getControl(SHARETYPE);
		sharetype.addBeforeF7SelectListener(this);
		BasedataEdit matchrule = (BasedataEdit) this.getControl(MATCHRULE);
		matchrule.addBeforeF7SelectListener(this);
		BasedataEdit calorg = (BasedataEdit) this.getControl(CALORG);
		calorg.addBeforeF7SelectListener(this);
		BasedataEdit expensecurrency = (BasedataEdit) this.getControl(EXPENSECURRENCY);
		expensecurrency.addBeforeF7SelectListener(this);
		this.addItemClickListeners(new String[] { ENTRYBARAP });
	}

	/**
	 * Linear scan of result rows by cost detail key; when none matches, including when there are
	 * no rows, a new row is appended. The caller sets the cost detail on a new row at once, so
	 * later scans find it.
	 */
	protected int findResultEntryIndex(Object costdetailid) {
		IDataModel model = this.getModel();
		int i, size = model.getEntryRowCount(RESULTENTITY);
		if (size == 0) {
			return model.createNewEntryRow(RESULTENTITY);
		}
		for (i = 0; i < size; i++) {
			DynamicObject costdetail = (DynamicObject) model.getValue(COSTDETAIL, i);
			if (costdetailid.equals(costdetail.getPkValue())) {
				return i;
			}
		}
		return model.createNewEntryRow(RESULTENTITY);
	}

	/**
	 * Sub-rows of every result row are deleted first, with each row made current in turn, then the
	 * result rows themselves. The current index is reset before the final delete.
	 */
	protected void clearResultData() {
		IEntryOperate entryOperate = this.getModel();
		int i, size = entryOperate.getEntryRowCount(RESULTENTITY);
		for (i = 0; i < size; i++) {
			entryOperate.setEntryCurrentRowIndex(RESULTENTITY, i);
			entryOperate.deleteEntryData(SUBRESULTENTITY);
		}
		entryOperate.setEntryCurrentRowIndex(RESULTENTITY, -1);
		entryOperate.deleteEntryData(RESULTENTITY);
	}

	/**
	 * Uses the same test as getExpenseToCostdetailsRelations. With no share type, or a rule
	 * flagged nonematch, the user's selected rows are used; otherwise every row listed in the
	 * embedded list. Either path throws when it yields no ids.
	 */
	protected Object[] getDetailIDs() {
		Object[] detailids = null;
		DynamicObject sharetype = (DynamicObject) this.getModel().getValue(SHARETYPE);
		DynamicObject matchrule = (DynamicObject) this.getModel().getValue(MATCHRULE);
		if ((sharetype == null) || ((matchrule != null) && (matchrule.getBoolean("nonematch")))) {
			detailids = this.getSelectedDetailIDs();
			if ((detailids == null) || (detailids.length == 0)) {
				throw new KDBizException(ResManager.loadKDString("请至少选中一条成本记录明细用于分摊预览！",
						"CostEstimateBillPlugin_5", "fi-cal-formplugin", new Object[0]));
			}
		} else {
			detailids = this.getAllDetailIDs();
			if ((detailids == null) || (detailids.length == 0)) {
				throw new KDBizException(ResManager.loadKDString("请至少过滤出一条与成本记录明细用于分摊预览！",
						"CostEstimateBillPlugin_6", "fi-cal-formplugin", new Object[0]));
			}
		}
		return detailids;
	}

	/**
	 * Skipped when there are no expense rows or the first row already has a local currency, so the
	 * payable bill is read once per bill. The source payable bill is found through BOTP tracking;
	 * when several are linked, one arbitrary id from the set is used.
	 */
	protected void reLoadInterCost() {
		IDataModel model = this.getModel();
		int size = model.getEntryRowCount(EXPENSEENTITY);
		if (size == 0) {
			return;
		}
		if (model.getValue(LOCALCURRENCY, 0) != null) {
			return;
		}
		Long apBillId = null;
		Map<String, HashSet<Long>> apBillIdMap = BFTrackerServiceHelper
				.findSourceBills("cal_costestimatebill", new Long[] { (Long) model.getValue("id") });
		if (apBillIdMap != null && !apBillIdMap.isEmpty()) {
			Set<Long> apIds = apBillIdMap.get("ap_busbill");
			if (apIds != null && !apIds.isEmpty()) {
				apBillId = new ArrayList<>(apIds).get(0);
			}
		}
		if (apBillId == null || apBillId.equals(0L)) {
			return;
		}
		DynamicObject apBusBill = BusinessDataServiceHelper.loadSingle(apBillId, "ap_busbill");
		DynamicObjectCollection apBusBillEntry = apBusBill.getDynamicObjectCollection("entry");
		// Expense row i is paired with payable entry i by position. A nonzero intermediate cost
		// overwrites the intermediate, estimate and estimate tax amounts with that value; for 500,
		// all three become 500.
		for (int i=0; i< size; i++) {
			model.setValue(LOCALCURRENCY, apBusBill.getDynamicObject("basecurrency").getLong("id"), i);
			model.setValue(EXRATEDATE, apBusBill.getDate("exratedate"), i);
			BigDecimal apInterCost = apBusBillEntry.get(i).getBigDecimal("intercostamt");
			if (apInterCost != null && apInterCost.compareTo(BigDecimal.ZERO) != 0) {
				model.setValue(INTERCOSTAMT, apInterCost, i);
				model.setValue(ESTIMATEAMOUNT, apInterCost, i);
				model.setValue(ESTIMATETAXAMOUNT, apInterCost, i);
			}
		}
		// The updated bill is saved immediately, before validation and share computation run.
		SaveServiceHelper.save(new DynamicObject[] {model.getDataEntity()});
	}

	/**
	 * Validates before sharing: at least one expense row, an org and a valid estimate date. Each
	 * row then needs an expense item, a currency and a non-blank share standard. Messages use
	 * 1-based row numbers, so row index 0 reports row 1.
	 */
	protected void checkAndReturnBill() {
		IDataModel model = this.getModel();
		int size = model.getEntryRowCount(EXPENSEENTITY);
		if (size == 0) {
			throw new KDBizException(
					ResManager.loadKDString("请至少维护一条有效的费用信息分录，费用项目，费用币种不能为空且金额大于0！",
							"CostEstimateBillPlugin_7", "fi-cal-formplugin", new Object[0]));
		}
		if (model.getValue(CALORG) == null) {
			throw new KDBizException(ResManager.loadKDString("核算组织不能为空", "CostEstimateBillPlugin_8",
					"fi-cal-formplugin", new Object[0]));
		}
		this.checkEsDate((Date) model.getValue(ESTIMATEDATE));
		for (int i = 0; i < size; i++) {
			if (model.getValue(EXPENSEITEM, i) == null) {
				String content = String.format(ResManager.loadKDString("费用信息第%1$s行费用项目不能为空",
						"CostEstimateBillPlugin_19", "fi-cal-formplugin", new Object[0]), Integer.valueOf(i + 1));
				throw new KDBizException(content);
			}
			if (model.getValue(EXPENSECURRENCY, i) == null) {
				String content = String.format(ResManager.loadKDString("费用信息第%1$s行费用币种不能为空",
						"CostEstimateBillPlugin_20", "fi-cal-formplugin", new Object[0]), Integer.valueOf(i + 1));
				throw new KDBizException(content);
			}
			 String estimateStandard = (String) model.getValue(ESTIMATESTANDARD, i);
			if (estimateStandard == null || estimateStandard.trim().isEmpty()) {
				String content = String.format(ResManager.loadKDString("费用信息第%1$s行分摊标准不能为空",
						"CostEstimateBillPlugin_21", "fi-cal-formplugin", new Object[0]), Integer.valueOf(i + 1));
				throw new KDBizException(content);
			}
		}
	}

	/**
	 * Returns, for each expense row, the cost details it should be shared over. In manual mode
	 * every expense row gets its own copy of the full detail list. In rule mode the match rule
	 * algorithm builds the map, and the result is rejected unless its assistant type is the cost
	 * detail entity and its master table alias is not the estimate bill table.
	 */
	protected Map<DynamicObject, List<DynamicObject>> getExpenseToCostdetailsRelations(Object[] detailids) {
		Map<DynamicObject, List<DynamicObject>> map = null;
		DynamicObject bill = this.getModel().getDataEntity(true);
		DynamicObject sharetype = (DynamicObject) this.getModel().getValue(SHARETYPE);
		DynamicObject matchrule = (DynamicObject) this.getModel().getValue(MATCHRULE);
		if ((sharetype == null) || ((matchrule != null) && (matchrule.getBoolean("nonematch")))) {
			map = new HashMap<>();
			Collection<DynamicObject> details = this.getCostDetailCollection(new QFilter("id", "in", detailids).toArray());
			for (DynamicObject expense : bill.getDynamicObjectCollection(EXPENSEENTITY)) {
				map.put(expense, new ArrayList<>(details));
			}
		} else {
			if (matchrule == null) {
				throw new KDBizException(ResManager.loadKDString("请先选择匹配规则！",
						"CostEstimateBillPlugin_14", "fi-cal-formplugin", new Object[0]));
			}
			MatchRuleAlgorithm algorithm = new MatchRuleAlgorithm(matchrule.getPkValue());
			MatchResult result = algorithm.matchRules(bill,
					this.getCostDetailCollection(new QFilter("id", "in", detailids).toArray()));
			if ((!result.getAssttype().getName().equals("cal_costdetail"))
					|| (result.getMastertype().getAlias().equals("t_cal_costestimatebill"))) {
				throw new KDBizException(ResManager.loadKDString("匹配条件不合法，请配置费用暂估单分录字段与成本记录明细的映射关系",
						"CostEstimateBillPlugin_15", "fi-cal-formplugin", new Object[0]));
			}
			map = result.getResultmap();
		}
		return map;
	}

	/**
	 * Loads cost details and sets each one's currency to its parent's local currency; shareExpense
	 * reads this field for conversion and for the result row currency.
	 */
	protected Collection<DynamicObject> getCostDetailCollection(QFilter[] filters) {
		Map<Object, DynamicObject> detailmap = BusinessDataServiceHelper.loadFromCache("cal_costdetail", filters);
		Collection<DynamicObject> col = detailmap.values();
		for (DynamicObject detail : col) {
			detail.set(CURRENCY, detail.getDynamicObject("parent").getDynamicObject(LOCALCURRENCY));
		}
		return col;
	}

	/**
	 * Primary keys of the rows the user selected in the embedded list.
	 */
	protected Object[] getSelectedDetailIDs() {
		ListView view = this.getChildDetailList();
		return view.getSelectedRows().getPrimaryKeyValues();
	}

	/**
	 * Primary keys of every row in the list's current row collection, used when a match rule does
	 * the selection.
	 */
	protected Object[] getAllDetailIDs() {
		ListView view = this.getChildDetailList();
		return view.getCurrentListAllRowCollection().getPrimaryKeyValues();
	}

	/**
	 * Resolves the embedded list through the page id cached by showCostDetailView, so it must run
	 * after that method has shown the list.
	 */
	protected ListView getChildDetailList() {
		ListView view = (ListView) this.getView().getView(this.getPageCache().get(COSTRECORDDETAIL_PAGEID));
		return view;
	}

	/**
	 * Opens the cost detail list with multi-select inside the bill's container and caches its page
	 * id for later lookups.
	 */
	protected void showCostDetailView() {
		ListShowParameter param = new ListShowParameter();
		param.setFormId("bos_list");
		param.setBillFormId("cal_costdetail");
		param.setMultiSelect(true);
		param.getOpenStyle().setShowType(ShowType.InContainer);
		param.getOpenStyle().setTargetKey(COSTDETALAP);
		this.getView().showForm(param);
		this.getPageCache().put(COSTRECORDDETAIL_PAGEID, param.getPageId());
	}

	/**
	 * Opens the estimate settings form as a modal. Its close callback carries the id
	 * "setting_close", which closedCallBack checks.
	 */
	protected void showEstimateSettingView() {
		FormShowParameter param = new FormShowParameter();
		param.setFormId("cal_costestimate_setting");
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setCloseCallBack(new CloseCallBack(this, "setting_close"));
		this.getView().showForm(param);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionid = e.getActionId();
		if ("setting_close".equals(actionid)) {
			Object obj = e.getReturnData();
			if ((obj instanceof Boolean) && ((Boolean) obj).booleanValue()) {
				this.getView().showTipNotification(ResManager.loadKDString("修改暂估配置后请重新打开费用暂估单以适配新的暂估配置",
						"CostEstimateBillPlugin_16", "fi-cal-formplugin", new Object[0]));
			}
		}
	}

	/**
	 * Builds the share standard combo from cost detail properties whose names appear in the
	 * configured estimate standards. The caption is the display name, the value is the property
	 * name, and the order follows the entity's property order. With no matches the combo is left
	 * unchanged; otherwise only the first control with the matching key is updated.
	 */
	protected void initExpenseStandard() {
		MainEntityType entitytype = EntityMetadataCache.getDataEntityType("cal_costdetail");
		List<ComboItem> items = new ArrayList<>();
		List<String> standards = Arrays.asList(CommonSettingHelper.getEstimatestandards());
		for (IDataEntityProperty pro : entitytype.getProperties()) {
			if (standards.contains(pro.getName())) {
				ComboItem item = new ComboItem(pro.getDisplayName(), pro.getName());
				items.add(item);
			}
		}
		if (items.isEmpty()) {
			return;
		}
		EntryGrid grid = (EntryGrid) this.getView().getControl(EXPENSEENTITY);
		List<Control> list = grid.getControls();
		for (Control c : list) {
			if (ESTIMATESTANDARD.equals(c.getKey())) {
				ComboEdit co = (ComboEdit) c;
				co.setComboItems(items);
				return;
			}
		}
	}

	/**
	 * Limits share types to those whose master bill is the cost estimate bill and whose assistant
	 * bill is the cost detail.
	 */
	protected void addSharetypeFilter(ListShowParameter showParameter) {
		QFilter filter = new QFilter("asstbill.number", "=", "cal_costdetail");
		filter.and(new QFilter("masterbill.number", "=", "cal_costestimatebill"));
		showParameter.getListFilterParameter().setFilter(filter);
	}

	/**
	 * A match rule can only be picked after a share type, and only rules whose writeofftype equals
	 * that share type are listed.
	 */
	protected void addMatchRuleFilter(ListShowParameter showParameter) {
		DynamicObject sharetype = (DynamicObject) this.getModel().getValue(SHARETYPE);
		if (sharetype == null) {
			throw new KDBizException(ResManager.loadKDString("请先选择分摊类型！", "CostEstimateBillPlugin_17",
					"fi-cal-formplugin", new Object[0]));
		}
		showParameter.getListFilterParameter().setFilter(new QFilter("writeofftype", "=", sharetype.getPkValue()));
	}

	/**
	 * The org lookup lists only the ids returned by getCurrentUserCalOrgIds, which come from the
	 * page cache after the first call.
	 */
	private void addCalOrgFilter(ListShowParameter showParameter) {
		showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", this.getCurrentUserCalOrgIds()));
	}

}
