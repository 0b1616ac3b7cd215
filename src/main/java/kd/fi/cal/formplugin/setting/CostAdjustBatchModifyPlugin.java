/*
 * Drives a dialog that applies one set of field values to several saved bills at once. The caller
 * passes the bill ids, a bill status and an optional source entity name as custom parameters. On
 * creation the dialog builds its list of modifiable fields from the cal_batchmodify metadata,
 * caches that list in the page cache and preselects a default set; the visible value fields then
 * follow the selection. Pressing btnok validates the chosen field combination and checks for empty
 * values, confirming before anything is cleared, and only then loads, updates and saves the bills.
 * Owner, storage org, warehouse and location pickers are filtered from the first selected bill or
 * from values already picked.
 */
package kd.fi.cal.formplugin.setting;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.LongProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.common.helper.SCMHelper;
import kd.fi.cal.common.util.CommonUtils;

/**
 * 成本调整单批量修改
 */
public class CostAdjustBatchModifyPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

	/**
	 * Key of the combo whose value is a comma separated list of selected property names, e.g.
	 * ",storageorgunit,warehouse,owner,productline" as written by setDefaultSelect; readers trim
	 * the commas before splitting.
	 */
	private static final String ModifyFields = "modifyfields";

	@Override
	public void registerListener(EventObject e) {
		this.addClickListeners(new String[] { "btnok" });
		// Only these four pickers get filters; beforeF7Select dispatches on the property name.
		this.addF7Listener(this, "storageorgunit", "warehouse", "owner", "location");
	}

	/**
	 * Registers the listener on each named control found on the view; a name with no control is
	 * skipped rather than failing.
	 */
	public void addF7Listener(BeforeF7SelectListener form, String... f7Name) {
		BasedataEdit f7 = null;
		for (int i = 0, len = f7Name.length; i < len; i++) {
			f7 = (BasedataEdit) this.getControl(f7Name[i]);
			if (f7 != null) {
				f7.addBeforeF7SelectListener(form);
			}
		}
	}


	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		String billStatus = (String) this.getView().getFormShowParameter().getCustomParam("billstatus");
		// initSelectFields runs first because it writes the allFields page cache entry that
		// propertyChanged reads when the selection changes; the default selection and owner are
		// set after it.
		this.initSelectFields(billStatus);
		this.setDefaultSelect(billStatus);
		this.setOwnerDefault(billStatus);
	}

	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Shows the value fields of the current selection after binding; this call only makes
		// fields visible and hides none.
		String[] selectFields = CommonUtils.trimComma((String) this.getModel().getValue(ModifyFields)).split(",");
		this.getView().setVisible(Boolean.TRUE, selectFields);
	}

	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		IDataEntityProperty property = e.getProperty();
		String propertyName = property.getName();
		// 按勾选的修改字段切换字段可见性
		if (ModifyFields.equals(propertyName)) {
			// allFields is written by getBatchModifyComBo, so this branch relies on
			// initSelectFields having run.
			String[] allFields = this.getView().getPageCache().get("allFields").split(",");
			Set<String> allFieldsSet = new HashSet<>(16);
			for (String fields : allFields) {
				allFieldsSet.add(fields);
			}
			String selectFieldsString = (String) this.getModel().getValue(ModifyFields);
			// Nothing selected: every modifiable field is hidden.
			if (selectFieldsString == null) {
				this.getView().setVisible(Boolean.FALSE, allFieldsSet.toArray(new String[0]));
				return;
			}

			String[] selectFields = CommonUtils.trimComma(selectFieldsString).split(",");
			Set<String> selectFieldsSet = new HashSet<>(16);
			for (String fields : selectFields) {
				selectFieldsSet.add(fields);
			}
			// Fields left after removing the selection are hidden. Example: allFields
			// "adminorg,productline,cstype" with selection ",productline" shows productline and
			// hides adminorg and cstype.
			allFieldsSet.removeAll(selectFieldsSet);
			this.getView().setVisible(Boolean.TRUE, selectFieldsSet.toArray(new String[0]));
			this.getView().setVisible(Boolean.FALSE, allFieldsSet.toArray(new String[0]));
		} else if ("storageorgunit".equals(propertyName)) {
			// Clears the dependent pick because the warehouse picker is filtered by the chosen
			// storage org.
			this.getModel().setValue("warehouse", null);
		} else if ("warehouse".equals(propertyName)) {
			// Likewise for location, whose picker is filtered by the chosen warehouse.
			this.getModel().setValue("location", null);
		}
	}

	/**
	 * Validations run in order and stop at the first failure; only when all pass does
	 * chenckNullFields decide between asking for confirmation and running the modification.
	 */
	public void click(EventObject evt) {
		if (evt.getSource() instanceof Button && "btnok".equals(((Button) evt.getSource()).getKey())) {
			// 至少有一个字段修改
			String selectFieldsString = (String) this.getModel().getValue(ModifyFields);
			if (selectFieldsString == null) {
				this.getView().showErrorNotification(
						ResManager.loadKDString("请选择需要修改的字段", "CostAdjustBatchModifyPlugin_1", "fi-cal-formplugin"));
				return;
			}
			
			// 往来类型与往来单位必须同时勾选
			if (selectFieldsString.contains("cstype") && !selectFieldsString.contains("custsupplier")) {
				this.getView().showErrorNotification(ResManager.loadKDString("修改字段勾选往来类型时必须勾选往来单位",
						"CostAdjustBatchModifyPlugin_2", "fi-cal-formplugin"));
				return;
			} else if (selectFieldsString.contains("custsupplier") && !selectFieldsString.contains("cstype")) {
				this.getView().showErrorNotification(ResManager.loadKDString("修改字段勾选往来单位时必须勾选往来类型",
						"CostAdjustBatchModifyPlugin_3", "fi-cal-formplugin"));
				return;
			}
			// 修改字段勾选仓库时必须勾选库存组织
			if (selectFieldsString.contains("warehouse") && !selectFieldsString.contains("storageorgunit")) {
				// Together with the check at the end of this method these rules tie storage org,
				// warehouse and location: warehouse needs storage org, location needs warehouse,
				// and storage org needs warehouse, so warehouse is always selected whenever any of
				// the three is.
				this.getView().showErrorNotification(ResManager.loadKDString("修改字段勾选仓库时必须勾选库存组织",
						"CostAdjustBatchModifyPlugin_4", "fi-cal-formplugin"));
				return;
			} else if (selectFieldsString.contains("location") && !selectFieldsString.contains("warehouse")) {
				this.getView().showErrorNotification(ResManager.loadKDString("修改字段勾选仓位时必须勾选仓库",
						"CostAdjustBatchModifyPlugin_5", "fi-cal-formplugin"));
				return;
			}

			// Warehouse chosen with a value but location not chosen: if that warehouse is enabled,
			// in status C and has location management on, the entries would lack a required
			// location, so the request is refused.
			if (this.getModel().getValue("warehouse") != null && selectFieldsString.contains("warehouse")
					&& !selectFieldsString.contains("location")) {
				long warehouseId = (long) ((DynamicObject) this.getModel().getValue("warehouse")).getPkValue();
				QFilter warehouseFilter = new QFilter("id", "=", warehouseId);
				warehouseFilter.and("enable", "=", "1");
				warehouseFilter.and("status", "=", "C");
				warehouseFilter.and("isopenlocation", "=", "1");
				DataSet wareHouseDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_warehouse",
						"id", warehouseFilter.toArray(), null);
				if (!wareHouseDataSet.isEmpty()) {
					this.getView().showErrorNotification(ResManager.loadKDString("仓库启用了仓位管理，仓位必录",
							"CostAdjustBatchModifyPlugin_6", "fi-cal-formplugin"));
					return;
				}
			} else if (selectFieldsString.contains("storageorgunit") && !selectFieldsString.contains("warehouse")) {
				this.getView().showErrorNotification(ResManager.loadKDString("修改字段勾选库存组织时必须勾选仓库",
						"CostAdjustBatchModifyPlugin_7", "fi-cal-formplugin"));
				return;
			}

			this.chenckNullFields(selectFieldsString);
		}
	}

	// 检查所有字段是否有为空的
	private void chenckNullFields(String selectFieldsString) {
		String[] selectFields = CommonUtils.trimComma(selectFieldsString).split(",");
		StringBuilder nullFieldName = new StringBuilder();
		// Maps property name to display name for every selected field whose value is null or an
		// empty string.
		Map<String, String> nullFieldMap = new HashMap<>(16);
		for (String field : selectFields) {
			Object fieldValue = this.getModel().getValue(field);
			if (fieldValue == null || "".equals(fieldValue)) {
				String propName = this.getModel().getDataEntityType().getProperty(field).getName();
				String displayName = this.getModel().getDataEntityType().getProperty(field).getDisplayName().toString();
				nullFieldMap.put(propName, displayName);
			}
		}

		// Empty values end one of three ways: an empty location under a location-managed warehouse
		// is refused, other empty fields need a Yes in the confirmation, and an empty location
		// alone goes straight on.
		if (nullFieldMap.size() > 0) {
			// 在判断仓库是否开启仓位管理
			for (String key : nullFieldMap.keySet()) {
				// Same warehouse query as in click, here for the case where location was selected
				// but left empty.
				if ("location".equals(key) && this.getModel().getValue("warehouse") != null) {
					long warehouseId = (long) ((DynamicObject) this.getModel().getValue("warehouse")).getPkValue();
					QFilter warehouseFilter = new QFilter("id", "=", warehouseId);
					warehouseFilter.and("enable", "=", "1");
					warehouseFilter.and("status", "=", "C");
					warehouseFilter.and("isopenlocation", "=", "1");
					DataSet wareHouseDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
							"bd_warehouse", "id", warehouseFilter.toArray(), null);
					if (!wareHouseDataSet.isEmpty()) {
						this.getView().showErrorNotification(ResManager.loadKDString("仓库启用了仓位管理，仓位必录",
								"CostAdjustBatchModifyPlugin_6", "fi-cal-formplugin"));
						return;
					}
				}
			}

			// 汇总除仓位外的空字段名称
			for (Map.Entry<String, String> entry : nullFieldMap.entrySet()) {
				String propName = entry.getKey();
				String displayName = entry.getValue();
				// Location is left out of the message; reaching here means its emptiness is
				// allowed.
				if ("location".equals(propName)) {
					continue;
				}
				nullFieldName.append(displayName);
				nullFieldName.append(',');
			}

			// Example: empty adminorg and productline give a message listing their two display
			// names once the trailing comma is trimmed; if only location was empty the builder
			// stays empty and the modification proceeds without asking.
			if (CommonUtils.trimComma(nullFieldName.toString()).length() != 0) {
				ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("callbackId", this);
				String loadKDString = String.format(ResManager.loadKDString("【%1$s】字段值为空，请确认是否要批量清空？",
						"CostAdjustBatchModifyPlugin_12", "fi-cal-formplugin"),
						CommonUtils.trimComma(nullFieldName.toString()));
				// The return hands the modification to confirmCallBack, which receives the answer
				// under the id callbackId.
				this.getView().showConfirm(loadKDString, MessageBoxOptions.YesNo, callBackListener);
				return;
			}
		}
		// Reached when no selected field is empty, or when the only empty one is a location that
		// is not required.
		this.doModifyBills();
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String key = e.getProperty().getName();
		// Filters come from the first id only: its cost account and accounting org are loaded from
		// the source entity when caldifffromentity is given, otherwise from cal_costadjustbill.
		Object[] ids = ((JSONArray) this.getView().getFormShowParameter().getCustomParam("ids")).toArray();
		String fromentity = (String) this.getView().getFormShowParameter().getCustomParam("caldifffromentity");
		DynamicObject billInfo = null;
		if (StringUtils.isEmpty(fromentity)) {
			billInfo = BusinessDataServiceHelper.loadSingle(ids[0], "cal_costadjustbill", "costaccount,calorg");
		} else {
			billInfo = BusinessDataServiceHelper.loadSingle(ids[0], fromentity, "costaccount,calorg");
		}
		// 单据的成本账簿
		DynamicObject costAccount = billInfo.getDynamicObject("costaccount");
		// 单据的核算组织
		DynamicObject calOrg = billInfo.getDynamicObject("calorg");

		// The bill is loaded on every picker open, also for warehouse and location whose filters
		// do not use it.
		if ("owner".equals(key)) {
			this.beforeF7Select4Owner(e, costAccount);
		} else if ("storageorgunit".equals(key)) {
			this.beforeF7Select4Storageorg(e, calOrg);
		} else if ("warehouse".equals(key)) {
			this.beforeF7Select4WareHouse(e);
		} else if ("location".equals(key)) {
			this.beforeF7Select4Location(e);
		}

	}

	/**
	 * Limits owner choices to the owners returned for the cost account; an empty result raises a
	 * business exception instead of opening the list.
	 */
	private void beforeF7Select4Owner(BeforeF7SelectEvent e, DynamicObject costAccount) {
		Long[] ownerIsArray = AccountingSysHelper.getOwners(costAccount.getLong("id"));
		if (ownerIsArray.length == 0) {
			throw new KDBizException(ResManager.loadKDString("成本账簿的核算体系中未设置记账范围",
					"CostAdjustBatchModifyPlugin_9", "fi-cal-formplugin"));
		}
		QFilter q = new QFilter("id", "in", ownerIsArray);
		((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
	}

	// 根据单据的核算组织过滤库存组织
	private void beforeF7Select4Storageorg(BeforeF7SelectEvent e, DynamicObject calOrg) {
		// Storage orgs offered are those OrgHelper returns for the bill's accounting org.
		List<Long> list = OrgHelper.getStorageOrgUnitByCalOrg(calOrg.getLong("id"));
		QFilter q = new QFilter("id", "in", list);
		((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
	}

	// 根据选择的库存组织过滤仓库
	private void beforeF7Select4WareHouse(BeforeF7SelectEvent e) {
		// Warehouse choices depend on the storage org entered on this dialog, so without one an
		// exception stops the picker.
		DynamicObject storageorgUnit = (DynamicObject) this.getModel().getValue("storageorgunit");
		Set<Object> set = new HashSet<>();
		if (storageorgUnit == null) {
			throw new KDBizException(ResManager.loadKDString("请先录入库存组织",
					"CostAdjustBatchModifyPlugin_10", "fi-cal-formplugin"));
		} else {
			Long[] warehouseIds = SCMHelper.getAllWarehouseIDs(storageorgUnit.getString("number"));
			if (warehouseIds != null) {
				for (long id : warehouseIds) {
					set.add(id);
				}
			}
		}
		// The id = -1 filter stays when the org has no warehouses, so the list is still restricted
		// instead of unfiltered.
		QFilter q = new QFilter("id", "=", -1L);
		if (set.size() > 0) {
			q = new QFilter("id", "in", set);
		}
		((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
	}

	// 根据选择的仓库过滤仓位
	private void beforeF7Select4Location(BeforeF7SelectEvent e) {
		DynamicObject warehouse = (DynamicObject) this.getModel().getValue("warehouse");
		// This initial filter is always replaced: a missing warehouse throws and a present one
		// gets its location ids.
		QFilter q = new QFilter("id", "=", (long) -1);
		if (warehouse == null) {
			throw new KDBizException(ResManager.loadKDString("请先录入仓库",
					"CostAdjustBatchModifyPlugin_11", "fi-cal-formplugin"));
		} else {
			Set<Object> set = new HashSet<>();
			set.add(warehouse.getLong("id"));
			// Locations are looked up for the single chosen warehouse id.
			q = new QFilter("id", "in", SCMHelper.getAllLocationIDs(set.toArray()));
		}
		((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
	}

	// 初始化可以修改的字段
	private void initSelectFields(String billStatus) {
		List<String> list = new ArrayList<>();
		List<ComboItem> items = this.getBatchModifyComBo(list, billStatus);
		ComboEdit co = (ComboEdit) this.getView().getControl(ModifyFields);
		// Sets the combo items to the fields modifiable for this bill status; getBatchModifyComBo
		// also caches their names for propertyChanged.
		co.setComboItems(items);
		co.selectedStore(items);
	}

	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		MessageBoxResult result = e.getResult();
		// Only the confirmation raised by chenckNullFields is handled; No cancels, any other
		// result runs the modification.
		if (e.getCallBackId().equals("callbackId")) {
			if (MessageBoxResult.No.equals(result)) {
				return;
			}
			this.doModifyBills();
		}
	}

	/**
	 * Copies each selected field's value from this dialog's model into every selected bill;
	 * metadata decides whether a field belongs to the header or to each entry row, and
	 * isonlynullfield switches between filling only empty targets and overwriting.
	 */
	private void doModifyBills() {
		String fieldNames = CommonUtils.trimComma((String) this.getModel().getValue(ModifyFields));
		String[] selectFields = fieldNames.split(",");
		Map<String, Object> fieldsMap = new HashMap<>(16); // 需要修改的字段集合
		StringBuilder adjustSelectFields = new StringBuilder();
		for (String field : selectFields) {
			Object fieldValue = this.getModel().getValue(field);
			fieldsMap.put(field, fieldValue);
			adjustSelectFields.append(field);
			adjustSelectFields.append(',');
		}

		// 勾选了仓库字段，仓位字段一起加载
		if(fieldNames.contains("warehouse") && !fieldNames.contains("location")){
			// Location is loaded even when not chosen, because overwrite mode clears it on every
			// entry when warehouse is changed without it.
			adjustSelectFields.append("location");
			adjustSelectFields.append(',');
		}
		// 勾选了仓库字段，账户类型一起加载
		if(fieldNames.contains("warehouse") ){
			// accounttype is loaded whenever warehouse is chosen; since click requires warehouse
			// whenever storage org or location is chosen, each branch below that clears
			// accounttype finds it loaded.
			adjustSelectFields.append("accounttype");
			adjustSelectFields.append(',');
		}

		// Drops the trailing comma; e.g. a selection of only warehouse gives
		// "warehouse,location,accounttype".
		String adjustSelectString = adjustSelectFields.substring(0, adjustSelectFields.length() - 1);
		Object[] ids = ((JSONArray) this.getView().getFormShowParameter().getCustomParam("ids")).toArray();
		String fromentity = (String) this.getView().getFormShowParameter().getCustomParam("caldifffromentity");
		DynamicObject[] billInfos = null;
		// Same source entity choice as in beforeF7Select; entryentity is always added so entry
		// rows can be updated.
		if (StringUtils.isEmpty(fromentity)) {
			billInfos = BusinessDataServiceHelper.load("cal_costadjustbill",
					CommonUtils.trimComma(adjustSelectString) + ",entryentity",
					new QFilter("id", "in", ids).toArray());
		} else {
			billInfos = BusinessDataServiceHelper.load(fromentity,
					CommonUtils.trimComma(adjustSelectString) + ",entryentity",
					new QFilter("id", "in", ids).toArray());
		}
		boolean isOnlyNullField = (boolean) this.getModel().getValue("isonlynullfield");

		for (DynamicObject billInfo : billInfos) {
			// Metadata used to tell header fields from entry fields: cal_costadjust_subentity by
			// default, otherwise the source entity; it is looked up again for each bill.
			MainEntityType billEntity = MetadataServiceHelper.getDataEntityType("cal_costadjust_subentity");

			if (!StringUtils.isEmpty(fromentity)) {
				billEntity = MetadataServiceHelper.getDataEntityType(fromentity);
			}

			// 复制主表的值
			for (Map.Entry<String, Object> fieldMapEntry : fieldsMap.entrySet()) {
				String fieldname = fieldMapEntry.getKey();
				IDataEntityProperty billFieldProperty = billEntity.findProperty(fieldMapEntry.getKey());
				// Entry fields are skipped here and handled per row below.
				if (billFieldProperty.getParent() instanceof EntryType) {
					continue;
				}

				// Only-empty mode keeps any existing non-empty header value; otherwise the dialog
				// value, even null, replaces it.
				if (isOnlyNullField) {
					if (billInfo.get(fieldname) == null || "".equals(billInfo.get(fieldname))) {
						billInfo.set(fieldname, fieldMapEntry.getValue());
					}
				} else {
					billInfo.set(fieldname, fieldMapEntry.getValue());
				}

			}
			// 复制分录的值
			DynamicObjectCollection entrys = billInfo.getDynamicObjectCollection("entryentity");
			for (DynamicObject entry : entrys) {
				// The row's original org, warehouse and location are captured first, because
				// entry.set below overwrites them and the accounttype decisions must compare
				// against the values the row had.
				DynamicObject oldStrongeUnit = null ,oldWareHouse = null,oldLocation = null;
				if(adjustSelectString.contains("storageorgunit") ){
					oldStrongeUnit = entry.getDynamicObject("storageorgunit");
				}
				if(adjustSelectString.contains("warehouse") ){
					oldWareHouse =  entry.getDynamicObject("warehouse");
					oldLocation = entry.getDynamicObject("location");
				}

				// fieldsMap is a HashMap, so field order is not fixed; the comparisons below use
				// the captured originals, which keeps the outcome independent of that order.
				for (Map.Entry<String, Object> fieldMapEntry : fieldsMap.entrySet()) {
					String fieldname = fieldMapEntry.getKey();
					IDataEntityProperty billFieldProperty = billEntity.findProperty(fieldMapEntry.getKey());
					if (!(billFieldProperty.getParent() instanceof EntryType)) {
						continue;
					}
					if (isOnlyNullField) {
						// 同时勾选仓库和仓位，原仓库不为空时不修改仓位
						if(fieldNames.contains("warehouse") && fieldNames.contains("location") && oldWareHouse != null && ("location".equals(fieldname))){
							// In only-empty mode a row that already has a warehouse keeps it, so
							// its location is left alone too instead of being filled with a
							// location from the dialog's warehouse.
							continue;
						}
						// 调整前仓库为空，账户类型设置空
						if (oldWareHouse == null && "warehouse".equals(fieldname) && fieldMapEntry.getValue() != null){
							// The row had no warehouse and is about to get one, so its account
							// type is reset.
							entry.set("accounttype",null);
						}
						// 调整前仓位为空，账户类型设置空
						if (oldLocation == null && "location".equals(fieldname) && fieldMapEntry.getValue() != null){
							entry.set("accounttype",null);
						}

						// Fills the field only when the row's current value is null or an empty
						// string.
						if (entry.get(fieldname) == null || "".equals(entry.get(fieldname))) {
							entry.set(fieldname, fieldMapEntry.getValue());
						}
					} else {
						// 复制分录值非仅空
						entry.set(fieldname, fieldMapEntry.getValue());

						// 调整前库存组织，有修改情况下，账户类型设置空
						if ("storageorgunit".equals(fieldname) && isChanged(oldStrongeUnit, fieldMapEntry.getValue())){
							// isChanged compares primary keys; e.g. original pk 100 and new pk 200
							// reset accounttype, while the same pk or null on both sides leaves
							// it.
							entry.set("accounttype",null);
						}
						// 调整前仓库，有修改情况下，账户类型设置空
						if ("warehouse".equals(fieldname) && isChanged(oldWareHouse, fieldMapEntry.getValue())){
							entry.set("accounttype",null);
						}
						// 调整前仓位，有修改情况下，账户类型设置空
						if ("location".equals(fieldname) && isChanged(oldLocation, fieldMapEntry.getValue())){
							entry.set("accounttype",null);
						}
						// 勾选上仓库，不勾选仓位，自动清空仓位信息
						if(fieldNames.contains("warehouse") && !fieldNames.contains("location")){
							// Runs for each entry field in the loop, so every row loses its
							// location whenever warehouse is changed without location being
							// chosen.
							entry.set("location",null);
						}
					}
				}
			}
		}

		// All bills are saved in one call after every change is applied; the parent receives btnok
		// as return data before the dialog closes.
		SaveServiceHelper.save(billInfos);
		this.getView().returnDataToParent("btnok");
		this.getView().close();
	}

	// 基础资料修改前后是否不同（按主键比较）
	private static boolean isChanged(DynamicObject oldValue, Object newValue) {
		// A null object counts as a null key, so null against null is unchanged and null against
		// any object is changed.
		Object newPk = newValue == null ? null : ((DynamicObject) newValue).getPkValue();
		return !java.util.Objects.equals(oldValue == null ? null : oldValue.getPkValue(), newPk);
	}

	// 获取成本调整批量修改的可以修改的字段
	private List<ComboItem> getBatchModifyComBo(List<String> list, String billStatus) {
		// Builds combo items from the cal_batchmodify properties and caches their names, comma
		// joined, as allFields.
		MainEntityType entitytype = EntityMetadataCache.getDataEntityType("cal_batchmodify");
		List<ComboItem> items = new ArrayList<>();
		StringBuilder allFields = new StringBuilder();
		for (IDataEntityProperty pro : entitytype.getProperties()) {
			// Long properties and the two control fields, the selection combo and isonlynullfield,
			// are not offered for modification.
			if (pro instanceof LongProp) {
				continue;
			}
			String proName = pro.getName();
			if (ModifyFields.equals(proName) || "isonlynullfield".equals(proName)) {
				continue;
			}

			// Status A removes the admin org and contact fields; any other status, including null,
			// removes the storage org, warehouse, owner and location fields.
			if (("A".equals(billStatus) && ("adminorg".equals(proName) || "cstype".equals(proName)
					|| "custsupplier".equals(proName)))) {
				continue;
			}
			if ((!"A".equals(billStatus) && ("storageorgunit".equals(proName) || "warehouse".equals(proName)
					|| "owner".equals(proName) || "location".equals(proName)))) {
				continue;
			}
			ComboItem item = new ComboItem(pro.getDisplayName(), proName);
			allFields.append(proName);
			allFields.append(',');
			items.add(item);
		}
		this.getView().getPageCache().put("allFields", CommonUtils.trimComma(allFields.toString()));
		return items;
	}

	private void setDefaultSelect(String billStatus) {
		String defaultSelect;
		// Each default set names only fields that the matching status keeps in the combo; readers
		// trim the leading comma.
		if ("A".equals(billStatus)) {
			defaultSelect = ",storageorgunit,warehouse,owner,productline";
		} else {
			defaultSelect = ",adminorg,cstype,custsupplier,productline";
		}
		this.getModel().setValue(ModifyFields, defaultSelect);

	}

	private void setOwnerDefault(String billStatus) {
		// Only status A offers owner; its default is the accounting org of the first selected
		// bill, loaded from the same source entity as in beforeF7Select.
		if ("A".equals(billStatus)) {
			Object[] ids = ((JSONArray) this.getView().getFormShowParameter().getCustomParam("ids")).toArray();
			String fromentity = (String) this.getView().getFormShowParameter().getCustomParam("caldifffromentity");
			if (StringUtils.isEmpty(fromentity)) {
				DynamicObject billInfo = BusinessDataServiceHelper.loadSingle(ids[0], "cal_costadjustbill",
						"costaccount,calorg");
				DynamicObject calOrg = billInfo.getDynamicObject("calorg");
				this.getModel().setValue("owner", calOrg.getPkValue());
			} else {
				DynamicObject billInfo = BusinessDataServiceHelper.loadSingle(ids[0], fromentity,
						"costaccount,calorg");
				DynamicObject calOrg = billInfo.getDynamicObject("calorg");
				this.getModel().setValue("owner", calOrg.getPkValue());
			}
		}
	}
}
