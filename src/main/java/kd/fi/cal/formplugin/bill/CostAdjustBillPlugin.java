/*
 * Drives the cost adjustment bill form. It fills defaults when a bill is created, copied or
 * imported, and it sets which header and entry fields are editable or visible whenever data is
 * bound or an unaudit or unsubmit succeeds. It also narrows F7 lookups by organisation, warehouse
 * and material, and cascades field changes to the fields that depend on them. Each entry row owns
 * a cost-element sub-entry that reSetCostelement rebuilds: one default row, or one row per element
 * when the cost account's policy calculates by cost element. The disableSubElement set must be
 * reloaded before that rebuild, because it decides which sub-entry amounts stay locked.
 */
package kd.fi.cal.formplugin.bill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.enums.CostAdjustBillDiffTypeEnum;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.BatchFillEntryHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.SCMHelper;
import kd.fi.cal.common.helper.WriteOffServerHelper;
import kd.fi.cal.common.util.DateUtils;

/**
 * Acts as the bill's form plugin and also as its own F7, grid data-bind and row-click listener.
 * The listeners are attached in registerListener and initialize.
 */
public class CostAdjustBillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, EntryGridBindDataListener, RowClickEventListener {

    /**
     * Field keys used in the model and view calls below. None of these instance fields is
     * reassigned anywhere in this class.
     */
    private String COSTACCOUNT = "costaccount";
    private String BILLTYPE = "billtype";
    private String WAREHOUSE = "warehouse";
    private String LOCATION = "location";
    private String MATERIAL = "material";
    private String BIZTYPE = "biztype";
    private String BIZDATE = "bizdate";
    private String BOOKDATE = "bookdate";
    private String LOT = "lot";
    private String ENTRY = "entryentity";
    private String BASEUNIT = "baseunit";
    private String STORAGEORGUNIT = "storageorgunit";

    /**
     * Holds ids of cost sub-elements whose sub_adjustamt must stay disabled. It starts empty and
     * is replaced with CostElementHelper.getDisableSubElement() in four places (propertyChanged,
     * buildSubEntry4MaterialChanged, afterCopyData, entryRowClick), each time before sub-rows are
     * built or re-enabled. reSetCostelement reads whichever set was loaded last.
     */
    private Set<Long> disableSubElement = new HashSet<>(16); //不能修改的子要素

    /**
     * Fills a new bill's header in a fixed order: owner on row 0, business and bill type from the
     * organisation's app parameters, contact type, source system, diff and create types, cost
     * account and currency, then the dates and the department. It returns early, leaving every
     * later default unset, when calorg is empty or either parameter is missing.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Makes diff type mandatory before any value is written. afterBindData repeats this for
        // bills that are opened rather than newly created.
        ComboEdit diffTypeObj = this.getView().getControl("difftype");
        diffTypeObj.setMustInput(true);
        this.getView().updateView(ENTRY);
        // 获取核算+成本域
        DynamicObject calOrg = (DynamicObject) this.getModel().getValue("calorg");
        if (calOrg == null) {
            return;
        }
        long orgId = calOrg.getLong("id");
        // Entry row 0 gets the calorg id as owner. Rows added later get theirs from afterAddRow.
        this.getModel().setValue("owner", orgId, 0);

        // 在成本调整单中预设手工业务的业务类型和单据类型：表单插件变量：biztype、billtype
        // 从系统参数中获取手工新增的业务类型和单据类型
        String biztype = (String) SystemParamServiceHelper.getAppParameter("/KIUHEXROK3D", "10", orgId, 0L, "handcostadjustbiztype");
        DynamicObject billtype = (DynamicObject) SystemParamServiceHelper.getAppParameter("/KIUHEXROK3D", "10", orgId, 0L, "handcostadjustbilltype");
        if (biztype == null || billtype == null) {
            getView().showMessage(ResManager.loadKDString(
                    "当前用户所属组织未维护成本调整单参数，请进入系统云--配置工具--系统参数--存货核算下,"
                            + "选择当前用户组织后,对手工新增成本调整单进行相应配置",
                    "CostAdjustBillPlugin_0", "fi-cal-formplugin"));
            return;
        }
        this.getModel().setValue("biztype", biztype);
        this.getModel().setValue("billtype", billtype.get("id"));
        // 设置往来单位类型
        if ("A".equals(biztype)) {
            this.getModel().setValue("cstype", "bd_supplier");
        } else {
            this.getModel().setValue("cstype", "bd_customer");
        }
        // 源系统
        this.getModel().setValue("srcsys", "A");

        // The user id and calorg together resolve regOrg. regOrg, not orgId, drives the cost
        // account and department defaults below.
        Long orgId1 = Long.valueOf(RequestContext.get().getUserId());
        Long regOrg = OrgHelper.getCalOrgByUserOrg(orgId1, orgId, "cal_costadjustbill");
        //设置差异类型为实际差异
        this.getModel().setValue("difftype", CostAdjustBillDiffTypeEnum.ACT_COST.getValue());
        //设置单据生成方式-手工录入
        this.getModel().setValue("createtype", CostAdjustBilCreateTypeEnum.HAND.getValue());

        // 根据当前登录人所属组织拿到成本核算体系信息
        setCostAccountByCalOrg(regOrg);
        //业务日期，入账日期默认为当天，早于当前期间开始日期时取期间开始日期
        DynamicObject costaccount = (DynamicObject) this.getModel().getValue(COSTACCOUNT);
        // The date default is today, moved forward to the current period's begin date when today
        // is earlier. With no cost account or no current period, the comparison is made against
        // today itself. Example: today is day 3 and the period begins on day 10, so both bizdate
        // and bookdate become day 10.
        DynamicObject currentPeriod = null;
        if (costaccount != null) {
            currentPeriod = PeriodHelper.getCurrentPeriod(costaccount.getLong("id"));
        }
        Date sysDate = new Date();
        Date firstDate = (currentPeriod != null) ? currentPeriod.getDate("begindate") : sysDate;
        sysDate = sysDate.before(firstDate) ? firstDate : sysDate;
        // The time of day is dropped only after the later date is chosen, so both dates hold the
        // start of that day.
        sysDate = DateUtils.getDayStartTime(sysDate);

        this.getModel().setValue(BIZDATE, sysDate);
        this.getModel().setValue(BOOKDATE, sysDate);

        //存货业务时间默认为业务日期
        DynamicObjectCollection entrys = this.getModel().getEntryEntity(ENTRY);
        // Only rows present at this point get invbizdate. afterAddRow fills just owner and storage
        // org on rows added later.
        for (DynamicObject entry : entrys) {
            entry.set("invbizdate", sysDate);
        }

        // 设置部门为当前用户所属部门
        initDept(regOrg);
    }

    /**
     * Overrides the hook with an empty body, so nothing is changed before the form opens.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {

    }

    /**
     * Registers this plugin for grid data binding and row clicks on the entry grid. If the form
     * has no such control, nothing is registered and entryRowClick never fires.
     */
    @Override
    public void initialize() {
        super.initialize();
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        if (entryGrid != null) {
            entryGrid.addDataBindListener(this);
            entryGrid.addRowClickListener(this);
        }
    }

    /**
     * Picks the default department. When regOrg has administrative units under it, the first of
     * the user's departments found among them is used, and none is set if none match. When regOrg
     * has no such units, the user's first department is taken without any check.
     */
    private void initDept(Long regOrg) {

        long userId = UserServiceHelper.getCurrentUserId();
        List<Long> deptids = OrgUnitServiceHelper.getAllToOrg(OrgViewTypeEnum.IS_ORGUNIT.getViewType(), OrgViewTypeEnum.IS_ADMINISTRATIVE.getViewType(),
                regOrg, true);
        if (deptids != null && deptids.size() > 0) {
            List<Long> userdeptIds = UserServiceHelper.getUserDepartment(userId, false);
            if (userdeptIds != null && userdeptIds.size() > 0) {
                for (Long deptId : userdeptIds) {
                    if (deptids.contains(deptId)) {// 如果存在，用当前用户对应的部门
                        this.getModel().setValue("adminorg", deptId);
                        break;
                    }
                }
            }
        } else {
            List<Long> userdeptIds = UserServiceHelper.getUserDepartment(userId, false);
            if (userdeptIds != null && userdeptIds.size() > 0) {
                this.getModel().setValue("adminorg", userdeptIds.get(0));
            }
        }
    }

    /**
     * Rewrites every imported source row before it becomes a bill. Status "A", hand-import create
     * type, actual-cost diff type and billcretype "import" overwrite whatever the file held, so an
     * imported bill cannot keep another diff type.
     */
    @Override
    public void initImportData(InitImportDataEventArgs e) {
        List<Map<String, Object>> sourceDataList = e.getSourceDataList();
        for (Map<String, Object> sourceData : sourceDataList) {
            sourceData.put("billstatus", "A");
            sourceData.put("createtype", CostAdjustBilCreateTypeEnum.HAND_IMPORT.getValue());
            sourceData.put("difftype", CostAdjustBillDiffTypeEnum.ACT_COST.getValue());
            sourceData.put("billcretype", "import");

            String biztype = (String) sourceData.get("biztype");
            if ("A".equals(biztype)) {
                sourceData.put("cstype", "bd_supplier");
            } else {
                sourceData.put("cstype", "bd_customer");
            }
            //核算期间置空，业务日期取入账日期
            sourceData.put("period", null);
            sourceData.put("bizdate", sourceData.get("bookdate"));
        }

    }

