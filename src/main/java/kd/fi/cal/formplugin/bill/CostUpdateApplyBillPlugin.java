/*
 * Drives the entry grid of a cost update apply bill. Users pick a costing organization and cost
 * account, pull inventory balance rows in through a modal balance query, then enter a new cost or
 * new unit cost per row, from which the other value and the cost difference are recomputed. When
 * the balance dialog closes, its selected balance IDs are checked against the entry's own
 * baldetailid values to avoid duplicates, queried into a DataSet, and written into blank rows or
 * appended. Toolbar items also open the source cost report, open a downstream adjustment or
 * standard cost difference bill, or drop rows whose new cost is empty or zero.
 */
package kd.fi.cal.formplugin.bill;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.PermissionHelper;

public class CostUpdateApplyBillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    private static final Log logger = LogFactory.getLog(CostUpdateApplyBillPlugin.class) ;

    private static final String BTN_QUERYBALANCE = "querybalance";
    private static final String KEY_ENTRYENTITY = "entryentity";
    /**
     * Read once per plugin instance; it decides which balance tables getBalDetailDataSet queries
     * and which returned ID set insertRows2Entry checks for duplicates.
     */
    private boolean isNewBalance = CalBalanceModelHelper.isNewBalance();

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Read for every toolbar click, whichever item was pressed; srcbillid and id are cast
        // straight to Long.
        String key = evt.getItemKey();
        String bizEntityObject = (String) getModel().getValue("srcbillentity");
        Long srcbillid = (Long) getModel().getValue("srcbillid");
        Long id = (Long) this.getModel().getValue("id");
        if ("batchdelrow".equals(key)) {
            autoDeleteRow();
        }else if (BTN_QUERYBALANCE.equals(key)) {
            AbstractGrid grid = getView().getControl(KEY_ENTRYENTITY);
            // The selected rows' materials become the material filter of the balance dialog.
            int[] selectRowIndex = grid.getEntryState().getSelectedRows();
            queryBalance(selectRowIndex);
        } else if ("bar_prevquery".equals(key)){// 上查来源
            DynamicObject calOrg = (DynamicObject)getModel().getValue("calorg");
            DynamicObject costAccount = (DynamicObject)getModel().getValue("costaccount");
            Date bookdate = (Date)getModel().getValue("bookdate");
            // Any missing source entity, source id, org, account or book date stops here with a
            // tip and no report opens.
            if (!StringUtils.isNotEmpty(bizEntityObject) || srcbillid == null || srcbillid == 0 || calOrg == null || costAccount == null || bookdate == null) {
                getView().showTipNotification(ResManager.loadKDString("没有找到相应来源单据。", "CostUpdateApplyBillPlugin_3", "fi-cal-formplugin", new Object[0]));
                return;
            }
            Long calorgid = calOrg.getLong("id");
            Long costaccountid = costAccount.getLong("id");
            // Start and end period are both the period containing the book date, so the report
            // covers a single period.
            DynamicObject period = PeriodHelper.getPeriodByDate(bookdate, costaccountid);
            Long periodid = period.getLong("id");
            Map<String, Object> map = new HashMap<>(16);
            map.put("org", calorgid);
            map.put("costaccount", costaccountid);
            map.put("startperiod", periodid);
            map.put("endperiod", periodid);
            map.put("mulupdatebillno", srcbillid.toString());
            logger.info("联查成本报表参数" + map);
            ReportShowParameter showParameter = new ReportShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setFormId("cad_storageinforpt");
            showParameter.setCustomParam("parammap", map);
            showParameter.setCustomParam("source", "HyperLink");
            showParameter.setHasRight(true);
            getView().showForm(showParameter);
            // Returning here skips super.itemClick for this item; the other branches fall through
            // to it.
            return;
        } else if ("bar_followquery".equals(key)) {// 下查后续单据
            // An id of null or 0 means the bill has no saved primary key, so no downstream bill
            // can reference it.
            if (id == null || id == 0) {
                getView().showTipNotification(ResManager.loadKDString("没有找到相应的成本调整单或者标准成本差异单", "CostUpdateApplyBillListPlugin_1", "fi-cal-formplugin", new Object[0]));
                return;
            } else {
                queryFollowBill(id);
            }
        }
        super.itemClick(evt);
    }

    /**
     * Looks first in cal_costadjust_subentity for an entry row whose invbizentityobject is
     * cal_costupdateapplybill and whose invbillid is this bill's id, then tries
     * cal_stdcostdiffbill with the same filter. dataEntityTypeName is switched together with the
     * fallback so the form opened matches the entity the id came from.
     */
    private void queryFollowBill(Object id) {
        QFilter q = new QFilter("entryentity.invbizentityobject","=","cal_costupdateapplybill");
        q.and("entryentity.invbillid","=", id);
        String dataEntityTypeName = "cal_costadjust_subentity";
        DynamicObject billInfo = QueryServiceHelper.queryOne(dataEntityTypeName,"id",q.toArray());
        if(null == billInfo){
            billInfo = QueryServiceHelper.queryOne("cal_stdcostdiffbill","id",q.toArray());
            dataEntityTypeName = "cal_stdcostdiffbill";
        }

        if (billInfo == null) {
            getView().showTipNotification(ResManager.loadKDString("没有找到相应的成本调整单或者标准成本差异单", "CostUpdateApplyBillListPlugin_1", "fi-cal-formplugin", new Object[0]));
        } else {
            Object billid = billInfo.get("id");
            showBill4ApplyBill(dataEntityTypeName, billid);
        }
    }

    /**
     * Opens the found bill by primary key in a new main tab.
     */
    private void showBill4ApplyBill(String billentity, Object id) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setPkId(id);
        showParameter.setFormId(billentity);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(showParameter);
    }

    /**
     * Both header fields are required before the dialog opens; a missing one throws a business
     * exception. The dialog gets the org and account keys, the material ids and the current row
     * index, and its close callback carries the action id that closedCallBack matches.
     */
    private void queryBalance(int[] selectRowIndex) {
        int rowIndex = getModel().getEntryCurrentRowIndex(KEY_ENTRYENTITY);
        DynamicObject calOrg = (DynamicObject) getModel().getValue("calorg");
        DynamicObject costAccount = (DynamicObject) getModel().getValue("costaccount");

        if(calOrg == null){
            throw new KDBizException(ResManager.loadKDString("请先录入核算组织。", "CostUpdateApplyBillPlugin_0", "fi-cal-formplugin", new Object[0]));
        }
        if(costAccount == null){
            throw new KDBizException(ResManager.loadKDString("请先录入成本账簿。", "CostUpdateApplyBillPlugin_1", "fi-cal-formplugin", new Object[0]));
        }
        Set<String> materialIds = new HashSet<>(16);
        for (int i:selectRowIndex){
            DynamicObject material = (DynamicObject) getModel().getValue("material",i);
            if(material != null){
                materialIds.add(material.getString("id"));
            }
        }
        // Duplicate materials collapse in the set; for example selected rows with materials 101,
        // 101 and 205 send "101,205", in HashSet order. No selection or no materials sends an
        // empty string.
        String materialIdsStr = materialIds.isEmpty() ? "" : String.join(",", materialIds);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cal_querybalance");
        showParameter.getCustomParams().put("calorg", calOrg.getPkValue());
        showParameter.getCustomParams().put("costaccount", costAccount.getPkValue());
        showParameter.getCustomParams().put("material",materialIdsStr);
        showParameter.getCustomParams().put("rowindex",rowIndex);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack callBack = new CloseCallBack(this, BTN_QUERYBALANCE);
        showParameter.setCloseCallBack(callBack);
        getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Only the balance dialog is handled, and only when it returns data; the data is expected
        // to be a map holding "balanceid" and "baldetailid" ID sets.
        String sourceFldKey = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData != null && BTN_QUERYBALANCE.equals(sourceFldKey)) {
            Map<String,Set<Long>> resultMap = (Map<String,Set<Long>>)returnData;
            insertRows2Entry(resultMap);
        }
    }

    /**
     * 余额作为参照 递增行
     * @param resultMap 返回对话框返回值 用于批量插入值
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void insertRows2Entry(Map<String, Set<Long>> resultMap) {
        // Both sets come from the dialog; the entry's existing baldetailid values are removed from
        // them so re-running the query does not add the same balance row twice.
        Set<Long> balanceIds = resultMap.get("balanceid");
        Set<Long> balDetailIds = resultMap.get("baldetailid");
        Set<Long> currentBalDetailIds = getIncrementRows();
        // 仅首次递增行时才为空
        if (!currentBalDetailIds.isEmpty()) {
            // In the new model getBalDetailDataSet aliases the cal_bal id as baldetailid, so entry
            // values are compared with balanceIds; in the old model baldetailid holds the
            // cal_balance_detail id. Example: the entry holds 7 and the dialog returns {7, 8}, so
            // only 8 is queried.
            if (isNewBalance) {
                balanceIds.removeAll(currentBalDetailIds);
            } else {
                balDetailIds.removeAll(currentBalDetailIds);
            }
        }

        // The same dimension set drives both the query columns and the fields written to the
        // entry.
        Set<String> dimField = CalBalanceModelHelper.getDimField();
        DataSet balDetailDataSet = getBalDetailDataSet(balanceIds, balDetailIds, dimField);
        batchInsertRows(balDetailDataSet, dimField);
    }

    /**
     * 根据传入的结果集 批量给分录插行
     * @param dim 存货维度
     */
    @SuppressWarnings("unchecked")
    private void batchInsertRows(DataSet balDetailDataSet, Set<String> dim) {
        // A copy is extended so the helper's set is not modified; dimFields fixes one order, used
        // both for the TableValueSetter fields and each values array, so column i always matches
        // value i.
        Set<String> dimField = new HashSet<>();
        dimField.addAll(dim);
        dimField.add("baldetailid");
        dimField.add("costelement");
        dimField.add("costsubelement");
        dimField.add("baseunit");
        dimField.add("baseqty");
        dimField.add("unitcost");
        dimField.add("cost");
        dimField.add("costdiff");
        String[] dimFields = dimField.toArray(new String[]{});
        int size = dimFields.length;

        // Amounts keep 10 decimals when no currency is set, otherwise the currency's amount
        // precision.
        int amtPrecision = 10;
        DynamicObject currency = (DynamicObject)getModel().getValue("currency");
        if (currency != null) {
            amtPrecision = currency.getInt("amtprecision");
        }

        DynamicObjectCollection entry = getModel().getEntryEntity(KEY_ENTRYENTITY);
        // entrySize is taken before any insert; appended rows are only collected in vs and created
        // at the end, so the blank-row scan sees just the rows that existed before.
        int entrySize = entry.size();

        AbstractFormDataModel model = ((AbstractFormDataModel)getModel());
        model.beginInit();
        TableValueSetter vs = new TableValueSetter(new String[0]);
        for (String fieldName : dimFields) {
            vs.addField(fieldName);
        }

        // Starts true so the first balance row scans the entry; each scan resets it and sets it
        // again only if a blank row (baldetailid null or 0) was seen, so once no blank row is
        // left, later balance rows skip the scan and are appended. A filled row gets a baldetailid
        // and is not matched again.
        boolean hasNullRow = true;// 是否有空行
        // 遍历余额结果集：有匹配的空行则填入该空行，否则新增行
        for (Row row: balDetailDataSet){
            boolean needAdd = true;
            if (hasNullRow){
                hasNullRow = false;
                for (int i = 0; i < entrySize; i++) {
                    Long balDetailid = (Long)model.getValue("baldetailid",i);
                    if (balDetailid == null || balDetailid == 0L) {
                        hasNullRow = true;
                        DynamicObject material = (DynamicObject)model.getValue("material",i);
                        // A blank row takes the balance row if it has no material or the same
                        // material id. Example: a blank row with material 205 and a balance row
                        // with material 101 do not match, so the next blank row is tried, and with
                        // none left the balance row is appended.
                        if (material == null || material.getPkValue().toString().equals(row.getString("material"))) {
                            needAdd = false;
                            // ownertype is written to filled blank rows here, but appended rows
                            // only get it if the dimension set contains it.
                            model.setValue("ownertype", row.get("ownertype"), i);
                            for (String dimName : dimField) {// 将查询列的值赋予空行
                                if ("cost".equals(dimName) || "costdiff".equals(dimName)) {
                                    // cost and costdiff are rounded half-up to the currency
                                    // precision; 12.345 with precision 2 becomes 12.35.
                                    BigDecimal amt = row.getBigDecimal(dimName).setScale(amtPrecision, RoundingMode.HALF_UP);
                                    model.setValue(dimName, amt, i);
                                } else {
                                    model.setValue(dimName, row.get(dimName), i);
                                }
                            }
                            break;
                        }
                    }
                }
            }

            // 没有可填入的空行时，追加新行
            if (needAdd) {
                // Appended rows are built in dimFields order to line up with the fields added to
                // vs.
                Object[] values = new Object[size];
                for (int i = 0; i < size; i++) {
                    if ("cost".equals(dimFields[i]) || "costdiff".equals(dimFields[i])) {
                        BigDecimal amt = row.getBigDecimal(dimFields[i]).setScale(amtPrecision, RoundingMode.HALF_UP);
                        values[i] = amt;
                    }else {
                        values[i] = row.get(dimFields[i]);
                    }

                }
                vs.addRow(values);
            }
        }
        int rowCount = vs.getCount();
        // Rows are created in one batch, and only when at least one balance row found no blank
        // row.
        if(rowCount != 0){
            model.batchCreateNewEntryRow(KEY_ENTRYENTITY, vs);
        }
        model.endInit();
        this.getView().updateView(KEY_ENTRYENTITY);
        // Releases the DataSets opened by getBalDetailDataSet for this insert.
        Algo.closeAllDataSet();
    }

    /**
     * Returns rows with the same column names in both models: the dimension fields plus
     * baldetailid, costelement, costsubelement, baseunit, baseqty, unitcost, cost and costdiff.
     * The new model reads cal_bal directly; the old one inner-joins cal_balance (quantity, unit,
     * dimensions) with cal_balance_detail (cost elements and cost) on balanceid = balid, turning a
     * null period-end cost into 0. costdiff starts equal to cost; for example cost 120 with
     * baseqty 8 gives unitcost 15 and costdiff 120.
     */
    private DataSet getBalDetailDataSet(Set<Long> balanceIds, Set<Long> balDetailIds, Set<String> dim) {
        Set<String> dimField = new HashSet<>();
        DataSet balanceDataSet = null;
        dimField.addAll(dim);
        if (isNewBalance) {
            QFilter qBal = new QFilter("id","in",balanceIds);
            balanceDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_bal","id as baldetailid,baseqty_bal as baseqty,baseunit,costelement,costsubelement,actualcost_bal as cost,actualcost_bal/baseqty_bal as unitcost, actualcost_bal as costdiff," + String.join(",", dimField), qBal.toArray(),null);
        }else {
            QFilter qBal = new QFilter("id","in",balanceIds);
            balanceDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_balance","id as balanceid,periodendqty as baseqty,baseunit," + String.join(",", dimField), qBal.toArray(),null);
            QFilter qd = new QFilter("id","in",balDetailIds);
            DataSet detailDataset = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_balance_detail","id as baldetailid,balid,costelement,costsubelement,case when periodendactualcost == null then 0 else periodendactualcost end as cost",qd.toArray(),null);
            // baseqty and baseunit come from the cal_balance side, so they join the left-hand
            // select list; detail rows whose balid is not in balanceIds drop out of the inner
            // join.
            dimField.add("baseqty");
            dimField.add("baseunit");
            balanceDataSet = balanceDataSet.join(detailDataset, JoinType.INNER)
                    .on("balanceid", "balid")
                    .select(dimField.toArray(new String[dimField.size()]), ("baldetailid,costelement,costsubelement,cost").split(","))
                    .finish().select(String.join(",",dimField) + ",baldetailid,costelement,costsubelement,cost,cost/baseqty as unitcost,cost as costdiff");
        }
        return balanceDataSet;
    }

    /**
     * Collects the non-zero baldetailid values already in the entry; it is empty only before the
     * first balance rows are added.
     */
    private Set<Long> getIncrementRows(){
        DynamicObjectCollection entry = this.getModel().getEntryEntity(KEY_ENTRYENTITY);
        Set<Long> currBalDetailIds = new HashSet<>(entry.size());
        for (DynamicObject dynamicObject : entry){
            Long baldetailid= (Long)dynamicObject.getLong("baldetailid");
            if(baldetailid != null && baldetailid!=0){
                currBalDetailIds.add(baldetailid);
            }
        }
        return currBalDetailIds;
    }

    /**
     * 自动删除无效行
     */
    @SuppressWarnings("unchecked")
    private void autoDeleteRow(){
        // Every row whose new cost is null or numerically zero is marked; compareTo treats 0.00 as
        // zero.
        int rows = this.getModel().getEntryRowCount(KEY_ENTRYENTITY);
        BigDecimal newcost;
        Set<Integer> delRows = new HashSet<>();

        for(int i = 0; i < rows; i++) {
            newcost = (BigDecimal)this.getModel().getValue("newcost",i);
            if(newcost == null || newcost.compareTo(BigDecimal.ZERO) == 0){//调整后成本为空或为0
                delRows.add(i);
            }
        }
        // Indexes are collected before any row is deleted and passed together in a single
        // deleteEntryRows call.
        if(!delRows.isEmpty()){
            int size = delRows.size();
            int[] temp = new int[size];
            int i = 0;
            for (Iterator<Integer> iterator = delRows.iterator(); iterator.hasNext(); ++i) {
                int rowIndex = iterator.next();
                temp[i] = rowIndex;
            }
            this.getModel().deleteEntryRows(KEY_ENTRYENTITY, temp);
        }
    }

    /**
     * Called for the four lookup fields registered in registerListener; any other property passes
     * through untouched.
     */
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        if ("calorg".equals(key)) {
            beforeF7Select4Calorg(e);
        }else if ("costaccount".equals(key)) {
            beforeF7Select4Costaccount(e);
        }else if ("material".equals(key)) {
            beforeF7Select4Material(e);
        }else if ("configuredcode".equals(key)) {
            beforF7SelectConfigureCode(e);
        }
    }

    /**
     * 配置代码：按当前分录的物料过滤
     */
    private void beforF7SelectConfigureCode(BeforeF7SelectEvent e) {
        // The configured code lookup needs the same row's material, and its list is filtered to
        // that material's codes.
        DynamicObject material = (DynamicObject)this.getModel().getValue("material",e.getRow());
        if (material == null) {
            throw new KDBizException(ResManager.loadKDString("请先录入物料。", "CostAdjustBillPlugin_5", "fi-cal-formplugin", new Object[0]));
        }
        Long materialId = material.getLong("id");
        QFilter matFilter = new QFilter("material","=",materialId);
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(matFilter);
    }

    private void beforeF7Select4Material(BeforeF7SelectEvent e) {
        DynamicObject costAccount = (DynamicObject)getModel().getValue("costaccount");
        if (costAccount == null) {
            throw new KDBizException(ResManager.loadKDString("请先录入成本账簿。", "CostUpdateApplyBillPlugin_1", "fi-cal-formplugin", new Object[0]));
        }
    }

    private void beforeF7Select4Costaccount(BeforeF7SelectEvent e) {
        DynamicObject calOrg = (DynamicObject)getModel().getValue("calorg");
        QFilter q = new QFilter("id", "=", Long.valueOf(-1L));
        // With an org the account list is filtered to that org's accounts; without one the lookup
        // throws and no list opens.
        if (calOrg != null) {
            q = new QFilter("calorg", "=", calOrg.getPkValue());
            ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);
        } else {
            throw new KDBizException(ResManager.loadKDString("请先录入核算组织。", "CostUpdateApplyBillPlugin_0", "fi-cal-formplugin", new Object[0]));
        }
    }

    private void beforeF7Select4Calorg(BeforeF7SelectEvent e) {
        // Orgs are limited to those the current user holds the given permission item for on this
        // bill; a null list leaves the lookup unfiltered.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        List<Long> list = PermissionHelper.getUserPermOrgs(userId, "cal_costupdateapplybill", "47156aff000000ac");
        if (list != null) {
            QFilter q = new QFilter("id", "in", list);
            ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);
        }
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Business date and book date both start as the current time, and srcsys and sumtype
        // default to "A".
        Date sysDate = new Date();
        getModel().setValue("bizdate", sysDate);
        getModel().setValue("bookdate", sysDate);
        getModel().setValue("srcsys", "A");
        getModel().setValue("sumtype", "A");
        // calorgChanged may fill the cost account; costaccountChanged then resets the entry to one
        // blank row and sets the currency.
        calorgChanged();
        costaccountChanged();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Clears the changed flag after binding, so values written while the form was set up are
        // not reported as unsaved edits.
        getModel().setDataChanged(false);
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Each watched field is recomputed here before the base handler runs.
        String key = e.getProperty().getName();
        if ("calorg".equals(key)) {
            calorgChanged();
        } else if ("costaccount".equals(key)) {
            costaccountChanged();
        } else if ("material".equals(key)) {
            materialChanged(e);
        } else if ("newunitcost".equals(key)){
            newunitcostChanged(e);
        }else if ("newcost".equals(key)){
            newcostChanged(e);
        }
        super.propertyChanged(e);
    }

    private void newcostChanged(PropertyChangedArgs e) {
        // The row comes from the first change in the set.
        int rowindex = e.getChangeSet()[0].getRowIndex();
        BigDecimal newcost = (BigDecimal)getModel().getValue("newcost",rowindex);
        newcost = (newcost == null) ? BigDecimal.ZERO : newcost;
        BigDecimal baseqty = (BigDecimal)getModel().getValue("baseqty",rowindex);
        // baseqty is filled by the balance query; without it, or with zero, the unit cost cannot
        // be derived, so the user is told to query balances first.
        if (baseqty == null || baseqty.compareTo(BigDecimal.ZERO) == 0){
            throw new KDBizException(ResManager.loadKDString("请先查询余额。", "CostUpdateApplyBillPlugin_2", "fi-cal-formplugin", new Object[0]));
        }
        BigDecimal cost = (BigDecimal)getModel().getValue("cost",rowindex);
        cost = (cost == null) ? BigDecimal.ZERO : cost;
        // Unit cost keeps 10 decimals and costdiff is new minus old cost: newcost 100, baseqty 3,
        // cost 90 give newunitcost 33.3333333333 and costdiff 10.
        BigDecimal newunitcost = newcost.divide(baseqty, 10, RoundingMode.HALF_UP);
        BigDecimal costdiff = newcost.subtract(cost);
        // Both derived fields are written between beginInit and endInit and refreshed cell by
        // cell.
        getModel().beginInit();
        getModel().setValue("newunitcost",newunitcost,rowindex);
        getModel().setValue("costdiff",costdiff,rowindex);
        getView().updateView("newunitcost",rowindex);
        getView().updateView("costdiff",rowindex);
        getModel().endInit();
    }

    private void newunitcostChanged(PropertyChangedArgs e) {
        int rowindex = e.getChangeSet()[0].getRowIndex();
        // Falls back to 10 decimals when no currency is set, as in batchInsertRows.
        int amtPrecision = 10;
        DynamicObject currency = (DynamicObject)getModel().getValue("currency");
        if (currency != null) {
            amtPrecision = currency.getInt("amtprecision");
        }
        BigDecimal newunitcost = (BigDecimal)getModel().getValue("newunitcost",rowindex);
        newunitcost = (newunitcost == null) ? BigDecimal.ZERO : newunitcost;
        BigDecimal baseqty = (BigDecimal)getModel().getValue("baseqty",rowindex);
        if (baseqty == null || baseqty.compareTo(BigDecimal.ZERO) == 0){
            throw new KDBizException(ResManager.loadKDString("请先查询余额。", "CostUpdateApplyBillPlugin_2", "fi-cal-formplugin", new Object[0]));
        }
        BigDecimal cost = (BigDecimal)getModel().getValue("cost",rowindex);
        cost = (cost == null) ? BigDecimal.ZERO : cost;
        // New cost is rounded half-up to the amount precision: newunitcost 2.5, baseqty 4,
        // precision 2, cost 12 give newcost 10.00 and costdiff -2.00.
        BigDecimal newcost = newunitcost.multiply(baseqty).setScale(amtPrecision, RoundingMode.HALF_UP);
        BigDecimal costdiff = newcost.subtract(cost);
        getModel().beginInit();
        getModel().setValue("newcost",newcost,rowindex);
        getModel().setValue("costdiff",costdiff,rowindex);
        getView().updateView("newcost",rowindex);
        getView().updateView("costdiff",rowindex);
        getModel().endInit();
    }

    private void materialChanged(PropertyChangedArgs e) {
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        // The balance link is read before the row is cleared.
        Object baldetailId = getModel().getValue("baldetailid", rowIndex);
        clearCurrentRow(rowIndex);
        if (baldetailId != null){
            clearCurrentRow(rowIndex);
        }
        //物料变更该行配置代码清空
        getModel().setValue("configuredcode",null,rowIndex);
    }

    /**
     * Resets the row's balance and cost columns to null; material is removed from the set so the
     * value just chosen is kept.
     */
    private void clearCurrentRow(int rowIndex) {
        Set<String> dimField = new HashSet<>();
        dimField.addAll(CalBalanceModelHelper.getDimField());
        dimField.remove("material");
        dimField.add("baldetailid");
        dimField.add("costelement");
        dimField.add("costsubelement");
        dimField.add("baseunit");
        dimField.add("baseqty");
        dimField.add("unitcost");
        dimField.add("cost");
        dimField.add("newunitcost");
        dimField.add("newcost");
        dimField.add("costdiff");
        getModel().beginInit();
        for (String fieldName : dimField) {
            getModel().setValue(fieldName, null, rowIndex);
            getView().updateView(fieldName,rowIndex);
        }
        getModel().endInit();
    }

    private void costaccountChanged() {
        // Changing the account discards all rows and leaves one blank row for new balance data.
        getModel().deleteEntryData(KEY_ENTRYENTITY);
        getModel().createNewEntryRow(KEY_ENTRYENTITY);
        DynamicObject costAccount = (DynamicObject)getModel().getValue("costaccount");
        if (costAccount == null) {
            getModel().setValue("currency", null);
            return;
        }
        // Currency is taken from the first cal_bd_calpolicy row matching the account's calpolicy;
        // with no account it is cleared instead.
        DynamicObjectCollection coll = QueryServiceHelper.query("cal_bd_calpolicy", "id,currency", new QFilter("id", "=", costAccount.getDynamicObject("calpolicy").getPkValue()).toArray());
        getModel().setValue("currency", coll.get(0).get("currency"));
    }

    private void calorgChanged() {
        DynamicObject calOrg = (DynamicObject)getModel().getValue("calorg");
        if (calOrg != null) {
            long calOrgid = calOrg.getLong("id");
            // The org's cost account is filled in only when one is found; otherwise the current
            // account is kept.
            DynamicObject costaccout = OrgHelper.getCostAccountByCalOrg(calOrgid);
            if (costaccout != null)
                getModel().setValue("costaccount", costaccout.get("id"));
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // Routes the four lookup fields to beforeF7Select and clicks on the advcontoolbarap
        // toolbar to itemClick.
        BasedataEdit calorg = (BasedataEdit)getControl("calorg");
        calorg.addBeforeF7SelectListener(this);
        BasedataEdit costaccount = (BasedataEdit)getControl("costaccount");
        costaccount.addBeforeF7SelectListener(this);
        BasedataEdit material = (BasedataEdit)getControl("material");
        material.addBeforeF7SelectListener(this);
        this.addItemClickListeners("advcontoolbarap");
        BasedataEdit configuredCodeEdit = (BasedataEdit)getControl("configuredcode");
        configuredCodeEdit.addBeforeF7SelectListener(this);
        super.registerListener(e);
    }

}
