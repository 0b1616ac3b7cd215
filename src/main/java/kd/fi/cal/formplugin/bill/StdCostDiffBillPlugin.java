/*
 * Drives the edit form of the standard cost difference bill (cal_stdcostdiffbill): it fills
 * defaults on a new, copied or imported bill, narrows the F7 pickers, keeps field enablement in
 * step with the cost account and each row's material, warehouse and storage org, and opens related
 * records from toolbar buttons. Whether the cost account's calculation policy works by cost
 * element decides the row layout. In that mode the entry amount fields are locked and each row
 * gets one subentry line per cost element. Otherwise a single default element line is created, and
 * a material change enables the entry amounts. Amounts roll up in three steps: a subentry ddiff_
 * field totals into the matching entry diff_ field, each subentry line totals into sub_adjustamt,
 * and the thirteen entry diff_ fields total into adjustamt. Many model writes are wrapped in
 * beginInit/endInit and followed by explicit updateView calls.
 */
package kd.fi.cal.formplugin.bill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.BatchFillEntryHelper;
import kd.fi.cal.common.helper.CalDiffGroupBillHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.SCMHelper;
import kd.fi.cal.common.helper.WriteOffServerHelper;
import kd.fi.cal.common.util.DateUtils;

/**
 * 标准成本差异单表单插件
 *
 */
public class StdCostDiffBillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, EntryGridBindDataListener {

    /**
     * Entry and header field keys shared by the handlers below. They are instance fields rather
     * than constants, but nothing in this class reassigns them, so each always holds the key shown
     * here.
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
     * Localized caption built once when the class loads, from the resource key in getTitle;
     * afterBindData sets it as the form title each time data is bound.
     */
    private static final LocaleString LOCALE_STANDARD_COST_ADJUEST = new LocaleString(getTitle());
    private static String getTitle(){
        return ResManager.loadKDString("标准成本差异单","CostAdjustBillPlugin_7",
                "fi-cal-formplugin", new Object[0]);
    }
    /**
     * Subentry amount fields. sumSubAmtDdiff adds all thirteen of the current subentry line into
     * sub_adjustamt; a null field is skipped, so an empty line totals zero rather than failing.
     */
    private static final String[] SUB_AMT_FIELDS = {"ddiff_g","ddiff_h","ddiff_k","ddiff_p","ddiff_q","ddiff_r","ddiff_m",
            "ddiff_s","ddiff_t","ddiff_c","ddiff_x","ddiff_w","ddiff_y"};

    /**
     * Entry amount fields with the same thirteen suffixes, in the same order as SUB_AMT_FIELDS.
     * sumEntityAmtDdiff totals them into adjustamt, and the cost-element paths disable and clear
     * them together.
     */
    private static final String[] AMT_FIELDS = {"diff_g","diff_h","diff_k","diff_p","diff_q","diff_r","diff_m",
            "diff_s","diff_t","diff_c","diff_x","diff_w","diff_y"};
    /**
     * Fills a new bill, and defaults nothing without a calorg. The business type and bill type
     * come from two app parameters of the org. If either is missing, the user is told to configure
     * them and the rest of the defaulting (cost account, dates, department) is skipped. Otherwise
     * cstype follows biztype and the cost account and currency are derived from the user's
     * calculation org. The business and book dates are set to today at midnight, moved forward to
     * the current period's begin date when today falls before it.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        DynamicObject calOrg = (DynamicObject)this.getModel().getValue("calorg");
        if(calOrg == null){
            return;
        }
        long orgId = calOrg.getLong("id");
        // Only entry row 0 receives the owner here; rows added later get it from afterAddRow.
        this.getModel().setValue("owner",orgId,0);
        String biztype = (String) SystemParamServiceHelper.getAppParameter("/KIUHEXROK3D", "10", orgId,  0L, "handcostadjustbiztype");
        DynamicObject billtype = (DynamicObject) SystemParamServiceHelper.getAppParameter("/KIUHEXROK3D", "10", orgId,  0L, "handcostadjustbilltype");
        if(biztype == null || billtype == null){
            this.getView().showMessage(ResManager.loadKDString("当前用户所属组织未维护成本调整单参数，请进入系统云--配置工具--系统参数--存货核算下,选择当前用户组织后,对手工新增成本调整单进行相应配置","CostAdjustBillPlugin_0",
                    "fi-cal-formplugin", new Object[0]));
            return;
        }
        this.getModel().setValue("biztype",biztype);
        this.getModel().setValue("billtype",billtype.get("id"));
        // Business type A pairs the counterparty field with supplier base data; every other value
        // pairs it with customers. initImportData and setBillType apply the same split.
        if("A".equals(biztype)){
            this.getModel().setValue("cstype","bd_supplier");
        }else{
            this.getModel().setValue("cstype","bd_customer");
        }
        this.getModel().setValue("srcsys","A");


        // 根据当前用户查询核算组织
        Long userId = UserServiceHelper.getCurrentUserId();
        // The calculation org is resolved from the current user and the form org, so it can differ
        // from calorg; it feeds both the cost account lookup and the department default below.
        Long calOrgId = OrgHelper.getCalOrgByUserOrg(userId, orgId, "cal_stdcostdiffbill");
        this.getModel().setValue("createtype", CostAdjustBilCreateTypeEnum.HAND.getValue());
        setCostAccountByCalOrg(calOrgId);

        DynamicObject costaccount =(DynamicObject)getModel().getValue("costaccount");
        DynamicObject currentPeriod = null;
        if(costaccount!=null){
            currentPeriod = PeriodHelper.getCurrentPeriod(costaccount.getLong("id"));
        }
        Date sysDate = new Date();
        // Example: with today on the 10th and a current period beginning on the 20th, the date
        // becomes the 20th. With no cost account or no current period, firstDate is today and the
        // date stays today. The result is then cut to the start of the day.
        Date firstDate = currentPeriod!=null?currentPeriod.getDate("begindate"):sysDate;
        sysDate = sysDate.before(firstDate)?firstDate:sysDate;
        sysDate = DateUtils.getDayStartTime(sysDate);
        this.getModel().setValue(BIZDATE,sysDate);
        this.getModel().setValue(BOOKDATE,sysDate);
        // The row dates are written straight onto the row objects rather than through the model's
        // setValue.
        DynamicObjectCollection entrys = this.getModel().getEntryEntity(ENTRY);
        for (DynamicObject entry : entrys) {
            entry.set("invbizdate",sysDate);
        }
        // Runs last, after the cost account has been set; it only touches adminorg.
        initDept(calOrgId);
    }

    @Override
    public void initialize() {
        super.initialize();
        EntryGrid entryGrid = this.getView().getControl(ENTRY);
        if(entryGrid!=null){
            entryGrid.addDataBindListener(this);
        }
    }

    /**
     * Sets the column enablement of the thirteen entry diff_ fields each time the grid binds. The
     * cost account query and the hand-added test run before the status check, so they run on every
     * bind, but only a bill in status A is changed. The fields are disabled only when the bill is
     * hand-added and its account calculates by cost element; for example, hand-added true with
     * by-element false gives enable true. The row argument is -1, whereas setRowAdjustAmtEnable
     * applies the same rule row by row.
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        boolean calByCostelement = getCalByCostElement();
        String billstatus = (String) this.getModel().getValue("billstatus");
        boolean handAddCostDiffBill = this.judgeHandAddCostDiffBill();
        if(!"A".equals(billstatus)){
            return;
        }
        boolean enable = !handAddCostDiffBill || !calByCostelement;

        getView().setEnable(Boolean.valueOf(enable), -1, new String[]{"diff_g"});
        getView().setEnable(Boolean.valueOf(enable), -1, new String[]{"diff_h"});
        getView().setEnable(Boolean.valueOf(enable), -1, new String[]{"diff_k"});
        getView().setEnable(Boolean.valueOf(enable), -1, new String[]{"diff_p"});
        getView().setEnable(Boolean.valueOf(enable), -1, new String[]{"diff_q"});
        getView().setEnable(Boolean.valueOf(enable), -1, new String[]{"diff_r"});
        getView().setEnable(Boolean.valueOf(enable), -1, new String[]{"diff_m"});
        getView().setEnable(Boolean.valueOf(enable), -1, new String[]{"diff_s"});
        getView().setEnable(Boolean.valueOf(enable), -1, new String[]{"diff_t"});
        getView().setEnable(Boolean.valueOf(enable), -1, new String[]{"diff_c"});
        getView().setEnable(Boolean.valueOf(enable), -1, new String[]{"diff_x"});
        getView().setEnable(Boolean.valueOf(enable), -1, new String[]{"diff_w"});
        getView().setEnable(Boolean.valueOf(enable), -1, new String[]{"diff_y"});
    }

    /**
     * 组织默认带上人员对应的部门
     * @param calOrgId
     */
    private void initDept(Long calOrgId){
        // Picks the first of the user's departments that lies in the administrative set under
        // calOrgId; if none matches, adminorg is left unchanged. When that set is null or empty,
        // the user's first department is used without any check.
        long userId = UserServiceHelper.getCurrentUserId();
        List<Long> deptids = OrgUnitServiceHelper.getAllToOrg(OrgViewTypeEnum.IS_ORGUNIT.getViewType(),OrgViewTypeEnum.IS_ADMINISTRATIVE.getViewType(),
                calOrgId, true);
        if(deptids!=null && deptids.size()>0 ){
            List<Long> userdeptIds = UserServiceHelper.getUserDepartment(userId,false);
            if(userdeptIds!=null && userdeptIds.size()>0){
                for (Long deptId : userdeptIds) {
                    if(deptids.contains(deptId)){
                        this.getModel().setValue("adminorg",deptId);
                        return;
                    }
                }
            }
        }else {
            List<Long> userdeptIds = UserServiceHelper.getUserDepartment(userId,false);
            if(userdeptIds!=null && userdeptIds.size()>0){
                this.getModel().setValue("adminorg",userdeptIds.get(0));
            }
        }
    }

