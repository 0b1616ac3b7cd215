/*
 * Controls the calculation-method form: a header calrange field plus an entry grid whose rows hold
 * material, materialgroup and accounttype. Choosing a calrange fills calorg and calsystem from
 * that range's costaccount. On each row, material and materialgroup exclude each other: filling
 * one disables the other, both when rows are bound and when either value changes. Changing a row's
 * existing accounttype on a form that is not new asks for confirmation, and the answer comes back
 * through confirmCallBack. F7 lookups are filtered, and imported rows get their calorg and
 * calsystem ids resolved from range numbers.
 */
package kd.fi.cal.formplugin.base;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.cal.common.helper.ReportF7Helper;

public class AccountTypePlugin extends AbstractFormPlugin implements BeforeF7SelectListener, EntryGridBindDataListener {


    /**
     * Sends each watched field to its own handler; the row-level handlers use the row index of the
     * first entry in the change set.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if("calrange".equals(key)){
            calRangeChanged();
        }

        if("material".equals(key)){
            materialChanged(e.getChangeSet()[0].getRowIndex());
        }
        if("materialgroup".equals(key)){
            materialGroupChanged(e.getChangeSet()[0].getRowIndex());
        }
        if("accounttype".equals(key)){
            accountTypeChanged(e);
        }

    }


    /**
     * On a new form, and for a row that had no method before, the change is accepted without
     * asking. Otherwise the row index and the old value are packed into the dialog's custom value
     * so that confirmCallBack can undo the change.
     */
    private void accountTypeChanged(PropertyChangedArgs e){
        if (OperationStatus.ADDNEW.equals(getView().getFormShowParameter().getStatus())) {
            return;
        }
        String oldAccountType = (String)e.getChangeSet()[0].getOldValue();
        String rowIndex = String.valueOf(e.getChangeSet()[0].getRowIndex());
        if (StringUtils.isEmpty(oldAccountType)) {
            return;
        }

        // The message warns that changing the calculation method after business exists can make
        // accounting data inaccurate. For example, row 2 with old value A sends the custom value
        // "2,A".
        getView().showConfirm(ResManager.loadKDString("计价方法设置后，请勿随意修改，如需修改，请删除相关业务单据；如需要在已有业务的情况下修改计价方法，建议联系您的服务工程师进行处理，否则有可能会造成核算数据不准确。确认修改计价方法？",
                "CalRangePlugin_3", "fi-cal-formplugin", new Object[0]), null, MessageBoxOptions.YesNo,
                null, new ConfirmCallBackListener("accountType",this), null,rowIndex+","+oldAccountType);


    }

    /**
     * On No, splits the custom value from accountTypeChanged into row and old value, so "2,A"
     * writes A back into row 2.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        if (e.getResult().equals(MessageBoxResult.No)) {
            String [] params = e.getCustomVaule().split(",");
            // beginInit/endInit wrap the restore so that writing the old value back raises no new
            // propertyChanged, which would otherwise open the confirm dialog again. updateView
            // then refreshes the cell, because changes made during init are not pushed to the
            // view.
            getModel().beginInit();
            getModel().setValue("accounttype",params[1], Integer.parseInt(params[0]));
            getModel().endInit();
            getView().updateView("accounttype",Integer.parseInt(params[0]));
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        EntryGrid entryGrid = this.getControl("entry");
        entryGrid.addDataBindListener(this);
    }

    /**
     * Applies the same material/materialgroup exclusion when rows are loaded, so saved rows reopen
     * with the right cell locked.
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent evt) {


        for (RowDataEntity row : evt.getRows()) {
            int rowIndex = row.getRowIndex();
            DynamicObject materialGroup = (DynamicObject) this.getModel().getValue("materialgroup", rowIndex);
            DynamicObject material = (DynamicObject) this.getModel().getValue("material", rowIndex);
            if (material != null) {
                this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"materialgroup"});
            }
            if (materialGroup != null) {
                this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"material"});
            }
        }

    }

    /**
     * Locks material while a group is set and unlocks it once the group is cleared.
     */
    public void materialGroupChanged(int row){


        DynamicObject materialGroup = (DynamicObject) this.getModel().getValue("materialgroup", row);

        if (materialGroup == null) {
            this.getView().setEnable(Boolean.TRUE, row, new String[]{"material"});
        } else {
            this.getView().setEnable(Boolean.FALSE, row, new String[]{"material"});
        }

    }

    public void materialChanged(int row){

        // Any change to material clears the row's accounttype (the field named by getKey) before
        // the lock state of materialgroup is updated.
        this.getModel().setValue(this.getKey(), null, row);

        DynamicObject material = (DynamicObject) this.getModel().getValue("material", row);

        if (material == null) {
            this.getView().setEnable(Boolean.TRUE, row, new String[]{"materialgroup"});
        } else {
            this.getView().setEnable(Boolean.FALSE, row, new String[]{"materialgroup"});
        }
    }