    /**
     * 根据核算经济组织设置对应的成本核算体系
     *
     * @param costOrgId
     */
    private void setCostAccountByCalOrg(Long costOrgId) {
        // 根据核算+成本域拿到对应的成本核算体系，没有时清空
        DynamicObject costAccount = OrgHelper.getCostAccountByCalOrg(costOrgId);
        // With a cost account, the currency comes from the first row of its calculation policy
        // query. This expects that policy record to exist, since coll.get(0) is read directly.
        if (costAccount != null) {
            DynamicObjectCollection coll = QueryServiceHelper.query("cal_bd_calpolicy", "id,currency",
                    new QFilter("id", "=", costAccount.getLong("calpolicy")).toArray());
            this.getModel().setValue("costaccount", costAccount.getLong("id"));
            this.getModel().setValue("currency", coll.get(0).get("currency"));
        } else {
            // Without a cost account, the field is cleared but currency keeps its previous value.
            // The date default then falls back to today.
            this.getModel().setValue("costaccount", null);
        }
    }

    /**
     * Each added row takes the storage organisation of the row that is current when the event
     * fires, read once before the loop, so all rows added together get the same value. Each also
     * takes calorg's id as owner; calorg must be filled, because its id is read without a null
     * check.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY);
        //新增行默认带出当前行的库存组织
        DynamicObject storageOrg = (DynamicObject) this.getModel().getValue(STORAGEORGUNIT, rowIndex);
        RowDataEntity[] entity = e.getRowDataEntities();
        for (RowDataEntity obj : entity) {
            int currentRowIndex = obj.getRowIndex();
            this.getModel().setValue("owner", ((DynamicObject) this.getModel().getValue("calorg")).get("id"), currentRowIndex);
            if (storageOrg != null) {
                this.getModel().setValue(STORAGEORGUNIT, storageOrg.getPkValue(), currentRowIndex);
            }
        }
    }

    /**
     * Runs whenever data is bound to the view and re-derives every edit state from the loaded
     * bill. This covers lot, assist and location per row, adjustamt per row, sub-entry visibility,
     * zero-amount sub-rows, diff type options, and the content lock driven by entry status.
     */
    @Override
    public void afterBindData(EventObject e) {
        //根据物料和仓库设置批号、辅助属性、仓位是否可录
        setRowEnable();
        //金额可录入的判断
        boolean calByCostelement = getCalByCostElement();
        //单据差异类型
        String diffType = (String) this.getModel().getValue("difftype");
        String billstatus = (String) this.getModel().getValue("billstatus");

        //设置差异类型为必录
        ComboEdit diffTypeObj = this.getView().getControl("difftype");
        diffTypeObj.setMustInput(true);
        //根据动态参数可见性
        String showSubElement = CalDbParamServiceHelper.getString(CalDbParamConstant.BILL_SHOW_SUBELEMENTENTRY, null);

        if ("0".equals(showSubElement)) {
            setSubEntryVisible(calByCostelement);
        }
        String billStatus = (String) this.getModel().getValue("billstatus");
        //按要素成本录入,控制分录行金额不可修改
        setRowAdjustAmtEnable(calByCostelement, billstatus);

        //单据已审核时，要素成本差异金额为0的要素行去掉,不展示在界面上
        if (calByCostelement && "C".equals(billStatus) && "0".equals(showSubElement)) {
            // Sub-rows whose sub_adjustamt is zero are removed through the iterator, which avoids
            // a concurrent-modification error. compareTo is used so that 0.00 also counts as zero.
            // The removal changes model data, which is why the changed flag is reset at the end.
            DynamicObjectCollection coll = this.getModel().getEntryEntity(ENTRY);
            for (DynamicObject entry : coll) {
                DynamicObjectCollection subColl = entry.getDynamicObjectCollection("subentryentity");
                Iterator<DynamicObject> it = subColl.iterator();
                while (it.hasNext()) {
                    DynamicObject subEntry = it.next();
                    BigDecimal sub_adjustamt = subEntry.getBigDecimal("sub_adjustamt");
                    if (sub_adjustamt.compareTo(BigDecimal.ZERO) == 0) {
                        it.remove();
                    }
                }
            }
        }
        this.getView().updateView("subentryentity");

        //设置差异类型的可用性，非实际差异类型只能改为非实际差异类型
        setDiffTypeEnable(diffType, billstatus);
        //按分录状态锁定单据
        lockBill4EntryStatus(diffType, billStatus);
        // Clears the dirty flag after the pruning and enable steps, which wrote to the model, so
        // an untouched bill is not reported as modified.
        this.getModel().setDataChanged(false);
    }

    //按分录状态锁定
    private void lockBill4EntryStatus(String diffType, String billStatus) {
        // The whole content panel is disabled only for an actual-cost bill in status "A" with at
        // least one entry row whose entrystatus is "D" or "E"; the loop stops at the first such
        // row. Nothing here re-enables the panel.
        boolean lockBill = false;
        if (isActDiffType(diffType) && "A".equals(billStatus)) {
            DynamicObjectCollection coll = this.getModel().getEntryEntity(ENTRY);
            for (DynamicObject entry : coll) {
                String entryStatus = entry.getString("entrystatus");
                if ("D".equals(entryStatus) || "E".equals(entryStatus)) {
                    lockBill = true;
                    break;
                }
            }
        }
        if (lockBill) {
            this.getView().setEnable(false, "contentpanel");
        }
    }

    //设置差异类型的可用性
    private void setDiffTypeEnable(String diffType, String billstatus) {
        // createtype is disabled on every call, and three cases follow. A status "A"
        // standard-change bill of biztype "A" with standard-change diff re-runs
        // createStandChangeBill, which locks four header fields. A status "A" bill of any
        // non-actual diff type keeps diff type editable, but only non-actual items are offered.
        // Every other bill gets diff type disabled.
        boolean actDiffType = isActDiffType(diffType);
        this.getView().setEnable(false, "createtype");
        //获取单据生成方式
        String createType = (String) this.getModel().getValue("createtype");
        //获取业务类型，标准变更刚生成的不改变标准变更差异
        String biztype = (String) this.getModel().getValue("biztype");
        //标准变更刚生成的单据不可改变差异类型
        if ("A".equals(billstatus) && "A".equals(biztype)
                && CostAdjustBilCreateTypeEnum.STAND_CHANGE.getValue().equals(createType)
                && CostAdjustBillDiffTypeEnum.STAND_CHANGE_DIFF.getValue().equals(diffType)) {
            createStandChangeBill();
        }
        //非实际差异类型只能自己改成非实际差异类型
        else if (!actDiffType && "A".equals(billstatus)) {
            this.getView().setEnable(Boolean.TRUE, "difftype");
            List<ComboItem> items = new ArrayList<>(16);
            ComboEdit diffTypeComboEdit = this.getView().getControl("difftype");
            // Items are read from the field property rather than from the control's current list,
            // so the trimmed list is rebuilt from all configured values each time.
            List<ValueMapItem> diffTypes = ((ComboProp) diffTypeComboEdit.getProperty()).getComboItems();
            for (ValueMapItem diffItem : diffTypes) {
                if (isActDiffType(diffItem.getValue())) {
                    continue;
                }
                items.add(new ComboItem(diffItem.getName(), diffItem.getValue()));
            }
            diffTypeComboEdit.setComboItems(items);
            this.getView().updateView("difftype");
        } else {
            this.getView().setEnable(Boolean.FALSE, "difftype");
            this.getView().updateView("difftype");
        }
    }

    //根据要素设置分录调整金额
    private void setRowAdjustAmtEnable(boolean calByCostelement, String billstatus) {
        // Only status "A" bills are touched. On each row, adjustamt is editable exactly when the
        // cost account does not calculate by element, because in that mode the row amount is the
        // sum that sumSubEntryAdjustAmt writes.
        if (!"A".equals(billstatus)) {
            return;
        }
        DynamicObjectCollection coll = this.getModel().getEntryEntity(ENTRY);
        for (int i = 0; i < coll.size(); i++) {
            this.getView().setEnable(!calByCostelement, i, "adjustamt");
            this.getView().updateView("adjustamt", i);
        }
    }

    /**
     * Runs a fresh query for the calbycostelement flag of the cost account's policy. It returns
     * false when no cost account is set.
     */
    private boolean getCalByCostElement() {
        boolean calByCostelement = false;
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue(COSTACCOUNT);
        if (costAccount != null) {
            DynamicObject costAccountDy = QueryServiceHelper.queryOne("cal_bd_costaccount",
                    "calpolicy.calbycostelement", new QFilter("id", "=", costAccount.getPkValue()).toArray());
            calByCostelement = costAccountDy.getBoolean("calpolicy.calbycostelement");
        }
        return calByCostelement;
    }