    /**
     * Each imported header map is forced to status A with the import creation type, whatever the
     * file contained, and cstype follows biztype as on the form. The period is cleared and bizdate
     * copied from bookdate, the same rule propertyChanged applies when bookdate is edited, so both
     * dates start equal on every imported bill.
     */
    @Override
    public void initImportData(InitImportDataEventArgs e) {
        List<Map<String, Object>> sourceDataList = e.getSourceDataList();
        for (Map<String, Object> sourceData : sourceDataList) {
            sourceData.put("billstatus","A");
            sourceData.put("createtype", CostAdjustBilCreateTypeEnum.HAND_IMPORT.getValue());
            sourceData.put("billcretype","import");
            String biztype =(String) sourceData.get("biztype");
            if("A".equals(biztype)){
                sourceData.put("cstype","bd_supplier");
            }else{
                sourceData.put("cstype","bd_customer");
            }
            sourceData.put("period",null);
            sourceData.put("bizdate", sourceData.get("bookdate"));
        }
    }

    /**
     * 根据核算组织带出核算账簿，币别
     * @param calOrg
     */
    private void setCostAccountByCalOrg(Long calOrg){
        // The currency is read from the cost account's calculation policy, and only the first
        // returned row is used. When the org has no cost account, the account is cleared and the
        // currency keeps whatever value it already had.
        DynamicObject costAccount = OrgHelper.getCostAccountByCalOrg(calOrg);
        if(costAccount!=null){
            DynamicObjectCollection coll = QueryServiceHelper.query("cal_bd_calpolicy",
                    "id,currency",
                    new QFilter("id", "=", costAccount.getLong("calpolicy")).toArray());
            this.getModel().setValue("costaccount",costAccount.getLong("id"));
            this.getModel().setValue("currency",coll.get(0).get("currency"));
        }else{
            this.getModel().setValue("costaccount",null);
        }
    }

    /**
     * The storage org is read once, from the grid's current row, before the loop, so every new row
     * in the batch copies the same org; a null there leaves the new rows' org empty. Each new
     * row's owner is set from calorg's id, so calorg must already be filled.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY);
        DynamicObject storageOrg = (DynamicObject) this.getModel().getValue(STORAGEORGUNIT,rowIndex);

        RowDataEntity[] entity = e.getRowDataEntities();
        for(int i = 0, length = entity.length; i < length; ++i) {
            RowDataEntity obj = entity[i];
            int currentRowIndex = obj.getRowIndex();
            this.getModel().setValue("owner", ((DynamicObject)this.getModel().getValue("calorg")).get("id"), currentRowIndex);
            //新增行时默认页签中上一行的存货组织
            if (storageOrg != null) {
                this.getModel().setValue(STORAGEORGUNIT, storageOrg.getPkValue(),currentRowIndex);
            }
        }
    }

    /**
     * Runs each time data is bound. Row-level lot, assist and location enablement is recomputed
     * from base data, createtype is locked, the form title is replaced with the localized caption
     * and the subentry grid is redrawn.
     */
    @Override
    public void afterBindData(EventObject e) {
        setRowEnable();
        //数据加载后设置创建类型为其他的
        this.getView().setEnable(Boolean.valueOf(false), new String[]{"createtype"});
        getView().setFormTitle(LOCALE_STANDARD_COST_ADJUEST);
        this.getView().updateView("subentryentity");

    }

    /**
     *在核算要素模式下手工新增暂估调整单,将调整金额相关字段置灰
     */
    private void setRowAdjustAmtEnable(boolean calByCostelement, boolean handAddCostDiffBill, String billstatus) {
        // Applies the same rule as entryGridBindData: the fields are disabled only for a
        // hand-added bill whose account calculates by cost element, and only in status A. Here the
        // rule is set cell by cell for each existing row, with an explicit refresh after each, and
        // it is used after a successful unaudit or unsubmit.
        if (!"A".equals(billstatus)) {
            return;
        }
        boolean enable = !handAddCostDiffBill || !calByCostelement;
        //设置可用
        DynamicObjectCollection coll = getModel().getEntryEntity(ENTRY);
        for (int i =0;i<coll.size();i++) {
            getView().setEnable(Boolean.valueOf(enable), i, new String[]{"diff_g"});
            getView().setEnable(Boolean.valueOf(enable), i, new String[]{"diff_h"});
            getView().setEnable(Boolean.valueOf(enable), i, new String[]{"diff_k"});
            getView().setEnable(Boolean.valueOf(enable), i, new String[]{"diff_p"});
            getView().setEnable(Boolean.valueOf(enable), i, new String[]{"diff_q"});
            getView().setEnable(Boolean.valueOf(enable), i, new String[]{"diff_r"});
            getView().setEnable(Boolean.valueOf(enable), i, new String[]{"diff_m"});
            getView().setEnable(Boolean.valueOf(enable), i, new String[]{"diff_s"});
            getView().setEnable(Boolean.valueOf(enable), i, new String[]{"diff_t"});
            getView().setEnable(Boolean.valueOf(enable), i, new String[]{"diff_c"});
            getView().setEnable(Boolean.valueOf(enable), i, new String[]{"diff_x"});
            getView().setEnable(Boolean.valueOf(enable), i, new String[]{"diff_w"});
            getView().setEnable(Boolean.valueOf(enable), i, new String[]{"diff_y"});

            //刷新
            getView().updateView("diff_g", i);
            getView().updateView("diff_h", i);
            getView().updateView("diff_k", i);
            getView().updateView("diff_p", i);
            getView().updateView("diff_q", i);
            getView().updateView("diff_r", i);
            getView().updateView("diff_m", i);
            getView().updateView("diff_s", i);
            getView().updateView("diff_t", i);
            getView().updateView("diff_c", i);
            getView().updateView("diff_x", i);
            getView().updateView("diff_w", i);
            getView().updateView("diff_y", i);
        }
    }
    /**
     * Returns the calbycostelement flag of the chosen cost account's calculation policy by
     * querying cal_bd_costaccount; with no cost account chosen the answer is false.
     */
    private boolean getCalByCostElement(){
        boolean calByCostelement = false;
        //成本账簿
        DynamicObject costAccount = (DynamicObject)this.getModel().getValue(COSTACCOUNT);

        if (costAccount != null) {
            DynamicObject costAccountDy = QueryServiceHelper.queryOne("cal_bd_costaccount",
                    "calpolicy.calbycostelement",
                    new QFilter("id", QCP.equals, costAccount.getPkValue()).toArray());
            calByCostelement = costAccountDy.getBoolean("calpolicy.calbycostelement");
        }
        return calByCostelement;
    }
    /**
     * Treats the bill as hand-added when its first entry row has no invbillnum, and only row 0 is
     * checked. A bill with no rows returns false, which keeps the amount fields enabled in the
     * callers.
     */
    private boolean judgeHandAddCostDiffBill(){
        boolean handAddCostDiffBill = false;
        DynamicObjectCollection entry = this.getModel().getEntryEntity(ENTRY);
        if(entry!=null && entry.size()>0){
            String invBillnoRow0 = entry.get(0).getString("invbillnum");
            if(StringUtils.isEmpty(invBillnoRow0)){
                handAddCostDiffBill = true;
            }
        }
        return handAddCostDiffBill;
    }
    /**
     * 设置行可编辑性质
     */
    private void setRowEnable() {
        // 成本调整单数据实体
        DynamicObject costAdjustBill = getModel().getDataEntity();
        // 单据分录
        DynamicObjectCollection entryColl = costAdjustBill.getDynamicObjectCollection(ENTRY);

        // Materials are grouped by storage org because inventory info is queried per org. For
        // example, rows (org 1, mat 10), (org 1, mat 11) and (org 2, mat 10) give {1=[10,11],
        // 2=[10]}, which takes two queries instead of three.
        Map<Long, Set<Long>> storMaterialsMap = new HashMap<>(16);
        Set<Long> warehouseIdSet = new HashSet<>(16);

        // 按库存组织归集物料，并收集仓库
        for (DynamicObject dynamicObject : entryColl) {
            Long storageOrgId= dynamicObject.getLong("storageorgunit.id");
            Long materialId = dynamicObject.getLong("material.id");
            Long warehouseId = dynamicObject.getLong("warehouse.id");

            Set<Long> materialIds = storMaterialsMap.get(storageOrgId);
            if (materialIds == null) {
                materialIds = new HashSet<>(16);
                storMaterialsMap.put(storageOrgId, materialIds);
            }
            materialIds.add(materialId);

            warehouseIdSet.add(warehouseId);
        }

        // 构建查询条件：仓库明细，有效的 正常的
        QFilter warehouseFilter = new QFilter("id", "in", warehouseIdSet);
        // Only warehouses with enable 1 and status C are loaded. A row whose warehouse fails this
        // filter gets no map entry, and its location field keeps its current enablement.
        warehouseFilter.and("enable", QCP.equals, "1");
        warehouseFilter.and("status", QCP.equals, "C");
        // 存放仓库 是否启用库位 标志
        Map<Long, Boolean> warehouseEnableLocationMap = new HashMap<>(16);
        // The DataSet is closed by try-with-resources once the map from warehouse id to
        // isopenlocation has been filled.
        try (DataSet warehouseDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + "-warehous",
                "bd_warehouse", "id,isopenlocation", warehouseFilter.toArray(), null)) {
            for (Row row : warehouseDataSet) {
                Long warehouseId = row.getLong("id");
                Boolean isopenlocation = row.getBoolean("isopenlocation");
                // 是否启用库位
                warehouseEnableLocationMap.put(warehouseId, isopenlocation);
            }
        }

        // 存放 本级 物料库存信息 是否启用批号 标志
        Map<String, Boolean> privateEnableLotMap = new HashMap<>(16);
        // 存放 公共 物料库存信息 是否启用批号 标志
        Map<String, Boolean> publiceEnableLotMap = new HashMap<>(16);

        // 存放是否启动辅助属性标志
        Map<Long, Boolean> enableAssistMap = new HashMap<>(16);

