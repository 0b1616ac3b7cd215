package kd.fi.cal.formplugin.bill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.WriteOffServerHelper;

/**
 * Edit form for a cost record. Toolbar buttons open the linked business bill and the write-off,
 * estimate, fee share, charge-off and cost adjustment records, or show a tip when none exist.
 */
public class CostRecordEditPlugin extends AbstractFormPlugin {

    private static final String QUERY_COSTESTIMATERECORD = "tbl_querycostestimaterecord";
    private static final String QUERY_QUERYFEESHARERECORD = "tbl_queryfeesharerecord";
    private static final String QUERY_QUERYFEESHARERECORDDETAIL = "tbl_queryfeesharerecorddetail";



    @Override
    public void afterBindData(EventObject e) {
        // When the parameter is "1", binding ends here. The subentry keeps its default visibility,
        // zero rows are kept, and super.afterBindData is not reached.
        String showSubElement = CalDbParamServiceHelper.getString(CalDbParamConstant.BILL_SHOW_SUBELEMENTENTRY,null);
        if("1".equals(showSubElement)){
            return;
        }
        //成本账簿是否按成本要素核算
        boolean calByCostelement = false;
        // With no cost account, calByCostelement stays false and the cost element subentry is
        // hidden.
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
        if (costAccount != null) {
            DynamicObject costAccountDy = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy.calbycostelement",
                    new QFilter("id", "=", costAccount.getPkValue()).toArray());
            calByCostelement = costAccountDy.getBoolean("calpolicy.calbycostelement");
        }
        this.getView().setVisible(calByCostelement, new String[]{"subentrycostelement"});
        if (calByCostelement) {
            DynamicObjectCollection coll = this.getModel().getEntryEntity("entry");
            for (DynamicObject entry : coll) {
                DynamicObjectCollection subColl = entry.getDynamicObjectCollection("subentrycostelement");
                // An explicit iterator is needed so rows can be removed during the loop; removing
                // from subColl inside a for-each would throw ConcurrentModificationException.
                for (Iterator<DynamicObject> it = subColl.iterator(); it.hasNext(); ) {
                    DynamicObject subEntry = it.next();
                    BigDecimal sub_unitstandardcost = subEntry.getBigDecimal("sub_unitstandardcost");
                    BigDecimal sub_unitactualcost = subEntry.getBigDecimal("sub_unitactualcost");
                    //标准、实际成本均为零，则清掉这条记录
                    if (sub_unitstandardcost.compareTo(BigDecimal.ZERO) == 0
                    && sub_unitactualcost.compareTo(BigDecimal.ZERO) == 0) {
                        it.remove();
                    }
                }
            }
            // Pruning the zero rows changes the model, so the dirty flag is reset and the removal
            // does not count as a user edit.
            this.getModel().setDataChanged(false);
        }
        this.getView().updateView("subentrycostelement");
        super.afterBindData(e);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Routes clicks on the tbmain toolbar to beforeItemClick.
        this.addItemClickListeners("tbmain");
    }
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {

    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        long bizBillId = (Long) this.getModel().getValue("bizbillid");
        DynamicObject bizEntityObject = (DynamicObject)this.getModel().getValue("bizentityobject");
        if ("tbl_viewbizbill".equals(key)) {
            // A zero bizbillid or an empty bizentityobject means the record has no linked business
            // bill.
            if (bizBillId == 0 || bizEntityObject == null) {
                getView().showTipNotification(ResManager.loadKDString("没有找到关联的业务单据", "CostRecordEditPlugin_0", "fi-cal-formplugin"));
                return;
            }
            showBizBill(bizBillId,bizEntityObject.getString("number"));
        } else if ("tbl_queryinwriteoffrecord".equals(key) || "tbl_queryoutwriteoffrecord".equals(key)) {
            String calBillType = (String) this.getModel().getValue("calbilltype");
            // IN records have no outbound write-off list and OUT records have no inbound one. Any
            // other calbilltype value falls through to the query.
            if (("IN".equals(calBillType) && "tbl_queryoutwriteoffrecord".equals(key))
                    || ("OUT".equals(calBillType) && "tbl_queryinwriteoffrecord".equals(key))) {
                getView().showTipNotification(ResManager.loadKDString("没有对应的记录", "CostRecordEditPlugin_1", "fi-cal-formplugin"));
                return;
            }
            Set<Long> writeOffIds = new HashSet<>();
            boolean isSplitCreate = (boolean) this.getModel().getValue("issplitcreate");
            // A record that was not created by a split takes its write-off ids from the records
            // whose entries name it as ancestor. A split-created record uses the write-off ids on
            // its own entry rows.
            if (!isSplitCreate) {
                QFilter q = new QFilter("entry.ancestorbillid", "=", getModel().getValue("id"));
                try(DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
                        "entry.writeoffid", new QFilter[]{q}, null)) {
                    for (Row row : dataSet) {
                        long writeOffId = row.getLong("entry.writeoffid");
                        // A zero id means the entry was never written off, so it is skipped.
                        // Because the ids go into a Set, an id shared by several entries is
                        // counted once.
                        if (writeOffId != 0L) {
                            writeOffIds.add(writeOffId);
                        }
                    }
                }
            } else {
                int entryRowCount = this.getModel().getEntryRowCount("entry");
                for (int i = 0; i < entryRowCount; i++) {
                    long writeoffId = (long) this.getModel().getValue("writeoffid", i);
                    if (writeoffId != 0L) {
                        writeOffIds.add(writeoffId);
                    }
                }
            }
            String entityNum;
            // The inbound button maps to ap_verifyrecord and the outbound button to
            // ar_verifyrecord. The helper may then replace the number with a per-org entity
            // number.
            if ("tbl_queryinwriteoffrecord".equals(key)) {
                entityNum = "ap_verifyrecord";
            } else {
                entityNum = "ar_verifyrecord";
            }
            Long calorgId = ((DynamicObject)this.getModel().getValue("calorg")).getLong("id");
            entityNum = WriteOffServerHelper.getNewRecordEntityNum(calorgId, entityNum);
            showWriteOffRecord(writeOffIds, entityNum);
        } else if (QUERY_COSTESTIMATERECORD.equals(key)) {
            showCostEstimateRecord(this.getModel().getDataEntity().getPkValue());
        } else if(QUERY_QUERYFEESHARERECORD.equals(key)){
            showFeeShareRecord(this.getModel().getDataEntity().getPkValue());
        } else if(QUERY_QUERYFEESHARERECORDDETAIL.equals(key)){
            showFeeShareRecordDetail(this.getModel().getDataEntity().getPkValue());
        } else if("tbl_querychargeoffbill".equals(key)) {
            showChargeOffBill((Long)this.getModel().getDataEntity().getPkValue(),true);
        } else if("tbl_querychargeoffedbill".equals(key)) {
            showChargeOffBill((Long)this.getModel().getDataEntity().getPkValue(),false);
        } else if("tbl_querycostadjust".equals(key)){
            showCostAdjustBill((Long)this.getModel().getDataEntity().getPkValue());
        }

    }

    /**
     * Cost adjustment bills and standard cost difference bills are checked independently, so one
     * click can open two tabs. Each kind opens as a single bill in view mode when there is one id,
     * and as a filtered list otherwise.
     */
    private void showCostAdjustBill(Long id) {

        QFilter filter = new QFilter("entryentity.invbillid", "=", id);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cal_costadjust_subentity", "id,costaccount", new QFilter[]{filter});
        //标准成本差异单
        DynamicObjectCollection stdCostObjs = QueryServiceHelper.query("cal_stdcostdiffbill", "id,costaccount", new QFilter[]{filter});

        if (dynamicObjects.isEmpty() && stdCostObjs.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("没有找到关联的业务单据", "CostRecordListPlugin_1", "fi-cal-formplugin"));
            return;
        }

        String calOrg = this.getModel().getDataEntity().getString("calorg.id");
        Set<String> costAccountList = new HashSet<>(16);
        costAccountList.add(this.getModel().getDataEntity().getString("costaccount.id"));
        List<Long> costAdjustIds = new ArrayList<>(16);
        List<Long> stdCostIds = new ArrayList<>(16);
        for (DynamicObject dynamicObject : dynamicObjects) {
            costAdjustIds.add(dynamicObject.getLong("id"));
        }
        for (DynamicObject stdCostObj : stdCostObjs) {
            stdCostIds.add(stdCostObj.getLong("id"));
        }

        if (!costAdjustIds.isEmpty()) {
            if (costAdjustIds.size() == 1) {
                BillShowParameter bill = new BillShowParameter();
                bill.setFormId("cal_costadjust_subentity");
                bill.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                bill.setPkId(costAdjustIds.get(0));
                bill.setStatus(OperationStatus.VIEW);
                getView().showForm(bill);
            } else {
                ListShowParameter param = new ListShowParameter();
                param.setFormId("bos_list");
                param.setBillFormId("cal_costadjust_subentity");
                param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                param.getListFilterParameter().setFilter(new QFilter("id", "in", costAdjustIds));
                // The org and the cost account set are put in the page cache before the list
                // opens. costAccountList always holds exactly one id and is stored as a JSON
                // array.
                IPageCache pageCache = getView().getPageCache();
                pageCache.put("adj_calorg", calOrg);
                pageCache.put("adj_costaccount", SerializationUtils.toJsonString(costAccountList));
                getView().showForm(param);
            }
        }

        if (!stdCostIds.isEmpty()) {
            if (stdCostIds.size() == 1) {
                BillShowParameter bill = new BillShowParameter();
                bill.setFormId("cal_stdcostdiffbill");
                bill.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                bill.setPkId(stdCostIds.get(0));
                bill.setStatus(OperationStatus.VIEW);
                getView().showForm(bill);
            } else {
                ListShowParameter param = new ListShowParameter();
                param.setFormId("bos_list");
                param.setBillFormId("cal_stdcostdiffbill");
                param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                param.getListFilterParameter().setFilter(new QFilter("id", "in", stdCostIds));
                // These are the same cache keys with the same values as in the adjustment branch,
                // so running both branches leaves the cache unchanged.
                IPageCache pageCache = getView().getPageCache();
                pageCache.put("adj_calorg", calOrg);
                pageCache.put("adj_costaccount", SerializationUtils.toJsonString(costAccountList));
                getView().showForm(param);
            }
        }

    }

    /**
     * When isShowChargeOff is true, this finds the charge-off records whose entry.srcbillid is
     * this record. Otherwise it reads this record's own entry.srcbillid, and only if this record
     * is itself a charge-off. Example: if record 200 charges off record 100, opening it from 100
     * lists 200, and opening it from 200 lists 100.
     */
    private void showChargeOffBill(Long id,boolean isShowChargeOff) {
        String fitlerField = "id";
        String selectField = "entry.srcbillid";
        if(isShowChargeOff){
            fitlerField = "entry.srcbillid";
            selectField = "id";
        }
        QFilter q = new QFilter(fitlerField,"=",id);
        q.and("ischargeoff","=",Boolean.TRUE);
        Set<Long> chargeOffRecordSet = new HashSet<>(16);
        DynamicObjectCollection chargeOffRecordColl = QueryServiceHelper.query("cal_costrecord",
                selectField, q.toArray());
        for(DynamicObject info:chargeOffRecordColl){
            chargeOffRecordSet.add(info.getLong(selectField));
        }
        if (chargeOffRecordSet.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("没有对应的记录", "CostRecordEditPlugin_1", "fi-cal-formplugin"));
            return;
        }
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("cal_costrecord_subentity");
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("id", "in", chargeOffRecordSet));
        showParameter.getListFilterParameter().setQFilters(qFilters);
        // Passing the ids both as a filter and as link-query keys, with the filter panels hidden,
        // keeps the list limited to these records.
        for (long billId : chargeOffRecordSet) {
            showParameter.addLinkQueryPkId(billId);
        }
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setShowFilter(false);
        showParameter.setShowQuickFilter(false);
        getView().showForm(showParameter);

    }

    /**
     * 显示暂估成本回写记录
     */
    protected void showCostEstimateRecord(Object pkValue) {
        // Estimate records are matched through costdetail.parent.id. The record id is also passed
        // to the list as the costrecordid custom parameter.
        DynamicObjectCollection records=QueryServiceHelper.query("cal_costestimaterecord", "id", new QFilter("costdetail.parent.id", "=", pkValue).toArray());
        Set<Long> idSet=new HashSet<>(16);
        for(DynamicObject info:records){
            idSet.add(info.getLong("id"));
        }
        if (idSet.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("没有对应的记录", "CostRecordEditPlugin_1", "fi-cal-formplugin"));

            return;
        }

        ListShowParameter param=new ListShowParameter();
        param.setFormId("bos_list");
        param.setBillFormId("cal_costestimaterecord");
        param.getListFilterParameter().setFilter(new QFilter("id", "in", idSet));
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setCustomParam("costrecordid",pkValue);
        getView().showForm(param);

    }

    private void showFeeShareRecord(Object pkvalue) {
        //计算单分录ID
        Set<Long> calEntryIds = new HashSet<>(16);
        // groupBy removes duplicate calculation entry ids before they are used in the "in" filter
        // on fee share records.
        try(DataSet costRecordDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
                "entry.calentryid", new QFilter("id", "=", pkvalue).toArray(), null).groupBy(new String[]{"entry.calentryid"}).finish()){
            for (Row row : costRecordDS) {
                calEntryIds.add(row.getLong("entry.calentryid"));
            }
        }
        //费用分摊记录id
        Set<Long> recordIds = new HashSet<>(16);
        try(DataSet recordDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_feeshare_newrecord",
                "id", new QFilter("entry.calentryid", "in", calEntryIds).toArray(), null).groupBy(new String[]{"id"}).finish()){
            for (Row row : recordDs) {
                recordIds.add(row.getLong("id"));
            }
        }
        if (recordIds.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("没有对应的记录", "CostRecordEditPlugin_1", "fi-cal-formplugin"));
            return;
        }
        ListShowParameter param = new ListShowParameter();
        param.setFormId("bos_list");
        param.setBillFormId("cal_feeshare_newrecord");
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        List<QFilter> qFilters = new ArrayList<>(1);
        QFilter qFilter = new QFilter("id", "in", recordIds);
        qFilters.add(qFilter);
        param.getListFilterParameter().setQFilters(qFilters);
        for (Long id : recordIds) {
            param.addLinkQueryPkId(id);
        }
        getView().showForm(param);
    }

    private void showFeeShareRecordDetail(Object pkvalue) {



        // Fee share details point directly at the cost record through costrecordid.
        DynamicObjectCollection records=QueryServiceHelper.query("cal_fee_sharedetail", "id", new QFilter("costrecordid", "=", pkvalue).toArray());
        Set<Long> idSet=new HashSet<>(16);
        for(DynamicObject info:records){
            idSet.add(info.getLong("id"));
        }
        if (idSet.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("没有对应的记录", "CostRecordEditPlugin_1", "fi-cal-formplugin"));

            return;
        }

        ListShowParameter param=new ListShowParameter();
        param.setFormId("bos_list");
        param.setBillFormId("cal_fee_sharedetail");
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.getListFilterParameter().setFilter(new QFilter("id", "in", idSet));
        getView().showForm(param);

    }

    private void showBizBill(long bizBillId,String bizEntityObject) {
        BillShowParameter showParameter = new BillShowParameter();

        // The existence check covers a business bill that has been deleted after the link was
        // stored. bizEntityObject here is the entity number, not an object.
        if (bizEntityObject != null && QueryServiceHelper.exists(bizEntityObject, bizBillId)) {
            showParameter.setPkId(bizBillId);
            showParameter.setFormId(bizEntityObject);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.VIEW);
            getView().showForm(showParameter);
            return;
        }
        getView().showTipNotification(ResManager.loadKDString("没有找到关联的业务单据", "CostRecordEditPlugin_0", "fi-cal-formplugin"));
    }




    private void showWriteOffRecord(Set<Long> writeOffIds, String entityNum) {
        // Shows a tip instead of opening an empty list when no write-off ids were collected.
        if (writeOffIds.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("没有对应的记录", "CostRecordEditPlugin_1", "fi-cal-formplugin"));
            return;
        }
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId(entityNum);
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("id", "in", writeOffIds));
        showParameter.getListFilterParameter().setQFilters(qFilters);
        for (long id : writeOffIds) {
            showParameter.addLinkQueryPkId(id);
        }
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setShowFilter(false);
        showParameter.setShowQuickFilter(false);
        getView().showForm(showParameter);
    }

}