    //判断是否手工新增成本差异单
    // 非实际差异类型，且第一行无存货会计核算单据编号
    private boolean judgeHandAddCostDiffBill() {
        // Returns true only for a non-actual diff type whose first entry row has an empty
        // invbillnum. An empty entry gives false.
        boolean handAddCostDiffBill = false;
        String difftype = (String) this.getModel().getValue("difftype");
        //非实际成本差异类型
        if (!isActDiffType(difftype)) {
            DynamicObjectCollection entry = this.getModel().getEntryEntity(ENTRY);
            if (entry != null && entry.size() > 0) {
                String invBillnoRow0 = entry.get(0).getString("invbillnum");
                if (StringUtils.isEmpty(invBillnoRow0)) {
                    handAddCostDiffBill = true;
                }
            }
        }
        return handAddCostDiffBill;
    }

    /**
     * Sets lot, assist and location editability for all rows using batched lookups. Materials are
     * grouped by storage organisation and warehouses go into one set. Then one warehouse query and
     * one inventory-info query per organisation fill maps that the last loop reads row by row. A
     * row whose key is missing from a map keeps its current state for that field.
     */
    private void setRowEnable() {
        DynamicObject costAdjustBill = this.getModel().getDataEntity();
        DynamicObjectCollection entryColl = costAdjustBill.getDynamicObjectCollection(ENTRY);
        //key存货组织 value 物料
        Map<Long, Set<Long>> storMaterialsMap = new HashMap<>(16);
        Set<Long> warehouseIdSet = new HashSet<>(16);
        for (DynamicObject dynamicObject : entryColl) {
            Long storageOrgId = (Long) dynamicObject.getLong("storageorgunit.id");
            Long materialId = (Long) dynamicObject.getLong("material.id");
            Long warehouseId = (Long) dynamicObject.getLong("warehouse.id");
            Set<Long> materialIds = storMaterialsMap.get(storageOrgId);
            if (materialIds == null) {
                materialIds = new HashSet<>(16);
                storMaterialsMap.put(storageOrgId, materialIds);
            }
            materialIds.add(materialId);
            warehouseIdSet.add(warehouseId);
        }
        //仓库查询条件
        QFilter warehouseFilter = new QFilter("id", "in", warehouseIdSet);
        warehouseFilter.and("enable", "=", "1");
        warehouseFilter.and("status", "=", "C");

        Map<Long, Boolean> warehouseEnableLocationMap = new HashMap<>(16);
        // try-with-resources closes the DataSet even when reading a row throws. The first argument
        // labels the query with this class name.
        try (DataSet warehouseDataSet = QueryServiceHelper
                .queryDataSet(this.getClass().getName() + "-warehous", "bd_warehouse", "id,isopenlocation", warehouseFilter.toArray(), null)) {
            for (Row row : warehouseDataSet) {
                Long warehouseId = row.getLong("id");
                Boolean isopenlocation = row.getBoolean("isopenlocation");
                warehouseEnableLocationMap.put(warehouseId, isopenlocation);
            }
        }
        Map<String, Boolean> privateEnableLotMap = new HashMap<>(16);
        Map<String, Boolean> publiceEnableLotMap = new HashMap<>(16);
        Map<Long, Boolean> enableAssistMap = new HashMap<>(16);

        for (Map.Entry<Long, Set<Long>> entry : storMaterialsMap.entrySet()) {
            Long stoId = entry.getKey();
            //查询条件 1.存货组织ID. 2.物料ID
            Set<Long> matIds = entry.getValue();
            //查询物料在库存组织的启用批次，和启用辅助属性
            QFilter qFilter = new QFilter("masterid", "in", matIds);
            DynamicObjectCollection stockMaterialInfos = BaseDataServiceHelper
                    .queryBaseData("bd_materialinventoryinfo", stoId, qFilter, "id,masterid,createorg,enablelot,masterid.isuseauxpty");
            for (DynamicObject dynamicObject : stockMaterialInfos) {

                // masterid and createorg are handled both as referenced objects and as bare ids,
                // and each is reduced to its id before the key is built.
                Object material = dynamicObject.get("masterid");
                if (material instanceof DynamicObject) {
                    material = ((DynamicObject) material).get("id");
                }

                boolean enableAssist = dynamicObject.getBoolean("masterid.isuseauxpty");

                Object createOrg = dynamicObject.get("createorg");
                if (createOrg instanceof DynamicObject) {
                    createOrg = ((DynamicObject) createOrg).get("id");
                }

                // Example: storage org 100 and material 200 give the key "100_200", the same form
                // the row loop builds from each entry.
                String key = stoId + "_" + material;
                boolean enableLot = dynamicObject.getBoolean("enablelot");
                //创建组织等于存货组织 代表存货组织自己创建的物料
                if (stoId.equals(createOrg)) {
                    privateEnableLotMap.put(key, enableLot);
                } else {
                    publiceEnableLotMap.put(key, enableLot);
                }
                // Keyed by material alone, so the last inventory-info row read for a material sets
                // the assist state used by every entry row with that material.
                enableAssistMap.put((Long) material, enableAssist);
            }
        }
        //根据条件设置指定行是否录入
        int size = entryColl.size();
        for (int i = 0; i < size; i++) {
            DynamicObject entryRow = entryColl.get(i);
            Long storageOrgId = (Long) entryRow.getLong("storageorgunit.id");
            Long materialId = (Long) entryRow.getLong("material.id");
            Long warehouseId = (Long) entryRow.getLong("warehouse.id");
            if (storageOrgId != null && materialId != null) {
                String key = storageOrgId + "_" + materialId;
                // The storage organisation's own inventory info wins, and info created by another
                // organisation is used as a fallback. If neither exists, lot editability is left
                // unchanged.
                Boolean enableLot = privateEnableLotMap.get(key);
                if (enableLot == null) {
                    enableLot = publiceEnableLotMap.get(key);
                }
                Boolean isuseauxpty = enableAssistMap.get(materialId);
                if (enableLot != null) {
                    this.getView().setEnable(enableLot, i, LOT);
                }
                if (isuseauxpty != null) {
                    this.getView().setEnable(isuseauxpty, i, "assist");
                }
            }
            // Location editability follows the warehouse's isopenlocation. A row with no
            // warehouse, or with one excluded by the filter above, finds null and is left as it
            // is.
            Boolean isopenlocation = warehouseEnableLocationMap.get(warehouseId);
            if (isopenlocation != null) {
                this.getView().setEnable(isopenlocation, i, LOCATION);
            }
        }

    }

    /**
     * Sets bill type and contact type from biztype inside beginInit/endInit, so these writes raise
     * no propertyChanged; the three fields are then refreshed explicitly. custsupplier is cleared
     * only for biztype "A" when isChange is true, and the only caller passes true.
     */
    private void setBillType(boolean isChange) {
        Object biztype = this.getModel().getValue(BIZTYPE);
        this.getModel().beginInit();
        // 设置单据类型
        if ("A".equals(biztype)) {
            // Each branch writes a fixed bill type id literal. Unlike afterCreateNewData, these
            // values do not come from the system parameters.
            this.getModel().setValue(BILLTYPE, "366348248593474560");
            if (isChange) {
                this.getModel().setValue("custsupplier", null);
            }
            this.getModel().setValue("cstype", "bd_supplier");
        } else {
            this.getModel().setValue(BILLTYPE, "452682831861140480");
            this.getModel().setValue("cstype", "bd_customer");
        }
        this.getModel().endInit();
        this.getView().updateView(BILLTYPE);
        this.getView().updateView("cstype");
        this.getView().updateView("custsupplier");
    }

    /**
     * After a successful unaudit or unsubmit, the diff type, lot/assist/location and adjustamt
     * states are recomputed for the bill, which is editable again. Then any successful audit,
     * submit, unaudit or unsubmit invokes refresh.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        if (("unaudit".equals(key) || "unsubmit".equals(key)) && e.getOperationResult().isSuccess()) {

            //金额可录入的判断
            boolean calByCostelement = getCalByCostElement();

            String billStatus = (String) this.getModel().getValue("billstatus");
            //单据差异类型   非实际差异类型--成本差异单/成本暂估调整单
            String diffType = (String) this.getModel().getValue("difftype");

            setDiffTypeEnable(diffType, billStatus);
            setRowEnable();
            //按要素成本录入,控制分录行金额不可修改
            setRowAdjustAmtEnable(calByCostelement, billStatus);
        }
        if (e.getOperationResult() != null && e.getOperationResult().isSuccess() && (
                "unaudit".equals(key) || "unsubmit".equals(key) || "audit".equals(key) || "submit".equals(key))) {
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * Adds this plugin as before-F7 listener to ten lookups: costaccount, billtype, material,
     * warehouse, location, storage org, invtype, owner, mversion and configuredcode. No listener
     * is added for productline here. tbmain and advcontoolbarap are registered so that
     * beforeItemClick receives their items.
     */
    @Override
    public void registerListener(EventObject e) {

        BasedataEdit costaccount = this.getControl(COSTACCOUNT);
        costaccount.addBeforeF7SelectListener(this);

        // 单据类型过滤
        BasedataEdit billtype = this.getControl(BILLTYPE);
        billtype.addBeforeF7SelectListener(this);
        // 物料过滤
        BasedataEdit material = this.getControl(MATERIAL);
        material.addBeforeF7SelectListener(this);
        // 仓库
        BasedataEdit warehouseEdit = (BasedataEdit) this.getControl(WAREHOUSE);
        warehouseEdit.addBeforeF7SelectListener(this);
        // 仓位
        BasedataEdit locationEdit = (BasedataEdit) this.getControl(LOCATION);
        locationEdit.addBeforeF7SelectListener(this);
        // 存货组织
        BasedataEdit storageorgUnit = this.getControl(STORAGEORGUNIT);
        storageorgUnit.addBeforeF7SelectListener(this);
        BasedataEdit invType = this.getControl("invtype");
        invType.addBeforeF7SelectListener(this);
        // 会计主体
        BasedataEdit ownerEdit = this.getControl("owner");
        ownerEdit.addBeforeF7SelectListener(this);
        // 物料版本号
        BasedataEdit mversionEdit = this.getControl("mversion");
        mversionEdit.addBeforeF7SelectListener(this);
        // 物料配置码
        BasedataEdit configuredCodeEdit = this.getControl("configuredcode");
        configuredCodeEdit.addBeforeF7SelectListener(this);
        // 添加工具栏按钮监听
        addItemClickListeners("tbmain");
        addItemClickListeners("advcontoolbarap");
    }