        // 遍历物料库存信息
        for (Map.Entry<Long, Set<Long>> entry : storMaterialsMap.entrySet()) {
            Long stoId = entry.getKey();
            Set<Long> matIds = entry.getValue();

            // queryBaseData is given the storage org, and records whose createorg differs from
            // that org can come back; they are kept apart below.
            QFilter qFilter = new QFilter("masterid", QCP.in, matIds);
            DynamicObjectCollection stockMaterialInfos = BaseDataServiceHelper.queryBaseData("bd_materialinventoryinfo",
                    stoId, qFilter, "id,masterid,createorg,enablelot,masterid.isuseauxpty");

            for (DynamicObject dynamicObject : stockMaterialInfos) {
                // materialId
                Object material = dynamicObject.get("masterid");
                // masterid and createorg may come back either as a base-data object or as a bare
                // id; both are reduced to the id so that the key and the org comparison use ids.
                if (material instanceof DynamicObject) {
                    material = ((DynamicObject) material).get("id");
                }
                // 是否启用辅助属性
                boolean enableAssist = dynamicObject.getBoolean("masterid.isuseauxpty");

                // 物料库存所属组织Id
                Object createOrg = dynamicObject.get("createorg");
                if (createOrg instanceof DynamicObject) {
                    createOrg = ((DynamicObject) createOrg).get("id");
                }
                // The key format is storageOrgId_materialId; for example, org 100 and material 200
                // give 100_200. The entry loop below builds the same string to look the flag up.
                String key = stoId + "_" + material;
                // 是否启用批号
                boolean enableLot = dynamicObject.getBoolean("enablelot");
                // A record created by this org goes to the private map and any other record to the
                // public one. The lookup below prefers the private value, so the org's own setting
                // wins over a shared one.
                if (stoId.equals(createOrg)) {
                    // 当前库存组织下物料库存拥有者
                    privateEnableLotMap.put(key, enableLot);
                } else {
                    // 当前物料库存信息所属库存组织
                    publiceEnableLotMap.put(key, enableLot);
                }
                // Assist enablement is keyed by material alone. When the same material appears
                // under several orgs, the last record read decides it for every row of that
                // material.
                enableAssistMap.put((Long) material, enableAssist);
            }
        }


        DynamicObject entryRow;
        Long storageOrgId, materialId ,warehouseId;

