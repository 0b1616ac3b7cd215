/*
 * Drives the edit form for a cost-account range record. The record has a header cost account, a
 * divide basis and a header accounting org, plus an "entry" grid of org, warehouse and location
 * rows. The divide basis chooses which entry columns are shown, and changing the cost account
 * resets the header and the grid. Each F7 picker is narrowed by the cost account, the user's
 * permitted orgs, the row's storage org or the row's warehouse. On save or submit, rows with
 * nothing in the divide-basis columns are dropped. Audit, unaudit and an "isaddentry" custom
 * parameter decide which rows and toolbar items stay editable.
 */
package kd.fi.cal.formplugin.base;

import java.text.MessageFormat;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.common.helper.SCMHelper;
import kd.fi.cal.common.util.CommonUtils;

/**
 * Implements BeforeF7SelectListener so that registerListener can attach this same instance to each
 * picker field through addF7Listener.
 */
public class CalRangePlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Toolbar item keys read by handle4AddNewEntry; the OP_ keys below are the grid buttons
     * switched by handleEnable.
     */
    private static final String BAR_SAVEADDNEW = "bar_saveaddnew";
    private static final String BAR_NEW = "bar_new";
    private static final String BAR_AUDIT = "bar_audit";
    private static final String BAR_DISABLE = "bar_disable";
    private static final String OP_ADDROW = "addrow";
    private static final String OP_DELETEROW = "deleterow";
    private static final String OP_BATCHFILLENTRY = "batchfillentry";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Pickers whose control is absent from the form are skipped inside addF7Listener. The
        // advcontoolbarap listener is what routes the newentry click to beforeItemClick.
        addF7Listener(this, "owner", "storageorgunit", "warehouse", "location", "costaccount","calorg","dividebasis");
        addItemClickListeners("advcontoolbarap");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // For entry fields only the first element of the change set supplies the row index, so a
        // change that touches several rows is handled for its first row only.
        String key = e.getProperty().getName();
        if ("dividebasis".equals(key)) {
            divideBasisChanged(true);
        }else if("costaccount".equals(key)){
            costAccountChanged();
        }else if("storageorgunit".equals(key)){
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            storageOrgUnitChanged(rowIndex);
        }else if("warehouse".equals(key)){
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            warehouseChanged(rowIndex);
        }else if("accounttype".equals(key)){
            accountTypeChanged(e);
        }
    }

    private void accountTypeChanged(PropertyChangedArgs e) {
        // No prompt while the record is still being created, or when the old value was empty, so
        // the first choice of account type is free.
        if(OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())){
            return;
        }
        // The old value travels as the confirm box's custom value, which is how confirmCallBack
        // can restore it.
        String oldAccountType = (String) e.getChangeSet()[0].getOldValue();

        if(StringUtils.isEmpty(oldAccountType))return;
        getView().showConfirm(ResManager.loadKDString("计价方法设置后，请勿随意修改，如需修改，请删除相关业务单据；如需要在已有"
                + "业务的情况下修改计价方法，建议联系您的服务工程师进行处理，否则有可能会造成核算数据不准确。确认修改计价方法？",
                "CalRangePlugin_3", "fi-cal-formplugin", new Object[0]), null, MessageBoxOptions.YesNo, null,
                new ConfirmCallBackListener("accountType", this), null, oldAccountType);
    }

    /**
     * On No, the old account type is written back between beginInit and endInit so the restore
     * does not run propertyChanged again and reopen the prompt. updateView then refreshes the
     * field on screen.
     */
    public void confirmCallBack(MessageBoxClosedEvent e) {
        if (e.getResult().equals(MessageBoxResult.No)) {
            this.getModel().beginInit();
            this.getModel().setValue("accounttype", e.getCustomVaule());
            this.getModel().endInit();
            this.getView().updateView("accounttype");
        }
    }

    // 清空库位，库存组织为空时按上一行补全
    private void warehouseChanged(int rowIndex) {
        // Location depends on the warehouse, so it is cleared first. Example: row index 1 gets a
        // warehouse while its storage org is blank, so it copies row index 0's storage org.
        getModel().setValue("location", null, rowIndex);
        if(rowIndex>0 && getModel().getValue("storageorgunit",rowIndex) == null && getModel().getValue("warehouse",rowIndex) != null){
            DynamicObject sou = (DynamicObject) getModel().getValue("storageorgunit",rowIndex-1);
            // The copy runs in init mode because a normal change would fire storageOrgUnitChanged
            // and wipe the warehouse just chosen.
            this.getModel().beginInit();
            getModel().setValue("storageorgunit",sou, rowIndex);
            this.getModel().endInit();
            this.getView().updateView("storageorgunit",rowIndex);
        }
    }
    // 仓库去联动清空
    private void storageOrgUnitChanged(int rowIndex) {
        // This write is made outside init mode, so the warehouse change handler runs in turn and
        // also clears the row's location.
        getModel().setValue("warehouse", null, rowIndex);
    }

    // 成本账簿更换时，分录抬头都清空
    private void costAccountChanged() {
        // The new cost account is read before anything is reset. The reset leaves exactly one
        // blank entry row, whether or not an account was picked.
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
        this.getModel().setValue("dividebasis", null);
        this.getModel().setValue("headcalorg",null);
        this.getModel().deleteEntryData("entry");
        this.getModel().createNewEntryRow("entry");
        if(costAccount == null){
            return;
        }
        DynamicObject calOrg = costAccount.getDynamicObject("calorg");
        DynamicObject divideBasis = costAccount.getDynamicObject("dividebasis");
        // Both references are read from the cost account without null checks. Writing the divide
        // basis fires divideBasisChanged, which clears the grid again and recomputes which columns
        // are visible.
        this.getModel().setValue("headcalorg",calOrg.get("id"));
        this.getModel().setValue("dividebasis", divideBasis.get("id"));
    }


    /**
     * isClearEntry is true for a user change and false after data binding, so loaded rows survive.
     * Every column is hidden first, then only the ones named by the divide basis are shown.
     */
    private void divideBasisChanged(boolean isClearEntry) {

        DynamicObject divideBasis = this.getModel().getDataEntity().getDynamicObject("dividebasis");

        if(isClearEntry){   // 分录数据清空
            this.getModel().deleteEntryData("entry");
            this.getModel().createNewEntryRow("entry");
        }

        this.hideAllCols();   // 隐藏全部分录列

        // With no divide basis every entry column stays hidden.
        if(divideBasis == null )return;

        // The basis holds a comma-separated list of entry field names, for example
        // "warehouse,location". After trimComma that list shows warehouse and location, and both
        // also reveal storageorgunit.
        String divideBasisStr = divideBasis.getString("dividebasis");
        divideBasisStr = CommonUtils.trimComma(divideBasisStr);

        //  分摊基础为核算组织时，分录置灰
        if("calorg".equals(divideBasisStr)){
            this.getView().setEnable(Boolean.FALSE,"entry","addrow","deleterow");
            this.getModel().deleteEntryData("entry");
        }else{
            this.getView().setEnable(Boolean.TRUE,"entry","addrow","deleterow");
        }

        DynamicObjectCollection calRangeEntrys = this.getModel().getDataEntity().getDynamicObjectCollection("entry");

        DataEntityPropertyCollection calRangeEntryCols = calRangeEntrys.getDynamicObjectType().getProperties();

        for(String showColName : divideBasisStr.split(",")){

            // Names that are not properties of the entry type are ignored, so unknown tokens hide
            // nothing and show nothing.
            if(calRangeEntryCols.containsKey(showColName)){
                this.getView().setVisible(Boolean.TRUE,showColName);
                if("warehouse".equals(showColName)){
                    this.getView().setVisible(Boolean.TRUE,"storageorgunit");
                }
                if("location".equals(showColName)){
                    this.getView().setVisible(Boolean.TRUE,"storageorgunit");
                    this.getView().setVisible(Boolean.TRUE,"warehouse");
                }
            }

        }

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Entry rows are kept here because they came from the stored record.
        this.divideBasisChanged(false);     //  按分摊基础刷新分录列显示
        this.handle4AddNewEntry();
    }

    /**
     * Hides a control for every property of the entry type, which gives divideBasisChanged a clean
     * starting point.
     */
    private void hideAllCols(){

        DynamicObjectCollection calRangeEntrys = this.getModel().getDataEntity().getDynamicObjectCollection("entry");

        DataEntityPropertyCollection calRangeEntryCols = calRangeEntrys.getDynamicObjectType().getProperties();

        for(IDataEntityProperty dataEntity : calRangeEntryCols){
            this.getView().setVisible(Boolean.FALSE,dataEntity.getName());
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // A new record starts with no header accounting org; costAccountChanged fills it once a
        // cost account is chosen.
        this.getModel().setValue("headcalorg", null);
    }

    /**
     * Every picker except the cost account needs a cost account first; without one the picker is
     * cancelled with a notification.
     */
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
        if (costAccount == null && !"costaccount".equals(key)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先维护成本账簿。", "CalRangePlugin_0", "fi-cal-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        int rowIndex = e.getRow();
        if ("owner".equals(key)) {
            beforeF7Select4Owner(e, rowIndex);
        } else if ("storageorgunit".equals(key)) {
            beforeF7Select4StorageOrgUnit(e, rowIndex);
        } else if ("warehouse".equals(key)) {
            beforeF7Select4Warehouse(e, rowIndex);
        }else if ("costaccount".equals(key)) {
            beforeF7Select4CostAccount(e);
        }else if ("location".equals(key)) {
            beforeF7Select4Location(e, rowIndex);
        }else if ("calorg".equals(key)) {
            beforeF7Select4CalOrg(e, rowIndex);
        }else if ("dividebasis".equals(key)) {
            beforeF7Select4DivideBasis(e);
        }
    }

    private void beforeF7Select4DivideBasis(BeforeF7SelectEvent e) {

        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");

        // The id -1 filter is the match-nothing default used by most pickers in this class.
        QFilter q = new QFilter("id", "=", -1L);

        if(costAccount != null){
            // Only the cost account's own divide basis can be picked. For example, a cost account
            // whose basis id is 100 offers just id 100.
            long divideBasis = costAccount.getLong("dividebasis.id");
            q = new QFilter("id", "=", divideBasis );
        }

        ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);

    }


    private void beforeF7Select4CalOrg(BeforeF7SelectEvent e, int rowIndex) {

        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");

        QFilter q = new QFilter("id", "=", -1L);

        if(costAccount != null){			//	按成本账簿限定核算组织范围
            // Accounting orgs are limited to the owners that AccountingSysHelper returns for this
            // cost account's id; the owner picker applies the same list.
            q = new QFilter("id", "in", AccountingSysHelper.getOwners(costAccount.getLong("id")));
        }

        ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);

    }

    private void beforeF7Select4Location(BeforeF7SelectEvent e, int rowIndex) {

        DynamicObject warehouse = (DynamicObject) this.getModel().getValue("warehouse",rowIndex);
        QFilter q = new QFilter("id", "=", -1L);

        if(warehouse != null){
            // Only locations belonging to the row's warehouse are offered; with no warehouse the
            // list is empty.
            q = new QFilter("id", "in", SCMHelper.getAllLocationIDs(new Object[]{warehouse.getPkValue()}));
        }

        ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }


    private void beforeF7Select4CostAccount(BeforeF7SelectEvent e) {

        // A null list means the user has permission on all orgs, so no org condition is added.
        List<Long> list = getAllPermOrgs();

        // Only enabled cost accounts are ever listed. An empty permission list narrows calorg to
        // -1, which lists nothing.
        QFilter q = new QFilter("enable", "=", "1");

        if (list != null) {
            if (list.size() > 0)
                q.and("calorg", "in", list);
            else {
                q.and("calorg", "=", Long.valueOf(-1L));
            }
        }

        ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);

    }

    private void beforeF7Select4Warehouse(BeforeF7SelectEvent e, int rowIndex) {

        DynamicObject sou = (DynamicObject) this.getModel().getValue("storageorgunit",rowIndex);
        if (sou == null) {
            // Row numbers shown to the user are one-based, so rowIndex 0 is reported as row 1. The
            // thrown KDBizException aborts the picker.
            String errorMsg = MessageFormat.format(ResManager.loadKDString("分录第【{0}】行库存组织未录入。", "InitCalBillEditPlugin_2",
                    "fi-cal-formplugin",new Object[0]),rowIndex+1);
            throw new KDBizException(errorMsg);
        }

        QFilter q = new QFilter("id", "=", -1L);

        if (sou != null) {
            // Warehouses are looked up by the storage org's number, not its id, and only in-use
            // warehouses are returned.
            Long[] warehouseIds = SCMHelper.getAllInUseWarehouseIDs(sou.getString("number"));
            q = new QFilter("id", "in", warehouseIds);
        }

        ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);

    }

    private void beforeF7Select4StorageOrgUnit(BeforeF7SelectEvent e, int rowIndex) {

        // Storage orgs come from the header accounting org through getToOrgsFilter.
        QFilter q = getToOrgsFilter("05");

        ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);

    }

    private void beforeF7Select4Owner(BeforeF7SelectEvent e, int rowIndex) {

        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");

        QFilter q = new QFilter("id", "=", -1L);

        if(costAccount != null){			//	按成本账簿限定核算组织范围
            q = new QFilter("id", "in", AccountingSysHelper.getOwners(costAccount.getLong("id")));
        }

        ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);

    }

    /**
     * Permission is checked for the current user, the "cal" app, the cal_bd_calrange entity and a
     * fixed permission item. The method returns null when the user holds every org, otherwise the
     * permitted org ids.
     */
    private List<Long> getAllPermOrgs() {
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        String appInnerId = AppMetadataCache.getAppInfo("cal").getId();
        HasPermOrgResult rs = PermissionServiceHelper.getAllPermOrgs(userId.longValue(), appInnerId, "cal_bd_calrange", "47156aff000000ac");
        if (!rs.hasAllOrgPerm()) {
            return rs.getHasPermOrgs();
        }
        return null;
    }

    /**
     * Each name is looked up as a control and cast to BasedataEdit; names with no control are
     * skipped silently.
     */
    public void addF7Listener(BeforeF7SelectListener form, String... f7Name) {
        BasedataEdit f7 = null;
        int len = f7Name.length;
        for (int i = 0; i < len; i++) {
            f7 = (BasedataEdit) getControl(f7Name[i]);
            if (f7 != null) {
                f7.addBeforeF7SelectListener(form);
            }
        }
    }


    private QFilter getToOrgsFilter(String orgType) {

        // Relies on headcalorg being set, which costAccountChanged does when a cost account is
        // chosen; getLong is called on it directly.
        DynamicObject  headcalorg  = (DynamicObject) this.getModel().getValue("headcalorg");

        QFilter q = new QFilter("id", "=", -1L);

        // 获取核算组织可核算的有效库存组织
        List<Long> orgList = OrgHelper.getStorageOrgUnitByCalOrg(headcalorg.getLong("id"));

        // A null or empty org list keeps the -1 filter, so the picker shows nothing.
        if ((orgList != null) && (!orgList.isEmpty()))
            q = new QFilter("id", "in", orgList);
        return q;
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate formOperate = (FormOperate) e.getSource();
        String key = formOperate.getOperateKey();
        // Save-and-new also drops rows the model itself regards as empty, before the divide-basis
        // check below.
        if ("saveaddnew".equals(key)) {
            this.getView().getModel().clearNoDataRow();
        }
        // clearNoDataRow acts only when the operation source is a Save or Submit.
        clearNoDataRow(e);
    }

    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        FormOperate formOperate = (FormOperate) e.getSource();
        String key = formOperate.getOperateKey();
        if ("audit".equals(key)) {
            this.handleEnable(Boolean.valueOf(false));
        }
        // handleEnable(true) re-enables addrow and deleterow, so a calorg basis needs them
        // disabled again to match divideBasisChanged.
        if ("unaudit".equals(key)) {
            this.handleEnable(Boolean.valueOf(true));

            DynamicObject divideBasis = this.getModel().getDataEntity().getDynamicObject("dividebasis");

            if(divideBasis != null){

                String divideBasisStr = divideBasis.getString("dividebasis");
                divideBasisStr = CommonUtils.trimComma(divideBasisStr);

                //  分摊基础为核算组织时，分录置灰
                if("calorg".equals(divideBasisStr)){
                    this.getView().setEnable(false,"addrow","deleterow");
                }
            }
        }

    }

    public void beforeItemClick(BeforeItemClickEvent e) {
        String operationKey = e.getOperationKey();
        // Adding a new entry is blocked until a cost account is chosen, because the entry pickers
        // all depend on it.
        if ("newentry".equals(operationKey)) {
            Object costaccount = this.getModel().getValue("costaccount");
            if (costaccount == null) {
                e.setCancel(true);
                this.getView().showMessage(ResManager.loadKDString("请先选择成本账簿", "CalRangePlugin_1", "fi-cal-formplugin", new Object[0]));
            }
        }
    }

    private void handle4AddNewEntry()
    {
        //控制分录情况
        this.getView().setVisible(Boolean.FALSE, new String[] {BAR_SAVEADDNEW });
        // For status "C" all existing rows and grid buttons are locked first.
        if ("C".equals((String) this.getModel().getValue("status"))) {
            this.handleEnable(Boolean.valueOf(false));

            DynamicObjectCollection calRangeEntrys = this.getModel().getDataEntity().getDynamicObjectCollection("entry");

            // Add-entry mode needs the isaddentry custom parameter and at least one existing row.
            // It swaps the toolbar and re-enables addrow and deleterow, so new rows can be added
            // while the existing cells stay locked.
            if ((getView().getFormShowParameter().getCustomParam("isaddentry") != null) && (!calRangeEntrys.isEmpty()))
            {
                this.getView().setVisible(Boolean.FALSE, new String[] {BAR_NEW, BAR_AUDIT, BAR_DISABLE });
                this.getView().setVisible(Boolean.TRUE, new String[] {"bar_saveaddnew" });
                this.getView().setEnable(Boolean.TRUE, new String[] {OP_ADDROW, OP_DELETEROW });
            }
        }
    }

    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {

        // Deletion is restricted only in add-entry mode.
        if (getView().getFormShowParameter().getCustomParam("isaddentry") == null)return;

        int[] delIndexs = e.getRowIndexs();
        for (int index : delIndexs) {
            // A row whose id is not 0 counts as existing. If any selected row is existing, the
            // whole deletion is cancelled, even when the other selected rows are new.
            if (getModel().getEntryEntity("entry").get(index).getLong("id") != 0L) {
                this.getView().showTipNotification(ResManager.loadKDString("原有分录不允许删除。", "CalRangePlugin_2", "fi-cal-formplugin", new Object[0]));
                e.setCancel(true);
                return;
            }
        }
    }

    /**
     * Toggles the grid buttons and then every cell in every current row. Rows added later are not
     * covered by this loop.
     */
    private void handleEnable(Boolean enable) {

        this.getView().setEnable(enable,  OP_ADDROW, OP_DELETEROW, OP_BATCHFILLENTRY);
        DynamicObjectCollection calRangeEntrys = this.getModel().getDataEntity().getDynamicObjectCollection("entry");

        DataEntityPropertyCollection calRangeEntryCols = calRangeEntrys.getDynamicObjectType().getProperties();

        // Property names are gathered once so that each row's setEnable call receives the full
        // column list.
        Set<String> colSet = new HashSet<String>(calRangeEntryCols.size());

        for(IDataEntityProperty dataEntity : calRangeEntryCols){
            colSet.add(dataEntity.getName());
        }

        for(int i=0;i<calRangeEntrys.getRowCount();i++){
            this.getView().setEnable(enable, i, colSet.toArray(new String[0]));
        }

    }

    /**
     * 不保存空行
     */
    private void clearNoDataRow(BeforeDoOperationEventArgs e) {

        Object op =  e.getSource();

        // Other operations leave the rows untouched.
        if(op instanceof Save || op instanceof Submit) {

            DynamicObjectCollection entryDyc = getModel().getEntryEntity("entry");

            DynamicObject divDyc = (DynamicObject) this.getModel().getValue("dividebasis");

            String divStrs = "";

            if(divDyc != null){
                // Only the columns named by the divide basis decide whether a row counts as empty.
                divStrs = divDyc.getString("dividebasis");
            }

            EntityType entryEntityType = (EntityType) getModel().getDataEntityType().getAllEntities().get("entry");
            DataEntityPropertyCollection properties = entryEntityType.getProperties();

            // Rows are walked from last to first so that deleting row i does not shift the rows
            // still to be visited.
            for (int i = entryDyc.size() - 1; i >= 0; i--) {
                boolean isEmptyRow = true;
                for (String col : divStrs.split(",")) {
                    if(properties.containsKey(col)){
                        Object divValue = this.getModel().getValue(col,i);
                        boolean isStringDiv = divValue instanceof String;
                        boolean isNotEmptyStr = ( isStringDiv && StringUtils.isNotBlank((String) divValue) );
                        // A row counts as filled once any one checked column holds a non-null
                        // value. For example, with basis "warehouse,location", a row that has only
                        // an owner is deleted.
                        if (divValue != null || isNotEmptyStr) {
                            isEmptyRow = false;
                            break;
                        }
                    }
                }
                if(isEmptyRow){
                    getModel().deleteEntryRow("entry", i);
                }
            }
        }
    }
}