    /**
     * Dispatches on the field whose lookup is opening and sets a list filter built from the
     * current model. Several branches throw KDBizException when a prerequisite field is empty,
     * which stops the lookup with that message.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String sourceID = event.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        // Cost accounts are limited to those of the bill's calorg. With no calorg, the list is
        // left unfiltered.
        if (COSTACCOUNT.equals(sourceID)) {
            // 成本核算体系牵制核算+成本域
            DynamicObject orgInfo = (DynamicObject) this.getModel().getValue("calorg");
            if (orgInfo != null) {
                QFilter qf = new QFilter("calorg.id", "=", orgInfo.getPkValue());
                showParameter.getListFilterParameter().setFilter(qf);
            }
        } else if (BILLTYPE.equals(sourceID)) {
            // 单据类型过滤
            Object biztype = this.getModel().getValue(BIZTYPE);
            // Allowed bill types are the numbers in the common setting's calinbilltypes for
            // biztype "A" and in caloutbilltypes otherwise. An empty configured list throws, so
            // the lookup cannot open until it is maintained.
            DynamicObject setting = CommonSettingHelper.getSettingObj();
            Set<String> calBillTypeIds = new HashSet<>();
            if ("A".equals(biztype)) {
                DynamicObjectCollection calInBillTypes = setting
                        .getDynamicObjectCollection("calinbilltypes");
                if (calInBillTypes.size() < 1) {
                    throw new KDBizException(ResManager
                            .loadKDString("请通过财务云--存货核算--公共配置--核算单单据类型下维护入库核算单据",
                                    "CostAdjustBillPlugin_1", "fi-cal-formplugin"));
                }
                for (DynamicObject calInBillType : calInBillTypes) {
                    if (calInBillType.getDynamicObject("fbasedataid") != null) {
                        calBillTypeIds
                                .add(calInBillType.getDynamicObject("fbasedataid").getString("number"));
                    }
                }
            } else {
                DynamicObjectCollection calOutBillTypes = setting
                        .getDynamicObjectCollection("caloutbilltypes");
                if (calOutBillTypes.size() < 1) {
                    throw new KDBizException(ResManager
                            .loadKDString("请通过财务云--存货核算--公共配置--核算单单据类型下维护出库核算单据",
                                    "CostAdjustBillPlugin_2", "fi-cal-formplugin"));
                }
                for (DynamicObject calOutBillType : calOutBillTypes) {
                    calBillTypeIds.add(calOutBillType.getDynamicObject("fbasedataid").getString("number"));
                }
            }
            QFilter qf = new QFilter("number", "in", calBillTypeIds);
            showParameter.getListFilterParameter().setFilter(qf);
        } else if (WAREHOUSE.equals(sourceID)) {// 仓库根据库存组织过滤
            // Warehouses come from SCMHelper using the row's storage organisation number. An empty
            // storage organisation throws first, so every call that passes the check replaces the
            // initial literal array.
            int rowIndex = event.getRow();
            DynamicObject org = (DynamicObject) this.getModel().getValue(STORAGEORGUNIT, rowIndex);
            if (org == null) {
                throw new KDBizException(
                        ResManager.loadKDString("请录入库存组织。", "CostAdjustBillPlugin_3", "fi-cal-formplugin"));
            }

            Long[] allWhs = new Long[]{688888L};
            if (org != null) {
                allWhs = SCMHelper.getAllWarehouseIDs(org.getString("number"));
            }

            QFilter qFilter = new QFilter("id", "in", allWhs);
            showParameter.getListFilterParameter().setFilter(qFilter);
        } else if (LOCATION.equals(sourceID)) {// 仓位根据仓库过滤
            // Locations are the location ids in the chosen warehouse's entry rows. With no
            // warehouse, the list holds only the literal id added first. A warehouse with no
            // entries yields an empty id list from getLoactionIds.
            int rowIndex = event.getRow();
            DynamicObject warehouse = (DynamicObject) this.getModel().getValue(WAREHOUSE, rowIndex);
            List<Long> ids = new ArrayList<Long>();
            ids.add(688888L);
            if (warehouse != null) {
                DynamicObjectCollection locationCol = warehouse.getDynamicObjectCollection(ENTRY);
                ids = getLoactionIds(locationCol);
            }

            QFilter qFilter = new QFilter("id", "in", ids);
            showParameter.getListFilterParameter().setFilter(qFilter);
        } else if (STORAGEORGUNIT.equals(sourceID)) {// 存货组织根据核算+成本域过滤
            // Storage organisations are those OrgHelper maps to calorg. Without calorg, the
            // in-filter receives an empty list.
            DynamicObject orgInfo = (DynamicObject) this.getModel().getValue("calorg");
            List<Long> storageOrgIdList = new ArrayList<>();
            if (orgInfo != null) {
                storageOrgIdList = OrgHelper.getStorageOrgUnitByCalOrg(orgInfo.getLong("id"));
            }
            QFilter qf = new QFilter("id", "in", storageOrgIdList);
            showParameter.getListFilterParameter().setFilter(qf);
        } else if (MATERIAL.equals(sourceID)) {
            // Material gets no list filter. Storage org is read without a row index and must be
            // set; then productline is filled on each entry row lacking one, before the picker
            // opens.
            DynamicObject storageorgunit = (DynamicObject) this.getModel().getValue(STORAGEORGUNIT);
            if (storageorgunit == null) {
                throw new KDBizException(
                        ResManager.loadKDString("请录入库存组织。", "CostAdjustBillPlugin_3", "fi-cal-formplugin"));
            }
            createProductionLine();
        } else if ("owner".equals(sourceID)) {
            // Owners are limited to AccountingSysHelper.getOwners for the selected cost account,
            // which must be chosen first.
            DynamicObject costAccount = (DynamicObject) this.getModel().getValue(COSTACCOUNT);
            if (costAccount == null) {
                throw new KDBizException(
                        ResManager.loadKDString("请录入成本账簿。", "CostAdjustBillPlugin_4", "fi-cal-formplugin"));
            }
            Long costAccountId = (Long) costAccount.getLong("id");
            Long[] ownerIds = AccountingSysHelper.getOwners(costAccountId);
            QFilter qf = new QFilter("id", "in", ownerIds);
            showParameter.getListFilterParameter().setFilter(qf);
        } else if ("invtype".equals(sourceID)) {
            // Only inventory types with isforwardamount true and enable "1" are offered.
            QFilter qFilter = new QFilter("isforwardamount", "=", true);
            qFilter.and("enable", "=", "1");
            showParameter.getListFilterParameter().setFilter(qFilter);
        } else if ("mversion".equals(sourceID)) {
            // mversion uses the entry's current row, while configuredcode below uses
            // event.getRow(). Both require a material and filter by it, and mversion also requires
            // enable "1".
            int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY);
            DynamicObject material = (DynamicObject) this.getModel().getValue(MATERIAL, rowIndex);
            if (material == null) {
                throw new KDBizException(ResManager.loadKDString("请先录入物料。", "CostAdjustBillPlugin_5", "fi-cal-formplugin"));
            }
            Long materialId = (Long) material.getLong("id");
            QFilter mversionFilter = new QFilter("material", "=", materialId);
            mversionFilter.and("enable", "=", "1");
            showParameter.getListFilterParameter().setFilter(mversionFilter);
        } else if ("configuredcode".equals(sourceID)) {
            DynamicObject material = (DynamicObject) this.getModel().getValue(MATERIAL, event.getRow());
            if (material == null) {
                throw new KDBizException(ResManager.loadKDString("请先录入物料。", "CostAdjustBillPlugin_5", "fi-cal-formplugin"));
            }
            Long materialId = (Long) material.getLong("id");
            QFilter matFilter = new QFilter("material", "=", materialId);
            showParameter.getListFilterParameter().setFilter(matFilter);
        } else if ("productline".equals(sourceID)) {
            // Fills productline for the clicked row from its material before the picker opens, and
            // sets no list filter. A row with no material is looked up with id 0.
            Set<Long> materialIds = new HashSet<>();
            //当前行
            int rowIndex = event.getRow();
            DynamicObject material = (DynamicObject) this.getModel().getValue(MATERIAL, rowIndex);
            long materialId = material == null ? 0L : material.getLong("id");
            materialIds.add(materialId);
            //<行号, 物料ID>
            Map<Integer, Long> indexAndMaterialId = new HashMap<>();
            indexAndMaterialId.put(rowIndex, materialId);
            //根据物料获取物料下的生产线
            getProductionLineByMaterial(indexAndMaterialId, materialIds);
        }
    }

    /**
     * 根据物料填入生产线
     */
    private void createProductionLine() {
        // 1、看生产线有没有录入
        // 2、当物料录入时,往行上填入生产线数据
        DynamicObjectCollection entrys = this.getModel().getEntryEntity(ENTRY);
        // Makes two passes over the entry. The first gathers material ids only from rows without a
        // productline. The second records rows lacking a material and maps each row that has a
        // material but no productline to its material id. Rows with both a material and a
        // productline keep their productline.
        Set<Long> materialIds = new HashSet<>();
        for (DynamicObject entry : entrys) {
            DynamicObject product1 = entry.getDynamicObject("material");
            DynamicObject productline1 = entry.getDynamicObject("productline");
            if (productline1 != null) {
                continue;
            }
            if (product1 != null) {
                materialIds.add(product1.getLong("id"));
            }
        }
        Set<Integer> emptyMaterialRow = new HashSet<>();
        Map<Integer, Long> indexAndMaterialId = new HashMap<>();
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject entry = entrys.get(i);
            DynamicObject product = entry.getDynamicObject("material");
            DynamicObject productline = entry.getDynamicObject("productline");
            if (product == null) {
                emptyMaterialRow.add(i);
            }
            if (productline != null) {
                continue;
            }
            if (product != null) {
                indexAndMaterialId.put(i, product.getLong("id"));
            }
        }
        // 物料为空的行清空生产线字段值
        if (!emptyMaterialRow.isEmpty()) {
            // Rows without a material lose their productline even if one was set, because the
            // empty-material check runs before the productline skip.
            for (Integer index : emptyMaterialRow) {
                this.getModel().setValue("productline", null, index);
            }
        }
        // When no row needs filling, the query is skipped; the clearing above has already been
        // applied.
        if (materialIds.isEmpty()) {
            return;
        }
        this.getProductionLineByMaterial(indexAndMaterialId, materialIds);
    }

    /**
     * 通过物料ids获取对应的生产线ids 再填入相应的单据体的行中
     *
     * @param indexAndMaterialId 行 （物料ID）
     * @param materialIds        物料id集合
     */
    private void getProductionLineByMaterial(Map<Integer, Long> indexAndMaterialId,
                                             Set<Long> materialIds) {
        // One query reads productline for all given materials, and each mapped row is set to its
        // material's value. A material missing from the result maps to null and clears that row.
        // Example: rows {0→11, 2→12}, where 11 has productline 5 and 12 is not found, set row 0 to
        // 5 and row 2 to null.
        DynamicObjectCollection materials = QueryServiceHelper.query("bd_material", "id,productline",
                new QFilter[]{new QFilter("id", "in", materialIds)}, null);
        Map<Long, Long> materialIdAndProductionLine = new HashMap<>();
        if (materials != null && materials.size() != 0) {
            for (DynamicObject material : materials) {
                long productionLine = material == null ? 0 : material.getLong("productline");
                if (material != null) {
                    materialIdAndProductionLine.put(material.getLong("id"), productionLine);
                }
            }
        }

        for (Map.Entry<Integer, Long> entry : indexAndMaterialId.entrySet()) {
            Integer rowIndex = entry.getKey();
            long materialId = entry.getValue();
            this.getModel().setValue("productline", materialIdAndProductionLine.get(materialId), rowIndex);
        }
    }

    /**
     * Reads location.id from each warehouse entry row. Null or empty input yields an empty mutable
     * list, never null.
     */
    private List<Long> getLoactionIds(DynamicObjectCollection locationCol) {
        List<Long> ids = new ArrayList<Long>();
        if (locationCol == null || locationCol.size() == 0) {
            return ids;
        }
        for (DynamicObject locDym : locationCol) {
            ids.add(locDym.getLong("location.id"));
        }
        return ids;
    }

    /**
     * Routes each field change to its cascade. costaccount rebuilds currency, adjustamt
     * editability and every row's sub-entry. biztype resets bill and contact types. material
     * resets dependent fields, lot/assist, sub-entry and productline. warehouse clears location.
     * adjustamt copies into the single sub-row. bookdate copies to bizdate, and storage org clears
     * material, warehouse and location.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        String propertyName = property.getName();
        if (COSTACCOUNT.equals(propertyName)) {
            // 成本核算体系
            DynamicObject costaccount = (DynamicObject) this.getModel().getValue(COSTACCOUNT);
            Object currecy = null;
            boolean calByCostelement = false;
            if (costaccount != null) {//成本核算体系变化时将费用币别置为成本核算的记账币别。
                Object accountID = costaccount.getPkValue();
                DynamicObject rs = QueryServiceHelper.queryOne("cal_bd_costaccount",
                        "calorg,calpolicy.currency.id,calpolicy.calbycostelement,costtype",
                        new QFilter[]{new QFilter("id", "=", accountID)});
                // Currency comes from the new account's policy and is written after this block. A
                // cleared cost account writes null instead and hides the sub-entry.
                currecy = rs.get("calpolicy.currency.id");
                //按要素成本核算
                calByCostelement = rs.getBoolean("calpolicy.calbycostelement");
                //获取不能修改的子要素
                disableSubElement = CostElementHelper.getDisableSubElement();

                // disableSubElement was loaded just above because reSetCostelement, called in the
                // loop, reads it to lock each rebuilt sub-row's amount.
                IDataModel model = this.getModel();
                // 重新创建明细行的要素子分录
                DynamicObjectCollection entry = this.getModel().getEntryEntity(ENTRY);
                // Rows without a material keep their existing sub-entry; only their adjustamt
                // enable state changes.
                for (int i = 0; i < entry.size(); i++) {
                    // 重新设置是否录入分录调整金额
                    if (calByCostelement) {
                        this.getView().setEnable(false, i, "adjustamt");
                    } else {
                        this.getView().setEnable(true, i, "adjustamt");
                    }
                    DynamicObject material = (DynamicObject) model.getValue("material", i);
                    if (material == null) {
                        continue;
                    }
                    reSetCostelement(calByCostelement, i, material.getLong("id"));
                }
                this.getView().updateView(ENTRY);
                this.getView().updateView("subentryentity");
            }
            this.getModel().setValue("currency", currecy);
            setSubEntryVisible(calByCostelement);
        } else if (BIZTYPE.equals(propertyName)) {
            //业务类型
            setBillType(true);
        } else if (MATERIAL.equals(propertyName)) {
            // 需先录入库存组织
            setAssAndLotEnable4MaterialChanged(e);
            // 物料改变时重新创建成本要素字段
            buildSubEntry4MaterialChanged(e);
            createProductionLine();
        } else if (WAREHOUSE.equals(propertyName)) {// 仓库变化时，仓位置空
            // Only the first changed row is handled. Location is cleared on every warehouse
            // change. With a new warehouse, location becomes editable per its isopenlocation; with
            // none, the method returns right after clearing.
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            DynamicObject warehouseInfo = (DynamicObject) this.getModel().getValue(WAREHOUSE, rowIndex);
            if (warehouseInfo == null) {
                this.getModel().setValue(LOCATION, null, rowIndex);
                this.getView().updateView(LOCATION, rowIndex);
                return;
            }
            this.getModel().setValue(LOCATION, null, rowIndex);
            boolean isopenlocation = warehouseInfo.getBoolean("isopenlocation");
            this.getView().setEnable(isopenlocation, rowIndex, LOCATION);
            this.getView().updateView(LOCATION, rowIndex);
        } else if ("sub_adjustamt".equals(propertyName)) {
            //子分录的，无论是由单要素录入，还是按要素录入，都将子分录合计到主分录上
            sumSubEntryAdjustAmt();
        } else if ("adjustamt".equals(propertyName)) {
            // The sub_adjustamt write inside writeSubEntryAdjustAmt raises propertyChanged again
            // and is re-summed into adjustamt. The loop ends there, because the sum is written in
            // init mode.
            writeSubEntryAdjustAmt(e);
        } else if ("bookdate".equals(propertyName)) {
            //入账日期有变化，自动带出制单日期以及核算期间为空
            this.getModel().setValue("period", null);
            // Any bookdate edit clears period and copies bookdate to bizdate, as initImportData
            // does for imported rows.
            this.getModel().setValue("bizdate", this.getModel().getValue("bookdate"));
        } else if (!"productline".equals(propertyName) && STORAGEORGUNIT.equals(propertyName)) {
            //清除关联录的，物料，仓库，仓位
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            // Clears the row's material, warehouse and location, since the warehouse lookup and
            // the material check depend on the storage organisation. Clearing material goes
            // through the material branch of propertyChanged as well.
            this.getModel().setValue(MATERIAL, null, rowIndex);
            this.getModel().setValue(WAREHOUSE, null, rowIndex);
            this.getModel().setValue(LOCATION, null, rowIndex);
            //刷新界面
            this.getView().updateView(MATERIAL, rowIndex);
            this.getView().updateView(WAREHOUSE, rowIndex);
            this.getView().updateView(LOCATION, rowIndex);
        }
    }

    /**
     * Copies a row's adjustamt into its first sub-row when the cost account does not calculate by
     * element. The changed row is made current first, because sub-entry row index 0 refers to the
     * current parent row. Nothing happens without a cost account or a material on the row.
     */
    private void writeSubEntryAdjustAmt(PropertyChangedArgs e) {
        //单要素录入时，将金额写到唯一一行子分录上
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        BigDecimal adjustAmt = (BigDecimal) this.getModel().getValue("adjustamt", rowIndex);
        DynamicObject costaccount = (DynamicObject) this.getModel().getValue(COSTACCOUNT);
        if (costaccount != null && this.getModel().getValue("material", rowIndex) != null) {
            Object accountID = costaccount.getPkValue();
            DynamicObject rs = QueryServiceHelper.queryOne("cal_bd_costaccount",
                    "calpolicy.calbycostelement", new QFilter[]{new QFilter("id", "=", accountID)});
            boolean calByCostelement = rs.getBoolean("calpolicy.calbycostelement");
            if (!calByCostelement) {
                this.getModel().setEntryCurrentRowIndex(ENTRY, rowIndex);
                this.getModel().setValue("sub_adjustamt", adjustAmt, 0);
            }
        }
    }

    /**
     * Sums the non-null sub_adjustamt values of the current entry row into adjustamt; for example,
     * 10.00, null and 2.50 give 12.50. It relies on the edited sub-row belonging to the current
     * row. The write happens in init mode, so propertyChanged's adjustamt branch does not copy the
     * total back into sub-row 0.
     */
    private void sumSubEntryAdjustAmt() {
        // 将子分录的值合计到主分录上
        int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY);
        DynamicObject entryRow = this.getModel().getEntryRowEntity(ENTRY, rowIndex);
        DynamicObjectCollection subEntryColl = entryRow.getDynamicObjectCollection("subentryentity");
        BigDecimal adjustAmt = BigDecimal.ZERO;
        for (DynamicObject dynamicObject : subEntryColl) {
            BigDecimal sub_adjustamt = dynamicObject.getBigDecimal("sub_adjustamt");
            if (sub_adjustamt != null) {
                adjustAmt = adjustAmt.add(sub_adjustamt);
            }
        }
        this.getModel().beginInit();
        this.getModel().setValue("adjustamt", adjustAmt, rowIndex);
        this.getModel().endInit();
        this.getView().updateView("adjustamt", rowIndex);
    }

    // 物料改变事件中重新创建子分录
    private void buildSubEntry4MaterialChanged(PropertyChangedArgs e) {
        // Handles every row in the change set, unlike the other material steps, which read only
        // the first. For each row, the sub-entry is cleared, adjustamt editability is reset, and
        // the sub-entry is rebuilt by reSetCostelement when a material is present.
        IDataModel model = this.getModel();
        DynamicObject costaccount = (DynamicObject) model.getValue(COSTACCOUNT);
        boolean calByCostelement = false;
        if (costaccount != null) {
            Object accountID = costaccount.getPkValue();
            DynamicObject rs = QueryServiceHelper.queryOne("cal_bd_costaccount",
                    "calorg,costtype,calpolicy.currency.id,calpolicy.calbycostelement",
                    new QFilter[]{new QFilter("id", "=", accountID)});
            calByCostelement = rs.getBoolean("calpolicy.calbycostelement");
        }
        //获取不能修改的子要素
        disableSubElement = CostElementHelper.getDisableSubElement();

        ChangeData[] changeDataArr = e.getChangeSet();
        for (int i = 0; i < changeDataArr.length; i++) {
            int rowIndex = changeDataArr[i].getRowIndex();
            DynamicObject material = (DynamicObject) model.getValue("material", rowIndex);
            DynamicObject entryRow = model.getEntryRowEntity(ENTRY, rowIndex);
            DynamicObjectCollection subEntryColl = entryRow.getDynamicObjectCollection("subentryentity");
            // Clearing here matters even when reSetCostelement is skipped: a row whose material
            // was removed is left with an empty sub-entry instead of sub-rows for the old
            // material.
            subEntryColl.clear();
            // 重新设置是否录入分录调整金额
            if (calByCostelement) {
                this.getView().setEnable(false, rowIndex, "adjustamt");
            } else {
                this.getView().setEnable(true, rowIndex, "adjustamt");
            }
            if (material != null) {
                Long materialId = (Long) material.getLong("id");
                //根据参数判断是否展开要素行
                reSetCostelement(calByCostelement, rowIndex, materialId);
            }

        }
        this.getView().updateView(ENTRY);
        this.getView().updateView("subentryentity");
    }

    // 物料变化时，设置辅助属性和物料批号是否可录
    private void setAssAndLotEnable4MaterialChanged(PropertyChangedArgs e) {
        // Resets stocktype, mversion and configuredcode on every material change. Then it either
        // clears baseunit when there is no material, or fills baseunit and lot/assist state from
        // the material and the storage org's inventory info. If that info is missing, it clears
        // the material again and throws. Only the first changed row is handled.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        this.getModel().setValue("stocktype", null, rowIndex);
        this.getModel().setValue("mversion", null, rowIndex);
        this.getModel().setValue("configuredcode", null, rowIndex);
        DynamicObject materialInfo = (DynamicObject) this.getModel().getValue(MATERIAL, rowIndex);
        if (materialInfo == null) {
            this.getModel().beginInit();
            this.getModel().setValue(BASEUNIT, null, rowIndex);
            this.getView().updateView(BASEUNIT, rowIndex);
            this.getModel().endInit();
            return;
        }

        // 校验物料是否存在于所选库存组织下
        DynamicObject storageorgunit = (DynamicObject) this.getModel().getValue(STORAGEORGUNIT, rowIndex);
        // An empty storage organisation throws after the three dependent fields were already
        // cleared, before the material is checked.
        if (storageorgunit == null) {
            throw new KDBizException(ResManager.loadKDString("请录入库存组织。", "CostAdjustBillPlugin_3", "fi-cal-formplugin"));
        }
        QFilter qFilter = new QFilter("masterid", "=", materialInfo.getPkValue());
        DynamicObjectCollection stockMaterialInfos = BaseDataServiceHelper
                .queryBaseData("bd_materialinventoryinfo", storageorgunit.getLong("id"), qFilter, "id,enablelot");
        boolean isuseauxpty = materialInfo.getBoolean("isuseauxpty");
        boolean enablelot = false;
        if (stockMaterialInfos != null && stockMaterialInfos.size() > 0) {
            // Only the first inventory-info row's enablelot is used, while assist comes from the
            // material itself. A field that is disabled also has its value cleared, so the row
            // never keeps a lot or assist it cannot edit.
            enablelot = stockMaterialInfos.get(0).getBoolean("enablelot");
            DynamicObject baseunit = materialInfo.getDynamicObject(BASEUNIT);
            this.getModel().beginInit();
            this.getModel().setValue(BASEUNIT, baseunit.get("id"), rowIndex);
            this.getView().setEnable(isuseauxpty, rowIndex, "assist");
            this.getView().setEnable(enablelot, rowIndex, LOT);
            if (!isuseauxpty) {
                this.getModel().setValue("assist", null, rowIndex);
            }
            if (!enablelot) {
                this.getModel().setValue(LOT, null, rowIndex);
            }
            this.getView().updateView(LOT, rowIndex);
            this.getView().updateView("assist", rowIndex);
            this.getView().updateView(BASEUNIT, rowIndex);
            this.getModel().endInit();
            return;
        }
        // Clearing the material before throwing raises propertyChanged again with a null material,
        // which takes the empty-material path above.
        this.getModel().setValue(MATERIAL, null, rowIndex);
        this.getView().updateView(MATERIAL, rowIndex);
        throw new KDBizException(
                ResManager.loadKDString("请先维护该物料在相应库存组织下的物料库存信息", "CostAdjustBillPlugin_6",
                        "fi-cal-formplugin"));
    }

    @Override
    public void afterCopyData(EventObject e) {
        // A copy is reset to checkstrikeaccount false and hand create type. Then, when a cost
        // account is set, each row's sub-entry is rebuilt by reSetCostelement after reloading
        // disableSubElement.
        this.getModel().setValue("checkstrikeaccount", Boolean.FALSE);
        this.getModel().setValue("createtype", CostAdjustBilCreateTypeEnum.HAND.getValue());

        // 初始化子分录
        IDataModel model = this.getModel();
        DynamicObject costaccount = (DynamicObject) model.getValue(COSTACCOUNT);
        boolean calByCostelement = false;
        if (costaccount != null) {
            Object accountID = costaccount.getPkValue();
            DynamicObject rs = QueryServiceHelper.queryOne("cal_bd_costaccount",
                    "calpolicy.calbycostelement", new QFilter[]{new QFilter("id", "=", accountID)});
            calByCostelement = rs.getBoolean("calpolicy.calbycostelement");
            //获取不能修改的子要素
            disableSubElement = CostElementHelper.getDisableSubElement();

            DynamicObjectCollection entry = this.getModel().getEntryEntity(ENTRY);
            for (int i = 0; i < entry.size(); i++) {
                DynamicObject material = (DynamicObject) model.getValue("material", i);
                if (material == null) {
                    return;
                }
                reSetCostelement(calByCostelement, i, material.getLong("id"));
            }
        }

    }

    /**
     * Maps toolbar item keys to actions. id is the bill's pk, and the record views report no data
     * for a null or 0 id. btntrackdown only shows a tip, and createstandchange acts only for
     * status "A".
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent e) {
        super.beforeItemClick(e);
        String key = e.getItemKey();
        Long id = (Long) getModel().getValue("id");
        String billstatus = (String) this.getModel().getValue("billstatus");
        if ("btntrackup".equals(key)) {// 上游单据
            if (id == null || id.longValue() == 0L) {
                this.getView().showTipNotification(ResManager
                        .loadKDString("没有找到相应来源单据。", "CostUpdateApplyBillPlugin_3", "fi-cal-formplugin"));
                return;
            }
            queryPrevBill(id);
        } else if ("btntrackdown".equals(key)) {// 下游单据
            this.getView().showTipNotification(
                    ResManager.loadKDString("没有找到相应下游单据。", "CostAdjustListPlugin_3", "fi-cal-formplugin"));
        } else if ("batchfill".equals(key)) {
            //批量填充
            new BatchFillEntryHelper().batchFill(this.getView(), ENTRY);
        } else if ("view_feesharerecord".equals(key)) {//费用分摊记录
            showFeeShareRecord(id);
        } else if ("view_apverifyrecord".equals(key)) {//核销记录（核销单）
            showApVerifyRecord(id);
        } else if ("view_costestimaterecord".equals(key)) {//暂估执行记录（暂估记录）
            showCostEstimateRecords();
        } else if ("createstandchange".equals(key)) {
            //仅暂存状态可生成标准变更
            if ("A".equals(billstatus)) {
                createStandChangeBill();
            }
        } else if ("view_chargeoffbill".equals(key)) {//查看该单据内容冲销的数据
            showChargeoffBill(id, true);
        } else if ("view_chargeoffedbill".equals(key)) {//查看该单据内容被冲销的数据
            showChargeoffBill(id, false);
        }
    }

    /**
     * Acts only when the cost account calculates by element and the clicked row has sub-rows. Each
     * sub-row's sub_adjustamt is then enabled unless its costsubelement is in the freshly loaded
     * disableSubElement. In every other case, nothing changes.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {

        DynamicObject costaccount = (DynamicObject) this.getModel().getValue(COSTACCOUNT);
        boolean calByCostelement = false;

        if (costaccount != null) {
            Object accountID = costaccount.getPkValue();
            DynamicObject rs = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy.calbycostelement",
                    new QFilter[]{new QFilter("id", "=", accountID)});
            calByCostelement = rs.getBoolean("calpolicy.calbycostelement");
            if (!calByCostelement) {
                return;
            }
        } else {
            return;
        }

        DynamicObjectCollection subEntrys = this.getModel().getEntryEntity("subentryentity");
        if (subEntrys == null || subEntrys.size() < 1) {
            return;
        }

        //获取不能修改的子要素
        disableSubElement = CostElementHelper.getDisableSubElement();

        this.getModel().beginInit();
        for (int i = 0; i < subEntrys.size(); i++) {
            // Each sub-row is expected to have a costsubelement, since its id is read directly
            // through the chain.
            Long subElementId = (Long) subEntrys.get(i).getDynamicObject("costsubelement")
                    .getLong("id");
            if (disableSubElement.contains(subElementId)) {
                this.getView().setEnable(Boolean.FALSE, i, "sub_adjustamt");
                continue;
            }
            this.getView().setEnable(Boolean.TRUE, i, "sub_adjustamt");
        }
        this.getModel().endInit();
    }

    //显示冲销过的单据记录/查看冲销该单据的数据
    private void showChargeoffBill(Long id, boolean isShowChargeOff) {
        // Finds related bills in two queries. The first gets this bill's inventory entry ids if it
        // carries the first flag; the second gets every cost adjustment bill sharing any of those
        // entry ids that carries the other flag. True uses ischargeoffed then ischargeoff, and
        // false swaps them. The results open as a list in a new tab.
        if (id == null || id.longValue() == 0L) {
            this.getView().showTipNotification(ResManager
                    .loadKDString("请选择要执行的数据！", "CostAdjustListPlugin_0", "fi-cal-formplugin"));
            return;
        }

        String chargeoffedField = "ischargeoffed";
        String chargeoffField = "ischargeoff";
        //是否查看被冲销单据记录
        if (!isShowChargeOff) {
            chargeoffedField = "ischargeoff";
            chargeoffField = "ischargeoffed";
        }

        Set<Long> recordEntryIds = new HashSet<>(16);
        QFilter q = new QFilter("id", "=", id);
        q.and(chargeoffedField, "=", Boolean.TRUE);
        DynamicObjectCollection costAdjustColl = QueryServiceHelper.query("cal_costadjustbill",
                "entryentity.invbillentryid", q.toArray());
        for (DynamicObject dynamic : costAdjustColl) {
            recordEntryIds.add(dynamic.getLong("entryentity.invbillentryid"));
        }
        // If this bill lacks the first flag, the tip is shown and no second query runs. An empty
        // second result still opens the list.
        if (recordEntryIds.isEmpty()) {
            this.getView().showTipNotification(ResManager
                    .loadKDString("没有对应的记录", "CostRecordEditPlugin_1", "fi-cal-formplugin"));
            return;
        }

        Set<Long> costAdjustIds = new HashSet<>();
        q = new QFilter("entryentity.invbillentryid", "in", recordEntryIds);
        q.and(chargeoffField, "=", Boolean.TRUE);
        DynamicObjectCollection chargeoffCostAdjustColl = QueryServiceHelper.query("cal_costadjustbill", "id",
                q.toArray());
        for (DynamicObject dynamic : chargeoffCostAdjustColl) {
            costAdjustIds.add(dynamic.getLong("id"));
        }
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("cal_costadjust_subentity");
        List<QFilter> qFilters = new ArrayList<QFilter>();
        qFilters.add(new QFilter("id", "in", costAdjustIds));
        showParameter.getListFilterParameter().setQFilters(qFilters);
        for (Long billId : costAdjustIds) {
            showParameter.addLinkQueryPkId(billId);
        }
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setShowFilter(false);
        showParameter.setShowQuickFilter(false);
        this.getView().showForm(showParameter);
    }

    //创建标准变更差异单
    private void createStandChangeBill() {
        // Turns the bill into a standard-change bill and disables the four fields. These writes
        // are not in init mode; if setting biztype raises propertyChanged, setBillType writes a
        // bill type and contact type first, and the next line then clears the bill type again.
        this.getModel().setValue("biztype", "A");
        this.getModel().setValue("billtype", null);
        this.getModel().setValue("createtype", CostAdjustBilCreateTypeEnum.STAND_CHANGE.getValue());
        this.getModel().setValue("difftype",
                CostAdjustBillDiffTypeEnum.STAND_CHANGE_DIFF.getValue());
        this.getView().setEnable(Boolean.FALSE,
                new String[]{"biztype", "billtype", "createtype", "difftype"});
        this.getView().updateView("biztype");
        this.getView().updateView("billtype");
        this.getView().updateView("createtype");
        this.getView().updateView("difftype");
    }

    /**
     * Before "new", the current diff type is put into the page cache under "difftype". Before
     * "unaudit", the option isdeletebill "false" is passed to the operation. Other operations pass
     * through unchanged.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate op = (FormOperate) args.getSource();
        String key = op.getOperateKey();

        //点击新增时缓存当前差异类型
        if ("new".equals(key)) {
            this.getView().getPageCache().put("difftype",
                    (String) this.getModel().getValue("difftype"));
        }
        //反审核时把“逻辑删除”这个参数传到后台提供判断依据
        if ("unaudit".equals(key)) {
            op.getOption().setVariableValue("isdeletebill", "false");
        }
    }

    /**
     * 显示暂估记录
     */
    private void showCostEstimateRecords() {
        //若成本调整单明细行的源单为成本暂估单,则取出源单分录ID,查询条件为ID in (源单分录ID)
        DynamicObjectCollection entry = this.getModel().getEntryEntity(ENTRY);
        // Collects srcbillentryid from rows whose source entity is cal_costestimatebill and whose
        // id is non-zero. It then opens cal_costestimaterecord filtered by record id in those
        // source entry ids.
        Set<Long> costEstimateBillEntryIds = new HashSet<>(16);
        for (DynamicObject dynamicObject : entry) {
            Long costEstimateBillEntryId = dynamicObject.getLong("srcbillentryid");
            String srcbizentityobject = dynamicObject.getString("srcbizentityobject");
            if (costEstimateBillEntryId != null && costEstimateBillEntryId
                    .longValue() != 0L && "cal_costestimatebill".equals(srcbizentityobject)) {
                costEstimateBillEntryIds.add(costEstimateBillEntryId);
            }
        }

        if (costEstimateBillEntryIds.isEmpty()) {
            this.getView().showTipNotification(ResManager
                    .loadKDString("没有对应的记录", "CostRecordEditPlugin_1", "fi-cal-formplugin"));
            return;
        }
        ListShowParameter param = new ListShowParameter();
        param.setFormId("bos_list");
        param.setBillFormId("cal_costestimaterecord");
        param.getListFilterParameter().setFilter(new QFilter("id", "in", costEstimateBillEntryIds));
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(param);
    }

    /**
     * 费用分摊记录的显示
     */
    private void showFeeShareRecord(Long id) {
        // Loads this bill's feeshareflag and treats a non-zero value as a fee share record id. The
        // id-equality filter matches at most one bill, so at most one record is linked.
        if (id == null || id.longValue() == 0L) {
            this.getView().showTipNotification(ResManager
                    .loadKDString("没有对应的记录", "CostRecordEditPlugin_1", "fi-cal-formplugin"));
            return;
        }
        DynamicObject[] costAdjustBills = BusinessDataServiceHelper
                .load("cal_costadjustbill", "feeshareflag",
                        new QFilter("id", "=", id).toArray());
        Set<Long> feeShareRecordIdSet = new HashSet<Long>(costAdjustBills.length);
        for (DynamicObject dynamic : costAdjustBills) {
            long feeshareflag = dynamic.getLong("feeshareflag");
            if (feeshareflag != 0L) {
                feeShareRecordIdSet.add(feeshareflag);
            }
        }
        if (feeShareRecordIdSet == null || feeShareRecordIdSet.isEmpty()) {
            this.getView().showTipNotification(ResManager
                    .loadKDString("没有对应的记录", "CostRecordEditPlugin_1", "fi-cal-formplugin"));
            return;
        }

        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("cal_feeshare_newrecord");
        List<QFilter> qFilters = new ArrayList<QFilter>();
        qFilters.add(new QFilter("id", "in", feeShareRecordIdSet));
        showParameter.getListFilterParameter().setQFilters(qFilters);
        for (Long feeShareRecordId : feeShareRecordIdSet) {
            showParameter.addLinkQueryPkId(feeShareRecordId);
        }
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setShowFilter(false);
        showParameter.setShowQuickFilter(false);
        this.getView().showForm(showParameter);
    }

    //显示核销记录
    private void showApVerifyRecord(Long id) {
        if (id == null || id.longValue() == 0L) {
            this.getView().showTipNotification(ResManager
                    .loadKDString("没有对应的记录", "CostRecordEditPlugin_1", "fi-cal-formplugin"));
            return;
        }

        // Follows two links: this bill's invbillentryid values select cost record entries, and
        // their non-zero writeoffid values are the write-off record ids. The target entity name is
        // resolved per calorg by WriteOffServerHelper, starting from ap_verifyrecord. calorg must
        // be set, as its id is read without a check.
        Set<Long> invBillEntryIds = new HashSet<>();
        DynamicObjectCollection writeOffDynamics = QueryServiceHelper.query("cal_costadjustbill",
                "entryentity.invbillentryid", new QFilter("id", "=", id).toArray());
        for (DynamicObject dynamic : writeOffDynamics) {
            invBillEntryIds.add(dynamic.getLong("entryentity.invbillentryid"));
        }
        DynamicObjectCollection costRecordDynamics = QueryServiceHelper
                .query("cal_costrecord", "entry.writeoffid",
                        new QFilter("entry.id", "in", invBillEntryIds).toArray());
        Set<Long> writeOffIds = new HashSet<>();
        for (DynamicObject dynamic : costRecordDynamics) {
            if (dynamic.getLong("entry.writeoffid") != 0L) {
                writeOffIds.add(dynamic.getLong("entry.writeoffid"));
            }
        }
        if (writeOffIds.isEmpty()) {
            this.getView().showTipNotification(ResManager
                    .loadKDString("没有对应的记录", "CostRecordEditPlugin_1", "fi-cal-formplugin"));
            return;
        }
        String entityNum = "ap_verifyrecord";
        Long calorgId = ((DynamicObject) this.getModel().getValue("calorg")).getLong("id");
        entityNum = WriteOffServerHelper.getNewRecordEntityNum(calorgId, entityNum);

        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId(entityNum);
        List<QFilter> qFilters = new ArrayList<QFilter>();
        qFilters.add(new QFilter("id", "in", writeOffIds));
        showParameter.getListFilterParameter().setQFilters(qFilters);
        for (Long writeOffId : writeOffIds) {
            showParameter.addLinkQueryPkId(writeOffId);
        }
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setShowFilter(false);
        showParameter.setShowQuickFilter(false);
        this.getView().showForm(showParameter);
    }

    // 根据单据实体和单据ID打开对应的单据界面
    private void showBill4ApplyBill(String billentity, Object id) {
        // Opens a single bill of the given entity by pk in a new main tab.
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setPkId(id);
        showParameter.setFormId(billentity);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    //上游单据，跳转到调整单的上游单据核算维护单据
    private void queryPrevBill(Object id) {
        // Only the first entry row is examined. A link exists only when its invbizentityobject is
        // cal_costupdateapplybill and invbillid is non-zero. Every other case, including a bill
        // that cannot be loaded, falls through to the not-found tip.
        DynamicObject costadjustbill = BusinessDataServiceHelper
                .loadSingle(id, "cal_costadjust_subentity", "id,invbizentityobject,invbillid");
        if (costadjustbill != null) {
            DynamicObjectCollection entry = costadjustbill.getDynamicObjectCollection(ENTRY);
            if (entry == null) {
                return;
            }
            DynamicObject entryRow = entry.get(0);
            String srcbillentity = entryRow.getString("invbizentityobject");
            Long srcbillid = entryRow.getLong("invbillid");
            if (StringUtils.isNotEmpty(srcbillentity) && "cal_costupdateapplybill".equals(srcbillentity) && srcbillid != null && srcbillid
                    .longValue() != 0L) {
                showBill4ApplyBill(srcbillentity, srcbillid);
                return;
            }
        }
        this.getView().showTipNotification(
                ResManager.loadKDString("没有找到相应来源单据。", "CostUpdateApplyBillPlugin_3", "fi-cal-formplugin"));
    }

    // 按要素展开
    private void setSubEntryVisible(boolean calByCostelement) {
        // The sub-entry is shown only in by-element mode. In single-element mode it has one row
        // that mirrors adjustamt.
        if (calByCostelement) {
            this.getView().setVisible(true, "subentryentity");
        } else {
            this.getView().setVisible(false, "subentryentity");
        }
    }

    /**
     * Null, or any value other than the actual-cost enum value, counts as non-actual.
     */
    private boolean isActDiffType(String diffType) {
        return CostAdjustBillDiffTypeEnum.ACT_COST.getValue().equals(diffType);
    }

    /**
     * Rebuilds one entry row's sub-entry. That row is made current so subentryentity refers to its
     * children, and the old sub-rows are cleared. New ones are created in init mode: by-element
     * mode adds one sub-row per pair from getAllCostEle4InitBill (index 0 sub-element, index 1
     * element), while single mode adds one default sub-row.
     */
    private void reSetCostelement(boolean calByCostelement, int rowIndex, Long materialId) {
        IDataModel model = this.getModel();
        // Sub-rows take the header currency as it is at the time of the call.
        Long currencyId = (Long) this.getModel().getValue("currency_id");
        this.getModel().setEntryCurrentRowIndex(ENTRY, rowIndex);
        this.getModel().getEntryEntity("subentryentity").clear();

        this.getModel().beginInit();
        if (calByCostelement) {
            //按要素
            this.getModel().setValue("adjustamt", null, this.getModel().getEntryCurrentRowIndex(ENTRY));
            List<Long[]> elements = CostElementHelper.getAllCostEle4InitBill();
            for (Long[] longs : elements) {
                int subRowIndex = model.createNewEntryRow("subentryentity");
                model.setValue("costelement", longs[1], subRowIndex);
                model.setValue("costsubelement", longs[0], subRowIndex);
                model.setValue("sub_material", materialId, subRowIndex);
                model.setValue("sub_currency", currencyId, subRowIndex);
                // 如果子要素为禁用状态则金额不让编辑
                if (disableSubElement.contains(longs[0])) {
                    this.getView().setEnable(Boolean.FALSE, subRowIndex, "sub_adjustamt");
                    continue;
                }
                this.getView().setEnable(Boolean.TRUE, subRowIndex, "sub_adjustamt");
            }
        } else {
            //单要素
            Long[] element = CostElementHelper.getDefaultMaterialElements();
            int subRowIndex = model.createNewEntryRow("subentryentity");
            model.setValue("costelement", element[1], subRowIndex);
            model.setValue("costsubelement", element[0], subRowIndex);
            model.setValue("sub_material", materialId, subRowIndex);
            model.setValue("sub_currency", currencyId, subRowIndex);
            // Sub-row 0 is the row just created, since the sub-entry was cleared first. Copying
            // the row amount keeps the single sub-row equal to the entry row.
            this.getModel().setValue("sub_adjustamt", this.getModel().getValue("adjustamt", rowIndex), 0);
        }
        // The sub-entry writes above were made in init mode and raised no sub_adjustamt change, so
        // adjustamt is not re-summed. The sub-entry view is then refreshed explicitly.
        this.getModel().endInit();
        this.getView().updateView("subentryentity");
    }

}