        int size = entryColl.size();
        for (int i = 0; i < size; i++) {
            entryRow = entryColl.get(i);

            storageOrgId = (Long) entryRow.getLong("storageorgunit.id");
            materialId = (Long) entryRow.getLong("material.id");
            warehouseId = (Long) entryRow.getLong("warehouse.id");

            if (storageOrgId != null && materialId != null) {
                String key = storageOrgId + "_" + materialId;
                // The private flag is tried first, then the public one. When neither exists the
                // lot field is left as it was rather than forced off.
                Boolean enablelot = privateEnableLotMap.get(key);
                if (enablelot == null) {
                    enablelot = publiceEnableLotMap.get(key);
                }
                Boolean isuseauxpty = enableAssistMap.get(materialId);
                if (enablelot != null) {
                    //启用批号
                    this.getView().setEnable(enablelot, i, new String[]{LOT});
                }
                if (isuseauxpty != null) {
                    //启用辅助属性
                    this.getView().setEnable(isuseauxpty, i, new String[]{"assist"});
                }
            }

            // Location enablement depends only on the row's warehouse; a warehouse missing from
            // the map leaves the field unchanged.
            Boolean isopenlocation = warehouseEnableLocationMap.get(warehouseId);

            if (isopenlocation != null) {
                //启用库位
                this.getView().setEnable(isopenlocation, i, new String[]{LOCATION});
            }
        }

    }

    /**
     * Sets the bill type and counterparty base-data type from biztype. A selects one fixed bill
     * type id and supplier; any other value selects another fixed id and customer. The
     * counterparty value itself is cleared only for A and only when isChange is true. The writes
     * happen between beginInit and endInit, and the three updateView calls afterwards push them to
     * the view.
     */
    private void setBillType(boolean isChange){
        Object biztype = this.getModel().getValue(BIZTYPE);
        this.getModel().beginInit();
        if("A".equals(biztype)){
            this.getModel().setValue(BILLTYPE,"366348248593474560");
            if(isChange){
                this.getModel().setValue("custsupplier",null);
            }
            this.getModel().setValue("cstype","bd_supplier");
        }else{
            this.getModel().setValue(BILLTYPE,"452682831861140480");
            this.getModel().setValue("cstype","bd_customer");
        }
        this.getModel().endInit();
        this.getView().updateView(BILLTYPE);
        this.getView().updateView("cstype");
        this.getView().updateView("custsupplier");
    }

    /**
     * After a successful unaudit or unsubmit, row enablement, the amount-field rule and the
     * createtype lock are reapplied from the current model. After any successful audit, unaudit,
     * submit or unsubmit, the form is reloaded through the refresh operation.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        if (("unaudit".equals(key) || "unsubmit".equals(key)) && e.getOperationResult().isSuccess()) {
            boolean handAddCostDiffBill = this.judgeHandAddCostDiffBill();
            boolean calByCostelement = this.getCalByCostElement();
            String billStatus = (String) this.getModel().getValue("billstatus");
            // setRowEnable recomputes lot, assist and location for each row first.
            // setRowAdjustAmtEnable then changes only the thirteen diff_ fields, and only if the
            // status read above is A.
            this.setRowEnable();
            this.setRowAdjustAmtEnable(calByCostelement,handAddCostDiffBill,billStatus);
            //数据加载后设置创建类型为其他的
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"createtype"});
        }
        if (e.getOperationResult() != null && e.getOperationResult().isSuccess() && ("unaudit".equals(key) || "unsubmit".equals(key) || "audit".equals(key) || "submit".equals(key))) {
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * Registers this plugin as the F7 listener for ten base-data fields, all handled in
     * beforeF7Select, and for item clicks on two toolbars, handled in beforeItemClick.
     */
    @Override
    public void registerListener(EventObject e) {
        // 监听成本账簿
        BasedataEdit costaccount = this.getControl(COSTACCOUNT);
        costaccount.addBeforeF7SelectListener(this);

        // 监听 成本调整单据类型
        BasedataEdit billtype = this.getControl(BILLTYPE);
        billtype.addBeforeF7SelectListener(this);

        // 监听 物料
        BasedataEdit material = this.getControl(MATERIAL);
        material.addBeforeF7SelectListener(this);

        // 监单据仓库
        BasedataEdit warehouseEdit = this.getControl(WAREHOUSE);
        warehouseEdit.addBeforeF7SelectListener(this);

        // 监听 单据分录 仓库货位
        BasedataEdit locationEdit = this.getControl(LOCATION);
        locationEdit.addBeforeF7SelectListener(this);

        // 监听 单据分录 存货组织
        BasedataEdit storageorgUnit = this.getControl(STORAGEORGUNIT);
        storageorgUnit.addBeforeF7SelectListener(this);
        //监听存货类型
        BasedataEdit invType = this.getControl("invtype");
        invType.addBeforeF7SelectListener(this);
        //监听货主
        BasedataEdit ownerEdit = this.getControl("owner");
        ownerEdit.addBeforeF7SelectListener(this);
        //物料版本
        BasedataEdit mversionEdit = this.getControl("mversion");
        mversionEdit.addBeforeF7SelectListener(this);
        //配置代码
        BasedataEdit configuredCodeEdit = this.getControl("configuredcode");
        configuredCodeEdit.addBeforeF7SelectListener(this);


        this.addItemClickListeners("tbmain");
        this.addItemClickListeners("advcontoolbarap");
    }

    /**
     * Narrows or blocks each picker according to the field that opened it. A KDBizException thrown
     * here ends the handler before any filter is set. The material, owner, mversion and
     * configuredcode pickers use this to demand a prerequisite field first.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String sourceID = event.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();

        // 成本账簿，受所属单据体核算组织控制【核算组织】
        if(COSTACCOUNT.equals(sourceID)){
            DynamicObject orgInfo = (DynamicObject) this.getModel().getValue("calorg");
            if(orgInfo != null) {
                // Only cost accounts of the header calorg are listed; with no calorg the list is
                // not filtered.
                QFilter qf = new QFilter("calorg.id", QCP.equals, orgInfo.getPkValue());
                showParameter.getListFilterParameter().setFilter(qf);
            }
        }
        //成本调整单据类型根据当前核算组织设置的参数中，业务类型带出：1、流入的，则带出入库核算单据类型，2、流出的，则带出出库核算单据类型
        else if(BILLTYPE.equals(sourceID)){
            Object biztype = this.getModel().getValue(BIZTYPE);
            DynamicObject setting = CommonSettingHelper.getSettingObj();
            Set<String> calBillTypeIds = new HashSet<>();
            // biztype A takes the inbound bill types from the common setting, and any other value
            // takes the outbound ones. An empty configured list raises an error telling the user
            // where to maintain it. The filter matches bill types by number, not by id.
            if("A".equals(biztype)){
                DynamicObjectCollection calInBillTypes = setting.getDynamicObjectCollection("calinbilltypes");
                if(calInBillTypes.size() < 1){
                    throw new KDBizException(ResManager.loadKDString("请通过财务云--存货核算--公共配置--核算单单据类型下维护入库核算单据","CostAdjustBillPlugin_1",
                            "fi-cal-formplugin", new Object[0]));
                }
                for(DynamicObject calInBillType : calInBillTypes){
                    // Entries whose fbasedataid is empty are skipped.
                    if(calInBillType.getDynamicObject("fbasedataid")!=null){
                        calBillTypeIds.add(calInBillType.getDynamicObject("fbasedataid").getString("number"));
                    }
                }

            }else{
                DynamicObjectCollection calOutBillTypes = setting.getDynamicObjectCollection("caloutbilltypes");
                if(calOutBillTypes.size() < 1){
                    throw new KDBizException(ResManager.loadKDString("请通过财务云--存货核算--公共配置--核算单单据类型下维护出库核算单据","CostAdjustBillPlugin_2",
                            "fi-cal-formplugin", new Object[0]));
                }
                for(DynamicObject calOutBillType : calOutBillTypes){
                    calBillTypeIds.add(calOutBillType.getDynamicObject("fbasedataid").getString("number"));
                }
            }
            QFilter qf = new QFilter("number",QCP.in,calBillTypeIds);
            showParameter.getListFilterParameter().setFilter(qf);
        }
        // 受所属单据体【存货组织】控制
        else if(WAREHOUSE.equals(sourceID)){
            // The warehouse list depends on the storage org of the picker's own row, whose number
            // is passed to SCMHelper. With no org, the filter holds just the fixed id in the
            // initial array.
            int rowIndex = event.getRow();
            DynamicObject org = (DynamicObject) this.getModel().getValue(STORAGEORGUNIT,rowIndex);
            Long[] allWhs = new Long[]{688888L};
            if(org != null) {
                allWhs = SCMHelper.getAllWarehouseIDs(org.getString("number"));
            }
            showParameter.getListFilterParameter().setFilter(new QFilter("id", QCP.in, allWhs));
        }else if(LOCATION.equals(sourceID)){
            int rowIndex = event.getRow();
            // Locations come from the chosen warehouse's ENTRY collection, one id per line,
            // through getLoactionIds. With no warehouse, the filter holds the fixed id added
            // above; a warehouse with no lines gives an empty list.
            DynamicObject warehouse = (DynamicObject) this.getModel().getValue(WAREHOUSE,rowIndex);
            List<Long> ids = new ArrayList<Long>();
            ids.add(688888L);
            if(warehouse != null) {
                DynamicObjectCollection locationCol = warehouse.getDynamicObjectCollection(ENTRY);
                ids =  getLoactionIds(locationCol);
            }
            QFilter qFilter1 = new  QFilter("id",QCP.in,ids);
            showParameter.getListFilterParameter().setFilter(qFilter1);
        }else if(STORAGEORGUNIT.equals(sourceID)){
            DynamicObject orgInfo = (DynamicObject) this.getModel().getValue("calorg");
            List<Long> storageOrgIdList = new ArrayList<>();
            // Without calorg the list stays empty, so the in filter is built over an empty list.
            if(orgInfo != null) {
                storageOrgIdList = OrgHelper.getStorageOrgUnitByCalOrg(orgInfo.getLong("id"));
            }
            QFilter qf = new QFilter("id", QCP.in, storageOrgIdList);
            showParameter.getListFilterParameter().setFilter(qf);
        }else if(MATERIAL.equals(sourceID)){
            // getValue is called without a row index, so the storage org is read from the grid's
            // current row. The picker is refused until that row has a storage org.
            DynamicObject storageorgunit = (DynamicObject)this.getModel().getValue(STORAGEORGUNIT);
            if(storageorgunit == null){
                throw new KDBizException(ResManager.loadKDString("请录入库存组织。","CostAdjustBillPlugin_3",
                        "fi-cal-formplugin", new Object[0]));
            }
        }else if("owner".equals(sourceID)){//货主
            DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
            if(costAccount == null){
                throw new KDBizException(ResManager.loadKDString("请录入成本账簿。","CostAdjustBillPlugin_4",
                        "fi-cal-formplugin", new Object[0]));
            }
            // Owners are limited to the ids that AccountingSysHelper returns for the cost account.
            Long costAccountId = costAccount.getLong("id");
            Long [] ownerIds = AccountingSysHelper.getOwners(costAccountId);
            QFilter qf = new QFilter("id", QCP.in, ownerIds);
            showParameter.getListFilterParameter().setFilter(qf);
        }else if("invtype".equals(sourceID)){//存货类型
            // Only enabled inventory types whose isforwardamount flag is true are listed.
            QFilter qFilter = new QFilter("isforwardamount",QCP.equals,true);
            qFilter.and("enable",QCP.equals,"1");
            showParameter.getListFilterParameter().setFilter(qFilter);
        }else if("mversion".equals(sourceID)){//物料版本
            // mversion reads the material from the grid's current row, while configuredcode below
            // uses the picker's event row. Only enabled versions of that material are listed.
            int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY);
            DynamicObject material = (DynamicObject)this.getModel().getValue(MATERIAL,rowIndex);
            if(material == null){
                throw new KDBizException(ResManager.loadKDString("请先录入物料。","CostAdjustBillPlugin_5",
                        "fi-cal-formplugin", new Object[0]));
            }
            Long materialId = material.getLong("id");
            QFilter mversionFilter = new QFilter("material",QCP.equals,materialId);
            mversionFilter.and("enable",QCP.equals,"1");
            showParameter.getListFilterParameter().setFilter(mversionFilter);
        }else if("configuredcode".equals(sourceID)){//配置代码
            DynamicObject material = (DynamicObject)this.getModel().getValue(MATERIAL,event.getRow());
            if(material == null){
                throw new KDBizException(ResManager.loadKDString("请先录入物料。","CostAdjustBillPlugin_5",
                        "fi-cal-formplugin", new Object[0]));
            }
            Long materialId = material.getLong("id");
            QFilter matFilter = new QFilter("material",QCP.equals,materialId);
            showParameter.getListFilterParameter().setFilter(matFilter);
        }
    }


    /**
     * Collects location.id from each line. A null or empty collection gives an empty list, and
     * duplicate ids are kept.
     */
    private List<Long> getLoactionIds(DynamicObjectCollection locationCol){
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
     * Reacts to single field edits. A cost account change makes the currency and subentry layout
     * follow its calculation policy, and a business type change resets the bill type and
     * counterparty type. A material change checks the row against inventory info and rebuilds the
     * subentries and amounts. A warehouse change clears the location and sets its enablement. A
     * ddiff_ subentry field rolls up three levels and a diff_ entry field one level. A book date
     * change clears the period and copies the date to bizdate.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        String propertyName = property.getName();
        // 根据成本账簿，带出币别
        if(COSTACCOUNT.equals(propertyName)){
            DynamicObject costaccount =(DynamicObject)this.getModel().getValue(COSTACCOUNT);
            Object currecy = null;
            boolean calByCostelement =false;
            // When the account is cleared, only the currency is set to null; the subentries and
            // amount enablement stay as they were.
            if(costaccount!=null){
                Object accountID = costaccount.getPkValue();
                DynamicObject rs = QueryServiceHelper.queryOne("cal_bd_costaccount",
                        "calpolicy.currency.id,calpolicy.calbycostelement",
                        new QFilter[]{new QFilter("id", "=", accountID)});
                currecy = rs.get("calpolicy.currency.id");
                calByCostelement = rs.getBoolean("calpolicy.calbycostelement");
                // Rebuilding the subentries of every row is wrapped in init mode, and
                // subentryentity is redrawn explicitly once the rebuild ends.
                this.getModel().beginInit();
                setSubEntryEditEnable(calByCostelement);
                this.getModel().endInit();
                this.getView().updateView("subentryentity");
            }
            this.getModel().setValue("currency",currecy);
        }else if(BIZTYPE.equals(propertyName)){
            this.setBillType(true);
        }else if(MATERIAL.equals(propertyName)){
            // The order matters here. setAssAndLotEnable4MaterialChanged may throw when there is
            // no storage org or no inventory info, which ends the handler before the subentries
            // are rebuilt and the amounts cleared.
            setAssAndLotEnable4MaterialChanged(e);
            buildSubEntry4MaterialChanged(e);
            // The adjustment total and the thirteen diff_ amounts of the grid's current row are
            // cleared in init mode and then redrawn one by one, so totals from the previous
            // material do not remain on the row.
            this.getModel().beginInit();
            this.getModel().setValue("adjustamt", null, this.getModel().getEntryCurrentRowIndex(ENTRY));
            this.getModel().setValue("diff_g", null, this.getModel().getEntryCurrentRowIndex(ENTRY));
            this.getModel().setValue("diff_h", null, this.getModel().getEntryCurrentRowIndex(ENTRY));
            this.getModel().setValue("diff_k", null, this.getModel().getEntryCurrentRowIndex(ENTRY));
            this.getModel().setValue("diff_p", null, this.getModel().getEntryCurrentRowIndex(ENTRY));
            this.getModel().setValue("diff_q", null, this.getModel().getEntryCurrentRowIndex(ENTRY));
            this.getModel().setValue("diff_r", null, this.getModel().getEntryCurrentRowIndex(ENTRY));
            this.getModel().setValue("diff_m", null, this.getModel().getEntryCurrentRowIndex(ENTRY));
            this.getModel().setValue("diff_s", null, this.getModel().getEntryCurrentRowIndex(ENTRY));
            this.getModel().setValue("diff_t", null, this.getModel().getEntryCurrentRowIndex(ENTRY));
            this.getModel().setValue("diff_c", null, this.getModel().getEntryCurrentRowIndex(ENTRY));
            this.getModel().setValue("diff_x", null, this.getModel().getEntryCurrentRowIndex(ENTRY));
            this.getModel().setValue("diff_w", null, this.getModel().getEntryCurrentRowIndex(ENTRY));
            this.getModel().setValue("diff_y", null, this.getModel().getEntryCurrentRowIndex(ENTRY));
            this.getModel().endInit();
            this.getView().updateView("adjustamt", this.getModel().getEntryCurrentRowIndex(ENTRY));
            this.getView().updateView("diff_g", this.getModel().getEntryCurrentRowIndex(ENTRY));
            this.getView().updateView("diff_h", this.getModel().getEntryCurrentRowIndex(ENTRY));
            this.getView().updateView("diff_k", this.getModel().getEntryCurrentRowIndex(ENTRY));
            this.getView().updateView("diff_p", this.getModel().getEntryCurrentRowIndex(ENTRY));
            this.getView().updateView("diff_q", this.getModel().getEntryCurrentRowIndex(ENTRY));
            this.getView().updateView("diff_r", this.getModel().getEntryCurrentRowIndex(ENTRY));
            this.getView().updateView("diff_m", this.getModel().getEntryCurrentRowIndex(ENTRY));
            this.getView().updateView("diff_s", this.getModel().getEntryCurrentRowIndex(ENTRY));
            this.getView().updateView("diff_t", this.getModel().getEntryCurrentRowIndex(ENTRY));
            this.getView().updateView("diff_c", this.getModel().getEntryCurrentRowIndex(ENTRY));
            this.getView().updateView("diff_x", this.getModel().getEntryCurrentRowIndex(ENTRY));
            this.getView().updateView("diff_w", this.getModel().getEntryCurrentRowIndex(ENTRY));
            this.getView().updateView("diff_y", this.getModel().getEntryCurrentRowIndex(ENTRY));
        }else if(WAREHOUSE.equals(propertyName)){
            // The row comes from the change set, not from the grid's current row. A cleared
            // warehouse returns before the location is touched, so an existing location stays on
            // the row.
            int rowIndex =  e.getChangeSet()[0].getRowIndex();
            DynamicObject warehouseInfo = (DynamicObject)this.getModel().getValue(WAREHOUSE, rowIndex);
            if ( warehouseInfo == null ) {
                return;
            }
            this.getModel().setValue(LOCATION, null, rowIndex);
            boolean isopenlocation = warehouseInfo.getBoolean("isopenlocation");
            //是否启用库位
            this.getView().setEnable(isopenlocation, rowIndex, new String[]{LOCATION});
            this.getView().updateView(LOCATION, rowIndex);
        }
        else if("ddiff_g".equals(propertyName)) {
            sumSubEntryDdiff("diff_g",propertyName);//实际调整数累计明细
            sumSubAmtDdiff();//明细中差异金额累计
            sumEntityAmtDdiff();//分录行差异累计
        }else if("diff_g".equals(propertyName)) {
            sumEntityAmtDdiff();//分录行差异累计
        }else if("ddiff_h".equals(propertyName)) {
            sumSubEntryDdiff("diff_h",propertyName);//实际调整数累计明细
            sumSubAmtDdiff();//明细中差异金额累计
            sumEntityAmtDdiff();//分录行差异累计
        }else if("diff_h".equals(propertyName)) {
            sumEntityAmtDdiff();//分录行差异累计
        }else if("ddiff_k".equals(propertyName)) {
            sumSubEntryDdiff("diff_k",propertyName);//实际调整数累计明细
            sumSubAmtDdiff();//明细中差异金额累计

            sumEntityAmtDdiff();//分录行差异累计
        }else if("diff_k".equals(propertyName)) {
            sumEntityAmtDdiff();//分录行差异累计
        }else if("ddiff_p".equals(propertyName)) {
            sumSubEntryDdiff("diff_p",propertyName);//实际调整数累计明细
            sumSubAmtDdiff();//明细中差异金额累计

            sumEntityAmtDdiff();//分录行差异累计
        }
        else if("diff_p".equals(propertyName)) {
            sumEntityAmtDdiff();//分录行差异累计
        }
        else if("ddiff_q".equals(propertyName)) {
            sumSubEntryDdiff("diff_q",propertyName);//实际调整数累计明细
            sumSubAmtDdiff();//明细中差异金额累计

            sumEntityAmtDdiff();//分录行差异累计
        }
        else if("diff_q".equals(propertyName)) {
            sumEntityAmtDdiff();//分录行差异累计
        }
        else if("ddiff_r".equals(propertyName)) {
            sumSubEntryDdiff("diff_r",propertyName);//实际调整数累计明细
            sumSubAmtDdiff();//明细中差异金额累计

            sumEntityAmtDdiff();//分录行差异累计
        }
        else if("diff_r".equals(propertyName)) {
            sumEntityAmtDdiff();//分录行差异累计
        }
        else if("ddiff_m".equals(propertyName)) {
            sumSubEntryDdiff("diff_m",propertyName);//实际调整数累计明细
            sumSubAmtDdiff();//明细中差异金额累计
            sumEntityAmtDdiff();//分录行差异累计
        }
        else if("diff_m".equals(propertyName)) {
            sumEntityAmtDdiff();//分录行差异累计
        }
        else if("ddiff_s".equals(propertyName)) {
            sumSubEntryDdiff("diff_s",propertyName);//实际调整数累计明细
            sumSubAmtDdiff();//明细中差异金额累计
            sumEntityAmtDdiff();//分录行差异累计
        }
        else if("diff_s".equals(propertyName)) {
            sumEntityAmtDdiff();//分录行差异累计
        }
        else if("ddiff_t".equals(propertyName)) {
            sumSubEntryDdiff("diff_t",propertyName);//实际调整数累计明细
            sumSubAmtDdiff();//明细中差异金额累计
            sumEntityAmtDdiff();//分录行差异累计
        }
        else if("diff_t".equals(propertyName)) {
            sumEntityAmtDdiff();//分录行差异累计
        }
        else if("ddiff_c".equals(propertyName)) {
            sumSubEntryDdiff("diff_c",propertyName);//实际调整数累计明细
            sumSubAmtDdiff();//明细中差异金额累计
            sumEntityAmtDdiff();//分录行差异累计
        }
        else if("diff_c".equals(propertyName)) {
            sumEntityAmtDdiff();//分录行差异累计
        }
        else if("ddiff_x".equals(propertyName)) {
            sumSubEntryDdiff("diff_x",propertyName);//实际调整数累计明细
            sumSubAmtDdiff();//明细中差异金额累计

            sumEntityAmtDdiff();//分录行差异累计
        }
        else if("diff_x".equals(propertyName)) {
            sumEntityAmtDdiff();//分录行差异累计
        }
        else if("ddiff_w".equals(propertyName)) {
            sumSubEntryDdiff("diff_w",propertyName);//实际调整数累计明细
            sumSubAmtDdiff();//明细中差异金额累计

            sumEntityAmtDdiff();//分录行差异累计
        }
        else if("diff_w".equals(propertyName)) {
            sumEntityAmtDdiff();//分录行差异累计
        }
        else if("ddiff_y".equals(propertyName)) {
            sumSubEntryDdiff("diff_y",propertyName);//实际调整数累计明细
            sumSubAmtDdiff();//明细中差异金额累计
            sumEntityAmtDdiff();//分录行差异累计
        }
        else if("diff_y".equals(propertyName)) {
            sumEntityAmtDdiff();//分录行差异累计
        }else if("bookdate".equals(propertyName)) {
            this.getModel().setValue("period",null);
            this.getModel().setValue("bizdate",this.getModel().getValue("bookdate"));
        }
    }
    /**
     * Rebuilds the subentry of every row that has a material, after a cost account change; rows
     * without a material are skipped and keep their lines. In by-element mode, the adjustment
     * fields are disabled and cleared and one line per cost element from CostElementHelper is
     * added. Otherwise the fields are cleared and one default element line is added. The currency
     * is read once from the header, before the loop.
     */
    private void setSubEntryEditEnable(boolean calByCostelement){
        IDataModel model = this.getModel();
        Long currencyId = (Long) this.getModel().getValue("currency_id");
        DynamicObjectCollection entry = (DynamicObjectCollection)this.getModel().getEntryEntity(ENTRY);
        for(int i = 0;i<entry.size();i++){
            DynamicObject material = (DynamicObject) model.getValue(MATERIAL,i);
            if(material == null){
                continue;
            }
            Long materialId = material.getLong("id");
            // Making row i current before createNewEntryRow places the new subentry lines under
            // that row.
            model.setEntryCurrentRowIndex(ENTRY, i);
            DynamicObject entryRow = model.getEntryRowEntity(ENTRY, i);
            //先删除原有的子分录
            DynamicObjectCollection subEntryColl = entryRow.getDynamicObjectCollection("subentryentity");
            subEntryColl.clear();
            getView().updateView("subentryentity");

            if(calByCostelement){
                getView().setEnable(Boolean.valueOf(false), i, new String[]{"adjustamt"});
                for(String diff: AMT_FIELDS) {
                    getView().setEnable(Boolean.valueOf(false), i, new String[]{diff});
                }

                this.getModel().setValue("adjustamt", null, i);
                for(String diff: AMT_FIELDS) {
                    this.getModel().setValue(diff, null, i);
                }
                this.getView().updateView("adjustamt", i);
                for(String diff: AMT_FIELDS) {
                    this.getView().updateView(diff, i);
                }
                List<Long[]> elements = CostElementHelper.getAllCostEle4InitBill();
                // Each array holds the sub-element at index 0 and the element at index 1, as the
                // two setValue calls below read them.
                for(Long [] longs:elements){
                    int subRowIndex = model.createNewEntryRow("subentryentity");
                    model.setValue("costelement", longs[1], subRowIndex);
                    model.setValue("costsubelement", longs[0], subRowIndex);
                    model.setValue("sub_material", materialId, subRowIndex);
                    model.setValue("sub_currency", currencyId, subRowIndex);
                }
            }else{
                this.getModel().setValue("adjustamt", null, i);
                for (String diff : AMT_FIELDS){
                    this.getModel().setValue(diff, null, i);
                }
                this.getView().updateView("adjustamt", i);
                for(String diff : AMT_FIELDS){
                    this.getView().updateView(diff, i);
                }
                // The single default pair uses the same index layout: sub-element at 0, element at
                // 1.
                Long[] element = CostElementHelper.getDefaultMaterialElements();
                int subRowIndex = model.createNewEntryRow("subentryentity");
                model.setValue("costelement", element[1], subRowIndex);
                model.setValue("costsubelement", element[0], subRowIndex);
                model.setValue("sub_material", materialId, subRowIndex);
                model.setValue("sub_currency", currencyId, subRowIndex);
            }
        }
    }
    /**
     * Sums sub_field over all subentry lines of the grid's current row and stores the total in
     * field on that row. Null values are skipped, so a row with no subentry lines gets zero. The
     * write is made in init mode and then redrawn explicitly.
     */
    private void sumSubEntryDdiff(String field,String sub_field){

        int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY);
        DynamicObject entryRow = this.getModel().getEntryRowEntity(ENTRY, rowIndex);
        DynamicObjectCollection subEntryColl = entryRow.getDynamicObjectCollection("subentryentity");
        BigDecimal diff = BigDecimal.ZERO;
        for (DynamicObject dynamicObject : subEntryColl){
            BigDecimal ddiff = dynamicObject.getBigDecimal(sub_field);
            if (ddiff != null){
                diff = diff.add(ddiff);
            }
        }
        this.getModel().beginInit();
        this.getModel().setValue(field,diff,rowIndex);
        this.getModel().endInit();
        this.getView().updateView(field,rowIndex);
    }

    /**
     * Totals the thirteen ddiff_ fields of the subentry's current line into its sub_adjustamt; for
     * example, ddiff_g 10 and ddiff_h 2 with the rest empty give 12. It relies on the edited line
     * being the current subentry row.
     */
    private void sumSubAmtDdiff(){
        int rowIndex = this.getModel().getEntryCurrentRowIndex("subentryentity");
        DynamicObject entryRow = this.getModel().getEntryRowEntity("subentryentity", rowIndex);
        BigDecimal sub_sum_diff = BigDecimal.ZERO;
        for(String filed : SUB_AMT_FIELDS){
            BigDecimal amt = entryRow.getBigDecimal(filed);
            if (amt!=null){
                sub_sum_diff = sub_sum_diff.add(amt);
            }
        }
        this.getModel().beginInit();
        this.getModel().setValue("sub_adjustamt",sub_sum_diff,rowIndex);
        this.getModel().endInit();
        this.getView().updateView("sub_adjustamt",rowIndex);
    }
    /**
     * Totals the thirteen diff_ fields of the grid's current entry row into adjustamt, counting
     * nulls as zero. BigDecimal addition keeps the exact scale of the inputs.
     */
    private void sumEntityAmtDdiff(){
        int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY);
        DynamicObject entryRow = this.getModel().getEntryRowEntity(ENTRY, rowIndex);
        BigDecimal sum_diff = BigDecimal.ZERO;
        for(String filed : AMT_FIELDS){
            BigDecimal amt = entryRow.getBigDecimal(filed);
            if (amt!=null){
                sum_diff = sum_diff.add(amt);
            }
        }
        this.getModel().beginInit();
        this.getModel().setValue("adjustamt",sum_diff,rowIndex);
        this.getModel().endInit();
        this.getView().updateView("adjustamt",rowIndex);
    }
    /**
     * 当物料改变时，重建该行子分录的成本要素
     */
    private void buildSubEntry4MaterialChanged(PropertyChangedArgs e){
        // The changed row is taken from the change set. Only the by-element flag of the cost
        // account is used, and with no account it is false.
        int rowIndex =  e.getChangeSet()[0].getRowIndex();
        IDataModel model = this.getModel();
        DynamicObject costaccount = (DynamicObject)model.getValue(COSTACCOUNT);
        boolean calByCostelement =false;
        if(costaccount!=null){
            Object accountID = costaccount.getPkValue();
            DynamicObject rs = QueryServiceHelper.queryOne("cal_bd_costaccount",
                    "calorg,costtype,calpolicy.currency.id,calpolicy.calbycostelement",
                    new QFilter[]{new QFilter("id", "=", accountID)});
            calByCostelement = rs.getBoolean("calpolicy.calbycostelement");
        }
        DynamicObject material = (DynamicObject) model.getValue(MATERIAL,rowIndex);
        DynamicObject entryRow = model.getEntryRowEntity(ENTRY, rowIndex);
        //先删除原有的子分录
        DynamicObjectCollection subEntryColl = entryRow.getDynamicObjectCollection("subentryentity");
        // Old subentry lines are removed even when the material was cleared; in that case the
        // method stops with the row left without subentry lines.
        subEntryColl.clear();
        getView().updateView("subentryentity");
        if(material == null){
            return;
        }
        Long materialId = material.getLong("id");

        Long currencyId = (Long) this.getModel().getValue("currency_id");
        // In by-element mode, the thirteen diff_ fields of this row are disabled, since they are
        // filled from subentry totals, and one line per cost element is added. Otherwise they are
        // enabled and one default element line is added.
        if(calByCostelement){
            getView().setEnable(Boolean.valueOf(false), rowIndex, new String[]{"diff_g"});
            getView().updateView("diff_g", rowIndex);
            getView().setEnable(Boolean.valueOf(false), rowIndex, new String[]{"diff_h"});
            getView().updateView("diff_h", rowIndex);
            getView().setEnable(Boolean.valueOf(false), rowIndex, new String[]{"diff_k"});
            getView().updateView("diff_k", rowIndex);
            getView().setEnable(Boolean.valueOf(false), rowIndex, new String[]{"diff_p"});
            getView().updateView("diff_p", rowIndex);
            getView().setEnable(Boolean.valueOf(false), rowIndex, new String[]{"diff_q"});
            getView().updateView("diff_q", rowIndex);
            getView().setEnable(Boolean.valueOf(false), rowIndex, new String[]{"diff_r"});
            getView().updateView("diff_r", rowIndex);
            getView().setEnable(Boolean.valueOf(false), rowIndex, new String[]{"diff_m"});
            getView().updateView("diff_m", rowIndex);
            getView().setEnable(Boolean.valueOf(false), rowIndex, new String[]{"diff_s"});
            getView().updateView("diff_s", rowIndex);
            getView().setEnable(Boolean.valueOf(false), rowIndex, new String[]{"diff_t"});
            getView().updateView("diff_t", rowIndex);
            getView().setEnable(Boolean.valueOf(false), rowIndex, new String[]{"diff_c"});
            getView().updateView("diff_c", rowIndex);
            getView().setEnable(Boolean.valueOf(false), rowIndex, new String[]{"diff_x"});
            getView().updateView("diff_x", rowIndex);
            getView().setEnable(Boolean.valueOf(false), rowIndex, new String[]{"diff_w"});
            getView().updateView("diff_w", rowIndex);
            getView().setEnable(Boolean.valueOf(false), rowIndex, new String[]{"diff_y"});
            getView().updateView("diff_y", rowIndex);
            List<Long[]> elements = CostElementHelper.getAllCostEle4InitBill();
            this.getModel().beginInit();
            // The row is made current inside init mode so that the new subentry lines attach to
            // it, and the grid is redrawn after endInit.
            model.setEntryCurrentRowIndex(ENTRY, rowIndex);
            for(Long [] longs:elements){
                int subRowIndex = model.createNewEntryRow("subentryentity");
                model.setValue("costelement", longs[1], subRowIndex);
                model.setValue("costsubelement", longs[0], subRowIndex);
                model.setValue("sub_material", materialId, subRowIndex);
                model.setValue("sub_currency", currencyId, subRowIndex);
            }
            this.getModel().endInit();
            this.getView().updateView("subentryentity");
        }else{
            getView().setEnable(Boolean.valueOf(true), rowIndex, new String[]{"diff_g"});
            getView().updateView("diff_g", rowIndex);
            getView().setEnable(Boolean.valueOf(true), rowIndex, new String[]{"diff_h"});
            getView().updateView("diff_h", rowIndex);
            getView().setEnable(Boolean.valueOf(true), rowIndex, new String[]{"diff_k"});
            getView().updateView("diff_k", rowIndex);
            getView().setEnable(Boolean.valueOf(true), rowIndex, new String[]{"diff_p"});
            getView().updateView("diff_p", rowIndex);
            getView().setEnable(Boolean.valueOf(true), rowIndex, new String[]{"diff_q"});
            getView().updateView("diff_q", rowIndex);
            getView().setEnable(Boolean.valueOf(true), rowIndex, new String[]{"diff_r"});
            getView().updateView("diff_r", rowIndex);
            getView().setEnable(Boolean.valueOf(true), rowIndex, new String[]{"diff_m"});
            getView().updateView("diff_m", rowIndex);
            getView().setEnable(Boolean.valueOf(true), rowIndex, new String[]{"diff_s"});
            getView().updateView("diff_s", rowIndex);
            getView().setEnable(Boolean.valueOf(true), rowIndex, new String[]{"diff_t"});
            getView().updateView("diff_t", rowIndex);
            getView().setEnable(Boolean.valueOf(true), rowIndex, new String[]{"diff_c"});
            getView().updateView("diff_c", rowIndex);
            getView().setEnable(Boolean.valueOf(true), rowIndex, new String[]{"diff_x"});
            getView().updateView("diff_x", rowIndex);
            getView().setEnable(Boolean.valueOf(true), rowIndex, new String[]{"diff_w"});
            getView().updateView("diff_w", rowIndex);
            getView().setEnable(Boolean.valueOf(true), rowIndex, new String[]{"diff_y"});
            getView().updateView("diff_y", rowIndex);

            Long[] element = CostElementHelper.getDefaultMaterialElements();
            this.getModel().beginInit();
            model.setEntryCurrentRowIndex(ENTRY, rowIndex);
            int subRowIndex = model.createNewEntryRow("subentryentity");
            model.setValue("costelement", element[1], subRowIndex);
            model.setValue("costsubelement", element[0], subRowIndex);
            model.setValue("sub_material", materialId,subRowIndex);
            model.setValue("sub_currency", currencyId, subRowIndex);
            this.getModel().endInit();
            this.getView().updateView("subentryentity");
        }
    }
    /**
     * Resets stocktype, mversion and configuredcode on every material change, including when the
     * material is cleared. A material on a row without a storage org is refused with an error. The
     * first inventory record of the material for that org decides lot enablement, the material's
     * own isuseauxpty decides assist, and the base unit is copied from the material. Assist or lot
     * values are cleared when their feature is off. With no inventory record, the material is
     * removed from the row and an error is raised.
     */
    private void setAssAndLotEnable4MaterialChanged(PropertyChangedArgs e){
        int rowIndex =  e.getChangeSet()[0].getRowIndex();
        this.getModel().setValue("stocktype",null, rowIndex);
        this.getModel().setValue("mversion",null,rowIndex);
        this.getModel().setValue("configuredcode",null,rowIndex);
        DynamicObject materialInfo = (DynamicObject)this.getModel().getValue(MATERIAL, rowIndex);
        if (materialInfo == null) {
            return;
        }
        DynamicObject storageorgunit = (DynamicObject)this.getModel().getValue(STORAGEORGUNIT, rowIndex);
        // 检查库存信息
        if(storageorgunit == null){
            throw new KDBizException(ResManager.loadKDString("请录入库存组织。","CostAdjustBillPlugin_3",
                    "fi-cal-formplugin", new Object[0]));
        }
        QFilter qFilter = new QFilter("masterid", QCP.equals, materialInfo.getPkValue());
        DynamicObjectCollection stockMaterialInfos = BaseDataServiceHelper.queryBaseData("bd_materialinventoryinfo",
                storageorgunit.getLong("id"),
                qFilter,
                "id,enablelot");
        boolean isuseauxpty = materialInfo.getBoolean("isuseauxpty");//辅助属性
        boolean enablelot  = false;
        if(stockMaterialInfos != null && stockMaterialInfos.size()>0){
            enablelot = stockMaterialInfos.get(0).getBoolean("enablelot");//是否启用批号
            //单位字段赋值
            DynamicObject baseunit = materialInfo.getDynamicObject(BASEUNIT);
            this.getModel().beginInit();
            this.getModel().setValue(BASEUNIT, baseunit.get("id"), rowIndex);
            this.getView().setEnable(Boolean.valueOf(isuseauxpty), rowIndex, new String[]{"assist"});
            this.getView().setEnable(Boolean.valueOf(enablelot), rowIndex, new String[]{LOT});
            if(!isuseauxpty){
                this.getModel().setValue("assist",null, rowIndex);
            }
            if(!enablelot){
                this.getModel().setValue(LOT,null, rowIndex);
            }
            this.getView().updateView(LOT, rowIndex);
            this.getView().updateView("assist", rowIndex);
            this.getView().updateView(BASEUNIT, rowIndex);
            this.getModel().endInit();
        }
        else {
            this.getModel().setValue(MATERIAL, null, rowIndex);
            this.getView().updateView(MATERIAL, rowIndex);
            throw new KDBizException(ResManager.loadKDString("请先维护该物料在相应库存组织下的物料库存信息","CostAdjustBillPlugin_6",
                    "fi-cal-formplugin", new Object[0]));
        }

    }

    /**
     * A copy starts as a hand-created bill with checkstrikeaccount off. In by-element mode, the
     * adjustment field and the thirteen diff_ fields of every copied row are disabled; in the
     * other mode this method changes no enablement.
     */
    @Override
    public void afterCopyData(EventObject e) {
        this.getModel().setValue("checkstrikeaccount",Boolean.FALSE);
        this.getModel().setValue("createtype", CostAdjustBilCreateTypeEnum.HAND.getValue());
        IDataModel model = this.getModel();
        DynamicObject costaccount = (DynamicObject)model.getValue(COSTACCOUNT);
        boolean calByCostelement =false;
        if(costaccount!=null){
            Object accountID = costaccount.getPkValue();
            DynamicObject rs = QueryServiceHelper.queryOne("cal_bd_costaccount",
                    "calpolicy.calbycostelement",
                    new QFilter[]{new QFilter("id", "=", accountID)});
            calByCostelement = rs.getBoolean("calpolicy.calbycostelement");
        }
        DynamicObjectCollection entry = model.getEntryEntity(ENTRY);
        if(calByCostelement && entry!=null && entry.size()>0){
            for(int i = 0;i < entry.size();i++){
                getView().setEnable(Boolean.valueOf(false), i, new String[]{"adjustamt"});
                for(String amtfield: AMT_FIELDS){
                    getView().setEnable(Boolean.valueOf(false), i, new String[]{amtfield});
                }
             }
          }
    }

    /**
     * Dispatches toolbar buttons. The id read from the model is treated as no bill when it is null
     * or 0, and the track-up, fee share, AP verify and charge-off views answer such a bill with a
     * tip. The cost estimate view works from the rows instead, and the voucher actions use the id
     * directly.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent e) {
        super.beforeItemClick(e);
        String key = e.getItemKey();
        Long id = (Long)this.getModel().getValue("id");
        String billstatus = (String) this.getModel().getValue("billstatus");

        // 上游关联单据：成本更新申请单
        if("btntrackup".equals(key)) {
            if(id == null || id == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("没有找到相应来源单据。", "CostUpdateApplyBillPlugin_3",
                        "fi-cal-formplugin", new Object[0]));
                return;
            }
            queryPrevBill(id);
        }
        else if("btntrackdown".equals(key)) {
            // 只是给出一个提示，没有下游单据数据
            this.getView().showTipNotification(ResManager.loadKDString("没有找到相应下游单据。", "CostAdjustListPlugin_3",
                    "fi-cal-formplugin", new Object[0]));
        }else if("batchfill".equals(key)){
            new BatchFillEntryHelper().batchFill(getView(), ENTRY);
        }
        //查看分费记录
        else if ("view_feesharerecord".equals(key)) {
            showFeeShareRecord(id);
        }
        //查看应付核销记录
        else if ("view_apverifyrecord".equals(key)) {
            showApVerifyRecord(id);
        }
        //查看暂估成本记录
        else if ("view_costestimaterecord".equals(key)) {
            showCostEstimateRecords();
        }
        //标准成本变更
        else if ("createstandchange".equals(key) && "A".equals(billstatus)) {
            createStandChangeBill();
        }
        //查看冲销单据
        else if ("view_chargeoffbill".equals(key)) {
            showChargeoffBill(id, true);
        }
        //查看被冲销单据
        else if ("view_chargeoffedbill".equals(key)) {
            showChargeoffBill(id,false);
        }
        //凭证预览
        else if ("bar_previewvoucher".equals(key)) {
            doVoucherItemClick("previewvoucher");
        }
        //追溯 凭证
        else if ("tracevoucher".equals(key)) {
            doVoucherItemClick("tracevoucher");
        }
    }
    /**
     * Performs a two-step lookup. With isShowChargeOff true, this bill must carry ischargeoffed;
     * its entries' invbillentryid values are collected, and the bills that share any of those
     * entry ids and have ischargeoff true are listed. With false, the two flags swap roles. If
     * this bill lacks the flag, no entry ids are found and a tip is shown instead.
     */
    private void showChargeoffBill(Long id, boolean isShowChargeOff){
        if(id==null || id == 0){
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据！", "CostAdjustListPlugin_0",
                    "fi-cal-formplugin", new Object[0]));
            return;
        }
        String chargeoffedField = "ischargeoffed";
        String chargeoffField = "ischargeoff";
        if(!isShowChargeOff) {
            chargeoffedField = "ischargeoff";
            chargeoffField = "ischargeoffed";
        }
        Set<Long> recordEntryIds = new HashSet<>(16);

        QFilter q = new QFilter("id","=",id);
        q.and(chargeoffedField, QCP.equals,Boolean.TRUE);
        DynamicObjectCollection costAdjustColl = QueryServiceHelper.query("cal_stdcostdiffbill",
                "entryentity.invbillentryid", q.toArray());

        for(DynamicObject dynamic : costAdjustColl){
            recordEntryIds.add(dynamic.getLong("entryentity.invbillentryid"));
        }
        if( recordEntryIds.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("没有对应的记录", "CostRecordEditPlugin_1",
                    "fi-cal-formplugin", new Object[0]));
            return;
        }
        Set<Long> costAdjustIds = new HashSet<>();
        q = new QFilter("entryentity.invbillentryid",QCP.in,recordEntryIds);
        q.and(chargeoffField,QCP.equals,Boolean.TRUE);
        DynamicObjectCollection chargeoffCostAdjustColl = QueryServiceHelper.query("cal_stdcostdiffbill","id",q.toArray());
        for(DynamicObject dynamic : chargeoffCostAdjustColl){
            costAdjustIds.add(dynamic.getLong("id"));
        }
        // The list opens in a new main tab with the filter panels hidden, and the ids are passed
        // both as a filter and as link-query keys.
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("cal_stdcostdiffbill");
        List<QFilter> qFilters = new ArrayList<QFilter>();
        qFilters.add(new QFilter("id", "in", costAdjustIds));
        showParameter.getListFilterParameter().setQFilters(qFilters);
        for (long billId : costAdjustIds) {
            showParameter.addLinkQueryPkId(billId);
        }
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setShowFilter(false);
        showParameter.setShowQuickFilter(false);
        getView().showForm(showParameter);


    }

    /**
     * Switches the bill to a standard change: biztype A, no bill type and the stand-change
     * creation type, then locks all three fields. billtype is written after biztype, so it ends up
     * empty whatever the biztype change sets.
     */
    private void createStandChangeBill(){
        this.getModel().setValue("biztype","A");
        this.getModel().setValue("billtype",null);
        this.getModel().setValue("createtype", CostAdjustBilCreateTypeEnum.STAND_CHANGE.getValue());
        getView().setEnable(Boolean.FALSE, new String[]{"biztype","billtype","createtype"});
        getView().updateView("biztype");
        getView().updateView("billtype");
        getView().updateView("createtype");
    }

    /**
     * Passes flags to the operation through its options: insertsubentry false for audit, unaudit
     * and submit, plus isdeletebill false for unaudit.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate op = (FormOperate) args.getSource();
        String key = op.getOperateKey();
        if(!"new".equals(key)){
            if( "audit".equals(key) || "unaudit".equals(key) || "submit".equals(key) ){
                op.getOption().setVariableValue("insertsubentry", "false");
            }
        }
        // 反审核时设置不删除单据标识
        if("unaudit".equals(key)){
            op.getOption().setVariableValue("isdeletebill", "false");
        }


    }
    /**
     * Only rows whose source object is cal_costestimatebill and whose srcbillentryid is non-zero
     * count. Those entry ids become the id filter of the cost estimate record list; without any
     * such row a tip is shown.
     */
    private void showCostEstimateRecords(){
        DynamicObjectCollection entry = this.getModel().getEntryEntity(ENTRY);
        Set<Long> costEstimateBillEntryIds = new HashSet<>(16);
        for(DynamicObject dynamicObject : entry){
            Long costEstimateBillEntryId = dynamicObject.getLong("srcbillentryid");
            String srcbizentityobject = dynamicObject.getString("srcbizentityobject");
            if(costEstimateBillEntryId!=null && costEstimateBillEntryId!=0 && "cal_costestimatebill".equals(srcbizentityobject)){
                costEstimateBillEntryIds.add(costEstimateBillEntryId);
            }
        }
        if(costEstimateBillEntryIds.isEmpty()){
            this.getView().showTipNotification(ResManager.loadKDString("没有对应的记录","CostRecordEditPlugin_1", "fi-cal-formplugin", new Object[0]));
            return;
        }
        ListShowParameter param = new ListShowParameter();
        param.setFormId("bos_list");
        param.setBillFormId("cal_costestimaterecord");
        param.getListFilterParameter()
                .setFilter(new QFilter("id", "in", costEstimateBillEntryIds));
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(param);

    }
    /**
     * Loads feeshareflag of this bill, and a non-zero value is taken as the id of the fee share
     * record to open. A zero flag, or a null or 0 bill id, gives a tip instead.
     */
    private void showFeeShareRecord(Long id){
        if(id==null || id == 0){
            this.getView().showTipNotification(ResManager.loadKDString("没有对应的记录", "CostRecordEditPlugin_1",
                    "fi-cal-formplugin", new Object[0]));
            return;
        }
        DynamicObject[] costAdjustBills = BusinessDataServiceHelper.load("cal_stdcostdiffbill","feeshareflag",
                new QFilter("id","=",id).toArray());
        Set<Long> feeShareRecordIdSet = new HashSet<>(costAdjustBills.length);
        for(DynamicObject dynamic : costAdjustBills){
            long feeshareflag = dynamic.getLong("feeshareflag");
            if(feeshareflag!=0){
                feeShareRecordIdSet.add(feeshareflag);
            }
        }
        if(feeShareRecordIdSet==null || feeShareRecordIdSet.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("没有对应的记录", "CostRecordEditPlugin_1",
                    "fi-cal-formplugin", new Object[0]));
            return;
        }
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("cal_fee_sharerecord");
        List<QFilter> qFilters = new ArrayList<QFilter>();
        qFilters.add(new QFilter("id", "in", feeShareRecordIdSet));
        showParameter.getListFilterParameter().setQFilters(qFilters);
        for (long feeShareRecordId : feeShareRecordIdSet) {
            showParameter.addLinkQueryPkId(feeShareRecordId);
        }
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setShowFilter(false);
        showParameter.setShowQuickFilter(false);
        getView().showForm(showParameter);
    }
    /**
     * Follows this bill's invbillentryid values to cost record entries and collects their non-zero
     * writeoffid values. Those ids are listed in the verify record entity that
     * WriteOffServerHelper picks for the calorg, so calorg must be set.
     */
    private void showApVerifyRecord(Long id){
        if(id==null || id == 0){
            this.getView().showTipNotification(ResManager.loadKDString("没有对应的记录", "CostRecordEditPlugin_1",
                    "fi-cal-formplugin", new Object[0]));
            return;
        }
        Set<Long> invBillEntryIds = new HashSet<>();
        DynamicObjectCollection writeOffDynamics = QueryServiceHelper.query("cal_stdcostdiffbill",
                "entryentity.invbillentryid",
                new QFilter("id", "=", id).toArray());
        for(DynamicObject dynamic  : writeOffDynamics){
            invBillEntryIds.add(dynamic.getLong("entryentity.invbillentryid"));
        }
        DynamicObjectCollection costRecordDynamics = QueryServiceHelper.query("cal_costrecord",
                "entry.writeoffid",new QFilter("entry.id", QCP.in,invBillEntryIds).toArray());
        Set<Long> writeOffIds = new HashSet<>();
        for(DynamicObject dynamic : costRecordDynamics ) {
            if(dynamic.getLong("entry.writeoffid") != 0) {
                writeOffIds.add(dynamic.getLong("entry.writeoffid"));
            }
        }

        if(writeOffIds.isEmpty()){
            this.getView().showTipNotification(ResManager.loadKDString("没有对应的记录","CostRecordEditPlugin_1", "fi-cal-formplugin", new Object[0]));
            return;
        }
        String entityNum = "ap_verifyrecord";
        Long calorgId=((DynamicObject) this.getModel().getValue("calorg")).getLong("id");
        // The entity number can be replaced depending on the calorg, so the list opens on whatever
        // entity the helper returns.
        entityNum = WriteOffServerHelper.getNewRecordEntityNum(calorgId,entityNum);
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId(entityNum);
        List<QFilter> qFilters = new ArrayList<QFilter>();
        qFilters.add(new QFilter("id", "in", writeOffIds));
        showParameter.getListFilterParameter().setQFilters(qFilters);
        for (long writeOffId : writeOffIds) {
            showParameter.addLinkQueryPkId(writeOffId);
        }
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setShowFilter(false);
        showParameter.setShowQuickFilter(false);
        getView().showForm(showParameter);
    }

    /**
     * Opens one bill of the given entity by primary key in a new main tab.
     */
    private void showBill4ApplyBill(String billentity,Object id){
        // 成本更新申请单
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setPkId(id);
        showParameter.setFormId(billentity);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    /**
     * Only the first entry row decides the source. The source opens only when it is a
     * cal_costupdateapplybill with a non-zero id; every other case, including a bill that cannot
     * be loaded, ends in the not-found tip.
     */
    private void queryPrevBill(Object id) {
        DynamicObject costadjustbill = BusinessDataServiceHelper.loadSingle(id, "cal_stdcostdiffbill", "id,invbizentityobject,invbillid");
        if (costadjustbill != null) {
            DynamicObjectCollection entry = costadjustbill.getDynamicObjectCollection(ENTRY);
            if(entry == null) {
                return;
            }

            DynamicObject entryRow = entry.get(0);
            String srcbillentity = entryRow.getString("invbizentityobject");
            Long srcbillid = entryRow.getLong("invbillid");
            if (StringUtils.isNotEmpty(srcbillentity)) {
                // 成本更新申请单
                if ("cal_costupdateapplybill".equals(srcbillentity)){
                    if (srcbillid != null && srcbillid != 0){
                        showBill4ApplyBill(srcbillentity, srcbillid);
                        return;
                    }
                }
            }
        }
        this.getView().showTipNotification(ResManager.loadKDString("没有找到相应来源单据。", "CostUpdateApplyBillPlugin_3",
                "fi-cal-formplugin", new Object[0]));
    }

    /**
     * In group mode, the vouchers belong to the group difference bills referenced by this bill's
     * rows, with zero ids skipped; otherwise they belong to this bill. With no bill ids the click
     * does nothing. tracevoucher lists the non-zero voucher ids in gl_voucher, or shows a tip when
     * there are none. Any other key, such as previewvoucher, runs that operation on the bills.
     */
    private void doVoucherItemClick(String voucherOpKey) {
        boolean isGroup = CalDiffGroupBillHelper.getIsgroupdiff();
        Long diffBillId = (Long)this.getModel().getValue("id");
        String entityNum = isGroup ? "cal_costdiffgroupbill" : "cal_stdcostdiffbill";
        Set<Long> billIds = new HashSet<>(16);
        if(isGroup){
            DataSet diffBills = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_stdcostdiffbill", "id,entryentity.groupdiffbillid",
                    new QFilter("id", QCP.equals, diffBillId).toArray(), null);
            for (Row row : diffBills) {
                Long groupBillId = row.getLong("entryentity.groupdiffbillid");
                if (groupBillId == null || groupBillId.compareTo(0L) == 0) {
                    continue;
                }
                billIds.add(groupBillId);
            }

        } else {
            billIds.add(diffBillId);
        }

        if(billIds.isEmpty()){
            return;
        }

        if("tracevoucher".equals(voucherOpKey)){
            DataSet billVoucherSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityNum, "voucherid",
                    new QFilter("id", QCP.in, billIds).toArray(), null);
            Set<Long> voucherIds = new HashSet<>(16);
            for (Row row : billVoucherSet) {
                if (row.getLong("voucherid").compareTo(0L) == 0) {continue;}
                voucherIds.add(row.getLong("voucherid"));
            }
            if (voucherIds.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("尚未生成凭证",
                        "StdCostDiffBillListPlugin_3", "fi-cal-formplugin", new Object[0]));
                return;
            }
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId("gl_voucher");
            List<QFilter> qFilters = new ArrayList<QFilter>();
            qFilters.add(new QFilter("id", "in", voucherIds));
            showParameter.getListFilterParameter().setQFilters(qFilters);
            for (long id : voucherIds) {
                showParameter.addLinkQueryPkId(id);
            }
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setShowFilter(false);
            showParameter.setShowQuickFilter(false);
            getView().showForm(showParameter);
            return;
        }
        OperateOption option = OperateOption.create();
        if("previewvoucher".equals(voucherOpKey)){
            // The preview options pass this page id and three flags to the voucher operation.
            option.setVariableValue("previewpageid", this.getView().getPageId());
            option.setVariableValue("multidap", "true");
            option.setVariableValue("ignoretemplateunique", "true");
            option.setVariableValue("vchtemplateprevoucher", "true");
        }

        OperationResult opResult = OperationServiceHelper.executeOperate(voucherOpKey, entityNum, billIds.toArray(),
                option);
        // A failed result is shown to the user; a successful one produces no message here.
        if (opResult != null && !opResult.isSuccess()) {
            this.getView().showOperationResult(opResult);
        }
    }
 }
