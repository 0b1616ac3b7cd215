/*
 * Serves the inventory-costing system parameter form: it reacts to field edits, keeps dependent
 * fields enabled or disabled, and restricts the two bill-type pickers. Edits to the business-type
 * and bill-type pairs read the common setting object from CommonSettingHelper and fill a default
 * bill type through setInBillTypes or setOutBillTypes. The same setting drives getBillTypesFilter
 * when beforeF7Select opens a picker. Switching multi-factory accounting on is deferred to a
 * confirm dialog, whose answer arrives in confirmCallBack with the old and new values carried as
 * JSON. afterCreateNewData and afterBindData set the initial enable states and combo items once
 * the model holds data.
 */
package kd.fi.cal.formplugin.setting;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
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
import kd.fi.cal.common.enums.DischargeTypeEnum;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.model.CustomValue;

import org.apache.commons.lang3.StringUtils;

/**
 * @deprecated: 已废弃
 */
@Deprecated
public class CalSysParamsSettiPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

	/**
	 * 注册单据类型字段的F7选择监听
	 */
	public void registerListener(EventObject e) {
		// The parent registration runs first, then both bill-type pickers are hooked so that
		// beforeF7Select can filter their lists.
		super.registerListener(e);
		this.addF7Listener(this, "costsumbilltype","handcostadjustbilltype");
	}

	/**
	 * Looks up each key as a basedata control on the current view, and skips any key whose control
	 * is absent instead of failing.
	 */
	private void addF7Listener(BeforeF7SelectListener form, String... f7Name) {
		for (String f7Key : f7Name) {
			BasedataEdit f7Control = this.getView().getControl(f7Key);
			if (null != f7Control) {
				f7Control.addBeforeF7SelectListener(form);
			}
		}
	}

	/**
	 * 监听字段变化
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// Only one branch below runs per change, chosen by the name of the changed property.
		String key = e.getProperty().getName();
		// 结转方式发生变化，或结转单单据类型被清空
		if ("costsumbiztype".equals(key) || ("costsumbilltype".equals(key) && getModel().getValue("costsumbilltype") == null)) {

			// This is reached both when the business type changes and when the bill type is
			// cleared, so clearing the bill type refills it with a default for the current
			// business type.
			String biztype = (String) this.getModel().getValue("costsumbiztype");
			DynamicObject setting = CommonSettingHelper.getSettingObj();
			// 入库、出库
			if ("A".equals(biztype)) {
				this.setInBillTypes("costsumbilltype", setting);
			} else if ("B".equals(biztype)) {
				this.setOutBillTypes("costsumbilltype", setting);
			} else {
				// Any other business type, including null, is reset to B, and no bill type is
				// chosen in this pass.
				this.getModel().setValue("costsumbiztype", "B");
			}
		}
		// 手工调价单据类型
		else if ("handcostadjustbiztype".equals(key) || ("handcostadjustbilltype".equals(key) && getModel().getValue("handcostadjustbilltype") == null)) {
			String biztype = (String) this.getModel().getValue("handcostadjustbiztype");
			DynamicObject setting = CommonSettingHelper.getSettingObj();
			if ("A".equals(biztype)) {
				this.setInBillTypes("handcostadjustbilltype", setting);
			} else if ("B".equals(biztype)) {
				this.setOutBillTypes("handcostadjustbilltype", setting);
			} else {
				// This follows the same rule as the carry-forward pair, but the fallback business
				// type is A rather than B.
				this.getModel().setValue("handcostadjustbiztype", "A");
			}
		}
		// 最大分录数
		else if ("maxnumberentries".equals(key)) {
			// The cast assumes the field holds a non-null integer. The accepted range is 1 to
			// 400000 inclusive: 400001 fails the first check and 0 or any negative fails the
			// second, each writing 1000 and then throwing a KDBizException with a localized
			// message.
			int maxNumberEntries = (int) this.getModel().getValue("maxnumberentries");
			if (maxNumberEntries > 400000) {
				this.getModel().setValue("maxNumberEntries", 1000);
				throw new KDBizException(
						ResManager.loadKDString("最大分录数不能超过40万",
								"CalSysParamsSettiPlugin_0", "fi-cal-formplugin", new Object[0]));
			}
			if (maxNumberEntries <= 0) {
				this.getModel().setValue("maxNumberEntries", 1000);
				throw new KDBizException(
						ResManager.loadKDString("最大分录数必须大于等于1",
								"CalSysParamsSettiPlugin_1", "fi-cal-formplugin", new Object[0]));
			}
		}
		// 清理方式
		else if ("dischargetype".equals(key)) {
			// Only discharge type B allows initbill_need_repeattemp; any other value, including
			// null, disables the field and also forces it to false so that a true value cannot
			// stay behind a disabled box.
			String dischargetype = (String) this.getModel().getValue("dischargetype");
			if (!"B".equals(dischargetype)) {
				this.getView().setEnable(false, new String[]{"initbill_need_repeattemp"});
				this.getModel().setValue("initbill_need_repeattemp", false);
			} else {
				this.getView().setEnable(true, new String[]{"initbill_need_repeattemp"});
			}
		}
		// 存货核算多工厂
		else if ("multifactoryaccount".equals(key)) {
			// A null old value is treated as false, so the first time the flag is set counts as a
			// change from false to true.
			Object oldValue = e.getChangeSet()[0].getOldValue() == null ? false : e.getChangeSet()[0].getOldValue();
			Object newValue = e.getChangeSet()[0].getNewValue();
			// After the defaulting above, only a null new value can end processing here.
			if (null == oldValue || null == newValue) {
				return;
			}
			Boolean oldValueflag = Boolean.valueOf(oldValue.toString());
			Boolean newValueflag = Boolean.valueOf(newValue.toString());
			// Only a switch from false to true asks for confirmation. The property key doubles as
			// the callback id, and the old/new pair is serialized to JSON so that confirmCallBack
			// can keep or restore the value.
			if (!oldValueflag && newValueflag) {
				CustomValue customValue = new CustomValue(key, newValue.toString(), oldValue.toString());
				this.getView().showConfirm(
						ResManager.loadKDString("【多工厂核算】改为是后，则按库存组织进行维护标准成本，是否确认修改？",
								"CalCosttypeorgRelation_17", "fi-cal-formplugin", new Object[0]),
						"", MessageBoxOptions.YesNo, ConfirmTypes.Default,
						new ConfirmCallBackListener(key, this), null, JSON.toJSONString(customValue));
			}
		}
		//ap同期估列
		else if (key.equals("ap_estimation")) {
			// With AP same-period estimation on, issameperiodwriteback is forced to B and locked;
			// turning it off only unlocks the field and leaves its value as it is.
			boolean apEstimation = (boolean) this.getModel().getValue("ap_estimation");
			if(apEstimation){
				this.getModel().setValue("issameperiodwriteback", 'B');
				this.getView().setEnable(false,new String[]{"issameperiodwriteback"});
			}else{
				this.getView().setEnable(true,new String[]{"issameperiodwriteback"});
			}
		}
		//差异分摊列控制
		else if(key.equals("diffalloccols")) {
			// Rebuilds the comma list without empty items and with a trailing comma; for example
			// ",calorg,,warehouse" becomes "calorg,warehouse,".
			String colsStr = (String) this.getModel().getValue("diffalloccols");
			if(!StringUtils.isEmpty(colsStr)) {
				String[] colsStrs = colsStr.split(",");
				StringBuilder sb1 = new StringBuilder();
				for(String col :colsStrs) {
					if(!StringUtils.isEmpty(col)) {
						sb1.append(col);
						sb1.append(",");
					}
				}
				colsStr = sb1.toString();
				//控制成对，在库存组织后加上核算组织
				String calorg = this.checkCoupleItem(colsStr, "storageorgunit", "calorg");
				if(calorg != null) {
					colsStr = calorg;
				}
				//控制成对，在仓库后加上库存组织
				String storageorgunit = this.checkCoupleItem(colsStr, "warehouse", "storageorgunit");
				if(storageorgunit != null) {
					colsStr = storageorgunit;
				}
				//控制成对，在货位后加上仓库
				String location = this.checkCoupleItem(colsStr, "location", "warehouse");
				if(location != null) {
					colsStr = location;
				}
				// The value is written back only when some rule added an item, so a list that only
				// had empty items removed is not stored in its cleaned form.
				if(storageorgunit != null || calorg != null || location != null) {
					this.getModel().setValue("diffalloccols", colsStr);
				}				
			}
			
		}
	}

	/**
	 * 用户确认后的回调方法
	 *
	 * @param messageBoxClosedEvent
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		// Only the multi-factory confirmation is handled here; other callback ids have no effect.
		String callBackId = messageBoxClosedEvent.getCallBackId();
		if (StringUtils.equals(callBackId, "multifactoryaccount")) {
			MessageBoxResult result = messageBoxClosedEvent.getResult();
			String customVauleStr = messageBoxClosedEvent.getCustomVaule();
			CustomValue customValue = JSON.parseObject(customVauleStr, CustomValue.class);
			String value = null;
			// Yes keeps the new value; any other result, such as No, restores the old one.
			if (result == MessageBoxResult.Yes) {
				value = customValue.getNewValue();
			} else {
				value = customValue.getOldValue();
			}
			IDataModel model = this.getModel();
			// Wrapping the write in beginInit/endInit sets the value without raising another
			// propertyChanged, which would otherwise open the confirmation again; updateView then
			// refreshes the shown control.
			model.beginInit();
			model.setValue(customValue.getPropertyName(), value);
			model.endInit();
			this.getView().updateView(customValue.getPropertyName());
			// Once the flag is true the field is locked, so the switch to multi-factory accounting
			// cannot be reversed from this form; a restored false keeps it editable.
			boolean multifactoryaccount = (boolean) this.getModel().getValue("multifactoryaccount");
			if (multifactoryaccount) {
				this.getView().setEnable(false, new String[]{"multifactoryaccount"});
			} else {
				this.getView().setEnable(true, new String[]{"multifactoryaccount"});
			}
		}
	}

	/**
	 * 处理出库类型的结转单、调价单
	 *
	 * @param fieldKey
	 * @param setting
	 */
	private void setOutBillTypes(String fieldKey, DynamicObject setting) {
		// Prefers the bill type numbered im_SalOutBill_STD_BT_S when it is among the configured
		// outbound types, otherwise takes the first configured entry, and throws when none is
		// configured. The load result is indexed at 0, so that bill type must exist in
		// bos_billtype.
		DynamicObjectCollection calOutBillTypes = setting.getDynamicObjectCollection("caloutbilltypes");
		DynamicObject outBillType = BusinessDataServiceHelper
				.load("bos_billtype", "billtype", new QFilter[]{new QFilter("number", "=", "im_SalOutBill_STD_BT_S")})[0];
		boolean isContain = false;
		if (calOutBillTypes.size() >= 1) {
			for (DynamicObject billtype : calOutBillTypes) {
				// Ids are compared as strings taken from the fbasedataid reference of each entry,
				// and the loop stops at the first match.
				if (outBillType.getString("id")
						.equals(billtype.getDynamicObject("fbasedataid").getString("id"))) {
					isContain = true;
					break;
				}
			}
			if (isContain) {
				// setValue receives the loaded object in this case and a long id in the fallback.
				this.getModel().setValue(fieldKey, outBillType);
			} else {
				this.getModel().setValue(fieldKey, calOutBillTypes.get(0)
						.getDynamicObject("fbasedataid").getLong("id"));
			}
		} else {
			throw new KDBizException(
					ResManager.loadKDString(
							"请通过财务云--存货核算--公共配置--核算单单据类型下维护出库核算单据",
							"CalSysParamsSettiPlugin_2", "fi-cal-formplugin", new Object[0]));
		}
	}

	/**
	 * 处理入库类型的结转单
	 *
	 * @param fieldKey
	 * @param setting
	 */
	private void setInBillTypes(String fieldKey, DynamicObject setting) {
		// Mirrors setOutBillTypes for inbound: it prefers the bill type numbered
		// im_PurInBill_STD_BT_S, otherwise takes the first entry of calinbilltypes, and throws on
		// an empty list.
		DynamicObjectCollection calInBillTypes = setting.getDynamicObjectCollection("calinbilltypes");
		DynamicObject inBillType = BusinessDataServiceHelper
				.load("bos_billtype", "billtype", new QFilter[]{new QFilter("number", "=", "im_PurInBill_STD_BT_S")})[0];
		boolean isContain = false;
		if (calInBillTypes.size() >= 1) {
			for (DynamicObject billtype : calInBillTypes) {
				if (inBillType.getString("id")
						.equals(billtype.getDynamicObject("fbasedataid").getString("id"))) {
					isContain = true;
					break;
				}
			}
			if (isContain) {
				this.getModel().setValue(fieldKey, inBillType);
			} else {
				this.getModel().setValue(fieldKey, calInBillTypes.get(0)
						.getDynamicObject("fbasedataid").getLong("id"));
			}
		} else {
			throw new KDBizException(
					ResManager.loadKDString(
							"请通过财务云--存货核算--公共配置--核算单单据类型下维护入库核算单据",
							"CalSysParamsSettiPlugin_3", "fi-cal-formplugin", new Object[0]));
		}
	}

	/**
	 * 创建新单据后加载
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		// Applies the same discharge-type rule as propertyChanged, so a new record starts with
		// initbill_need_repeattemp enabled only for B and cleared otherwise.
		super.afterCreateNewData(e);
		String dischargetype =(String) this.getModel().getValue("dischargetype");
		if("B".equals(dischargetype)){
			this.getView().setEnable(true,new String[]{"initbill_need_repeattemp"});
		}else{
			this.getView().setEnable(false,new String[]{"initbill_need_repeattemp"});
			this.getModel().setValue("initbill_need_repeattemp",false);
		}
		//ap同期估列，同期录入放回勾选后置灰
		boolean apEstimation = (boolean) this.getModel().getValue("ap_estimation");
		// This applies the same lock as propertyChanged, but when the flag is off nothing is
		// re-enabled here.
		if(apEstimation){
			this.getModel().setValue("issameperiodwriteback", 'B');
			this.getView().setEnable(false,new String[]{"issameperiodwriteback"});
		}
		//差异分摊的列下拉框
		String divideFieldsStr = CommonSettingHelper.getDivideBasisStr();
		String caldimensionFieldsStr = CommonSettingHelper.getCalDimensionStr();
		List<ComboItem> items = new ArrayList<>();
		//根据实体获取对应的列
		this.getDiffAllocComboItems(divideFieldsStr, items);
		this.getDiffAllocComboItems(caldimensionFieldsStr, items);
		if(!items.isEmpty()) {
			ComboEdit co = (ComboEdit) this.getView().getControl("diffalloccols");
			co.setComboItems(items);
		}
		// A value that is null, empty or made only of commas counts as empty; for example ",," has
		// no non-empty item and is replaced by ",calorg,".
		String colsStr = (String) this.getModel().getValue("diffalloccols");
		boolean colsStrIsNull = true;
		if(!StringUtils.isEmpty(colsStr)) {
			String[] colsStrs = colsStr.split(",");
			for(String col :colsStrs) {
				if(!StringUtils.isEmpty(col)) {
					colsStrIsNull = false;
					break;
				}
			}
		}
		if(colsStrIsNull) {
			colsStr = ",calorg,";
			this.getModel().setValue("diffalloccols", colsStr);
		}
	}
	
	/**
	 * Appends one item to the caller's list for each non-empty key, with the property's display
	 * name as the text and its key as the value. Keys are resolved against cal_bal or cal_balance,
	 * depending on CalBalanceModelHelper.isNewBalance(), so each key must name a property of that
	 * entity.
	 */
	private void getDiffAllocComboItems(String calFieldsStr, List<ComboItem> items) {
		if(!StringUtils.isEmpty(calFieldsStr)) {
    		//按是否新平衡表取对应的余额表实体元数据
    		String balanceEntity = CalBalanceModelHelper.isNewBalance()?
    				"cal_bal":"cal_balance";
    		MainEntityType entitytype = EntityMetadataCache.getDataEntityType(balanceEntity);
    		String[] calFields = calFieldsStr.split(",");
    		for(String calField:calFields) {
    			if(!StringUtils.isEmpty(calField)) {
    				IDataEntityProperty pro = entitytype.findProperty(calField);
    				ComboItem item = new ComboItem(pro.getDisplayName(),pro.getName());
    				items.add(item);
    			}
    		}
		}
	}
	

	/**
	 * F7选择前根据结转单或调价单的核算单类型设置list页面过滤
	 *
	 * @param event
	 */
	public void beforeF7Select(BeforeF7SelectEvent event) {
		// Limits the picker list to the bill types configured for the chosen business type; an
		// exception from getBillTypesFilter propagates out of this event.
		String key = event.getProperty().getName();
		ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
		if ("costsumbilltype".equals(key)) {
			String costsumbiztype = (String) this.getModel().getValue("costsumbiztype");
			showParameter.getListFilterParameter().setFilter(this.getBillTypesFilter(costsumbiztype));
		} else if ("handcostadjustbilltype".equals(key)) {
			String handCostAdjustBizType = (String) this.getModel().getValue("handcostadjustbiztype");
			showParameter.getListFilterParameter().setFilter(this.getBillTypesFilter(handCostAdjustBizType));
		}
	}

	/**
	 * 获取结转单、调价单的单据类型过滤
	 *
	 * @param biztype
	 * @return
	 */
	private QFilter getBillTypesFilter(String biztype) {
		// Builds an id-in filter from the fbasedataid ids of calinbilltypes for A or of
		// caloutbilltypes for B, and the HashSet drops duplicate ids. An empty configured list
		// throws, and so does any other business type, including null.
		DynamicObject setting = CommonSettingHelper.getSettingObj();
		if ("A".equals(biztype)) {
			DynamicObjectCollection calInBillTypes = setting.getDynamicObjectCollection("calinbilltypes");
			if (calInBillTypes.size() >= 1) {
				Set<Long> calInBillTypeIds = new HashSet<>();
				for (DynamicObject calInBillType : calInBillTypes) {
					calInBillTypeIds.add(calInBillType.getDynamicObject("fbasedataid").getLong("id"));
				}
				return new QFilter("id", "in", calInBillTypeIds);
			} else {
				throw new KDBizException(
						ResManager.loadKDString(
								"请通过财务云--存货核算--公共配置--核算单单据类型下维护入库核算单据",
								"CalSysParamsSettiPlugin_3", "fi-cal-formplugin", new Object[0]));
			}
		} else if ("B".equals(biztype)) {
			DynamicObjectCollection calOutBillTypes = setting.getDynamicObjectCollection("caloutbilltypes");
			if (calOutBillTypes.size() >= 1) {
				Set<Long> calOutBillTypeIds = new HashSet<>();
				for (DynamicObject calOutBillType : calOutBillTypes) {
					calOutBillTypeIds.add(calOutBillType.getDynamicObject("fbasedataid").getLong("id"));
				}
				return new QFilter("id", "in", calOutBillTypeIds);
			} else {
				throw new KDBizException(
						ResManager.loadKDString(
								"请通过财务云--存货核算--公共配置--核算单单据类型下维护出库核算单据",
								"CalSysParamsSettiPlugin_2", "fi-cal-formplugin", new Object[0]));
			}
		} else {
			throw new KDBizException(
					ResManager.loadKDString(
							"请先选择核算单类型",
							"CalSysParamsSettiPlugin_4", "fi-cal-formplugin", new Object[0]));
		}
	}
	
    @Override
    public void afterBindData(EventObject e) {
    	super.afterBindData(e);
		// Applies the same lock rule as confirmCallBack when saved data is bound.
		boolean multifactoryaccount = (boolean) this.getModel().getValue("multifactoryaccount");
		if (multifactoryaccount) {
			this.getView().setEnable(false, new String[]{"multifactoryaccount"});
		} else {
			this.getView().setEnable(true, new String[]{"multifactoryaccount"});
		}
		String dischargetype =(String) this.getModel().getValue("dischargetype");
		//非单清，那么下拉框不需要单清一项
		if(!"B".equals(dischargetype)){
			// When the stored type is not B, the combo is rebuilt with only the BILLCOMECLEAR and
			// UNCLEAR options; when it is B, the default items stay.
			ComboEdit co = (ComboEdit) this.getView().getControl("dischargetype");
			List<ComboItem> items = new ArrayList<>();
			items.add(new ComboItem(new LocaleString(DischargeTypeEnum.BILLCOMECLEAR.getDesc()), DischargeTypeEnum.BILLCOMECLEAR.getValue()));
			items.add(new ComboItem(new LocaleString(DischargeTypeEnum.UNCLEAR.getDesc()), DischargeTypeEnum.UNCLEAR.getValue()));
			co.setComboItems(items);
		}
	} 
    
    //检查是否成对 含有hasVal那么必须含有addVal，没有得加进去
    private String checkCoupleItem(String itemsStr, String hasVal, String addVal) {
    	// Returns the list with addVal inserted right after hasVal plus a trailing comma, or null
    	// when hasVal is absent or addVal is already present. For example, "warehouse,calorg,"
    	// with hasVal warehouse and addVal storageorgunit gives
    	// "warehouse,storageorgunit,calorg,". If hasVal occurs more than once, only its last
    	// position gets the insert.
    	String[] items = itemsStr.split(",");
    	int hasValIdx = -1;
    	int addValIdx = -1;
		for (int i = 0; i < items.length; i++) {
			if (items[i].equals(hasVal)) {
				hasValIdx = i;
			} else if (items[i].equals(addVal)) {
				addValIdx = i;
			}
		}
		if (hasValIdx > -1 && addValIdx == -1) {
			items[hasValIdx] = hasVal + "," + addVal;
			return String.join(",", items) + ",";
		}
		return null;
    }
}
