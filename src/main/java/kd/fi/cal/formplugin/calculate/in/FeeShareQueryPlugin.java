/*
 * Backs a fee-sharing query form: when the query operation finishes, it collapses the query panel
 * and fills two grids, mentry with fee registration bill lines read from ap_finapbill and sentry
 * with inbound cost records read from cal_costrecord. Each side builds its filter from its own
 * filter grid plus fixed conditions tied to the organisation returned by getCalOrg. It then runs a
 * DataSet query and writes the rows into the model between beginInit and endInit before refreshing
 * the grid. The sentry query also caches part of its filter in the page cache under asstQfilter.
 * Clicking a bill number in either grid opens that bill read-only in a new tab, using the id
 * column stored on the same row.
 */
package kd.fi.cal.formplugin.calculate.in;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.CostRecordQFilterHelper;
import kd.fi.cal.common.helper.FeeShareHelper;

public class FeeShareQueryPlugin extends FeeShareParent implements HyperLinkClickListener {
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Both grids register this plugin as their hyperlink listener, so hyperLinkClick handles
		// clicks from either one.
		EntryGrid  mentryGrid = this.getView().getControl("mentry");
		mentryGrid.addHyperClickListener(this);
		EntryGrid  sentryGrid = this.getView().getControl("sentry");
		sentryGrid.addHyperClickListener(this);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs event) {
		String key = event.getOperateKey();
		// Only the query operation triggers loading; other operation keys are ignored here.
		if ("query".equals(key)) {
			this.doQuery();
		}		
	}
	
	/**
	 * 采购入库单据编号，费用登记单超链接直接弹出单据详情记录单据
	 *
	 */
	public void hyperLinkClick(HyperLinkClickEvent hyperLinkEvent) {
		String fieldName = hyperLinkEvent.getFieldName();
		int index = hyperLinkEvent.getRowIndex();
		String billNum="";
		BillShowParameter showParameter = new BillShowParameter();
		String formId="";
		// Any hyperlink field other than me_billnum takes the else branch, which reads se_billid
		// at the same row index and opens a cal_costrecord_subentity form.
		if("me_billnum".equals(fieldName)) {
			// The primary key comes from the hidden id column of the clicked row, not from the
			// displayed bill number; toString throws if that cell is null.
			billNum =  getModel().getValue("me_billid",index).toString();
			formId="ap_finapbill";
		}else {
			billNum =  getModel().getValue("se_billid",index).toString();
			formId="cal_costrecord_subentity";
		}
		showParameter.setFormId(formId);
		
		showParameter.setPkId(billNum);
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.setStatus(OperationStatus.VIEW);		
		getView().showForm(showParameter);
	}
	/**
	 * 收起查询面板，查询并绑定费用数据和成本记录数据
	 */
	protected void doQuery() {
		Container queryPanel = (Container) getControl("querypanel");
		queryPanel.setCollapse(true);
		// mentry is loaded before sentry, and each method opens and closes its own DataSet and
		// init block, so neither depends on the other's result.
		this.bindMainEntryData();
		this.bindAsstEntryData();

	}
	/**
	 * 根据过滤方案获取查询参数
	 * @param billType
	 * @param filterGirdName
	 * @return
	 */
	protected QFilter getFilter(String billType, String filterGirdName) {
		// A null bill type stops with a localized business exception before any metadata lookup.
		if (billType == null) {
			throw new KDBizException(ResManager.loadKDString("单据类型为空,请检查", "FeeShareQueryPlugin_0", "fi-cal-formplugin", new Object[0]));
		}
		FilterGrid filterGrid = (FilterGrid) this.getView().getControl(filterGirdName);
		FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();

		// The grid's condition is translated against the metadata of billType, so the fields used
		// in the grid must exist on that entity; buildFilter must run before getQFilter returns
		// the compiled filter.
		MainEntityType bizEntityType = MetadataServiceHelper.getDataEntityType(billType);
		FilterBuilder filterBuilder = new FilterBuilder(bizEntityType, filterCondition);
		UserService userService = new UserService();
		filterBuilder.setUserService(userService);
		filterBuilder.buildFilter();
		return filterBuilder.getQFilter();
	}
	/**
	 * 查询采购费用
	 * @return
	 */
	public DataSet queryMainData() {		
		List<QFilter> filters = new ArrayList<>(16);
		//查询费用登记单的过滤条件
		QFilter queryFilter = this.getFilter("ap_finapbill", "mainfiltergrid");
		filters.add(queryFilter);
		//获取核算组织id		
		Long calorgId = this.getCalOrg();		
		// The set first holds only the calculation org, so that it can be passed as a list to
		// AccountingSysHelper. It is then emptied and refilled with the ownerid of every returned
		// row, so bills are filtered by those orgs rather than by the calculation org itself. If
		// no rows come back, the set stays empty.
		Set<Long> orgSet = new HashSet<Long>(16);		
		orgSet.add(calorgId);		
		String selectFileds = "number,bizorgentry.bizacctorg.number,bizorgentry.bizorg.number,bizorgentry.bizorg as ownerid";
		DynamicObjectCollection accountSysColls =  AccountingSysHelper.getAccountingSysColls(new ArrayList<Long>(orgSet) ,selectFileds);   
		//清空set
		orgSet.clear();
		for(DynamicObject accountSysColl:accountSysColls) {
			orgSet.add(accountSysColl.getLong("ownerid"));
		}		
		//组织拆分规则范围
		filters.add(new QFilter("org","in",orgSet));
		//查询条件
		QFilter perFeeFilter = new QFilter("billtypeid", "=", 688848270033699840L);
		QFilter borrowFilter = new QFilter("billtypeid", "=", 535203350950479872L);
		QFilter sourceFilter = new QFilter("sourcebilltype","=","");
		QFilter sourcePurFeeFilter =  new QFilter("sourcebilltype","=","ap_finapbill");		
		QFilter billStatusFilter = new QFilter("billstatus","=","C");
		// Combined condition: billtypeid equals the first constant, or it equals the second
		// constant and sourcebilltype is either empty or ap_finapbill.
		filters.add(perFeeFilter.or(borrowFilter.and(sourceFilter.or(sourcePurFeeFilter))));
		// Only bills in status C are listed.
		filters.add(billStatusFilter);
		//分录是否拆分
		QFilter isAlloCateFilter = new QFilter("detailentry.isallocate", "=", "0");
		filters.add(isAlloCateFilter);		

		//按费用项目过滤
		Set<Object> expenseIdSet = getExpenseitemSet();
		// A line matches when its expense item is in the set from getExpenseitemSet or is 0, so
		// lines without an expense item still pass.
		QFilter expenseFilter=new QFilter("detailentry.expenseitem","in",expenseIdSet);
		expenseFilter.or("detailentry.expenseitem","=",0L);
		filters.add(expenseFilter);
		
		// The query name is built from the class plus the method name; the caller must close the
		// returned DataSet, which bindMainEntryData does in its finally block.
		return QueryServiceHelper.queryDataSet(this.getClass() + "queryMainData", "ap_finapbill", this.getMainBillFields(),
				filters.toArray(new QFilter[0]), null);
	}

	private Set<Object> getExpenseitemSet() {
		// Collects the expense item ids listed in er_expenseitembill for the bill type numbered
		// cal_costrecord_subentity; the HashSet drops duplicates.
		DynamicObjectCollection itemcol=QueryServiceHelper.query("er_expenseitembill","expenseitem",new QFilter("billtype.number", "=", "cal_costrecord_subentity").toArray());
		Set<Object> expenseIdSet=new HashSet<>();
		for (DynamicObject item : itemcol){
			expenseIdSet.add(item.getLong("expenseitem"));
		}
		return expenseIdSet;
	}

	/**
	 * 加载费用登记单中的数据
	 * @param row
	 * @param rowIndex
	 */
	private void loadMainRowData(Row row, int rowIndex) {
		// Copies one ap_finapbill row field by field into mentry at rowIndex; the row must carry
		// every alias read here, and those come from getMainBillFields.
		this.getModel().setValue("me_billid", row.get("id"), rowIndex);
		this.getModel().setValue("me_billentryid", row.get("detailentry.id"), rowIndex);
		this.getModel().setValue("me_settleorg", row.get("org"), rowIndex);
		this.getModel().setValue("me_expenseitemid", row.get("detailentry.expenseitem"), rowIndex);
		this.getModel().setValue("me_material", row.get("detailentry.material"), rowIndex);
		this.getModel().setValue("me_billnum", row.get("billno"), rowIndex);
		this.getModel().setValue("me_bizdate", row.get("bizdate"), rowIndex);
		this.getModel().setValue("me_bookdate", row.get("bookdate"), rowIndex);		
		// The customer/supplier type and value are set only when asstacttype is non-blank;
		// otherwise both cells stay empty.
		if (StringUtils.isNotBlank((Object)row.get("asstacttype"))) {
			this.getModel().setValue("me_cstype", row.get("asstacttype"), rowIndex);
			this.getModel().setValue("me_custsupplier", row.get("asstact"), rowIndex);
		}
		this.getModel().setValue("me_currency", row.get("currency"), rowIndex);
		this.getModel().setValue("me_localcurrency", row.get("basecurrency"), rowIndex);
		//集成成本
		this.getModel().setValue("me_intercostamt", row.get("detailentry.intercostamt"), rowIndex);
		this.getModel().setValue("me_exratedate", row.get("exratedate"), rowIndex);
		this.getModel().setValue("me_amount", row.get("detailentry.e_amount"), rowIndex);
		this.getModel().setValue("me_taxamount", row.get("detailentry.e_pricetaxtotal"), rowIndex);
		this.getModel().setValue("me_billtype", row.get("billtypeid"), rowIndex);
		this.getModel().setValue("me_mainbilltype", row.get("detailentry.corebilltype"), rowIndex);
		this.getModel().setValue("me_mainbillno", row.get("detailentry.corebillno"), rowIndex);
		this.getModel().setValue("me_corebillid", row.get("detailentry.corebillid"),rowIndex);
		this.getModel().setValue("me_coreentryid", row.get("detailentry.corebillentryid"),rowIndex);
		this.getModel().setValue("me_reourcebilltype", row.get("sourcebilltype"), rowIndex);
		this.getModel().setValue("me_resourcebillnum", row.get("sourcebillno"), rowIndex);
		this.getModel().setValue("me_sourcebillid", row.get("sourcebillid"),rowIndex);
		//来源单据分录ID，为空时取0
		Object srcBillEntryId = row.get("detailentry.e_sourcebillentryid");
		// A null or empty source entry id becomes 0. Any other text must parse as a long, for
		// example "123" gives 123L; otherwise parseLong throws.
		if(srcBillEntryId == null || StringUtils.isEmpty(srcBillEntryId.toString())) {
			srcBillEntryId = "0";
		}
		this.getModel().setValue("me_sourceentryid", Long.parseLong(srcBillEntryId.toString() ),rowIndex);
	}
	/**
	 * 根据组织拆分规则查询成本数据
	 * @return
	 */
	public DataSet queryAsstData() {
		List<QFilter> filters = new ArrayList<>(16);
		// Follows the same pattern as queryMainData: the user filter from asstfiltergrid, then
		// fixed conditions for records that are not split-created, have calbilltype IN and
		// non-present entries, and belong to the current calculation org.
		QFilter queryFilter = this.getFilter("cal_costrecord", "asstfiltergrid");
		filters.add(queryFilter);
		filters.add(new QFilter("issplitcreate", "=", "0"));
		filters.add(new QFilter("calbilltype", "=", "IN"));
        filters.add(new QFilter("entry.ispresent", "=", Boolean.FALSE));
		filters.add(new QFilter("calorg","=",this.getCalOrg()));
		
		//费用类单据类型
		List<Long> expenseBillTypes = CostRecordQFilterHelper.getMatchBilltype("expensebilltype");
		// Records must have one of the expense bill types and a bizentityobject number equal to
		// one of those types' billformid values, as returned by getEntityOBj.
		filters.add(new QFilter("billtype","in",expenseBillTypes));
		
		List<String> entityObjectList = getEntityOBj(expenseBillTypes);
		filters.add(new QFilter("bizentityobject.number","in",entityObjectList));
		
		// Starts from the always-true 1 = 1 filter, ANDs in every condition added so far and
		// stores the result serialized under asstQfilter. The conditions added after this point
		// (main account, enabled account, status C, not charged off) are not part of the cached
		// filter.
		QFilter cacheFilter = QFilter.of("1 = 1");
		for (QFilter qFilter:filters) {
			cacheFilter.and(qFilter);
		}
		this.getPageCache().put("asstQfilter", cacheFilter.toSerializedString());

		//是否启用
		filters.add(new QFilter("costaccount.ismainaccount", QFilter.equals, "1"));
		filters.add(new QFilter("costaccount.enable", QFilter.equals, "1"));
		QFilter billStatusf = new QFilter("billstatus", "=", "C");
		filters.add(billStatusf);
		filters.add(new QFilter("ischargeoffed", "!=", "1"));
		filters.add(new QFilter("ischargeoff", "!=", "1"));
		return QueryServiceHelper.queryDataSet(this.getClass() + "costRecordDataSet", "cal_costrecord",
				FeeShareHelper.getCostRecordFields(), filters.toArray(new QFilter[0]), null);
	}

	private List<String> getEntityOBj(List<Long> expenseBillTypes) {
		List<String> expenseBills=new ArrayList<>();
		// Looks up the bos_billtype rows for the given ids and returns their billformid values in
		// query order; duplicates are kept.
		DynamicObjectCollection billTypes=QueryServiceHelper.query("bos_billtype","id,number,billformid",new QFilter("id","in",expenseBillTypes).toArray());
		for (DynamicObject dynamicObject : billTypes) {
			expenseBills.add(dynamicObject.getString("billformid"));
		}
		return expenseBills;
	}

	/**
	 * 读取成本记账数据
	 * @param row
	 * @param vs
	 */
	private void loadAsstRowData(Row row, TableValueSetter vs) {
		String ownertype = "";
		long owner = 0L;
		if (StringUtils.isBlank((Object)row.get("entry.ownertype"))) {

		}
		// Owner type and owner are read only when entry.ownertype is non-blank; otherwise the
		// defaults "" and 0 go into the row. The cast to Long expects entry.owner to be a Long
		// whenever the type is set.
		if (StringUtils.isNotBlank((Object)row.get("entry.ownertype"))) {
			ownertype = (String) row.get("entry.ownertype");
			owner = (Long) row.get("entry.owner");
		}
		// Values are positional and must match the field order in getTAbleValueSetter. id and
		// entry.id appear twice, filling se_billid/se_billentryid and
		// costrecordheadid/costrecordentryid, and entry.baseqty fills both se_qty and
		// se_verifyqty.
		vs.addRow(new Object[] { 
				row.get("id"), row.get("entry.id"),
				row.get("id"), row.get("entry.id"),row.get("calorg"),row.getLong("costaccount.id"),
				row.get("billno"), row.get("billnumber"),row.get("bizdate"),
				row.get("bookdate"), row.get("supplier"),ownertype, 
				owner, row.get("localcurrency"), row.get("entry.material"),
				row.get("entry.baseunit"),row.get("entry.baseqty"), row.get("entry.baseqty"),
				row.getBigDecimal("entry.fee"),row.getBigDecimal("entry.materialcost"),row.getBigDecimal("entry.totalsharefee"),
				row.get("billtype"),row.get("entry.mainbillentity"),
				row.get("entry.mainbillnumber"),row.get("entry.mainbillid"),row.get("entry.mainbillentryid"),
				row.get("entry.srcbillentity"),row.get("entry.srcbillnumber"),row.get("entry.srcbillid"),row.get("entry.srcbillentryid"),
				row.get("entry.calentryid"),row.get("isfivoucher")
				});
	}
	/**
	 * 绑定主表数据
	 */
	public void bindMainEntryData() {
		// The DataSet is closed in the finally block even if loading throws.
		DataSet mainDataSet = this.queryMainData();
		try {
			this.getModel().beginInit();
			// Existing mentry rows are cleared inside the init block, so a repeated query replaces
			// the rows rather than appending to them.
			this.getModel().deleteEntryData("mentry");
			Row row = null;
			while (mainDataSet.hasNext()) {
				row = mainDataSet.next();
				//金额和价税合计都是0，则不出现
				BigDecimal e_amount = row.getBigDecimal("detailentry.e_amount");
				BigDecimal e_pricetaxtotal = row.getBigDecimal("detailentry.e_pricetaxtotal");
				// Lines whose amount and price-tax total are both zero are skipped; a line with
				// amount 0 and total 5, for example, is still shown.
				if(e_amount.compareTo(BigDecimal.ZERO) == 0 && e_pricetaxtotal.compareTo(BigDecimal.ZERO) == 0) {
					continue;
				}				
				int rowIndex = this.getModel().createNewEntryRow("mentry");
				this.loadMainRowData(row, rowIndex);
			}
			// endInit and updateView run only once the loop completes, so the grid is refreshed a
			// single time after all rows are set.
			this.getModel().endInit();
			this.getView().updateView("mentry");
		} finally {
			if (mainDataSet != null) {
				mainDataSet.close();
			}
		}
	}
	/**
	 * 绑定单据数据
	 */
	public void bindAsstEntryData() {
		DataSet asstDataSet = this.queryAsstData();
		try {
			IDataModel dataModel = this.getModel();
			// The cast to AbstractFormDataModel is needed for batchCreateNewEntryRow.
			AbstractFormDataModel model = (AbstractFormDataModel) dataModel;
			this.getModel().beginInit();
			this.getModel().deleteEntryData("sentry");
			Row row = null;
			// Rows are buffered in the TableValueSetter and created in one batch call after the
			// loop, whereas mentry creates its rows one at a time.
			TableValueSetter vs = this.getTAbleValueSetter();
			while (asstDataSet.hasNext()) {
				row = asstDataSet.next();
				this.loadAsstRowData(row, vs);
			}
			model.batchCreateNewEntryRow("sentry", vs);
			this.getModel().endInit();
			this.getView().updateView("sentry");
		} finally {
			if (asstDataSet != null) {
				asstDataSet.close();
			}
		}
	}

	private TableValueSetter getTAbleValueSetter() {
		// Declares the sentry columns in the exact order in which loadAsstRowData writes its
		// values; adding or moving a field here requires the same change there.
		TableValueSetter vs = new TableValueSetter(new String[0]);
		vs.addField("se_billid", new Object[0]);
		vs.addField("se_billentryid", new Object[0]);
		vs.addField("costrecordheadid", new Object[0]);
		vs.addField("costrecordentryid", new Object[0]);
		vs.addField("se_calorg", new Object[0]);
		vs.addField("se_costaccount", new Object[0]);
		vs.addField("se_billnum", new Object[0]);
		vs.addField("se_billnumber", new Object[0]);
		vs.addField("se_bizdate", new Object[0]);
		vs.addField("se_bookdate", new Object[0]);
		vs.addField("se_supplier", new Object[0]);
		vs.addField("se_ownertype", new Object[0]);
		vs.addField("se_owner", new Object[0]);
		vs.addField("se_currency", new Object[0]);
		vs.addField("se_material", new Object[0]);
		vs.addField("se_baseunit", new Object[0]);
		vs.addField("se_qty", new Object[0]);
		vs.addField("se_verifyqty", new Object[0]);
		vs.addField("se_fee", new Object[0]);
		vs.addField("se_materialcost", new Object[0]);
		vs.addField("se_totalsharefee", new Object[0]);
		vs.addField("se_billtype", new Object[0]);
		vs.addField("se_mainbilltype", new Object[0]);
		vs.addField("se_mainbillnum", new Object[0]);
		vs.addField("se_corebillid", new Object[0]);
		vs.addField("se_coreentryid", new Object[0]);
		vs.addField("se_resourcebilltype", new Object[0]);
		vs.addField("se_resorcebillnum", new Object[0]);
		//来源单据id，来源单据entryid
		vs.addField("se_sourcebillid",new Object[0]);
		vs.addField("se_sourceentryid",new Object[0]);
		vs.addField("se_calentryid",new Object[0]);
		vs.addField("isfivoucher",new Object[0]);
		return vs;
	}
}