    /**
     * Clearing calrange also clears calorg and calsystem. Otherwise the costaccount is reloaded in
     * full from cal_bd_costaccount so that its calorg and calsystem references can be read, and
     * their ids are written to the header.
     */
    public void calRangeChanged(){

        //更改核算范围更新组织
        DynamicObject calRange = this.getModel().getDataEntity().getDynamicObject("calrange");
        if(calRange == null){

            this.getModel().setValue("calorg",null);
            this.getModel().setValue("calsystem",null);
            return ;
        }
        DynamicObject costaccount = calRange.getDynamicObject("costaccount");
        costaccount = BusinessDataServiceHelper.loadSingle(costaccount.getPkValue(),"cal_bd_costaccount");
        DynamicObject calOrg =  costaccount.getDynamicObject("calorg");
        DynamicObject calSystem =  costaccount.getDynamicObject("calsystem");
        this.getModel().setValue("calorg",calOrg.get("id"));
        this.getModel().setValue("calsystem",calSystem.get("id"));
    }





    /**
     * Starts new records with calorg empty.
     */
    public void afterCreateNewData(EventObject e) {
        getModel().setValue("calorg", null);
    }


    public String getKey() {
        return "accounttype";
    }


    /**
     * Registers the F7 filters for the three lookup fields and the bind listener for the entry
     * grid.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addF7Listener(this, "calrange");
        addF7Listener(this, "material");
        addF7Listener(this, "materialgroup");
        EntryGrid entryGrid = this.getControl("entry");
        entryGrid.addDataBindListener(this);
    }

    /**
     * calrange is filtered by organisation permission; material and materialgroup are filtered by
     * ReportF7Helper.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        if("calrange".equals(key)){
            beforeF7Select4CalRange(e);
        }else if ("material".equals(key)) {
            ReportF7Helper.beforeF7Select4Material(e);
        } else if ("materialgroup".equals(key)) {
            ReportF7Helper.beforeF7Select4StandardMatGroup(e);
        }
    }

    private void beforeF7Select4CalRange(BeforeF7SelectEvent e){
       //拥有当前组织权限才能选择



        List<Long> orgList = getAllPermOrgs();
        // A null list means the user has permission on every organisation, so the range list is
        // left unfiltered.
        if (orgList != null) {
            QFilter q = new QFilter("headcalorg","in",orgList);
            ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);
        }


    }

    /**
     * Fields that are absent from the form return null from getControl and are skipped.
     */
    public void addF7Listener(BeforeF7SelectListener form, String... f7Name) {
        BasedataEdit f7 = null;
        int len = f7Name.length;
        for (int i = 0; i < len; i++) {
            f7 = (BasedataEdit) this.getControl(f7Name[i]);
            if (f7 != null)
                f7.addBeforeF7SelectListener(form);
        }
    }

    /**
     * Looks up the current user's permitted organisations in the cal app for this entity. It
     * returns null when the user has permission on all organisations, and the concrete id list
     * otherwise.
     */
    private List<Long> getAllPermOrgs() {
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        String appInnerId = AppMetadataCache.getAppInfo("cal").getId();
        HasPermOrgResult rs = PermissionServiceHelper.getAllPermOrgs(userId, appInnerId, getMainEntityName(), "47156aff000000ac");
        if (!rs.hasAllOrgPerm()) {
            return rs.getHasPermOrgs();
        }
        return null;
    }

    public String getMainEntityName() {
        return "cal_bd_accounttype";
    }

    /**
     * 初始化导入数据时，根据核算范围编码设置正确的核算组织、核算体系ID
     */
    @Override
    public void initImportData(InitImportDataEventArgs evt) {
        // 获取到源数据集合
        Set<String> numberSet = new HashSet<>(16);
        // First pass: collects the distinct calrange numbers from the source rows; rows without a
        // calrange object are skipped.
        List<Map<String, Object>> sourceDataList = evt.getSourceDataList();
        for (Map<String, Object> sourceData : sourceDataList) {
            JSONObject calrange = (JSONObject) sourceData.get("calrange");
            if (calrange == null) {
                continue;
            }
            String number = (String) calrange.get("number");
            numberSet.add(number);
        }


        // One query maps each range number to its costaccount's calorg and calsystem ids.
        Map<String, Long> calorgNumberIdMap = new HashMap<>(16);
        Map<String, Long> calsystemNumberIdMap = new HashMap<>(16);

        QFilter filter = new QFilter("number", "in", numberSet);
        DynamicObjectCollection calrangeColl = QueryServiceHelper.query("cal_bd_calrange", "number,costaccount.calorg,costaccount.calsystem", filter.toArray());
        for (DynamicObject calrange : calrangeColl) {
            String number = calrange.getString("number");
            Long calorgid = calrange.getLong("costaccount.calorg");
            calorgNumberIdMap.put(number, calorgid);

            Long calsystemid = calrange.getLong("costaccount.calsystem");
            calsystemNumberIdMap.put(number, calsystemid);
        }

        // 按核算范围编码将核算组织ID、核算体系ID写入源数据
        for (Map<String, Object> sourceData : sourceDataList) {
            JSONObject calrange = (JSONObject) sourceData.get("calrange");
            if (calrange == null) {
                continue;
            }
            String number = (String) calrange.get("number");
            // 核算组织ID
            Long calorgId = calorgNumberIdMap.get(number);
            if (calorgId != null) {
                sourceData.put("calorg_id", calorgId);
            }
            // 核算体系Id
            Long calsystemId = calsystemNumberIdMap.get(number);
            if (calsystemId != null) {
                sourceData.put("calsystem_id", calsystemId);
            }
        }
    }


}
