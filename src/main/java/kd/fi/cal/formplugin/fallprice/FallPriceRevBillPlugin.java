/*
 * Drives the fall-price reversal bill form by filling the cost account, current period, dates and
 * currency from the chosen accounting organization. It also narrows the pick lists for
 * organization, cost account and accounting setting, and shows only the entry dimension columns
 * that the chosen setting uses. The header fields chain: a new org picks its default cost account
 * through changeCostAccount, and a cost account in turn sets the period, dates and currency. On
 * save or submit it drops entry rows whose current-period reversal amount is zero, and the
 * linkagerpt operation opens the stock age report filtered by the header and the selected rows.
 * After a successful audit the view is refreshed.
 */
package kd.fi.cal.formplugin.fallprice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.fallprice.FallPriceHelper;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.PermissionHelper;
import kd.fi.cal.common.util.ArrayUtils;

public class FallPriceRevBillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Property keys of the bill's header and entry fields, shared by the event handlers so that
     * the F7 listener, the property-change switch and the model reads all use the same names.
     */
    private static final String org = "org";
    private static final String cost_account = "costaccount";
    private static final String period_id = "periodid";
    private static final String biz_date = "bizdate";
    private static final String book_date = "bookdate";
    private static final String entry = "entry";
    private static final String accsetting = "accsetting";
    private static final String cur_period_rush_amount = "curperiodrushamount";

    @Override
    public void afterCreateNewData(EventObject e) {
        // Runs for a fresh bill: when the org already has a value, its default cost account is
        // looked up and pushed through changeCostAccount; with no org nothing is filled.
        DynamicObject orgDyc = (DynamicObject) this.getModel().getValue(org);
        if (null != orgDyc) {
            DynamicObject costAccount = OrgHelper.getCostAccountByCalOrg((Long) orgDyc.getPkValue());
            changeCostAccount(costAccount);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //设置核算维度字段可见
        setDimVisible(getAllDims());

        // Only in ADDNEW status are the period, dates and currency recalculated from the cost
        // account on the model, so bills opened in other states keep their stored values.
        BillOperationStatus billStatus = ((BillShowParameter) this.getView().getFormShowParameter()).getBillStatus();
        if ("ADDNEW".equals(billStatus.name())) {
            // 新建时根据当前成本核算体系重新带出期间、日期和币别
            DynamicObject costAccount = (DynamicObject) this.getModel().getValue(cost_account);
            changeCostAccount(costAccount);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Save and submit clean the entry before the operation goes ahead, while linkagerpt only
        // opens the report from this plugin.
        if(StringUtils.equals("save", operateKey) || StringUtils.equals("submit", operateKey)){
            // 删除本期冲回金额为0的明细行
            DynamicObjectCollection entryInfos = this.getModel().getEntryEntity(entry);
            BigDecimal rushAmount = BigDecimal.ZERO;
            List<Integer> rowList = new ArrayList<>();
            for (int i = 0; i < entryInfos.size(); i++){
                DynamicObject entryInfo = entryInfos.get(i);
                rushAmount = entryInfo.getBigDecimal(cur_period_rush_amount);
                if(rushAmount.compareTo(BigDecimal.ZERO) == 0){
                    rowList.add(i);
                }
            }

            if(!rowList.isEmpty()){
                int[] rowArray = new int[rowList.size()];
                for(int i = 0; i < rowArray.length; i++){
                    rowArray[i] = rowList.get(i);
                }
                this.getModel().deleteEntryRows(entry, rowArray);
            }
        }else if(StringUtils.equals("linkagerpt", operateKey)){
            this.linkToStockAgeRpt();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // 审核成功后刷新界面
        if(e.getOperateKey().equals("audit") && e.getOperationResult().isSuccess()) {
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * Builds a report filter from the header's org, cost account, currency and book date plus the
     * comma-joined grouping dimensions, narrows it by the selected entry rows, and opens the stock
     * age report in a new main tab.
     */
    private void linkToStockAgeRpt(){
        FilterInfo filter = new FilterInfo();
        DynamicObject calOrg = (DynamicObject)this.getModel().getValue(org);
        DynamicObject costAccount = (DynamicObject)this.getModel().getValue(cost_account);
        DynamicObject currency = (DynamicObject)this.getModel().getValue("currency");
        Date bookdate = (Date)this.getModel().getValue("bookdate");
        List<String> rptDims = getAgeRptDims();

        filter.addFilterItem("calorg", calOrg);
        filter.addFilterItem("costaccount", costAccount);
        filter.addFilterItem("enddate", bookdate);
        // With no grouping dimensions the mulgrouptype item is set to null rather than to an empty
        // string.
        String dimStr = null;
        if(!rptDims.isEmpty()){
            dimStr = String.join(",", rptDims);
        }
        filter.addFilterItem("mulgrouptype", dimStr);
        filter.addFilterItem("enddate", bookdate);
        filter.addFilterItem("localcurrency", currency);

        EntryGrid entryGrid = (EntryGrid)this.getControl(entry);
        int[] selectRows = entryGrid.getSelectRows();
        // With no row selected only the header filter is used; otherwise each dimension's non-null
        // values from the selected rows are collected, and a dimension whose values are all null
        // adds no filter item.
        if(selectRows.length != 0){
            DynamicObjectCollection entrys = this.getModel().getEntryEntity(entry);
            DynamicObjectCollection storageDys = new DynamicObjectCollection();
            DynamicObjectCollection wareGroupDys = new DynamicObjectCollection();
            DynamicObjectCollection matDys = new DynamicObjectCollection();
            DynamicObjectCollection ownerDys = new DynamicObjectCollection();
            DynamicObjectCollection wareDys = new DynamicObjectCollection();
            DynamicObjectCollection locDys = new DynamicObjectCollection();

            for(int i = 0; i < selectRows.length; i++){
                DynamicObject entryRow = entrys.get(selectRows[i]);
                DynamicObject storageorgunit = entryRow.getDynamicObject("storageorgunit");
                DynamicObject warehousegroup = entryRow.getDynamicObject("warehousegroup");
                DynamicObject material = entryRow.getDynamicObject("material");
                DynamicObject owner = entryRow.getDynamicObject("owner");
                DynamicObject warehouse = entryRow.getDynamicObject("warehouse");
                DynamicObject location = entryRow.getDynamicObject("location");

                if(storageorgunit != null){
                    storageDys.add(storageorgunit);
                }
                if(warehousegroup != null){
                    wareGroupDys.add(warehousegroup);
                }
                if(material != null){
                    matDys.add(material);
                }
                if(owner != null){
                    ownerDys.add(owner);
                }
                if(warehouse != null){
                    wareDys.add(warehouse);
                }
                if(location != null){
                    locDys.add(location);
                }
            }
            if(!storageDys.isEmpty()){
                filter.addFilterItem("mulstorageorg", storageDys);
            }
            if(!wareGroupDys.isEmpty()){
                filter.addFilterItem("mulwarehsgroup", wareGroupDys);
            }
            if(!matDys.isEmpty()){
                filter.addFilterItem("mulmaterial", matDys);
                // The count is of selected rows, not distinct materials, so materialto is set only
                // when exactly one selected row has a material; two rows with the same material
                // give a size of 2 and no materialto item.
                if(matDys.size() == 1) {
                    filter.addFilterItem("materialto", matDys.get(0));
                }
            }
            if(!ownerDys.isEmpty()){
                filter.addFilterItem("mulowner", ownerDys);
            }
            if(!wareDys.isEmpty()){
                filter.addFilterItem("mulwarehouse", wareDys);
            }
            if(!locDys.isEmpty()){
                filter.addFilterItem("mullocation", locDys);
            }
        }

        ReportQueryParam queryParam = new ReportQueryParam();
        queryParam.setFilter(filter);
        ReportShowParameter showParameter = new ReportShowParameter();
        showParameter.setFormId("cal_stockagerpt");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setQueryParam(queryParam);
        this.getView().showForm(showParameter);
    }

    // 返回库龄表的核算维度
    private List<String> getAgeRptDims(){
        // Merges the setting's set and provision dimensions, drops duplicates and the x value, and
        // maps each known dimension to a report grouping key: storageorgunit becomes storageorg,
        // owner becomes ownernumber, and warehouse and location keep their names, while any other
        // value is ignored. For setdimension warehouse,owner and provdimension warehouse,x the
        // result holds warehouse and ownernumber, plus group when provisionway is C. Because
        // duplicates are removed through a HashSet, the key order follows hash iteration, not the
        // setting.
        List<String> rptDims = new ArrayList<>(16);
        DynamicObject accSetting = (DynamicObject)this.getModel().getValue(accsetting);
        // No accounting setting means no grouping dimensions, so the caller passes null as
        // mulgrouptype.
        if(accSetting == null){
            return rptDims;
        }

        String setDimension = accSetting.getString("setdimension");
        String[] setDims = setDimension.split(",");
        String provDimension = accSetting.getString("provdimension");
        String[] provDims = provDimension.split(",");

        //concat
        String[] dims = (String[])ArrayUtils.concatAll(setDims, new String[][]{provDims});
        // distinct
        Set<String> dimDists = new HashSet<>(Arrays.asList(dims));
        for(String dim : dimDists){
            if(dim.equals("x")) {
                continue;
            }
            if(dim.equals("warehouse")){
                rptDims.add("warehouse");
            }
            if(dim.equals("location")){
                rptDims.add("location");
            }
            if(dim.equals("storageorgunit")){
                rptDims.add("storageorg");
            }
            if(dim.equals("owner")){
                rptDims.add("ownernumber");
            }
        }

        // Provision way C adds the group key after the mapped dimensions, whichever dimensions the
        // setting lists.
        if(accSetting != null && "C".equals(accSetting.getString("provisionway"))){
            rptDims.add("group");
        }

        return rptDims;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 指定F7过滤事件监听字段
        this.addF7Listener(this, org, cost_account, accsetting);
    }

    /**
     * Attaches the listener to each named field whose control exists on the form; keys that
     * resolve to no BasedataEdit control are skipped silently.
     */
    public void addF7Listener(BeforeF7SelectListener f7BeforeListener, java.lang.String... f7) {
        BasedataEdit bdBasedataEdit = null;
        for (int i = 0, len = f7.length; i < len; i++) {
            bdBasedataEdit = this.getControl(f7[i]);
            if (bdBasedataEdit != null) {
                //添加F7前事件
                bdBasedataEdit.addBeforeF7SelectListener(f7BeforeListener);
            }
        }
    }

    /**
     * Every F7 list starts from records with status C that are enabled, and then the org, cost
     * account or accounting setting branch adds its own condition; the result replaces the list's
     * filter.
     */
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String key = event.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        //获取过滤条件
        QFilter qFilter = new QFilter("status", "=", 'C');
        qFilter.and("enable", "=", Boolean.TRUE);
        if (org.equals(key)) {
            getCalorgF7Qf(qFilter);
        }else if(cost_account.equals(key)){
            getCostAccountF7Qf(qFilter);
        }else if(accsetting.equals(key)){
            getAccsettingFilter(qFilter);
        }

        showParameter.getListFilterParameter().setFilter(qFilter);
    }

    // 若已选择了成本核算体系，则只按成本核算体系过滤，否则按核算组织过滤
    private void getAccsettingFilter(QFilter qFilter) {
        DynamicObject orgInfo = (DynamicObject) this.getModel().getValue(org);
        DynamicObject costAccountInfo = (DynamicObject) this.getModel().getValue(cost_account);
        // A chosen cost account takes priority, and the org is then left out of the filter.
        if(costAccountInfo != null) {
            qFilter.and("costaccount", "=", costAccountInfo.getPkValue());
            return;
        }

        // Without a cost account the setting list is limited by the org's id, or by 0 when no org
        // is chosen.
        long costAccountInfoId = 0l;
        if(orgInfo != null) {
            costAccountInfoId = orgInfo.getLong("id");
        }
        qFilter.and("calorg", "=", costAccountInfoId);
    }

    private void getCostAccountF7Qf(QFilter qFilter) {
        DynamicObject calOrg = this.getModel().getDataEntity().getDynamicObject(org);
        // With no org on the bill, the cost account list is filtered on calorg equal to null.
        if(calOrg == null){
            qFilter.and("calorg", "=", null);
        }else {
            qFilter.and("calorg", "=", calOrg.getPkValue());
        }
    }

    /**
     * Sets the cost account, period, business date and book date together; a null cost account
     * clears all four and leaves the currency as it is. When the cost account has no current
     * period, the period and both dates are cleared, but the currency is still set. Both dates get
     * the current period's end date.
     */
    private void changeCostAccount(DynamicObject costAccount) {
        Long costAccountId = null;
        Long periodId = null;
        Date bizDate = null;
        if(costAccount != null) {
            costAccountId = costAccount.getLong("id");
            DynamicObject period = PeriodHelper.getCurrentPeriod(costAccountId);
            if(period != null){
                periodId = period.getLong("id");
                bizDate = PeriodHelper.getCurrentPeriodenddate(costAccountId);
            }
            //按核算政策带出币别
            Object calPolicy = costAccount.get("calpolicy");
            if(calPolicy instanceof DynamicObject){
                calPolicy = ((DynamicObject) calPolicy).getPkValue();
            }
            DynamicObjectCollection coll = QueryServiceHelper.query("cal_bd_calpolicy",
                    "id,currency",
                    new QFilter("id", "=", calPolicy).toArray());
            this.getModel().setValue("currency", coll.get(0).get("currency"));
        }
        this.getModel().setValue(cost_account, costAccountId);
        this.getModel().setValue(period_id, periodId);
        this.getModel().setValue(biz_date, bizDate);
        this.getModel().setValue(book_date, bizDate);
    }

    private void getCalorgF7Qf(QFilter qFilter) {
        // Limits the org list to orgs the current user holds permission for on cal_price_revbill;
        // when the helper returns null, no id condition is added and only the base status and
        // enable filter applies.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        List<Long> calorgList = PermissionHelper.getUserPermOrgs(userId, "cal_price_revbill", "47150e89000000ac");
        //只能选择当前用户有权限的核算组织
        if (calorgList != null) {
            qFilter.and("id", "in", calorgList);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        String propertyName = property.getName();
        // The row index is read from the first change for every property but used only by the
        // material branch, where it clears stocktype on the same entry row.
        int rowIndex = e.getChangeSet()[0].getRowIndex();

        if(org.equals(propertyName)){
            orgChange();
        }else if(cost_account.equals(propertyName)) {
            DynamicObject costAccount = (DynamicObject)this.getModel().getValue(cost_account);
            changeCostAccount(costAccount);
        }else if(accsetting.equals(propertyName)) {
            setDimVisible(getAllDims());
        }else if("material".equals(propertyName)) {
            // 修改物料时，清空库存类型
            this.getModel().setValue("stocktype", null, rowIndex);
        }
    }

    private void orgChange() {
        // Clearing the org returns early, so the cost account, period, dates and currency keep
        // their previous values.
        DynamicObject calorgObj = (DynamicObject) this.getModel().getValue(org);
        if (calorgObj == null) {
            return;
        }
        long orgId = calorgObj.getLong("id");
        DynamicObject costAccount = OrgHelper.getCostAccountByCalOrg(orgId);
        changeCostAccount(costAccount);
    }

    // 根据核算设置控制分录维度字段的可见性
    private void setDimVisible(List<String> allDims) {
        // All dimension columns are hidden first and then the ones named by the setting are shown
        // again, so columns from a previous setting do not stay visible.
        DynamicObject accsettingInfo = (DynamicObject) this.getModel().getValue(accsetting);
        if(accsettingInfo == null){
            // 隐藏所有维度字段并清空分录
            this.getView().setVisible(Boolean.FALSE, allDims.toArray(new String[0]));
            // Without a setting the entry rows are deleted too, not just hidden.
            this.getModel().deleteEntryData(entry);
        }else{
            String[] setDims = FallPriceHelper.getDropdownListStr(accsettingInfo.getString("setdimension")).split(",");
            String[] provDims = FallPriceHelper.getDropdownListStr(accsettingInfo.getString("provdimension")).split(",");
            // 隐藏所有维度字段
            this.getView().setVisible(Boolean.FALSE, allDims.toArray(new String[0]));
            // 设置部分显示维度字段
            this.getView().setVisible(Boolean.TRUE, setDims);
            this.getView().setVisible(Boolean.TRUE, provDims);

            // 计提方式为C时才显示仓库组
            String provisionWay = accsettingInfo.getString("provisionway");
            // The warehouse group columns are hidden after the setting's dimensions are shown, so
            // they stay hidden even if listed there and reappear only for provision way C.
            this.getView().setVisible(Boolean.FALSE, new String[] {"warehousegroup", "warehousegroupname" });
            if("C".equals(provisionWay)){
                this.getView().setVisible(Boolean.TRUE, new String[] {"warehousegroup", "warehousegroupname" });
            }
        }
    }

    // 返回所有核算维度
    private List<String> getAllDims(){
        // Collects every option of the setting entity's setdimension and provdimension
        // multi-select fields as the full set of dimension columns to hide; x is skipped only
        // among the setdimension options, and values present in both lists appear twice.
        List<String> allDims = new ArrayList<>(16);
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("cal_fallprice_setting");
        List<ValueMapItem> setDimensions = ((MulComboProp) dataEntityType.getAllFields().get("setdimension")).getComboItems();
        List<ValueMapItem> provDimensions = ((MulComboProp) dataEntityType.getAllFields().get("provdimension")).getComboItems();
        for(ValueMapItem dim : setDimensions){
            if(dim.getValue().equals("x")) {
                continue;
            }
            allDims.add(dim.getValue());
        }
        for(ValueMapItem dim : provDimensions){
            allDims.add(dim.getValue());
        }
        return allDims;
    }
}
