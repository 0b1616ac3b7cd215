package kd.fi.cal.formplugin.bill;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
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
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.id.ID;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.helper.AccountType4CostAdjustHelper;
import kd.fi.cal.common.helper.AccountType4InitCalBillHelper;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.BatchFillEntryHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.helper.CostTypeHelper;
import kd.fi.cal.common.helper.DecimalHelper;
import kd.fi.cal.common.helper.IDGenerator;
import kd.fi.cal.common.helper.InitCalBillHelper;
import kd.fi.cal.common.helper.MaterialHelper;
import kd.fi.cal.common.helper.MaterialNoUpdateFieldHelper;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.SCMHelper;
import kd.fi.cal.common.helper.ScmFetchHelper;
import kd.fi.cal.common.helper.StandardCostHelper;
import kd.fi.cal.common.model.CalRangeInfo;
import kd.fi.cal.common.model.MaterialCostInfo;
import kd.fi.cal.common.model.ScmFetchParam;
import kd.fi.cal.common.model.SynBillErrInfo;
import kd.fi.cal.common.util.DateUtils;

/**
 * 期初数据界面
 */
public class InitCalBillEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, EntryGridBindDataListener, HyperLinkClickListener, RowClickEventListener {

    /**
     * Used only for timing and diagnostic info lines: the row count and duration of the inventory
     * fetch, and the noupdatecalfields value read in maintainCostInfo.
     */
    private static final Log logger = LogFactory.getLog(InitCalBillEditPlugin.class);

    /**
     * Field keys of the header, entry and sub-entry used in every model and view call below; they
     * are instance fields but nothing reassigns them, so they act as constants.
     */
    private String COSTACCOUNT = "costaccount";
    private String LOCALCURRENCY = "localcurrency";
    private String STORAGEORGUNIT = "storageorgunit";
    private String WAREHOUSE = "warehouse";
    private String LOCATION = "location";
    private String INVTYPE = "invtype";
    private String INVSTATUS = "invstatus";
    private String OWNER = "owner";
    private String MATERIAL = "material";
    private String MVERSION = "mversion";
    private String BIZDATE = "bizdate";
    private String LOT = "lot";
    private String ASSIST = "assist";
    private String PROJECT = "project";
    private String ENTRY = "entryentity";
    private String CALORG = "calorg";
    private String ACCOUNTTYPE = "accounttype";
    private String BASEUNIT = "baseunit";
    private String ISPRESENT = "ispresent";
    private String PRICE = "price";
    private String BASEQTY = "baseqty";
    private String AMOUNT = "amount";
    private String COSTDIFF = "costdiff";
    private String CREATETYPE = "createtype";
    private String CALDIMENSION = "caldimension";
    private String CALRANGE = "calrange";
    /**
     * The year in/issue keys double as suffixes: yearQtyChanged builds the sub-entry key by
     * prefixing "sub_" to them, so yearinqty is copied into sub_yearinqty, and entry and sub-entry
     * keys must keep this naming.
     */
    private String YEARINQTY = "yearinqty";
    private String YEARINCOST = "yearincost";
    private String YEARINCOSTDIFF = "yearincostdiff";
    private String YEARISSUEQTY = "yearissueqty";
    private String YEARISSUECOST = "yearissuecost";
    private String YEARISSUECOSTDIFF = "yearissuecostdiff";
    /**
     * Sub-entry field keys; the sub-entry grid shows the cost split of whichever entry row is
     * current in the model.
     */
    private String SUBENTRY = "subentryentity";
    private String SUBQTY = "sub_baseqty";
    private String SUBPRICE = "sub_price";
    private String SUBAMOUNT = "sub_amount";
    private String SUBCOSTDIFF = "sub_costdiff";
    private String SUBYEARINCOSTDIFF = "sub_yearincostdiff";
    private String SUBYEARISSUECOSTDIFF = "sub_yearissuecostdiff";
    private String SUBYEARINCOST = "sub_yearincost";
    private String SUBYEARISSUECOST = "sub_yearissuecost";

    /**
     * Changing either of these two fields triggers a standard-cost re-fetch through
     * affectCostFieldChanged, in the same way as assist and material version.
     */
    private String TRACKNUMBER = "tracknumber";
    private String CONFIGUREDCODE = "configuredcode";

    //库存期初维度字段
    private static String[] calDimFields = new String[]{
            "storageorgunit", "warehouse", "location", "owner",
            "ownertype", "invtype", "invstatus", "assist", "project", "lot",
            "material", "baseqty", "yearinqty", "yearissueqty", "baseunit", "configuredcode", "tracknumber"};
    //库存期初维度字段对应库存期初SCM字段
    private static String[] invDimFields = new String[]{
            "estorageorg", "ewarehs", "elocation", "eowner",
            "eownertype", "einvtype", "einvstatus", "eauxpty", "eproject", "elot",
            "ematerial", "invbgnqty", "inbaseqty", "outbaseqty", "ebaseunit", "econfiguredcode","tracknumber"};

    /**
     * getInvBeginData stamps this value into srcbilltype of every row it creates, and
     * entryGridBindData recognises such rows by srcbilltype_id and locks their dimension and
     * quantity fields. The row values themselves are read from the fetched data set by position:
     * calDimFields[i] takes the column invDimFields[i], so both arrays must stay the same length
     * and order, for example baseqty at index 11 takes invbgnqty.
     */
    private static long initCalBillType = 900050262545291264L;

    /**
     * Hooks the entry grid once per form so that data binding, the srcbillnum hyperlink and row
     * clicks reach this plugin.
     */
    @Override
    public void initialize() {
        super.initialize();
        // The entry grid control is assumed to exist; the casts and listener calls below have no
        // null check.
        EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRY);
        // 绑定entryentity数据
        entryGrid.addDataBindListener(this);
        // 绑定超链接点击事件
        entryGrid.addHyperClickListener(this);

        // Row clicks decide whether the sub-entry grid is enabled and which of its price and
        // amount cells can be edited.
        entryGrid.addRowClickListener(this);
    }

    /**
     * 注册监听事件
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both toolbars route their item clicks to itemClick; the fetch, unsubmit/unaudit and
        // batch-fill keys are handled there.
        this.addItemClickListeners("tbmain");
        this.addItemClickListeners("advcontoolbarap");
        // addF7Listener skips any key whose control is not a BasedataEdit on this view, so keys
        // missing from the layout are ignored.
        this.addF7Listener(this, CALORG, COSTACCOUNT, STORAGEORGUNIT, WAREHOUSE, LOCATION, OWNER, MATERIAL, INVTYPE, MVERSION);
        // The configured-code picker is registered directly, without the null check addF7Listener
        // applies.
        BasedataEdit configuredCodeEdit = (BasedataEdit)this.getControl(CONFIGUREDCODE);
        configuredCodeEdit.addBeforeF7SelectListener(this);
    }


    /**
     * 初始化单据数据
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Fills defaults for a new bill: calculation org, cost account, local currency, default
        // calculation range per row, business date, and then the period and book date through
        // bizDateChanged.
        super.afterCreateNewData(e);
        // Imported bills keep their imported values; none of the defaults below are applied to
        // them.
        if (((IBillModel) this.getView().getModel()).isFromImport()) {
            return;
        }
        DynamicObject calOrg = (DynamicObject) this.getModel().getValue(CALORG);
        Long calOrgId;
        // An org already on the bill is kept; otherwise one is derived from the current user and
        // org for the cal_initbill form and written back to the header.
        if (calOrg != null) {
            calOrgId = (Long) calOrg.getLong("id");
        } else {
            // 设置核算组织
            Long userId = RequestContext.get().getCurrUserId();
            Long userOrgId = RequestContext.get().getOrgId();
            calOrgId = OrgHelper.getCalOrgByUserOrg(userId, userOrgId, "cal_initbill");
            this.getModel().setValue(CALORG, calOrgId);
        }
        // Without a cost account for this org, no currency or calculation range is set, but owners
        // and dates are still filled.
        DynamicObject costAccount = OrgHelper.getCostAccountByCalOrg(calOrgId);
        DynamicObject defaultCalRange = null;
        if (costAccount != null) {
            long costAccountId = costAccount.getLong("id");
            this.getModel().setValue(COSTACCOUNT, costAccountId);
            // Reads the policy id from the calpolicy property; setLocalCurrency throws if that id
            // is 0.
            setLocalCurrency("calpolicy", costAccount);
            defaultCalRange = AccountType4InitCalBillHelper.getDefaultCalRange(costAccountId);
        }
        // 设置默认的计价组织拥有者
        DynamicObjectCollection entrys = this.getModel().getEntryEntity(ENTRY);
        // Rows that already exist on the new bill get the calculation org as owner, and the
        // default range, its account type and its calculation dimension when a default range was
        // found.
        for (int i = 0; i < entrys.size(); i++) {
            this.getModel().setValue(OWNER, calOrgId, i);
            if (defaultCalRange != null) {
                // 设置核算范围、核算维度
                String accountType = defaultCalRange.getString("accounttype");
                this.getModel().setValue(CALRANGE, defaultCalRange, i);
                this.getModel().setValue(ACCOUNTTYPE, accountType, i);
                this.getModel().setValue(CALDIMENSION, defaultCalRange.getDynamicObject("caldimension"), i);
            }
        }
        // 设置业务日期
        this.getModel().setValue(BIZDATE, DateUtils.getDayStartTime(new Date()));
        // 设置启用期间,账簿日期
        bizDateChanged();
    }

    /**
     * 设置本位币
     */
    private void setLocalCurrency(String policyIdSelName, DynamicObject costAccount) {
        // Takes the calculation policy id from the given property of the cost account, throws a
        // business error naming the account when the id is 0, and otherwise copies the policy's
        // currency into localcurrency; amount rounding elsewhere reads amtprecision from that
        // currency.
        long policyId = costAccount.getLong(policyIdSelName);
        if (policyId == 0) {
            String errorMsg = MessageFormat.format(
                    ResManager.loadKDString("成本账簿【{0}】的核算政策不能为空或者获取失败。", "InitCalBillEditPlugin_18", "fi-cal-formplugin",
                            new Object[0]),
                    costAccount.getString("name"));
            throw new KDBizException(errorMsg);
        }
        // Single-row lookup of the policy's currency field by id.
        DynamicObject policyObj = QueryServiceHelper.queryOne("cal_bd_calpolicy", "currency",
                new QFilter[]{new QFilter("id", QCP.equals, policyId)});
        this.getModel().setValue("localcurrency", policyObj.getLong("currency"));
    }

    /**
     * 分录新增行事件
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // The cost account check runs before the entry-name check, so adding a row to any entry of
        // a bill without a cost account raises an error.
        String entryName = e.getEntryProp().getName();
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue(COSTACCOUNT);
        if (costAccount == null) {
            throw new KDBizException(ResManager.loadKDString("成本账簿不能为空。", "InitCalBillEditPlugin_11", "fi-cal-formplugin", new Object[0]));
        }
        if (!ENTRY.equals(entryName)) {
            return;
        }
        // Each new row gets the header calculation org as owner; rows after the first also copy
        // the previous row's storage org and lock cost fields.
        RowDataEntity[] entity = e.getRowDataEntities();
        for (RowDataEntity obj : entity) {
            int currentRowIndex = obj.getRowIndex();
            this.getModel().setValue("owner", ((DynamicObject) this.getModel().getValue(CALORG)).get("id"), currentRowIndex);
            // Row 0 has no previous row, so it gets neither the copied storage org nor the
            // disabled price fields set below.
            if (0 != currentRowIndex) {
                DynamicObject storageUnit = (DynamicObject) this.getModel().getValue(STORAGEORGUNIT, (currentRowIndex - 1));
                // The previous row's storage org id is read through the _id key and is written
                // only when that row actually has a storage org object.
                long storageId = (long) this.getModel().getValue(STORAGEORGUNIT + "_id", (currentRowIndex - 1));
                if (storageUnit != null) {
                    // 默认带出上一行的库存组织
                    this.getModel().setValue(STORAGEORGUNIT, storageId, currentRowIndex);
                }
                // When the cost account computes by cost element, price, amount, difference and
                // year costs of the new row are locked because they come from the sub-entries;
                // otherwise only the cost difference is locked.
                boolean calByCostElement = ParamsHelper.getCostElementByCostAccount(costAccount.getLong("id"));
                if (calByCostElement) {
                    this.getView().setEnable(Boolean.FALSE, currentRowIndex, new String[]{PRICE, AMOUNT, COSTDIFF, YEARINCOST, YEARISSUECOST});
                } else {
                    this.getView().setEnable(Boolean.FALSE, currentRowIndex, new String[]{COSTDIFF});
                }
            }
        }
    }

    /**
     * Enables the sub-entry grid for the clicked row and sets its price and amount cells; without
     * a cost account, or with billstatus B or C, the click changes nothing.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        DynamicObject costaccount = (DynamicObject) this.getModel().getValue(COSTACCOUNT);
        String billStaus = (String) this.getModel().getValue("billstatus");

        if (costaccount == null || "B".equals(billStaus) || "C".equals(billStaus)) {
            return;
        }

        int rowIdx = evt.getRow();

        // A negative row index means no entry row is selected, so the sub-entry grid is disabled
        // as a whole.
        if (rowIdx < 0) {
            this.getView().setEnable(Boolean.FALSE, new String[]{SUBENTRY});
            return;
        }

        this.getView().setEnable(Boolean.TRUE, new String[]{SUBENTRY});

        // The cell rules depend on the clicked row's account type and its ispresent flag.
        setEnable4SubEntryPriceAmt(rowIdx);
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Adds the data-bind listener again before each bind.
        super.beforeBindData(e);
        EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRY);
        // 绑定entryentity数据
        entryGrid.addDataBindListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        // After data binding, reapplies entry and sub-entry enablement and may lock the whole
        // bill; with no cost account it hides the sub-entry grid and shows an error instead.
        super.afterBindData(e);
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue(COSTACCOUNT);
        if (costAccount == null) {
            this.getView().setVisible(false, new String[]{SUBENTRY});
            this.getView().showErrorNotification(ResManager.loadKDString("成本账簿不能为空。", "InitCalBillEditPlugin_11", "fi-cal-formplugin", new Object[0]));
            return;
        }

        // Reads once whether the cost account computes by cost element; this flag controls both
        // entry and sub-entry rules below.
        boolean calByCostElement = ParamsHelper.getCostElementByCostAccount(costAccount.getLong("id"));

        DynamicObjectCollection entrys = this.getModel().getEntryEntity(ENTRY);

        // With no entry rows there is nothing to enable, and lockBill4EntryStatus is not reached
        // either.
        if (entrys.size() == 0) {
            return;
        }

        // Standard-cost mode and the ispresent flag are taken from the first entry row only and
        // applied to every sub-entry row.
        boolean isStd = InitCalBillHelper.isStd(costAccount, entrys.get(0).getString(ACCOUNTTYPE));

        // 是否业务带入（true - 不可编辑）
        boolean ispresent = entrys.get(0).getBoolean(ISPRESENT);
        int subEntrySize = this.getModel().getEntryEntity(SUBENTRY).size();

        // For non-standard rows brought in by a business bill (ispresent true), sub-entry price
        // and amount stay read-only.
        for (int i = 0; i < subEntrySize; i++) {
            if (!isStd && ispresent) {
                this.getView().setEnable(Boolean.FALSE, i, new String[]{SUBPRICE, SUBAMOUNT});
            }
        }

        // Entry rules run first and sub-entry rules second, and the lock check comes last so that
        // it can override both.
        setEnableEntry(this.getModel().getEntryEntity(ENTRY).size(), calByCostElement);

        setEnable4SubEntry(subEntrySize, isStd, calByCostElement);

        lockBill4EntryStatus();
    }

    private void lockBill4EntryStatus() {
        // Disables the whole content panel when the bill is in status A and any entry row has
        // entrystatus D or E; in any other bill status nothing is locked here.
        String billStatus = (String) this.getModel().getValue("billstatus");

        boolean lockBill = false;

        if ("A".equals(billStatus)) {
            final DynamicObjectCollection coll = this.getModel().getEntryEntity("entryentity");
            for (DynamicObject entry : coll) {
                // 分录状态
                String entryStatus = entry.getString("entrystatus");
                // One matching row is enough, so the scan stops at the first hit.
                if ("D".equals(entryStatus) || "E".equals(entryStatus)) {
                    lockBill = true;
                    break;
                }
            }
        }

        if (lockBill) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"contentpanel"});
        }
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue(COSTACCOUNT);
        if (costAccount == null) {
            return;
        }

        // The standard-cost flag and the cost-element flag are read once for all bound rows.
        boolean ennableStd = costAccount.getBoolean("enablestandardcost");
        boolean calByCostElement = ParamsHelper.getCostElementByCostAccount(costAccount.getLong("id"));

        for (RowDataEntity row : e.getRows()) {
            int rowIdx = row.getRowIndex();

            DynamicObject dataEntity = row.getDataEntity();

            setEnable4SingleEntry(calByCostElement, ennableStd, rowIdx, dataEntity);


            // Rows created by getInvBeginData carry initCalBillType as source type; their
            // dimension and quantity fields stay read-only and the material checks below are
            // skipped.
            if (dataEntity.getLong("srcbilltype_id") == initCalBillType) {
                this.getView().setEnable(Boolean.FALSE, rowIdx, new String[]{STORAGEORGUNIT, MATERIAL, ASSIST, LOT,
                        WAREHOUSE, LOCATION, OWNER, INVTYPE, INVSTATUS, PROJECT, BASEQTY, YEARINQTY, YEARISSUEQTY});
                continue;
            }
            DynamicObject materialInfo = dataEntity.getDynamicObject(MATERIAL);
            DynamicObject storageorgunit = dataEntity.getDynamicObject(STORAGEORGUNIT);
            // Assist and lot cannot be filled in until both material and storage org are chosen.
            if (materialInfo == null || storageorgunit == null) {
                this.getView().setEnable(Boolean.FALSE, rowIdx, new String[]{ASSIST, LOT});
                continue;
            }
            boolean isuseauxpty = materialInfo.getBoolean("isuseauxpty");
            // Assist is editable only when the material uses auxiliary properties.
            this.getView().setEnable(Boolean.valueOf(isuseauxpty), rowIdx, new String[]{ASSIST});
            DynamicObject warehouse = dataEntity.getDynamicObject(WAREHOUSE);
            // Location is disabled when there is no warehouse or the warehouse does not manage
            // locations; otherwise its enablement is left as it was.
            if (warehouse == null || !warehouse.getBoolean("isopenlocation")) {
                this.getView().setEnable(Boolean.FALSE, rowIdx, new String[]{LOCATION});
            }
            // 按库存组织取物料库存信息，控制批号是否可编辑
            DynamicObject materialInvInfo = MaterialHelper.getMaterialInvInf4Org(materialInfo, "createorg,enablelot",
                    storageorgunit.getLong("id"));
            // Without inventory info for the material in this storage org, assist and lot are both
            // disabled, even when the material uses auxiliary properties.
            if (materialInvInfo == null) {
                this.getView().setEnable(Boolean.FALSE, rowIdx, new String[]{ASSIST, LOT});
                continue;
            }
            // Lot is editable only when the material's inventory info for this org enables lots.
            boolean enablelot = materialInvInfo.getBoolean("enablelot");
            this.getView().setEnable(Boolean.valueOf(enablelot), rowIdx, new String[]{LOT});
        }
    }

    /**
     * 单据复制事件
     */
    @Override
    public void afterCopyData(EventObject e) {
        // A copied bill drops every link to its source business bill, header and rows alike, takes
        // today as business date, and then has its calculation range and sub-entries recomputed.
        super.afterCopyData(e);
        this.getModel().setValue("bizbillid", 0L);
        this.getModel().setValue("bizentityobject", "");
        this.getModel().setValue(BIZDATE, DateUtils.getDayStartTime(new Date()));
        // Recomputes book date and period for the new date and, for standard-cost bills, rebuilds
        // the sub-entries as well.
        bizDateChanged();
        DynamicObjectCollection entryColl = this.getModel().getEntryEntity("entryentity");
        for (int i = 0; i < entryColl.size(); i++) {
            this.getModel().setValue("bizbillentryid", 0L, i);
            this.getModel().setValue("srcbilltype", null, i);
            this.getModel().setValue("srcbizentityobject", "", i);
            this.getModel().setValue("srcbillid", 0L, i);
            this.getModel().setValue("srcbillentryid", 0L, i);
            this.getModel().setValue("srcbillnum", "", i);
            this.getModel().setValue("srcentryseq", 0L, i);
        }
        // 处理核算范围、算法、子分录等赋值,计算金额等
        dealChange();
    }

    private void dealChange() {
        // Refreshes calculation range and account type for all rows, then rebuilds every row's
        // sub-entries against the cost account.
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue(COSTACCOUNT);
        DynamicObject[] bills = new DynamicObject[]{this.getModel().getDataEntity(true)};
        // 处理核算范围
        AccountType4CostAdjustHelper helper = new AccountType4CostAdjustHelper(bills);
        // Must run before handleSubEntry because the sub-entry branch chosen per row depends on
        // the account type this sets.
        helper.handleCalRangeAccType4InitBill();
        handleSubEntry(costAccount);
    }

    /**
     * 设置单据字段的禁用状态(根据物料来判断)
     */
    private void setEnable4Entry(DynamicObject costAccount, boolean calByCostEle, int rowIdx) {
        // A row index of 0 or more applies the rules to that row only; a negative index applies
        // them to every entry row.
        boolean enableStd = costAccount.getBoolean("enablestandardcost");
        if (rowIdx >= 0) {
            setEnable4SingleEntry(calByCostEle, enableStd, rowIdx, this.getModel().getEntryEntity(ENTRY).get(rowIdx));
        } else {
            DynamicObjectCollection entrys = this.getModel().getEntryEntity(ENTRY);
            for (int i = 0; i < entrys.size(); i++) {
                DynamicObject entry = entrys.get(i);
                setEnable4SingleEntry(calByCostEle, enableStd, i, entry);
            }
        }
    }

    /**
     * 设置单个分录的字段禁用
     */
    private void setEnable4SingleEntry(boolean calByCostEle, boolean enableStd, int i, DynamicObject entry) {
        // Sets which cost fields of one row can be edited. By cost element: all price, amount,
        // difference and year cost fields are locked. Otherwise, for a manual row (ispresent
        // false) a standard-cost row locks price and amount and opens difference and year fields,
        // while a non-standard row does the reverse and also locks createtype. For a row brought
        // in by a business bill, a standard-cost row locks the difference and year fields and a
        // non-standard row locks price, amount and year costs, with no field opened.
        String accountType = entry.getString(ACCOUNTTYPE);
        if (calByCostEle) {
            this.getView().setEnable(Boolean.FALSE, i,
                    new String[]{PRICE, AMOUNT, COSTDIFF, YEARINCOST, YEARISSUECOST, YEARINCOSTDIFF, YEARISSUECOSTDIFF});
        } else {
            if (!entry.getBoolean(ISPRESENT)) {
                // isStd combines the account-level standard-cost switch with the row's account
                // type; both handleSubEntry and this method branch on it.
                if (InitCalBillHelper.isStd(enableStd, accountType)) {
                    this.getView().setEnable(Boolean.FALSE, i, new String[]{PRICE, AMOUNT});
                    this.getView().setEnable(Boolean.TRUE, i,
                            new String[]{COSTDIFF, YEARINCOST, YEARINCOSTDIFF, YEARISSUECOST, YEARISSUECOSTDIFF});
                } else {
                    this.getView().setEnable(Boolean.TRUE, i, new String[]{PRICE, AMOUNT, YEARINCOST, YEARISSUECOST});
                    this.getView().setEnable(Boolean.FALSE, i,
                            new String[]{COSTDIFF, YEARINCOSTDIFF, YEARISSUECOSTDIFF, CREATETYPE});
                }
            } else if (InitCalBillHelper.isStd(enableStd, accountType)) {
                this.getView().setEnable(Boolean.FALSE, i,
                        new String[]{COSTDIFF, YEARINCOST, YEARINCOSTDIFF, YEARISSUECOST, YEARISSUECOSTDIFF});
            } else {
                this.getView().setEnable(Boolean.FALSE, i, new String[]{PRICE, AMOUNT, YEARINCOST, YEARISSUECOST});
            }
        }
        // A zero cost difference always locks createtype, whatever branch ran above; for example,
        // after a standard-cost manual row opens its difference fields, createtype stays locked
        // until the difference is non-zero.
        if (entry.getBigDecimal(COSTDIFF).compareTo(BigDecimal.ZERO) == 0) {
            this.getView().setEnable(Boolean.FALSE, i, new String[]{CREATETYPE});
        }
    }


    /**
     * 单据工具栏(itemclick)
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // Dispatches toolbar items: fetching inventory opening balances, reapplying enablement
        // after unsubmit or unaudit, and batch fill of entry rows.
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("bar_getinvbegindata".equals(itemKey)) {
            // 批量获取库存期初数据
            getInvBeginData();
        } else if ("bar_unsubmit".equals(itemKey) || "bar_unaudit".equals(itemKey)) {
            // After unsubmit or unaudit the rows become editable again, so entry and sub-entry
            // rules are reapplied; the standard-cost flag is taken from the first row's account
            // type.
            DynamicObject costaccount = (DynamicObject) this.getModel().getValue(COSTACCOUNT);
            boolean isStd = InitCalBillHelper.isStd(costaccount, (String) this.getModel().getValue(ACCOUNTTYPE, 0));
            boolean calByCostElement = ParamsHelper.getCostElementByCostAccount(costaccount.getLong("id"));
            setEnableEntry(this.getModel().getEntryEntity(ENTRY).size(), calByCostElement);
            setEnable4SubEntry(this.getModel().getEntryEntity(SUBENTRY).size(), isStd, calByCostElement);
        } else if ("batchfill".equals(itemKey)) {
            // 批量填充、粘贴
            new BatchFillEntryHelper().batchFill(this.getView(), ENTRY);
        }
    }

    /**
     * 批量获取库存期初数据
     */
    private void getInvBeginData() {
        // Replaces all entry rows with inventory opening balances. It refuses with a business
        // error when org or cost account is missing, the account has no start period,
        // initialization has ended, a cal_initbill already exists for the account, or the
        // account's accounting system has no owners.
        DynamicObject calOrg = (DynamicObject) this.getModel().getValue("calorg");
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");

        // The combined message is checked first so that a user missing both fields sees a single
        // message naming both.
        if ((calOrg == null) && (costAccount == null)) {
            throw new KDBizException(
                    ResManager.loadKDString("请录入核算组织、成本账簿后再获取库存期初数据。", "InitCalBillEditPlugin_4", "fi-cal-formplugin", new Object[0]));
        }
        if (calOrg == null) {
            throw new KDBizException(
                    ResManager.loadKDString("请录入核算组织后再获取库存期初数据。", "InitCalBillEditPlugin_5", "fi-cal-formplugin", new Object[0]));
        }
        if (costAccount == null) {
            throw new KDBizException(
                    ResManager.loadKDString("请录入成本账簿后再获取库存期初数据。", "InitCalBillEditPlugin_6", "fi-cal-formplugin", new Object[0]));
        }
        long costAccountId = costAccount.getLong("id");
        String costAccName = costAccount.getString("name");
        //启用期间控制
        DynamicObject startPeriod = PeriodHelper.getStartPeriod(costAccountId);
        // The start period's begin date becomes the cut-off date of the inventory query below.
        if (startPeriod == null) {
            String errorMsg = String.format(
                    ResManager.loadKDString("请设置成本账簿【%1$s】的启用期间后再获取库存期初数据", "InitCalBillEditPlugin_7", "fi-cal-formplugin",
                            new Object[0]),
                    costAccName);
            throw new KDBizException(errorMsg);
        }
        // 成本账簿已存在初始化单的话
        QFilter initBillFilter = new QFilter("costAccount", QCP.equals, costAccount.getLong("id"));
        // Any bill already stored for this cost account blocks the fetch, checked after the
        // end-of-initialization test.
        DynamicObjectCollection initBills = QueryServiceHelper.query("cal_initbill", "id",
                new QFilter[]{initBillFilter});

        if (PeriodHelper.isEndInit(costAccountId)) {
            String errorMsg = MessageFormat.format(
                    ResManager.loadKDString("成本账簿【{0}】已结束初始化，不允许新增初始核算单！",
                            "InitCalBillEditPlugin_8", "fi-cal-formplugin", new Object[0]),
                    costAccName);
            throw new KDBizException(errorMsg);
        }
        if (initBills.size() > 0) {
            String errorMsg = MessageFormat.format(
                    ResManager.loadKDString("成本账簿【{0}】已存在初始核算单，不允许从库存批量获取期初数据。",
                            "InitCalBillEditPlugin_9", "fi-cal-formplugin", new Object[0]),
                    costAccName);
            throw new KDBizException(errorMsg);
        }
        // Only stock held by these owners is fetched, so an empty owner list stops the fetch.
        Long[] owners = AccountingSysHelper.getOwners(costAccountId);
        if (owners.length == 0) {
            String errorMsg = MessageFormat.format(
                    ResManager.loadKDString("成本账簿【{0}】的核算体系中未设置记账范围。",
                            "InitCalBillEditPlugin_10", "fi-cal-formplugin", new Object[0]),
                    costAccName);
            throw new KDBizException(errorMsg);
        }
        ScmFetchParam params = new ScmFetchParam();
        Date accBeginDate = startPeriod.getDate("begindate");
        // Inventory balances are read up to the start of the first costing period.
        params.setEnddate(accBeginDate);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(accBeginDate);
        //获取所有库存组织
        params.setStorageOrgIds(OrgHelper.getStorageOrgUnitByCalOrg(calOrg.getLong("id")));
        //核算体系记账范围内的拥有者
        params.setOwners(owners);

        // The query covers every storage org under the calculation org and the owners found above.
        ScmFetchHelper scmFetchHelper = new ScmFetchHelper(params);
        DataSet ScmDs = scmFetchHelper.fetchScmData();
        // With no balances the existing rows are kept and only a tip is shown.
        if (ScmDs.isEmpty()) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("库存期初数据为空。", "InitCalBillEditPlugin_12", "fi-cal-formplugin", new Object[0]));
            return;
        }
        //插入库存期初分录数据
        TableValueSetter tableSetter = new TableValueSetter(new String[0]);
        // One column is added per calDimFields key plus a trailing srcbilltype column, so each row
        // holds size + 1 values.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        //添加分录字段
        for (String string : calDimFields) {
            tableSetter.addField(string, new Object[0]);
        }
        tableSetter.addField("srcbilltype", new Object[0]);
        int size = calDimFields.length;
        // srcbilltype(basedata)来源单据类型
        Object[] values = new Object[size + 1];
        // Bulk row creation runs inside beginInit so that writing these values does not run this
        // plugin's per-field change handlers row by row.
        model.beginInit();
        for (Row row : ScmDs) {
            //库存期初维度值
            for (int i = 0; i < size; i++) {
                // Reads the fetched column at the same position, for example index 0
                // storageorgunit takes estorageorg.
                values[i] = row.get(invDimFields[i]);
            }
            //来源单据类型
            values[size] = initCalBillType;
            tableSetter.addRow(values);
        }
        int rowCount = tableSetter.getCount();
        // Existing rows are deleted only after the data set is known to hold balances, so a failed
        // or empty fetch leaves the bill untouched.
        this.getModel().deleteEntryData(ENTRY);
        //生成分录
        long beginCreateTime = System.currentTimeMillis();
        model.batchCreateNewEntryRow(ENTRY, tableSetter);
        // Every generated row takes the header book date as its stock-in date.
        Date bookdate = model.getDataEntity().getDate("bookdate");
        DynamicObjectCollection entrys = model.getEntityEntity(ENTRY);
        IDGenerator eIdGenerator = new IDGenerator("t_cal_initbillentry");
        for (DynamicObject entry : entrys) {
            entry.set("stockindate", bookdate);
            long entryId = entry.getLong("id");
            // Rows without an id get one from the generator for t_cal_initbillentry, so each row
            // has a key before calculation range and sub-entry processing below.
            if (entryId == 0L) {
                entry.set("id", eIdGenerator.getId());
            }
        }
        logger.info("获取库存期初数据：" + rowCount + "条，生成分录耗时："
                + (System.currentTimeMillis() - beginCreateTime) + "ms");
        // Ends the init block before the helper and handleSubEntry write to the model.
        model.endInit();
        //处理核算范围并生成子分录
        long handleStartTime = System.currentTimeMillis();
        // Same order as dealChange: calculation range and account type first, then sub-entries
        // built from them.
        DynamicObject[] bills = new DynamicObject[]{this.getModel().getDataEntity(true)};
        // 处理核算范围
        AccountType4CostAdjustHelper helper = new AccountType4CostAdjustHelper(bills);
        helper.handleCalRangeAccType4InitBill();
        //设置子分录
        handleSubEntry(costAccount);
        logger.info("处理计价方法耗时：" + (System.currentTimeMillis() - handleStartTime) + "ms");
        // Refreshes the grid once after all rows and sub-entries are set.
        getView().updateView(ENTRY);
    }


    /**
     * 拆分成本
     */
    private void handleSubEntry(DynamicObject costAccount) {
        // Rebuilds every entry row's sub-entries and sets price and amount. Standard-cost rows
        // take their split from the cost info queried in bulk for the bill; other rows get default
        // splits from InitCalBillHelper. Materials without standard cost info are gathered into
        // one error message naming the cost type.
        IDataModel model = this.getModel();
        DynamicObject localCurrency = (DynamicObject) model.getValue(LOCALCURRENCY);
        // Amount rounding needs amtprecision from the local currency, so without it nothing is
        // rebuilt and only a tip is shown.
        if (localCurrency == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("本位币为空", "InitCalBillEditPlugin_0", "fi-cal-formplugin", new Object[0]));
            return;
        }

        DynamicObjectCollection entrys = model.getEntryEntity(ENTRY);
        int entrySize = entrys.size();
        // Keeps at most one id, the first non-zero material found; it serves only as a flag that
        // some row has a material.
        Set<Long> materialSet = new HashSet(1);
        boolean enableStd = costAccount.getBoolean("enablestandardcost");
        Set<Long> stdMaterialSet;
        // Initial capacity only: when the whole account uses standard cost every row's material is
        // collected, so the set is sized by row count.
        if (enableStd) {
            stdMaterialSet = new HashSet(entrySize);
        } else {
            stdMaterialSet = new HashSet(512);
        }
        Set<Long> calDimensionIdSet = new HashSet<>(16);
        for (DynamicObject entry : entrys) {
            long materialId = entry.getLong("material_id");
            if (materialSet.isEmpty() && materialId != 0) {
                materialSet.add(materialId);
            }

            // Rows are collected when the account enables standard cost or the row's account type
            // is standard cost; other rows are skipped here.
            if (!enableStd && !AccountTypeEnum.STANDARDCOST.getValue().equals(entry.getString(ACCOUNTTYPE))) {
                continue;
            }
            stdMaterialSet.add(materialId);
            calDimensionIdSet.add(entry.getLong("caldimension_id"));
        }

        // If no row has a material the method returns before touching any row, so existing
        // sub-entries stay as they are.
        if (materialSet.isEmpty()) {
            return;
        }

        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject[] bills = new DynamicObject[]{dataEntity};
        // Standard cost info for all rows of the bill is fetched in one call; buildSubEntry4Std
        // then picks each row's list from this map.
        Map<String, List<MaterialCostInfo>> costInfoMap = InitCalBillHelper.queryCostInfo(bills);

        Set<Long> assistEffectPriceMatIds = InitCalBillHelper.cacheAssistAffectPriceMatIds(stdMaterialSet);
        Set<Long> hasMatVerCalDimIds = InitCalBillHelper.cacheCalDimSetHasMatVer(calDimensionIdSet);

        StringBuilder errMaterialSb = new StringBuilder();
        StringBuilder errMaterialSb4Mversion = new StringBuilder();

        // Currency decimal places used to round each row's amount.
        int amtprecision = localCurrency.getInt("amtprecision");

        boolean calByCostElement = ParamsHelper.getCostElementByCostAccount(costAccount.getLong("id"));
        // All cost elements are loaded once and passed to every row that splits by element.
        List<Long[]> allElement = CostElementHelper.getAllCostEle4InitBill();

        for (int rowIndex = 0; rowIndex < entrySize; rowIndex++) {
            // Makes this row current so that sub-entry writes by the helpers go to its
            // sub-entries.
            this.getModel().setEntryCurrentRowIndex(ENTRY, rowIndex);
            DynamicObject entry = entrys.get(rowIndex);
            // Old sub-entries are removed before a new split is built, so running this twice does
            // not duplicate rows.
            entry.getDynamicObjectCollection(SUBENTRY).clear();

            // Base quantity is used for the standard-cost amount.
            BigDecimal entryQty = entry.getBigDecimal(BASEQTY);

            // Four branches: not by element with standard cost, not by element without, by element
            // with standard cost, and by element without it; the last clears price and amount
            // first.
            if (!calByCostElement) {
                if (InitCalBillHelper.isStd(enableStd, entry.getString(ACCOUNTTYPE))) {
                    this.buildSubEntry4Std(model, costInfoMap, assistEffectPriceMatIds, hasMatVerCalDimIds, errMaterialSb, amtprecision, 0, allElement,
                            entry, entryQty, false, costAccount, errMaterialSb4Mversion);

                } else {
                    InitCalBillHelper.buildSubEntry4NotStdNotbyEle(entry, this.getModel(), costAccount);
                }
            } else if (InitCalBillHelper.isStd(enableStd, entry.getString(ACCOUNTTYPE))) {
                this.buildSubEntry4Std(model, costInfoMap, assistEffectPriceMatIds, hasMatVerCalDimIds, errMaterialSb, amtprecision, 0, allElement,
                        entry, entryQty, true, costAccount, errMaterialSb4Mversion);

                // Sub-entry indexes here count within the current row's sub-entries; sub price
                // stays read-only when the whole account enables standard cost, and sub amount for
                // every standard-cost row.
                if (enableStd) {
                    DynamicObjectCollection subEntryColl = entry.getDynamicObjectCollection("subentryentity");
                    for (int i = 0; i < subEntryColl.getRowCount(); i++) {
                        this.getView().setEnable(Boolean.FALSE, i, new String[]{SUBPRICE});
                    }
                }

                DynamicObjectCollection subEntryColl = entry.getDynamicObjectCollection("subentryentity");
                for (int i = 0; i < subEntryColl.getRowCount(); i++) {
                    this.getView().setEnable(Boolean.FALSE, i, new String[]{SUBAMOUNT});
                }
            } else {
                // Non-standard rows split by element show no price or amount on the entry, since
                // the values come from the sub-entries.
                this.getModel().setValue(PRICE, null, rowIndex);
                this.getModel().setValue(AMOUNT, null, rowIndex);
                InitCalBillHelper.buildSubEntry4CalbyEle(entry, this.getModel(), allElement);
            }
        }

        // Builds the missing-cost message only when at least one material without version
        // management lacked cost info.
        if (errMaterialSb.length() > 0) {
            Map<Long, SynBillErrInfo> errMap = new HashMap<>(16);
            // Finds the cost type by org and book date; errors are collected into errMap keyed by
            // business bill id and the first one is shown instead of the material list.
            Set<Long> costTypeIdSet = CostTypeHelper.getCostTypeByOrgAndBookDate(bills,
                    new String[]{"auditdate", "costaccount", "calorg", "storageorgunit", "accounttype", "bookdate"},
                    errMap, 1);
            if (errMap.size() > 0) {
                this.getView().showTipNotification(errMap.get(bills[0].getLong("bizbillid")).getErrorMsg());
                return;
            }
            long costtypeId = 0;
            if (costTypeIdSet != null && costTypeIdSet.size() > 0) {
                // The first cost type in the set names the message; with none, id 0 is looked up.
                costtypeId = (long) costTypeIdSet.iterator().next();
            }
            DynamicObject costtype = BusinessDataServiceHelper
                    .loadSingle(Long.valueOf(costtypeId), "cad_costtype", "name");
            String costtypeName = null;
            if (costtype != null) {
                costtypeName = costtype.getString("name");
            }

            String errMsg = errMaterialSb.toString();
            // Fills in the bracketed material names and the cost type name, for example names A
            // and B with type X give materials 【A】【B】 and cost type X.
            String content = String.format(ResManager.loadKDString("物料%1$s，没有维护成本类型为【%2$s】的物料成本信息",
                    "InitCalBillEditPlugin_23", "fi-cal-formplugin", new Object[0]), errMsg, costtypeName);
            errMsg = content;

            // Materials with version management are named in a separate sentence, since the fetch
            // does not read material versions and their quantity and cost must be checked by hand.
            if (errMaterialSb4Mversion.length() > 0) {
                String errMsg4Mversion = errMaterialSb4Mversion.toString();
                String msg = String.format(ResManager.loadKDString("%1$s。物料%2$s，已启用版本管理，"
                                + "目前获取库存期初不支持获取物料版本，请确认数量和物料成本信息是否正确。",
                        "InitCalBillEditPlugin_24", "fi-cal-formplugin", new Object[0]), errMsg, errMsg4Mversion);
                errMsg = msg;
            }

            this.getView().showErrorNotification(errMsg);
        }
    }

    /**
     * 按标准成本生成子分录并计算单价、金额；没有成本信息时记录物料名称
     */
    private void buildSubEntry4Std(IDataModel model,
                                   Map<String, List<MaterialCostInfo>> costInfoMap, Set<Long> assistEffectPriceMatIds,
                                   Set<Long> hasMatVerCalDimIds, StringBuilder errMaterialSb,
                                   int amtprecision, long costtypeId, List<Long[]> allElement, DynamicObject entry, BigDecimal entryQty,
                                   boolean calByEle, DynamicObject costAccount, StringBuilder errMaterialSb4Mversion) {

        // Sets one standard-cost row's price and amount from its cost info. Without cost info it
        // sets price and amount to zero and records the material name, under versioned or
        // unversioned materials. Otherwise the helper builds the sub-entries and returns the unit
        // price.
        List<MaterialCostInfo> costInfoColl = InitCalBillHelper.getStdCostInfFromMap(costInfoMap, entry);
        if ((costInfoColl == null) || (costInfoColl.isEmpty())) {
            entry.set(PRICE, BigDecimal.ZERO);
            entry.set(AMOUNT, BigDecimal.ZERO);
            DynamicObject material = entry.getDynamicObject(MATERIAL);

            // Material version management decides which of the two message lists gets the name.
            boolean enablematerialversion = material.getBoolean("isenablematerialversion");
            if (enablematerialversion) {
                errMaterialSb4Mversion.append("【").append(material.getString("name")).append("】");
            } else {
                errMaterialSb.append("【").append(material.getString("name")).append("】");
            }
            return;
        }
        BigDecimal price;
        // Split by cost element or not; either helper returns the unit price it builds from
        // costInfoColl.
        if (calByEle) {
            price = InitCalBillHelper.buildSubEntry4StdCalbyEle(entry, model, costInfoColl, allElement);
        } else {
            price = InitCalBillHelper.buildSubEntry4StdNotCalbyEle(entry, model, costInfoColl, costAccount);
        }

        entry.set(PRICE, price);
        // The amount is written only for a non-zero quantity and is rounded HALF_UP to currency
        // precision; for example price 12.345, quantity 3 and precision 2 give 37.035, rounded to
        // 37.04.
        if (entryQty.compareTo(BigDecimal.ZERO) != 0) {
            entry.set(AMOUNT, price.multiply(entryQty).setScale(amtprecision, RoundingMode.HALF_UP));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Routes each changed field to its handler, using the row index of the first change in the
        // change set.
        String key = e.getProperty().getName();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        if (COSTACCOUNT.equals(key)) {
            costAccountChanged(e);
        } else if (BIZDATE.equals(key)) {
            bizDateChanged();
        } else if (MATERIAL.equals(key)) {
            materialChanged(rowIndex);
        } else if (STORAGEORGUNIT.equals(key)) {
            storageorgunitChanged(rowIndex);
        } else if (WAREHOUSE.equals(key)) {
            warehouseChanged(rowIndex);
        } else if (LOCATION.equals(key)) {
            locationChanged(rowIndex);
        } else if (PRICE.equals(key)) {
            priceOrQtyChanged(rowIndex);
        } else if (BASEQTY.equals(key)) {
            baseQtyChanged(rowIndex);
        } else if (AMOUNT.equals(key)) {
            amountChanged(rowIndex);
        } else if (ACCOUNTTYPE.equals(key)) {
            acctypeChanged(rowIndex, e);
        } else if (OWNER.equals(key)) {
            ownerChanged(rowIndex);
        } else if (YEARINQTY.equals(key) || YEARISSUEQTY.equals(key)) {
            yearQtyChanged(rowIndex, key);
        } else if (SUBCOSTDIFF.equals(key)) {
            subCostOrDiffChanged(rowIndex, e, COSTDIFF);
        } else if (SUBYEARINCOSTDIFF.equals(key)) {
            subCostOrDiffChanged(rowIndex, e, YEARINCOSTDIFF);
        } else if (SUBYEARISSUECOSTDIFF.equals(key)) {
            subCostOrDiffChanged(rowIndex, e, YEARISSUECOSTDIFF);
        } else if (SUBYEARINCOST.equals(key)) {
            subCostOrDiffChanged(rowIndex, e, YEARINCOST);
        } else if (SUBYEARISSUECOST.equals(key)) {
            subCostOrDiffChanged(rowIndex, e, YEARISSUECOST);
        } else if (SUBPRICE.equals(key)) {
            subPriceChanged(rowIndex);
        } else if (SUBAMOUNT.equals(key)) {
            subAmountChanged(rowIndex);
        } else if (COSTDIFF.equals(key)) {
            costdiffChanged(rowIndex);
        } else if (ASSIST.equals(key)) {
            assistChanged(rowIndex, e);
        } else if (MVERSION.equals(key)) {
            mversionChanged(rowIndex, e);
        } else if (ISPRESENT.equals(key)) {
            ispresentChanged(rowIndex);
        } else if(TRACKNUMBER.equals(key)){
            tracknumberChanged(rowIndex,e);
        } else if(CONFIGUREDCODE.equals(key)){
            configuredcodeChanged(rowIndex,e);
        }
    }

    private void mversionChanged(int rowIndex, PropertyChangedArgs e) {
        // A material version change matters only when the row's calculation dimension includes
        // material version and a material is chosen; only then is the standard cost re-fetched.
        DynamicObject caldimension = (DynamicObject) this.getModel().getValue(CALDIMENSION, rowIndex);
        if (caldimension == null) {
            return;
        }
        long caldimensionId = caldimension.getLong("id");
        DynamicObject materialInfo = (DynamicObject) this.getModel().getValue(MATERIAL, rowIndex);
        if (!InitCalBillHelper.calDimSetHasMatVer(caldimensionId) || materialInfo == null) {
            return;
        }
        affectCostFieldChanged(rowIndex, materialInfo);
    }

    private void assistChanged(int rowIndex, PropertyChangedArgs e) {
        // Re-fetches standard cost after an assist change. Reselecting the same assist id does
        // nothing, while a change to or from empty always triggers a rebuild.
        DynamicObject materialInfo = (DynamicObject) this.getModel().getValue(MATERIAL, rowIndex);
        if (materialInfo == null) {
            return;
        }
        ChangeData assistData = e.getChangeSet()[0];
        DynamicObject oldAssist = (DynamicObject) assistData.getOldValue();
        DynamicObject newAssist = (DynamicObject) assistData.getNewValue();
        if ((oldAssist != null) && (newAssist != null) && (oldAssist.getLong("id") == newAssist.getLong("id"))) {
            return;
        }
        affectCostFieldChanged(rowIndex, materialInfo);
    }

    //跟踪号发生变化
    private void tracknumberChanged(int rowIndex, PropertyChangedArgs e) {
        // Same rule as assistChanged, for the track number: only a real change of id with a
        // material present triggers the rebuild.
        DynamicObject materialInfo = (DynamicObject) this.getModel().getValue(MATERIAL, rowIndex);
        if (materialInfo == null) {
            return;
        }
        ChangeData tracknumberData = e.getChangeSet()[0];
        DynamicObject oldtracknumber = (DynamicObject) tracknumberData.getOldValue();
        DynamicObject newtracknumber = (DynamicObject) tracknumberData.getNewValue();
        if ((oldtracknumber != null) && (newtracknumber != null) && (oldtracknumber.getLong("id") == newtracknumber.getLong("id"))) {
            return;
        }
        affectCostFieldChanged(rowIndex, materialInfo);
    }

    //配置属性发生变化
    private void configuredcodeChanged(int rowIndex, PropertyChangedArgs e) {
        // Same rule for the configured code; materialChanged clears this field when the material
        // changes.
        DynamicObject materialInfo = (DynamicObject) this.getModel().getValue(MATERIAL, rowIndex);
        if (materialInfo == null) {
            return;
        }
        ChangeData configuredcodeData = e.getChangeSet()[0];
        DynamicObject oldconfiguredcode = (DynamicObject) configuredcodeData.getOldValue();
        DynamicObject newconfiguredcode = (DynamicObject) configuredcodeData.getNewValue();
        if ((oldconfiguredcode != null) && (newconfiguredcode != null) && (oldconfiguredcode.getLong("id") == newconfiguredcode.getLong("id"))) {
            return;
        }
        affectCostFieldChanged(rowIndex, materialInfo);
    }
    /**
     * 影响标准成本取数的字段变更时，标准成本行清零数量金额，重新赋值“单位成本”和“子分录”
     */
    private void affectCostFieldChanged(int rowIndex, DynamicObject materialInfo) {
        // Only standard-cost rows react. The row's quantity, amount and difference are cleared,
        // the sub-entries and price are rebuilt from the new cost info, and createtype is cleared
        // and locked because the difference is now zero.
        DynamicObject costAcc = (DynamicObject) this.getModel().getValue(COSTACCOUNT);
        if (costAcc == null) {
            return;
        }
        String accType = (String) this.getModel().getValue(ACCOUNTTYPE, rowIndex);
        if (costAcc == null) {
            return;
        }
        boolean enableStd = costAcc.getBoolean("enablestandardcost");
        // isStd is true when the account enables standard cost or the row's account type is
        // standard cost; other rows keep their values.
        boolean isStd = InitCalBillHelper.isStd(enableStd, accType);
        if (!isStd) {
            return;
        }
        clearFieldAndSetPrice(rowIndex);
        boolean calByCostElement = ParamsHelper.getCostElementByCostAccount(costAcc.getLong("id"));
        BigDecimal price = buildSubEntry(rowIndex, materialInfo, accType, calByCostElement);
        // buildSubEntry returns null when no cost info is found, so the price becomes empty in
        // that case.
        this.getModel().setValue(PRICE, price, rowIndex);
        this.getView().updateView(PRICE, rowIndex);

        this.getModel().setValue(CREATETYPE, null, rowIndex);
        this.getView().setEnable(false, rowIndex, new String[]{CREATETYPE});
        // Sub-entry rules are applied with isStd true, since only standard-cost rows reach this
        // point.
        setEnable4SubEntry(this.getModel().getEntryRowCount(SUBENTRY), true, calByCostElement);
        this.getView().updateView(SUBENTRY);
    }

    /**
     * 差异改变
     */
    private void costdiffChanged(int rowIndex) {
        // 如果为基于核算要素，则该字段不可编辑
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue(COSTACCOUNT);
        // By cost element, the entry difference is derived from the sub-entries, so an edit here
        // does nothing.
        boolean calByCostElement = ParamsHelper.getCostElementByCostAccount(costAccount.getLong("id"));
        if (calByCostElement) {
            return;
        }
        DynamicObject entry = this.getModel().getEntryEntity(ENTRY).get(rowIndex);
        BigDecimal costDiff = entry.getBigDecimal(COSTDIFF);
        // A zero difference empties and locks createtype and leaves the sub-entries untouched.
        if (costDiff.compareTo(BigDecimal.ZERO) == 0) {
            this.getModel().setValue(CREATETYPE, null, rowIndex);
            this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{CREATETYPE});
            return;
        }
        this.getView().setEnable(Boolean.TRUE, rowIndex, new String[]{CREATETYPE});
        // Every sub-entry receives the full entry difference, not a share; for example a
        // difference of 100 over three sub-rows sets each sub_costdiff to 100.
        DynamicObjectCollection subEntry = entry.getDynamicObjectCollection(SUBENTRY);
        // Writes go straight to the data objects inside beginInit, so the sub-entry difference
        // handler does not add the change back into the entry.
        this.getModel().beginInit();
        for (DynamicObject sub : subEntry) {
            sub.set(SUBCOSTDIFF, costDiff);
        }
        this.getModel().endInit();
    }

    private void subPriceChanged(int rowIndex) {
        // Recomputes after a sub-entry price edit. With zero quantity the entry price becomes the
        // sum of all sub prices. Otherwise the sub amount becomes price times quantity at currency
        // precision, the change in it is added to the entry amount, and the entry price is that
        // amount over the quantity.
        int entryIdx = this.getModel().getEntryCurrentRowIndex(ENTRY);
        DynamicObject subEntry = this.getModel().getEntryEntity(SUBENTRY).get(rowIndex);
        BigDecimal subQty = subEntry.getBigDecimal(SUBQTY);
        // The sub quantity equals the entry base quantity, since baseQtyChanged copies it down, so
        // a zero here means the row has no quantity.
        if (subQty.compareTo(BigDecimal.ZERO) == 0) {
            BigDecimal price = BigDecimal.ZERO;
            for (DynamicObject entry : this.getModel().getEntryEntity(SUBENTRY)) {
                price = price.add(entry.getBigDecimal(SUBPRICE));
            }
            this.getModel().beginInit();
            DynamicObject entry = (DynamicObject) subEntry.getParent();
            entry.set(PRICE, price);
            this.getModel().endInit();
            this.getView().updateView(PRICE, entryIdx);
            return;
        }
        BigDecimal subPrice = (BigDecimal) this.getModel().getValue(SUBPRICE, rowIndex);
        BigDecimal oldSubAmount = subEntry.getBigDecimal(SUBAMOUNT);
        DynamicObject localCurrency = (DynamicObject) this.getModel().getValue(LOCALCURRENCY);
        int amtPrecision = localCurrency.getInt("amtprecision");
        BigDecimal newSubAmount = subPrice.multiply(subQty).setScale(amtPrecision, RoundingMode.HALF_UP);
        subEntry.set(SUBAMOUNT, newSubAmount);
        // Only the difference is applied, so other sub-rows' shares of the entry amount stay in
        // place; for example quantity 10, old sub amount 50 and new sub price 6 give 60, so an
        // entry amount of 200 becomes 210 and the price 21.
        BigDecimal subAmountDiff = newSubAmount.subtract(oldSubAmount);
        DynamicObject entry = (DynamicObject) subEntry.getParent();
        BigDecimal newEntryAmount = entry.getBigDecimal(AMOUNT).add(subAmountDiff);
        entry.set(AMOUNT, newEntryAmount);

        // The entry price keeps 10 decimals, rounded HALF_UP.
        BigDecimal newEntryPrice = newEntryAmount.divide(subQty, 10, RoundingMode.HALF_UP);
        entry.set(PRICE, newEntryPrice);
        this.getView().updateView(SUBAMOUNT, rowIndex);
        this.getView().updateView(PRICE, entryIdx);
        this.getView().updateView(AMOUNT, entryIdx);
    }

    private void subAmountChanged(int rowIndex) {
        // Recomputes after a sub-entry amount edit: the sub price becomes amount over quantity, or
        // zero for zero quantity, and the entry amount and price are corrected to match.
        int entryIdx = this.getModel().getEntryCurrentRowIndex(ENTRY);
        DynamicObject subEntry = this.getModel().getEntryEntity(SUBENTRY).get(rowIndex);
        BigDecimal subQty = subEntry.getBigDecimal(SUBQTY);
        BigDecimal subAmount = (BigDecimal) this.getModel().getValue(SUBAMOUNT, rowIndex);
        // The rounding-mode argument 4 is BigDecimal's legacy HALF_UP constant, so the price keeps
        // 10 decimals rounded half up.
        BigDecimal subPrice = BigDecimal.ZERO.compareTo(subQty) == 0 ? BigDecimal.ZERO
                : subAmount.divide(subQty, 10, 4);
        BigDecimal oldPrice = subEntry.getBigDecimal(SUBPRICE);
        // The sub price is written inside beginInit so that subPriceChanged does not run on it.
        this.getModel().beginInit();
        subEntry.set(SUBPRICE, subPrice);
        this.getModel().endInit();
        this.getView().updateView(SUBPRICE, rowIndex);
        // With zero quantity, entry price and amount become plain sums of the sub prices and sub
        // amounts.
        if (subQty.compareTo(BigDecimal.ZERO) == 0) {
            BigDecimal price = BigDecimal.ZERO;
            for (DynamicObject entry : this.getModel().getEntryEntity(SUBENTRY)) {
                price = price.add(entry.getBigDecimal(SUBPRICE));
            }
            BigDecimal amount = BigDecimal.ZERO;
            for (DynamicObject entry : this.getModel().getEntryEntity(SUBENTRY)) {
                amount = amount.add(entry.getBigDecimal(SUBAMOUNT));
            }
            this.getModel().beginInit();
            DynamicObject entry = (DynamicObject) subEntry.getParent();
            entry.set(PRICE, price);
            entry.set(AMOUNT, amount);
            this.getModel().endInit();
            this.getView().updateView(PRICE, entryIdx);
            this.getView().updateView(AMOUNT, entryIdx);
            return;
        }
        BigDecimal curSubAmount = (BigDecimal) this.getModel().getValue(SUBAMOUNT, rowIndex);
        DynamicObject localCurrency = (DynamicObject) this.getModel().getValue(LOCALCURRENCY);
        int amtPrecision = localCurrency.getInt("amtprecision");
        // The new amount is already stored, so the old one is rebuilt from the old price times
        // quantity; for example quantity 4 and old price 2.5 give 10.00, a new amount of 14 adds
        // 4, so an entry amount of 40 becomes 44 and the price 11.
        BigDecimal oldSubAmount = oldPrice.multiply(subQty).setScale(amtPrecision, RoundingMode.HALF_UP);
        BigDecimal subAmountDiff = curSubAmount.subtract(oldSubAmount);
        DynamicObject entry = (DynamicObject) subEntry.getParent();
        BigDecimal newEntryAmount = entry.getBigDecimal(AMOUNT).add(subAmountDiff);
        entry.set(AMOUNT, newEntryAmount);

        BigDecimal newEntryPrice = newEntryAmount.divide(subQty, 10, RoundingMode.HALF_UP);
        entry.set(PRICE, newEntryPrice);
        this.getView().updateView(PRICE, entryIdx);
        this.getView().updateView(AMOUNT, entryIdx);
    }

    /**
     * 子分录单位成本、差异变更
     */
    private void subCostOrDiffChanged(int rowIndex, PropertyChangedArgs e, String key) {
        // Adds the change of a sub-entry difference or year cost to the matching field of the
        // parent entry row, then sets createtype and sub-entry enablement.
        DynamicObject subEntry = this.getModel().getEntryEntity(SUBENTRY).get(rowIndex);
        ChangeData[] valueSet = e.getChangeSet();
        BigDecimal newValue = DecimalHelper.getNotNullDecimal((BigDecimal) valueSet[0].getNewValue());
        // Null old or new values count as zero, so clearing a value subtracts it in full.
        BigDecimal oldValue = DecimalHelper.getNotNullDecimal((BigDecimal) valueSet[0].getOldValue());
        BigDecimal diff = newValue.subtract(oldValue);
        DynamicObject entry = (DynamicObject) subEntry.getParent();
        BigDecimal entryValue = entry.getBigDecimal(key);
        // For example, old 5 and new 8 give a change of 3, so an entry value of 20 becomes 23.
        entry.set(key, entryValue.add(diff));
        // seq is 1-based, so the grid row index is seq - 1.
        int entryIdx = entry.getInt("seq") - 1;
        this.getView().updateView(key, entryIdx);
        DynamicObjectCollection subEntrys = this.getModel().getEntryEntity(SUBENTRY);
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue(COSTACCOUNT);
        boolean calByCostElement = ParamsHelper.getCostElementByCostAccount(costAccount.getLong("id"));
        boolean isStd = InitCalBillHelper.isStd(costAccount, entry.getString(ACCOUNTTYPE));
        // For cost differences (passed as COSTDIFF), createtype is editable while any sub-row has
        // a non-zero difference and is emptied and locked once all are zero.
        if (SUBCOSTDIFF.equals(key) || COSTDIFF.equals(key)) {
            boolean createTypeEnable = false;
            for (DynamicObject subEnt : subEntrys) {
                BigDecimal subcostDiff = subEnt.getBigDecimal(SUBCOSTDIFF);
                if (subcostDiff.compareTo(BigDecimal.ZERO) != 0) {
                    createTypeEnable = true;
                    break;
                }
            }
            if (createTypeEnable) {
                this.getView().setEnable(Boolean.TRUE, entryIdx, new String[]{CREATETYPE});
            } else {
                this.getModel().setValue(CREATETYPE, null, entryIdx);
                this.getView().setEnable(Boolean.FALSE, entryIdx, new String[]{CREATETYPE});
            }
        }
        setEnable4SubEntry(subEntrys.size(), isStd, calByCostElement);
    }

    /**
     * 本年收入/发出数量变更，下面子分录随之变更
     */
    private void yearQtyChanged(int rowIndex, String key) {
        // Copies the entry's changed year in or issue quantity into the sub-entry field of the
        // same name with the "sub_" prefix; rows without sub-entries are left alone.
        DynamicObject entry = this.getModel().getEntryEntity(ENTRY).get(rowIndex);
        DynamicObjectCollection subEntryColl = entry.getDynamicObjectCollection(SUBENTRY);
        if ((subEntryColl == null) || (subEntryColl.isEmpty())) {
            return;
        }
        Object yearFieldValue = entry.getBigDecimal(key);
        for (DynamicObject subEntry : subEntryColl) {
            subEntry.set("sub_" + key, yearFieldValue);
        }
        this.getView().updateView(SUBENTRY);
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue(COSTACCOUNT);
        boolean calByCostElement = ParamsHelper.getCostElementByCostAccount(costAccount.getLong("id"));
        boolean isStd = InitCalBillHelper.isStd(costAccount, entry.getString(ACCOUNTTYPE));
        setEnable4SubEntry(subEntryColl.size(), isStd, calByCostElement);
    }

    /**
     * 拥有者变更
     */
    private void ownerChanged(int rowIndex) {
        // Owner can be part of the divide basis, so the calculation range and account type are
        // worked out again.
        setAccountType(rowIndex);
    }

    private void acctypeChanged(int rowIndex, PropertyChangedArgs e) {
        // Reacts to a changed account type only when the account does not enable standard cost and
        // a material is chosen. A switch into or out of standard cost rebuilds the sub-entries;
        // other switches only reset enablement.
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue(COSTACCOUNT);
        DynamicObject material = (DynamicObject) this.getModel().getValue(MATERIAL, rowIndex);
        if ((costAccount == null) || (material == null)) {
            return;
        }

        boolean enableStd = costAccount.getBoolean("enablestandardcost");
        // With standard cost enabled on the account every row is treated as standard cost, so the
        // row's account type does not change the pricing.
        if (enableStd) {
            return;
        }

        ChangeData[] changeSet = e.getChangeSet();
        boolean calByCostElement = ParamsHelper.getCostElementByCostAccount(costAccount.getLong("id"));
        // 新旧算法涉及标准成本时重新生成子分录,否则直接设置该行是否可编辑
        if (AccountTypeEnum.STANDARDCOST.getValue().equals(changeSet[0].getOldValue())
                || AccountTypeEnum.STANDARDCOST.getValue().equals(changeSet[0].getNewValue())) {
            String accType = (String) this.getModel().getValue(ACCOUNTTYPE, rowIndex);
            BigDecimal price = buildSubEntry(rowIndex, material, accType, calByCostElement);

            DynamicObjectCollection subEntrys = this.getModel().getEntryEntity(ENTRY).get(rowIndex)
                    .getDynamicObjectCollection(SUBENTRY);

            // Leaving standard cost empties price, amount and all difference fields, since they
            // came from the standard cost; entering it sets the price built from cost info.
            if (!AccountTypeEnum.STANDARDCOST.getValue().equals(accType)) {// 不是标准成本,特殊处理价格为null
                this.getModel().setValue(PRICE, null, rowIndex);
                this.getModel().setValue(AMOUNT, null, rowIndex);
                this.getModel().setValue(COSTDIFF, null, rowIndex);
                this.getModel().setValue(YEARINCOSTDIFF, null, rowIndex);
                this.getModel().setValue(YEARISSUECOSTDIFF, null, rowIndex);
            } else {
                this.getModel().setValue(PRICE, price, rowIndex);
                this.getView().updateView(PRICE, rowIndex);
            }
            this.getView().updateView(SUBENTRY);

            setEnable4Entry(costAccount, calByCostElement, rowIndex);
            setEnable4SubEntry(subEntrys.size(), InitCalBillHelper.isStd(enableStd, accType), calByCostElement);
        } else {
            setEnable4Entry(costAccount, calByCostElement, rowIndex);
        }
    }

    /**
     * A quantity edit first recomputes the entry amount, then copies the quantity into every
     * sub-entry and recomputes each sub price or sub amount.
     */
    private void baseQtyChanged(int rowIndex) {
        // 金额 = 单位成本*数量
        priceOrQtyChanged(rowIndex);

        BigDecimal baseQty = (BigDecimal) this.getModel().getValue(BASEQTY, rowIndex);
        DynamicObjectCollection subEntryColl = this.getModel().getEntryEntity(ENTRY).get(rowIndex)
                .getDynamicObjectCollection(SUBENTRY);
        if ((subEntryColl == null) || (subEntryColl.isEmpty())) {
            return;
        }

        DynamicObject localCurrency = (DynamicObject) this.getModel().getValue(LOCALCURRENCY);
        for (DynamicObject subEntry : subEntryColl) {
            subEntry.set(SUBQTY, baseQty);// 子分录的数量
            BigDecimal subEntryPrice = subEntry.getBigDecimal(SUBPRICE);
            // A sub-row with zero price but a non-zero amount keeps its amount and derives its
            // price, for example amount 30 and quantity 4 give 7.5; a priced sub-row keeps its
            // price and recomputes its amount.
            if (BigDecimal.ZERO.compareTo(subEntryPrice) == 0) {
                BigDecimal sub_amount = subEntry.getBigDecimal(SUBAMOUNT);
                if (BigDecimal.ZERO.compareTo(sub_amount) != 0 && BigDecimal.ZERO.compareTo(baseQty) != 0) {
                    subEntry.set(SUBPRICE, sub_amount.divide(baseQty, 10, 4));
                }
            } else {
                subEntry.set(SUBAMOUNT, subEntryPrice.multiply(baseQty).setScale(localCurrency.getInt("amtprecision"),
                        RoundingMode.HALF_UP));
            }
        }

        this.getView().updateView(SUBENTRY);
        DynamicObject costaccount = (DynamicObject) this.getModel().getValue(COSTACCOUNT);
        boolean isStd = InitCalBillHelper.isStd(costaccount,
                (String) this.getModel().getValue(ACCOUNTTYPE, rowIndex));
        boolean calByCostElement = ParamsHelper.getCostElementByCostAccount(costaccount.getLong("id"));

        // By cost element, the entry amount is replaced by the sum of the sub amounts at currency
        // precision.
        if (calByCostElement) {
            BigDecimal amount = BigDecimal.ZERO;
            for (DynamicObject subEntry : subEntryColl) {
                amount = amount.add(subEntry.getBigDecimal(SUBAMOUNT));
            }
            amount = amount.setScale(localCurrency.getInt("amtprecision"), RoundingMode.HALF_UP);
            this.getModel().beginInit();
            this.getModel().setValue(AMOUNT, amount, rowIndex);
            this.getModel().endInit();
            this.getView().updateView(AMOUNT, rowIndex);
        }

        setEnable4SubEntry(subEntryColl.size(), isStd, calByCostElement);
    }

    private void priceOrQtyChanged(int rowIndex) {
        // Sets amount to price times quantity rounded HALF_UP to currency precision, for example
        // 3.333 times 3 at precision 2 gives 9.999, rounded to 10.00; by cost element the amount
        // is then replaced by the sub-entry total.
        BigDecimal pagePrice = (BigDecimal) this.getModel().getValue(PRICE, rowIndex);
        BigDecimal baseQty = (BigDecimal) this.getModel().getValue(BASEQTY, rowIndex);
        DynamicObject localCurrency = (DynamicObject) this.getModel().getValue(LOCALCURRENCY);
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue(COSTACCOUNT);

        if (localCurrency == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("本位币为空", "InitCalBillEditPlugin_0", "fi-cal-formplugin", new Object[0]));
            return;
        }

        BigDecimal amount = pagePrice.multiply(baseQty).setScale(localCurrency.getInt("amtprecision"), RoundingMode.HALF_UP);
        // The amount is written inside beginInit so that amountChanged does not recompute the
        // price from it.
        this.getModel().beginInit();
        this.getModel().setValue(AMOUNT, amount, rowIndex);
        this.getView().updateView(AMOUNT, rowIndex);
        this.getModel().endInit();
        boolean calByCostElement = ParamsHelper.getCostElementByCostAccount(costAccount.getLong("id"));
        if (calByCostElement) {// 按核算要素时，金额取子分录金额合计
            DynamicObjectCollection subEntryColl = this.getModel().getEntryEntity(ENTRY).get(rowIndex)
                    .getDynamicObjectCollection(SUBENTRY);
            amount = BigDecimal.ZERO;
            for (DynamicObject subEntry : subEntryColl) {
                amount = amount.add(subEntry.getBigDecimal(SUBAMOUNT));
            }
            amount = amount.setScale(localCurrency.getInt("amtprecision"), RoundingMode.HALF_UP);
            this.getModel().beginInit();
            this.getModel().setValue(AMOUNT, amount, rowIndex);
            this.getModel().endInit();
            this.getView().updateView(AMOUNT, rowIndex);
        }
    }

    private void amountChanged(int rowIndex) { // 金额变动,单价变动
        // Derives the price from the amount when both amount and quantity are non-zero, for
        // example 100 over 3 gives 33.3333333333; a zero amount empties the price, and a zero
        // quantity with a non-zero amount leaves the price as it was.
        BigDecimal amount = (BigDecimal) this.getModel().getValue(AMOUNT, rowIndex);
        BigDecimal baseQty = (BigDecimal) this.getModel().getValue(BASEQTY, rowIndex);
        if ((amount.compareTo(BigDecimal.ZERO) != 0) && (baseQty.compareTo(BigDecimal.ZERO) != 0)) {
            BigDecimal price = amount.divide(baseQty, 10, RoundingMode.HALF_UP);
            this.getModel().beginInit();
            this.getModel().setValue(PRICE, price, rowIndex);
            this.getView().updateView(PRICE, rowIndex);
            this.getModel().endInit();
        } else if (amount.compareTo(BigDecimal.ZERO) == 0) {
            this.getModel().beginInit();
            this.getModel().setValue(PRICE, null, rowIndex);
            this.getView().updateView(PRICE, rowIndex);
            this.getModel().endInit();
        }
    }

    private void locationChanged(int rowIndex) {
        // Location can be part of the divide basis, so the calculation range and account type are
        // recomputed.
        setAccountType(rowIndex);
    }

    private void storageorgunitChanged(int rowIndex) {
        // A new storage org empties material, warehouse and location; these writes run outside
        // beginInit.
        this.getModel().setValue(MATERIAL, null, rowIndex);
        this.getModel().setValue(WAREHOUSE, null, rowIndex);
        this.getModel().setValue(LOCATION, null, rowIndex);
    }

    private void warehouseChanged(int rowIndex) {
        // A new warehouse empties location, recomputes the range, and then sets whether location
        // can be edited for it.
        this.getModel().setValue(LOCATION, null, rowIndex);
        setAccountType(rowIndex);
        setLocation(rowIndex);
    }

    private void setLocation(int rowIndex) {
        // Uses the warehouse's location ids: when there are none, a warehouse with location
        // management gets a tip to configure locations, otherwise location is disabled; when
        // locations exist, location is enabled.
        DynamicObject warehouse = (DynamicObject) this.getModel().getValue(WAREHOUSE, rowIndex);
        if (warehouse == null) {
            return;
        }
        List<Long> ids = SCMHelper.getAllLocationIDs(warehouse);
        if (ids.isEmpty()) {
            if (warehouse.getBoolean("isopenlocation")) {
                this.getView()
                        .showTipNotification(ResManager
                                .loadKDString(MessageFormat.format("分录第【{0}】行仓库已启用仓位管理，但未找到仓位，请先配置仓位。",
                                        rowIndex + 1), "InitCalBillEditPlugin_1", "fi-cal-formplugin",
                                        new Object[0]));
            } else {
                this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{LOCATION});
            }
        } else {
            this.getView().setEnable(Boolean.TRUE, rowIndex, new String[]{LOCATION});
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Routes each picker to its filter or check by field key; the row index is the picker's
        // entry row.
        String key = e.getProperty().getName();
        int rowIndex = e.getRow();
        if (STORAGEORGUNIT.equals(key)) {
            beforeF7Select4Storageorg(e);
        } else if (COSTACCOUNT.equals(key)) {
            beforeF7Select4CostAccount(e);
        } else if (OWNER.equals(key)) {
            beforeF7Select4Owner(e);
        } else if (WAREHOUSE.equals(key)) {
            beforeF7Select4Warehouse(e, rowIndex);
        } else if (LOCATION.equals(key)) {
            beforeF7Select4Location(e, rowIndex);
        } else if (MATERIAL.equals(key)) {
            beforeF7Select4Material(rowIndex);
        } else if (INVTYPE.equals(key)) {
            beforeF7Select4Invtype(e);
        } else if (MVERSION.equals(key)) {
            beforeF7Select4Mversion(e, rowIndex);
        } else if (CONFIGUREDCODE.equals(key)) {
            beforF7SelectConfigureCode(e);
        }
    }

    /**
     * 配置属性仅过滤录入物料
     */
    private void beforF7SelectConfigureCode(BeforeF7SelectEvent e) {
        // The configured-code picker lists only codes of the row's material, and refuses to open
        // when no material is chosen.
        DynamicObject material = (DynamicObject) this.getModel().getValue("material", e.getRow());
        if (material == null) {
            throw new KDBizException(
                    ResManager.loadKDString("请先录入物料。", "CostAdjustBillPlugin_5", "fi-cal-formplugin", new Object[0]));
        }
        Long materialId = (Long) material.getLong("id");
        QFilter matFilter = new QFilter("material", QCP.equals, materialId);
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(matFilter);
    }

    /**
     * The material version picker lists only versions of the row's material and refuses with the
     * 1-based row number when no material is chosen.
     */
    private void beforeF7Select4Mversion(BeforeF7SelectEvent e, int rowIndex) {
        DynamicObject material = (DynamicObject) this.getModel().getValue(MATERIAL, rowIndex);
        if (material == null) {
            String errorMsg = MessageFormat.format(
                    ResManager.loadKDString("分录第【{0}】行物料未录入。",
                            "InitCalBillEditPlugin_21", "fi-cal-formplugin", new Object[0]),
                    rowIndex + 1);
            throw new KDBizException(errorMsg);
        }
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter()
                .setFilter(new QFilter("material", QCP.equals, material.getLong("id")));
    }

    /**
     * Inventory types are limited to those with isforwardamount set.
     */
    private void beforeF7Select4Invtype(BeforeF7SelectEvent e) {
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter()
                .setFilter(new QFilter("isforwardamount", QCP.equals, Boolean.TRUE));
    }

    /**
     * Sets no filter; it only makes sure a storage org is chosen, emptying the material and
     * raising an error with the 1-based row number otherwise.
     */
    private void beforeF7Select4Material(int rowIndex) {
        DynamicObject storageorgunit = (DynamicObject) this.getModel().getValue(STORAGEORGUNIT, rowIndex);
        if (storageorgunit == null) {
            this.getModel().setValue(MATERIAL, null, rowIndex);
            String errorMsg = MessageFormat.format(
                    ResManager.loadKDString("分录第【{0}】行库存组织未录入。",
                            "InitCalBillEditPlugin_2", "fi-cal-formplugin", new Object[0]),
                    rowIndex + 1);
            throw new KDBizException(errorMsg);
        }
    }

    /**
     * Only locations that belong to the row's warehouse can be picked.
     */
    private void beforeF7Select4Location(BeforeF7SelectEvent e, int rowIndex) {
        DynamicObject warehouse = (DynamicObject) this.getModel().getValue(WAREHOUSE, rowIndex);
        List<Long> ids = SCMHelper.getAllLocationIDs(warehouse);
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter()
                .setFilter(new QFilter("id", QCP.in, ids));
    }

    /**
     * Lists warehouses whose im_warehousesetup record for the row's storage org has startstatus B;
     * a missing storage org raises an error instead.
     */
    private void beforeF7Select4Warehouse(BeforeF7SelectEvent e, int rowIndex) {
        Set<Long> warehouseIdSet = new HashSet();
        DynamicObject storageOrg = (DynamicObject) this.getModel().getValue(STORAGEORGUNIT, rowIndex);
        if (storageOrg == null) {
            String errorMsg = MessageFormat.format(
                    ResManager.loadKDString("分录第【{0}】行库存组织未录入。",
                            "InitCalBillEditPlugin_2", "fi-cal-formplugin", new Object[0]),
                    rowIndex + 1);
            throw new KDBizException(errorMsg);
        }
        QFilter orgfilter = new QFilter("org", QCP.equals, Long.valueOf(storageOrg.getLong("id")));
        orgfilter.and("startstatus", QCP.equals, "B");
        DynamicObjectCollection warehouseColl = QueryServiceHelper.query("im_warehousesetup", "warehouse.id",
                new QFilter[]{orgfilter});
        for (DynamicObject warehouse : warehouseColl) {
            warehouseIdSet.add(warehouse.getLong("warehouse.id"));
        }
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter()
                .setFilter(new QFilter("id", QCP.in, warehouseIdSet));
    }

    private void materialChanged(int rowIndex) {
        // Resets the row for a new material: it requires a cost account, takes the storage org
        // from the row above when none is set, sets base unit, range, assist, lot and version
        // rules, clears quantity and amount, and rebuilds sub-entries and price.
        DynamicObject costAcc = (DynamicObject) this.getModel().getValue(COSTACCOUNT);
        if (costAcc == null) {
            // The material is cleared before the error is thrown, so the row does not keep a
            // material it cannot price.
            this.getModel().setValue(MATERIAL, null, rowIndex);
            throw new KDBizException(ResManager.loadKDString("成本账簿不能为空。", "InitCalBillEditPlugin_11",
                    "fi-cal-formplugin", new Object[0]));
        }
        // 物料变更时清空stocktype
        this.getModel().setValue("stocktype", null, rowIndex);

        DynamicObject storageorgunit = (DynamicObject) this.getModel().getValue(STORAGEORGUNIT, rowIndex);
        DynamicObject storageorgunitUp = (DynamicObject) this.getModel().getValue(STORAGEORGUNIT, (rowIndex - 1));

        // An empty storage org is copied from the previous row inside beginInit, so
        // storageorgunitChanged does not run and clear the material just chosen.
        if ((storageorgunit == null) && (storageorgunitUp != null)) {
            storageorgunit = storageorgunitUp;
            this.getModel().beginInit();
            this.getModel().setValue(STORAGEORGUNIT, storageorgunitUp, rowIndex);
            this.getView().updateView(STORAGEORGUNIT, rowIndex);
            this.getView().updateView("storageorgunitname", rowIndex);
            this.getModel().endInit();
        }

        if (storageorgunit == null) {
            this.getModel().setValue(MATERIAL, null, rowIndex);
            String errorMsg = MessageFormat.format(
                    ResManager.loadKDString("分录第【{0}】行库存组织未录入。",
                            "InitCalBillEditPlugin_2", "fi-cal-formplugin", new Object[0]),
                    rowIndex + 1);
            throw new KDBizException(errorMsg);
        }
        // Read after the checks; an empty material only clears the base unit and configured code.
        DynamicObject materialInfo = (DynamicObject) this.getModel().getValue(MATERIAL, rowIndex);
        //切换物料后，配置属性设为空
        this.getModel().setValue(CONFIGUREDCODE, null, rowIndex);
        if (materialInfo == null) {
            this.getModel().setValue(BASEUNIT, null, rowIndex);
        }

        if (materialInfo != null) {
            long baseunitId = materialInfo.getLong("baseunit_id");
            this.getModel().setValue(BASEUNIT, Long.valueOf(baseunitId), rowIndex);
            // Calculation range, dimension and account type are written inside beginInit so
            // acctypeChanged does not run, then the three fields are redrawn.
            this.getModel().beginInit();
            setAccountType(rowIndex);
            this.getModel().endInit();
            this.getView().updateView(CALRANGE, rowIndex);
            this.getView().updateView(CALDIMENSION, rowIndex);
            this.getView().updateView(ACCOUNTTYPE, rowIndex);
            // The account type just set decides the sub-entry build below.
            String accType = (String) this.getModel().getValue(ACCOUNTTYPE, rowIndex);
            boolean calByCostElement = ParamsHelper.getCostElementByCostAccount(costAcc.getLong("id"));
            //设置辅助属性、批号、物料版本
            dealMaterialInf(materialInfo, storageorgunit, rowIndex);
            //切换物料，清零数量，金额，差异，并且赋值单位成本
            clearFieldAndSetPrice(rowIndex);
            BigDecimal price = buildSubEntry(rowIndex, materialInfo, accType, calByCostElement);
            this.getModel().setValue(PRICE, price, rowIndex);
            this.getView().updateView(PRICE, rowIndex);

            boolean enableStd = costAcc.getBoolean("enablestandardcost");
            boolean isStd = InitCalBillHelper.isStd(enableStd, accType);
            setEnable4SingleEntry(calByCostElement, enableStd, rowIndex,
                    this.getModel().getEntryEntity(ENTRY).get(rowIndex));
            this.getView().updateView(BASEUNIT, rowIndex);//物料变更单位改变,更新F7
            this.getModel().setValue(CREATETYPE, null, rowIndex);
            this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{CREATETYPE});
            setEnable4SubEntry(this.getModel().getEntryRowCount(SUBENTRY), isStd, calByCostElement);
            this.getView().updateView(SUBENTRY);
        }
    }

    /**
     * 生成子分录并且计算单价(有可能不生成)
     */
    private BigDecimal buildSubEntry(int rowIndex, DynamicObject materialInfo, String accType,
                                     boolean calByCostElement) {
        // Clears the row's sub-entries and rebuilds them: by cost element or not, and standard
        // cost or not, as in handleSubEntry. Only standard-cost rows get a price back; it is null
        // when there is no material, no cost info or the row is not standard cost.
        if (materialInfo == null) {
            return null;
        }
        IDataModel model = this.getModel();
        // Makes the row current so the helpers write the sub-entries of this row.
        model.setEntryCurrentRowIndex(ENTRY, rowIndex);
        BigDecimal price = null;
        DynamicObject costAcc = (DynamicObject) model.getValue(COSTACCOUNT);
        //计价方法=标准成本并且物料有标准成本信息时计算金额
        long materialId = materialInfo.getLong("id");
        DynamicObject entry = model.getEntryEntity(ENTRY).get(rowIndex);
        //变更该字段，重新获取物料成本信息
        DynamicObject curEntry = model.getEntryEntity(ENTRY).get(rowIndex);
        DynamicObjectCollection subEntryColl = curEntry.getDynamicObjectCollection(SUBENTRY);
        subEntryColl.clear();
        if (calByCostElement) {
            List<Long[]> allElement = CostElementHelper.getAllCostEle4InitBill();
            if (InitCalBillHelper.isStd(costAcc, accType)) {
                // Standard cost info is looked up for this single row; the helper runs even on an
                // empty list before null is returned.
                List<MaterialCostInfo> costInfoColl = maintainCostInfo(materialInfo, costAcc, materialId, curEntry);
                price = InitCalBillHelper.buildSubEntry4StdCalbyEle(entry, model, costInfoColl, allElement);
                if ((costInfoColl == null) || (costInfoColl.isEmpty())) {
                    return null;
                }
            } else {
                InitCalBillHelper.buildSubEntry4CalbyEle(entry, model, allElement);
            }
        } else {
            if (InitCalBillHelper.isStd(costAcc, accType)) {// 取标准成本中的单位成本
                List<MaterialCostInfo> costInfoColl = maintainCostInfo(materialInfo, costAcc, materialId, curEntry);
                price = InitCalBillHelper.buildSubEntry4StdNotCalbyEle(entry, model, costInfoColl, costAcc);
                if ((costInfoColl == null) || (costInfoColl.isEmpty())) {
                    return null;
                }
            } else {
                InitCalBillHelper.buildSubEntry4NotStdNotbyEle(entry, model, costAcc);
            }
        }
        return price;
    }

    /**
     * 维护分录的成本信息
     */
    private List<MaterialCostInfo> maintainCostInfo(DynamicObject materialInfo, DynamicObject costAcc, long materialId, DynamicObject curEntry) {
        // Looks up standard cost for one row. It builds one query parameter map from the row's
        // calculation dimension fields, finds a cost type valid on the book date for the storage
        // org or else the calculation org, and returns the element, sub-element and standard price
        // rows, or null when any step finds nothing.
        Map<String, List<Map<String, Object>>> paramsMap = new HashMap<>(16);
        Set<String> calDimensionSet = StandardCostHelper.getCalDimensionSet(CommonSettingHelper.getCalDimensionStr());

        DynamicObject costtype = costAcc.getDynamicObject("costtype");

        boolean assistAffect = InitCalBillHelper.assistAffectMatPrice(materialId);
        boolean calDimHasMatVer = InitCalBillHelper.calDimSetHasMatVer(curEntry.getLong("caldimension_id"));
        Map<String, Object> param = new HashMap<>(16);
        //冗余单据字段，查询使用
        DynamicObject initBillInfo = getModel().getDataEntity();
        Long calorgId = initBillInfo.getLong("calorg.id");
        Long costAccountId = initBillInfo.getLong("costaccount.id");
        // The parameter group key joins calculation org and cost account ids with an underscore,
        // for example 101 and 202 give "101_202".
        String paramKey = calorgId + "_" + costAccountId;
        Long storageOrgId = curEntry.getLong("storageorgunit.id");
        Date bookdate = initBillInfo.getDate("bookdate");
        //取账簿日期当天的结束时间
        bookdate = DateUtils.getDayEndTime(bookdate);

        Long curEntryId = curEntry.getLong("id");
        if (null == curEntryId || curEntryId == 0) {
            param.put("uniqueID", ID.genLongId());
        } else {
            param.put("uniqueID", curEntry.getLong("id"));
        }
        param.put("uniqueID", curEntry.getLong("id"));
        param.put("invorg", storageOrgId);
        param.put("date", bookdate);
        param.put("material", materialId);

        String noupdatecalfields = MaterialNoUpdateFieldHelper.getNoupdateCalfieldBymateStoraId(materialId,
                storageOrgId);
        logger.info("InitCalBillEditPlugin maintainCostInfo noupdatecalfields=" + noupdatecalfields);

        if ((calDimensionSet != null) && (calDimensionSet.size() > 0)) {
            for (String calDimension : calDimensionSet) {
                // Dimensions listed in the material's noupdatecalfields for this storage org are
                // left out of the lookup; the test is a substring match on that string.
                if ((StringUtils.isNotEmpty(noupdatecalfields)) && (noupdatecalfields.contains(calDimension))) {
                    continue;
                }
                Object value = curEntry.get(calDimension);
                if (value != null) {
                    // Object fields are passed by primary key, and empty dimensions as 0L so every
                    // configured dimension has a value.
                    if ((value instanceof DynamicObject)) {
                        param.put(calDimension, ((DynamicObject) value).getPkValue());
                        continue;
                    }
                    param.put(calDimension, value);
                } else {
                    param.put(calDimension, 0L);
                }
            }
        }
        List<Map<String, Object>> params = (List) paramsMap.get(paramKey);
        if ((null == params) || (params.size() == 0)) {
            params = new ArrayList(16);
            params.add(param);
            paramsMap.put(paramKey, params);
        } else {
            params.add(param);
        }

        Set<Long> orgIds = new HashSet(2);
        orgIds.add(calorgId);
        orgIds.add(storageOrgId);
        Map<String, Set<DynamicObject>> orgCostTypeMap = ParamsHelper.getCostTypeByOrg(orgIds);

        // Cost type keys are cost account id, "@" and org id, for example account 202 and storage
        // org 303 give "202@303"; the storage org is tried first and the calculation org second.
        String storageOrgKey = costAcc.getString("id") + "@" + storageOrgId;
        String calOrgKey = costAcc.getString("id") + "@" + calorgId;
        DynamicObject costTypeInfo = null;

        Set<DynamicObject> storageOrgCostTypeSet = orgCostTypeMap.get(storageOrgKey);
        if ((storageOrgCostTypeSet != null) && (!storageOrgCostTypeSet.isEmpty())) {
            for (DynamicObject storageOrgCostType : storageOrgCostTypeSet) {
                // A cost type counts only when the book date lies strictly after effectdate and
                // strictly before invaliddate.
                if ((storageOrgCostType.getDate("effectdate").before(bookdate))
                        && (storageOrgCostType.getDate("invaliddate").after(bookdate))) {
                    costTypeInfo = storageOrgCostType;
                    break;
                }
            }
        }
        if (costTypeInfo == null) {
            Set<DynamicObject> calOrgCostTypeSet = orgCostTypeMap.get(calOrgKey);
            if ((calOrgCostTypeSet != null) && (!calOrgCostTypeSet.isEmpty())) {
                for (DynamicObject calOrgCostType : calOrgCostTypeSet) {
                    if ((calOrgCostType.getDate("effectdate").before(bookdate))
                            && (calOrgCostType.getDate("invaliddate").after(bookdate))) {
                        costTypeInfo = calOrgCostType;
                        break;
                    }
                }
            }
        }
        if (costTypeInfo == null) {//没有找到成本档案界面时直接返回
            return null;
        }

        StandardCostHelper standardCostHelper = new StandardCostHelper();

        DataSet standardCostDataSet = standardCostHelper.getStandardCost(paramsMap, false);
        if (standardCostDataSet.isEmpty()) {
            // 辅助属性或物料版本影响取价但未录入时不提示
            if ((assistAffect && curEntry.get(ASSIST) == null) || (calDimHasMatVer && curEntry.get(MVERSION) == null)) {
                return null;
            }
            costtype = BusinessDataServiceHelper
                    .loadSingle(costTypeInfo.getLong("costtype.id"), "cad_costtype", "name");
            String errMsg = String
                    .format(ResManager.loadKDString("物料【%1$s】，没有维护成本类型为【%2$s】的物料成本信息。",
                            "InitCalBillEditPlugin_25", "fi-cal-formplugin", new Object[0]),
                            materialInfo.getString("name"), costtype.getString("name"));
            getView().showErrorNotification(errMsg);
            return null;
        }
        //核算要素，子核算要素，标准单价
        List<MaterialCostInfo> materialCostInfos = new ArrayList(8);
        // Each result row becomes one cost info with element, sub-element and standard price,
        // which the sub-entry helpers turn into sub-rows.
        for (Row costInfo : standardCostDataSet) {
            materialCostInfos.add(new MaterialCostInfo(costInfo.getLong("element").longValue(),
                    costInfo.getLong("subelement").longValue(), costInfo.getBigDecimal("standardprice")));
        }

        return materialCostInfos;
    }

    /**
     * 处理物料的信息
     */
    private void dealMaterialInf(DynamicObject materialInfo, DynamicObject storageorg, int rowIndex) {
        // Enables assist and lot for the material in this storage org and empties them when they
        // do not apply; the material version is emptied in every case.
        DynamicObject materialInvInfo = MaterialHelper.getMaterialInvInf4Org(materialInfo, "createorg,enablelot",
                storageorg.getLong("id"));
        // Without inventory info for the org, lot counts as disabled.
        boolean enablelot = false;
        if (materialInvInfo != null) {
            enablelot = materialInvInfo.getBoolean("enablelot");
        }
        boolean isuseauxpty = materialInfo.getBoolean("isuseauxpty");

        this.getView().setEnable(Boolean.valueOf(isuseauxpty), rowIndex, new String[]{ASSIST});
        this.getView().setEnable(Boolean.valueOf(enablelot), rowIndex, new String[]{LOT});
        if (!isuseauxpty) {
            this.getModel().setValue(ASSIST, null, rowIndex);
        }
        if (!enablelot) {
            this.getModel().setValue(LOT, null, rowIndex);
        }
        this.getModel().setValue(MVERSION, null, rowIndex);
    }

    /**
     * 清零赋值
     */
    private void clearFieldAndSetPrice(int rowIndex) {
        // Empties quantity, amount and difference inside beginInit so their change handlers do not
        // recompute anything, then redraws the three cells.
        this.getModel().beginInit();
        this.getModel().setValue(BASEQTY, null, rowIndex);
        //物料改变金额为空,差异为空
        this.getModel().setValue(AMOUNT, null, rowIndex);
        this.getModel().setValue(COSTDIFF, null, rowIndex);

        this.getView().updateView(BASEQTY, rowIndex);
        this.getView().updateView(AMOUNT, rowIndex);
        this.getView().updateView(COSTDIFF, rowIndex);
        this.getModel().endInit();
    }

    /**
     * 控制子分录(含发出标准成本)
     */
    private void setEnable4SubEntry(int subEntryCounts, boolean isStd, boolean calByCostElement) {
        // Sub-entries are shown only when the account computes by cost element. For standard cost,
        // sub price and amount are locked, and a zero sub price also locks the difference and
        // year-cost cells; otherwise the difference fields are locked. setSubAmtEnable then
        // handles disabled sub-elements.
        if (!calByCostElement) {
            this.getView().setVisible(false, new String[]{SUBENTRY});
            return;
        }
        this.getView().setVisible(Boolean.TRUE, new String[]{SUBENTRY});
        DynamicObjectCollection subEntry = this.getModel().getEntryEntity(SUBENTRY);
        for (int i = 0; i < subEntryCounts; i++) {
            if (isStd) {
                this.getView().setEnable(Boolean.FALSE, i, new String[]{SUBPRICE});
                this.getView().setEnable(Boolean.FALSE, i, new String[]{SUBAMOUNT});
                // A sub-row with zero standard price cannot take differences or year costs.
                if (subEntry.get(i).getBigDecimal(SUBPRICE).compareTo(BigDecimal.ZERO) == 0) {
                    this.getView().setEnable(Boolean.FALSE, i,
                            new String[]{SUBCOSTDIFF, SUBYEARINCOST, SUBYEARINCOSTDIFF, SUBYEARISSUECOST,
                                    SUBYEARISSUECOSTDIFF});
                }
            } else {
                this.getView().setEnable(Boolean.FALSE, i,
                        new String[]{SUBCOSTDIFF, SUBYEARINCOSTDIFF, SUBYEARISSUECOSTDIFF});
            }
        }
        setSubAmtEnable(subEntryCounts, isStd, calByCostElement);
    }

    /**
     * Applies the sub-entry rules for one entry row, then, for a non-standard row brought in by a
     * business bill, hides the grid when not by cost element, or shows it with sub price and
     * amount read-only.
     */
    private void setEnable4SubEntryPriceAmt(int rowIdx) {
        DynamicObject costaccount = (DynamicObject) this.getModel().getValue(COSTACCOUNT);

        boolean isStd = InitCalBillHelper.isStd(costaccount,
                this.getModel().getEntryEntity(ENTRY).get(rowIdx).getString(ACCOUNTTYPE));
        boolean calByCostElement = ParamsHelper.getCostElementByCostAccount(costaccount.getLong("id"));

        // 是否业务带入（true - 不可编辑）
        Boolean ispresent = (Boolean) this.getModel().getValue(ISPRESENT, rowIdx);
        setEnable4SubEntry(this.getModel().getEntryRowCount(SUBENTRY), isStd, calByCostElement);
        if (!isStd) {// 不是标准成本
            if (ispresent) {
                if (!calByCostElement) {
                    this.getView().setVisible(Boolean.FALSE, new String[]{SUBENTRY});
                    return;
                }
                this.getView().setVisible(Boolean.TRUE, new String[]{SUBENTRY});
                for (int i = 0; i < this.getModel().getEntryRowCount(SUBENTRY); i++) {
                    //成本子分录金额,单价不可编辑
                    this.getView().setEnable(Boolean.FALSE, i, new String[]{SUBPRICE, SUBAMOUNT});
                }
            }
        }
    }

    private void setAccountType(int rowIndex) {
        // Works out the row's calculation range, calculation dimension and account type from the
        // cost account's divide basis; without cost account or material nothing changes.
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costAccount");
        DynamicObject material = (DynamicObject) this.getModel().getValue(MATERIAL, rowIndex);
        if ((costAccount == null) || (material == null)) {
            return;
        }

        Long divideBasisId = costAccount.getLong("dividebasis.id");

        DynamicObject divideBasis = QueryServiceHelper.queryOne("cal_bd_dividebasis", "dividebasis",
                new QFilter[]{new QFilter("id", QCP.equals, divideBasisId)});

        // The divide basis is a comma-separated list of bill field keys, for example
        // "storageorgunit,warehouse,location".
        String divideBasisStr = divideBasis.getString("dividebasis");
        Set<String> divideBasisSet = new HashSet(Arrays.asList(divideBasisStr.split(",")));
        MainEntityType initCalEntityType = EntityMetadataCache.getDataEntityType("cal_initbill");
        Map<String, Object> divBasisMap = new HashMap<>(8);
        for (String divideField : divideBasisSet) {
            // Entry fields are read at this row and header fields from the header, so one basis
            // can mix both levels.
            if (initCalEntityType.findProperty(divideField).getParent() instanceof EntryType) {
                divBasisMap.put(divideField, this.getModel().getValue(divideField, rowIndex));
            } else {
                divBasisMap.put(divideField, this.getModel().getValue(divideField));
            }
        }
        // An empty location is passed as 0 when location is part of the basis.
        if ((divideBasisSet.contains(LOCATION)) && (this.getModel().getValue(LOCATION, rowIndex) == null)) {
            divBasisMap.put(LOCATION, Integer.valueOf(0));
        }
        divBasisMap.put("dividebasisStr", divideBasisStr);
        CalRangeInfo resultInfo = AccountType4InitCalBillHelper.getCalRangeInfo(costAccount, divBasisMap,
                (DynamicObject) this.getModel().getValue(MATERIAL, rowIndex));
        this.getModel().setValue(CALRANGE, resultInfo.getCalRange(), rowIndex);
        this.getModel().setValue(CALDIMENSION, resultInfo.getCalDimension(), rowIndex);
        // These three writes fire their change handlers unless the caller wrapped the call in
        // beginInit, as materialChanged does.
        this.getModel().setValue(ACCOUNTTYPE, resultInfo.getAccountType(), rowIndex);
    }

    /**
     * 业务日期改变,启用期间、账簿日期
     */
    private void bizDateChanged() {
        // Copies the business date, cut to the start of its day, into bookdate, sets the cost
        // account's start period, and rebuilds standard-cost sub-entries, because the standard
        // cost looked up depends on the book date.
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");

        Date bizDate = (Date) this.getModel().getValue("bizdate");
        bizDate = DateUtils.getDayStartTime(bizDate);
        // bookdate is written before the null check, so it follows the business date even without
        // a cost account.
        this.getModel().setValue("bookdate", bizDate);
        if ((costAccount == null) || (bizDate == null)) {
            return;
        }

        // 启用期间
        DynamicObject period = PeriodHelper.getStartPeriod(costAccount.getLong("id"));
        // A missing start period shows an error but does not stop the rest of the method.
        if (period == null) {
            String errorMsg = MessageFormat.format(
                    ResManager.loadKDString("成本账簿【{0}】未设置启用期间,请在核算期间设置中进行设置。",
                            "InitCalBillEditPlugin_3", "fi-cal-formplugin", new Object[0]),
                    costAccount.get("name"));
            this.getView().showErrorNotification(errorMsg);
        } else {
            this.getModel().setValue("period", Long.valueOf(period.getLong("id")));
        }

        boolean enableStd = costAccount.getBoolean("enablestandardcost");
        DynamicObjectCollection entrys = this.getModel().getEntryEntity(ENTRY);
        // Rebuilds when the account enables standard cost or the first row is standard cost.
        if (enableStd || (!entrys.isEmpty() && AccountTypeEnum.STANDARDCOST.getValue()
                .equals(entrys.get(0).getString(ACCOUNTTYPE)))) {// 含发出标准成本,则标准成本需按新的业务日期进行更新
            handleSubEntry(costAccount);
            this.getView().updateView(ENTRY);
        }
    }

    /**
     * 成本账簿改变
     */
    private void costAccountChanged(PropertyChangedArgs e) {
        // Reacts to a new cost account: clears and hides sub-entries when it is emptied; otherwise
        // takes the currency, recomputes calculation ranges, may clear prices, rebuilds
        // sub-entries and sets sub-entry visibility.
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
        if (costAccount == null) {
            this.getModel().getEntryEntity(SUBENTRY).clear();
            this.getView().setVisible(Boolean.FALSE, new String[]{SUBENTRY});
            this.getView().updateView(SUBENTRY);
            return;
        }
        // 带出本位币
        setLocalCurrency("calpolicy_id", costAccount);
        DynamicObject[] bills = new DynamicObject[]{this.getModel().getDataEntity(true)};
        // 处理核算范围算法等
        AccountType4CostAdjustHelper helper = new AccountType4CostAdjustHelper(bills);
        // Account types must be recomputed for the new account before prices are cleared or
        // rebuilt below.
        helper.handleCalRangeAccType4InitBill();
        boolean enableStd = costAccount.getBoolean("enablestandardcost");
        DynamicObjectCollection entrys = this.getModel().getEntryEntity(ENTRY);

        ChangeData changeData = e.getChangeSet()[0];
        DynamicObject newAcc = (DynamicObject) changeData.getNewValue();
        DynamicObject oldAcc = (DynamicObject) changeData.getOldValue();

        boolean calByCostElement = ParamsHelper.getCostElementByCostAccount(costAccount.getLong("id"));

        // By Java precedence this reads (old account enabled standard cost and new one does not)
        // or by cost element; in either case the non-standard rows lose their price, amount and
        // differences.
        if (((oldAcc != null) && (oldAcc.getBoolean("enablestandardcost")))
                && (!newAcc.getBoolean("enablestandardcost")) || calByCostElement) {

            for (int i = 0; i < entrys.size(); i++) {
                clearPriceAndDiff(enableStd, i, entrys.get(i));
            }
        }
        //处理核算范围后在计算计价方法
        handleSubEntry(costAccount);
        this.getView().updateView(ENTRY);
        if (calByCostElement) {
            this.getView().setVisible(Boolean.TRUE, new String[]{SUBENTRY});
            if (entrys.size() > 0) {
                // The sub-entry rules are set from the first entry row.
                setEnable4SubEntryPriceAmt(0);
            }
        } else {
            this.getView().setVisible(false, new String[]{SUBENTRY});
        }
    }

    /**
     * 清零计算字段
     */
    private void clearPriceAndDiff(boolean accEnableStd, int i, DynamicObject entry) {
        // Only non-standard rows are cleared; standard-cost rows keep values that handleSubEntry
        // rebuilds afterwards.
        if (!InitCalBillHelper.isStd(accEnableStd, entry.getString(ACCOUNTTYPE))) {
            this.getModel().setValue(PRICE, null, i);
            this.getModel().setValue(AMOUNT, null, i);
            this.getModel().setValue(COSTDIFF, null, i);
            this.getModel().setValue(CREATETYPE, null, i);
            this.getModel().setValue(YEARINCOSTDIFF, null, i);
            this.getModel().setValue(YEARISSUECOSTDIFF, null, i);
        }
    }

    private void beforeF7Select4Owner(BeforeF7SelectEvent e) {
        // Owners are limited to the accounting system's owners of the cost account; with no cost
        // account the list is empty, so no owner can be picked.
        DynamicObject costAccountDyc = (DynamicObject) this.getModel().getValue("costaccount");
        Long[] owners;
        if (costAccountDyc == null) {
            owners = new Long[0];
        } else {
            owners = AccountingSysHelper.getOwners((Long) costAccountDyc.getPkValue());
        }
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter()
                .setFilter(new QFilter("id", QCP.in, owners));
    }

    /**
     * Cost accounts are limited to the chosen calculation org; without one the picker is
     * unfiltered.
     */
    private void beforeF7Select4CostAccount(BeforeF7SelectEvent e) {
        DynamicObject calOrg = (DynamicObject) this.getModel().getValue("calorg");
        if (calOrg != null) {
            ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter()
                    .setFilter(new QFilter("calorg", QCP.equals, calOrg.getLong("id")));
        }
    }

    /**
     * Storage orgs are limited to those under the calculation org; without one the id list is
     * empty and no org can be picked.
     */
    private void beforeF7Select4Storageorg(BeforeF7SelectEvent e) {
        // 核算组织限制库存组织
        DynamicObject calOrg = (DynamicObject) this.getModel().getValue("calorg");
        List<Long> storageOrgIdList = new ArrayList();
        if (calOrg != null) {
            storageOrgIdList = OrgHelper.getStorageOrgUnitByCalOrg(calOrg.getLong("id"));
        }
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter()
                .setFilter(new QFilter("id", QCP.in, storageOrgIdList));
    }

    /**
     * 导入初始化
     */
    @Override
    public void initImportData(InitImportDataEventArgs e) {
        // Every imported bill starts in status A and is marked as created by import.
        List<Map<String, Object>> sourceDataList = e.getSourceDataList();
        for (Map<String, Object> sourceData : sourceDataList) {
            sourceData.put("billstatus", "A");
            sourceData.put("billcretype", "import");
        }
    }

    /**
     * 来源单据号超链接，打开关联的业务单据
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // Opens the business bill linked to the bill in a new main tab in view mode, or shows a
        // tip when it has no business entity or the bill no longer exists.
        String key = evt.getFieldName();

        if (!"srcbillnum".equals(key)) {
            return;
        }

        EntryGrid entry = (EntryGrid) evt.getSource();
        // Uses the first data entity of the grid's entry data as the entry id for the lookup.
        Object entryId = entry.getEntryData().getDataEntitys()[0].getPkValue();

        DynamicObject calInitBillInfo = BusinessDataServiceHelper.loadSingle("cal_initbill",
                "id,bizbillid,bizentityobject", new QFilter[]{
                        new QFilter("entryentity.id", QCP.equals, entryId)
                });


        // The business entity's number serves both as the form id for the existence check and as
        // the form to open.
        if ((calInitBillInfo.getDynamicObject("bizentityobject") == null) || (!QueryServiceHelper
                .exists(calInitBillInfo.getDynamicObject("bizentityobject").getString("number"),
                        (Object) calInitBillInfo.get("bizbillid")))) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("没有找到关联的业务单据",
                            "CostRecordListPlugin_1", "fi-cal-formplugin", new Object[0]));
            return;
        }

        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setPkId(calInitBillInfo.get("bizbillid"));
        showParameter.setFormId(calInitBillInfo.getDynamicObject("bizentityobject").getString("number"));
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        this.getView().showForm(showParameter);
    }

    /**
     * 注册F7选择前监听
     */
    private void addF7Listener(BeforeF7SelectListener form, String... f7Name) {
        // Keys whose control is not found are skipped without error.
        for (String str : f7Name) {
            BasedataEdit f7Control = (BasedataEdit) this.getView().getControl(str);
            if (null != f7Control) {
                f7Control.addBeforeF7SelectListener(form);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // A successful audit refreshes the form so that the new status and its locked fields are
        // shown.
        super.afterDoOperation(e);
        if (e.getOperateKey().equals("audit") && e.getOperationResult().isSuccess()) {
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * 设置分录录入状态
     */
    private void setEnableEntry(int entryCounts, boolean calByCostElement) {
        // Locks price, amount and difference for standard-cost rows and for any row when by cost
        // element, and otherwise only the difference. Rows from im_initbill also lock ispresent,
        // and when it is set lock price, amount and difference as well.
        for (int i = 0; i < entryCounts; i++) {
            String accountType = (String) this.getModel().getValue(ACCOUNTTYPE, i);
            if (AccountTypeEnum.STANDARDCOST.getValue().equals(accountType)) {
                this.getView().setEnable(Boolean.FALSE, i, new String[]{PRICE, AMOUNT, COSTDIFF});
            } else if (calByCostElement) {
                this.getView().setEnable(Boolean.FALSE, i, new String[]{PRICE, AMOUNT, COSTDIFF});
            } else {
                this.getView().setEnable(Boolean.FALSE, i, new String[]{COSTDIFF});
            }
            // 是否业务带入（true - 不可编辑）
            String srcbizentityobject = (String) this.getModel().getValue("srcbizentityobject", i);
            Boolean ispresent = (Boolean) this.getModel().getValue(ISPRESENT, i);
            if ("im_initbill".equals(srcbizentityobject)) {
                this.getView().setEnable(Boolean.FALSE, i, new String[]{ISPRESENT});
                if (ispresent) {
                    this.getView().setEnable(Boolean.FALSE, i, new String[]{PRICE, AMOUNT, COSTDIFF});
                }
            }
        }
    }

    /**
     * “是否业务带入”变化
     */
    private void ispresentChanged(int rowIndex) {
        // Switching ispresent on freezes the row's cost inputs: a standard-cost row gets its sub
        // amounts locked and sub-entries rebuilt, other rows have prices zeroed and locked.
        // Switching it off reopens sub or entry price and amount.
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue(COSTACCOUNT);
        boolean calByCostElement = ParamsHelper.getCostElementByCostAccount(costAccount.getLong("id"));
        DynamicObjectCollection entrys = this.getModel().getEntryEntity(ENTRY);
        this.getModel().setEntryCurrentRowIndex(ENTRY, rowIndex);
        DynamicObject entry = entrys.get(rowIndex);
        DynamicObjectCollection subEntryColl = entry.getDynamicObjectCollection("subentryentity");
        //是否业务带入(true 不可编辑,false 可编辑)
        Boolean ispresent = (Boolean) this.getModel().getValue(ISPRESENT, rowIndex);
        if (ispresent) {
            String accounttype = (String) this.getModel().getValue(ACCOUNTTYPE, rowIndex);
            if (AccountTypeEnum.STANDARDCOST.getValue().equals(accounttype)) {
                for (int i = 0; i < subEntryColl.getRowCount(); i++) {
                    //成本子分录金额不可编辑
                    this.getView().setEnable(Boolean.FALSE, i, new String[]{SUBAMOUNT});
                }
                handleSubEntry((DynamicObject) this.getModel().getValue(COSTACCOUNT));
            } else {
                if (calByCostElement) {
                    for (int i = 0; i < subEntryColl.getRowCount(); i++) {
                        //成本子分录单价,金额不可编辑
                        this.getView().setEnable(Boolean.FALSE, i, new String[]{SUBPRICE});
                        this.getView().setEnable(Boolean.FALSE, i, new String[]{SUBAMOUNT});
                        this.getModel().setValue(SUBPRICE, BigDecimal.ZERO, i);
                    }
                }
                //单价金额清零且不可编辑
                this.getModel().setValue(PRICE, 0, rowIndex);
                this.getModel().setValue(AMOUNT, 0, rowIndex);
                this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{AMOUNT, PRICE});
            }
        } else {
            if (calByCostElement) {
                for (int i = 0; i < subEntryColl.getRowCount(); i++) {
                    //成本子分录单价,金额可编辑
                    this.getView().setEnable(Boolean.TRUE, i, new String[]{SUBPRICE});
                    this.getView().setEnable(Boolean.TRUE, i, new String[]{SUBAMOUNT});
                }
            } else {
                //单价金额 可编辑
                this.getView().setEnable(Boolean.TRUE, rowIndex, new String[]{AMOUNT, PRICE});
            }
        }
    }

    private void setSubAmtEnable(int subEntryCounts, boolean isStd, boolean calByCostElement) {
        // Works only when by cost element and not standard cost; each sub-row whose cost
        // sub-element is in the disabled set has amount, price and year costs locked, and every
        // other sub-row has them opened.
        if ((!calByCostElement) || (isStd)) {
            return;
        }
        Set<Long> disableSubElement = CostElementHelper.getDisableSubElement();
        DynamicObjectCollection subEntry = this.getModel().getEntryEntity(SUBENTRY);
        for (int i = 0; i < subEntryCounts; i++) {
            Long subElementId = Long
                    .valueOf(subEntry.get(i).getDynamicObject("costsubelement").getLong("id"));
            this.getModel().beginInit();
            if (disableSubElement.contains(subElementId)) {
                this.getView().setEnable(Boolean.FALSE, i,
                        new String[]{SUBAMOUNT, SUBPRICE, SUBYEARINCOST, SUBYEARISSUECOST});
            } else {
                this.getView().setEnable(Boolean.TRUE, i,
                        new String[]{SUBAMOUNT, SUBPRICE, SUBYEARINCOST, SUBYEARISSUECOST});
            }
            this.getModel().endInit();
        }
    }
}
