/*
 * Runs a batch-sync dialog that pushes business bills, write-off records and write-off periods
 * into cost accounting. The OK button reads the chosen bill types, org, date range, bill numbers
 * and materials, finds matching bills in status C or B, and dispatches them in pages to
 * CalBizService. Bills with no cost record go through submitAndAudit, and bills that have one go
 * through audit. The write-off button joins payable and receivable verify records to split-created
 * cost records, then starts charge-off or workflow sync. The write-date button moves cost records
 * to the period that matches their write-off date.
 */
package kd.fi.cal.formplugin.setting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.form.control.Button;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.wf.WfHelper;
import kd.fi.cal.chargeoff.CalChargeOffHelper;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.SyncSimpleDycHelper;
import kd.fi.cal.common.log.CalLogInfo;
import kd.fi.cal.common.log.CalLogUtils;

/**
 * Registers itself as the F7 listener for its own bizentityobjects field, so the bill-type picker
 * is narrowed by beforeF7Select.
 */
public class CalBatchSyncFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Used only to record charge-off failures in the write-off sync.
     */
    private static final Log logger = LogFactory.getLog(CalBatchSyncFormPlugin.class);

    @Override
    public void registerListener(EventObject event) {
        // These four keys are the only buttons that click dispatches on.
        this.addClickListeners("btnok", "btncancel", "btnwriteoff", "btnwritedate");
        // Without this registration the bill-type picker would list every entity instead of only
        // those with enabled calculation rules.
        this.addF7Listener(this, "bizentityobjects");
    }

    @Override
    public void click(EventObject evt) {
        // Events from non-button sources fall through with no effect.
        if (evt.getSource() instanceof Button) {
            if ("btncancel".equals(((Button) evt.getSource()).getKey())) {
                this.getView().close();
                return;
            } else if ("btnok".equals(((Button) evt.getSource()).getKey())) {
                // The operation log below is written after excute returns, including when excute
                // stopped early on a validation message.
                this.excute();
                String opName = ResManager.loadKDString("批量同步", "CalBatchSyncFormPlugin_2", "fi-cal-formplugin", new Object[0]);
                recordOpLog(opName);
            } else if ("btnwriteoff".equals(((Button) evt.getSource()).getKey())) {
                this.excute4WriteOff();
                String opName = ResManager.loadKDString("核销记录同步", "CalBatchSyncFormPlugin_3", "fi-cal-formplugin", new Object[0]);
                recordOpLog(opName);
            } else if ("btnwritedate".equals(((Button) evt.getSource()).getKey())) {
                // The write-date path writes no operation log and does not close the dialog.
                this.excute4WriteDate();
            }
        }
    }

    private void excute() {
        // Each selected row's fbasedataid holds a bill entity. An empty selection leaves
        // selEntitys empty, and getEntityMatFieldsMap then drops its bill-type filter, so all
        // configured bills are used.
        DynamicObjectCollection entityObjects = (DynamicObjectCollection) this.getModel().getValue("bizentityobjects");
        Set<String> selEntitys = new HashSet<>(entityObjects.size());
        if (entityObjects.size() > 0) {
            for (DynamicObject entityObject : entityObjects) {
                selEntitys.add(entityObject.getDynamicObject("fbasedataid").getString("number"));
            }
        }

        // Org and start date are optional. A null start date gives an open lower bound on the date
        // filter.
        DynamicObject org = (DynamicObject) getModel().getDataEntity().get("org");
        Object dateStart = getModel().getDataEntity().get("daterange_startdate");
        Object dateEnd = getModel().getDataEntity().get("daterange_enddate");

        // Only the end date is required. It is checked before any query runs.
        if (dateEnd == null) {

            this.getView().showErrorNotification(ResManager.loadKDString("请先选择日期范围", "CalBatchSyncFormPlugin_0",
                    "fi-cal-formplugin", new Object[0]));
            return;
        }

        // Maps each bill entity number to the material field paths its rules map. For example,
        // "im_purinbill" might map to {"billentry.material.masterid"}.
        Map<String, Set<String>> billEntityMatFieldsMap = getEntityMatFieldsMap(selEntitys);

        // Stops when no enabled rule maps a material field for the chosen bills.
        if (billEntityMatFieldsMap.size() == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("没有配置任何单据的映射关系", "CalBatchSyncFormPlugin_1",
                    "fi-cal-formplugin", new Object[0]));
            return;
        }


        // Text typed into billnos takes precedence. billnos_tag is read only when billnos is
        // empty.
        String billNoStr = (String) getModel().getValue("billnos");
        if (StringUtils.isEmpty(billNoStr)) {
            billNoStr = (String) getModel().getValue("billnos_tag");
        }
        Set<String> billNos = new HashSet<>(16);
        if (StringUtils.isNotEmpty(billNoStr)) {
            // Splits on whitespace or line breaks, so "A001 A002\nA003" gives {A001, A002, A003}.
            billNos.addAll(Arrays.asList(billNoStr.split("\\s+|[\\r\\n]+")));
        }
        DynamicObjectCollection materialDycs = (DynamicObjectCollection) getModel().getValue("mulmaterials");
        Set<Long> matIds = new HashSet<>(materialDycs.size());
        if (materialDycs.size() > 0) {
            for (DynamicObject matDyc : materialDycs) {
                matIds.add(matDyc.getDynamicObject("fbasedataid").getLong("id"));
            }
        }

        for (Map.Entry<String, Set<String>> billEntityMatFields : billEntityMatFieldsMap.entrySet()) {
            // Each entity gets a fresh filter, because QFilter.and mutates the filter it is called
            // on.
            QFilter fs = new QFilter("billstatus", "in", new String[]{"C", "B"});
            String entity = billEntityMatFields.getKey();
            // Entities whose number contains im_mdc_ are narrowed further to bills whose bill
            // type's form number equals the entity.
            if (entity.contains("im_mdc_")) {
                fs.and(new QFilter("billtype.billformid.number", "=", entity));
            }
            if (org != null) {
                // Uses the entity's declared main-org field, and falls back to "org" when metadata
                // names none.
                MainEntityType type = MetadataServiceHelper.getDataEntityType(entity);
                String mainOrgName = type.getMainOrg();
                if (StringUtils.isEmpty(mainOrgName)) {
                    mainOrgName = "org";
                }
                fs.and(new QFilter(mainOrgName, "=", org.getPkValue()));
            }
            String bizDate = "biztime";
            // 单据含记账日期字段时按记账日期过滤，否则按业务日期过滤
            boolean containBookDate = EntityMetadataCache.getDataEntityType(entity).getProperties().containsKey("bookdate");
            if (containBookDate) {
                bizDate = "bookdate";
            }
            if (dateStart != null) {

                fs.and(new QFilter(bizDate, ">=", dateStart));
            }
            if (dateEnd != null) {
                fs.and(new QFilter(bizDate, "<=", dateEnd));
            }
            if (billNos.size() > 0) {
                fs.and(new QFilter("billno", "in", billNos));
            }

            List<DynamicObject> bizBills = new ArrayList<>(16);
            // Runs one load per material field, each joined with the shared filter. A bill
            // matching on two fields is therefore added twice, and idSet later collapses the
            // duplicate.
            if (matIds.size() > 0) {
                Set<String> matFields = billEntityMatFields.getValue();
                for (String matField : matFields) {
                    QFilter tmpf = new QFilter(matField, "in", matIds);
                    DynamicObject[] billDycs = BusinessDataServiceHelper.load(entity, "id", new QFilter[]{tmpf.and(fs)});
                    bizBills.addAll(Arrays.asList(billDycs));
                }
            } else {
                // With no materials chosen, every bill that passes the status, org, date and
                // number filters is loaded.
                DynamicObject[] billDycs = BusinessDataServiceHelper.load(entity, "id", new QFilter[]{fs});
                bizBills.addAll(Arrays.asList(billDycs));
            }
            // An entity with no matching bills is skipped without querying cost records.
            if (bizBills.size() == 0) {
                continue;
            }
            Set<Long> idSet = new HashSet<>(32);
            for (DynamicObject bizBill : bizBills) {
                idSet.add(bizBill.getLong("id"));
            }
            Set<Long> hasCalBillIds = new HashSet<>(16);
            // Finds which of these bills already have a cost record. This split decides between
            // submitAndAudit and audit below.
            fs = new QFilter("bizbillid", "in", idSet);
            try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord", "bizbillid",
                    fs.toArray(), null)) {
                for (Row row : ds) {
                    hasCalBillIds.add(row.getLong("bizbillid"));
                }
            }

            idSet.clear();

            // 审核尚未产生成本记录的核算单据
            submitAndAudit(entity, bizBills, hasCalBillIds);

            // 审核已产生成本记录的核算单据。
            audit(entity, hasCalBillIds);
        }

        // Hands "btnok" back to the parent view, then closes. This is reached only after every
        // entity has been processed.
        this.getView().returnDataToParent("btnok");
        this.getView().close();

    }

    @Override
    public void afterCreateNewData(EventObject event) {
        super.afterCreateNewData(event);
    }

    /**
     * 给指定的F7字段添加选择前监听
     */
    public void addF7Listener(BeforeF7SelectListener listener, String... f7Name) {
        // Each named control is cast to BasedataEdit. Names with no control on the form are
        // skipped silently.
        BasedataEdit f7 = null;
        int len = f7Name.length;
        for (int i = 0; i < len; i++) {
            f7 = (BasedataEdit) this.getControl(f7Name[i]);
            if (f7 != null) {
                f7.addBeforeF7SelectListener(listener);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // Dispatches on the property name, so other F7 fields keep their default list.
        String key = event.getProperty().getName();
        if ("bizentityobjects".equals(key)) {
            beforeF7Select4BizEntity(event);
        }

    }

    /**
     * 核算单据过滤
     */
    private void beforeF7Select4BizEntity(BeforeF7SelectEvent event) {
        // Limits the picker to entity numbers that are a source bill of some enabled calculation
        // rule.
        Set<String> entityNumberSet = getAllEntityNumberSet();
        ListShowParameter parameter = (ListShowParameter) event.getFormShowParameter();
        parameter.getListFilterParameter().setFilter(new QFilter("number", "in", entityNumberSet));

    }

    private Set<String> getAllEntityNumberSet() {
        // Enabled rules are matched on "1" here, while getEntityMatFieldsMap matches on
        // Boolean.TRUE.
        QFilter fs = new QFilter("enable", "=", "1");
        Set<String> entityNumberSet = new HashSet<>();
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_calbillrule",
                "id,sourcebill.number", new QFilter[]{fs}, null)) {
            for (Row row : dataSet) {
                // Several rules for the same source bill collapse into one entry in the set.
                entityNumberSet.add(row.getString("sourcebill.number"));
            }
        }
        return entityNumberSet;
    }

    /**
     * 启用且映射了物料字段的核算规则，获取单据及该单据中映射了物料字段的字段信息。
     *
     * @return key:bizBillNumber,value:matFields
     */
    private Map<String, Set<String>> getEntityMatFieldsMap(Set<String> selEntitys) {
        Map<String, Set<String>> billEntityMatFieldsMap = new HashMap<>(16);
        // Keeps only rule rows whose field map sends a source field to the material calculation
        // field. Other mapped rows are not returned.
        QFilter fs = new QFilter("enable", "=", Boolean.TRUE);
        fs.and(new QFilter("fieldmap.calfield", "=", "material"));
        if (selEntitys.size() > 0) {
            // The selected bill types narrow the rules only when at least one type was chosen.
            fs.and(new QFilter("sourcebill.number", "in", selEntitys));
        }
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_calbillrule",
                "id,sourcebill.number,fieldmap.sourcefield as sourcefield", new QFilter[]{fs}, null)) {
            for (Row row : dataSet) {
                String bizBillNumber = row.getString("sourcebill.number");
                String sourceField = row.getString("sourcefield");
                // One rule may yield several material fields for the same bill, so they accumulate
                // in one set per bill.
                Set<String> matFields = billEntityMatFieldsMap.computeIfAbsent(bizBillNumber, k -> new HashSet<>(2));

                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(bizBillNumber);
                Map<String, IDataEntityProperty> billAllFields = dataEntityType.getAllFields();
                // The .masterid suffix is stripped so the bare name can be looked up among the
                // bill's fields, then it is re-appended. For example, "material.masterid" in entry
                // "billentry" becomes "billentry.material.masterid".
                boolean contaninMasterId = sourceField.contains(".masterid");
                sourceField = sourceField.replace(".masterid", "");
                // The stripped name must exist among the bill's fields, because its property is
                // dereferenced right away.
                IDataEntityProperty prop = billAllFields.get(sourceField);
                IDataEntityType parentProp = prop.getParent();
                sourceField = getFieldPath(sourceField, parentProp);
                if (contaninMasterId) {
                    sourceField += ".masterid";
                }
                matFields.add(sourceField);
            }
        }
        return billEntityMatFieldsMap;
    }

    /**
     * 递归获取字段的完整路径
     */
    private String getFieldPath(String field, IDataEntityType parentProp) {
        // Climbs through nested entries, prefixing each entry's name, until it reaches a non-entry
        // parent such as the main entity. A field in sub-entry "sub" under entry "entry" becomes
        // "entry.sub.field".
        if (parentProp instanceof EntryType) {
            field = parentProp.getName() + "." + field;
            return getFieldPath(field, parentProp.getParent());
        } else {
            return field;
        }
    }

    private void excute4WriteOff() {
        Object dateEnd = getModel().getDataEntity().get("daterange_enddate");

        // Validates the end date once, before both the payable and receivable passes run.
        if (dateEnd == null) {

            this.getView().showErrorNotification(ResManager.loadKDString("请先选择日期范围",
                    "CalBatchSyncFormPlugin_0", "fi-cal-formplugin", new Object[0]));
            return;
        }

        // Payable verify records run with the purchase write-off action, then receivable records
        // with the sale action.
        excute4WriteOff("ap_verifyrecord", ActionEnum.PUR_WRITEOFF.getValue());
        excute4WriteOff("ar_verifyrecord", ActionEnum.SALE_WRITEOFF.getValue());
        this.getView().returnDataToParent("btnok");
        this.getView().close();
    }

    private void excute4WriteOff(String entityNumber, String ActionName) {
        DynamicObject org = (DynamicObject) this.getModel().getDataEntity().get("org");
        Object dateStart = getModel().getDataEntity().get("daterange_startdate");
        Object dateEnd = getModel().getDataEntity().get("daterange_enddate");
        QFilter q;
        String billNoStr = (String) getModel().getValue("billnos");
        if (StringUtils.isEmpty(billNoStr)) {
            billNoStr = (String) getModel().getValue("billnos_tag");
        }
        Set<String> billNos = new HashSet<>(16);
        if (StringUtils.isNotEmpty(billNoStr)) {
            billNos.addAll(Arrays.asList(billNoStr.split("\\s+|[\\r\\n]+")));
        }
        // The "1 = 1" seed gives the optional conditions a filter to attach to, even when none
        // apply.
        q = QFilter.of("1 = 1");
        if (billNos.size() > 0) {
            q.and(new QFilter("billno", "in", billNos));
        }
        if (org != null) {
            q.and(new QFilter("org", "=", org.getPkValue()));
        }
        if (dateStart != null) {
            q.and(new QFilter("billdate", ">=", dateStart));
        }
        if (dateEnd != null) {
            q.and(new QFilter("billdate", "<=", dateEnd));
        }
        // Only verify-record entries not yet marked written off are considered.
        q.and("entry.e_iswrittenoff", "=", Boolean.FALSE);
        //核销记录
        DataSet writeOffDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityNumber, "id,entry.e_hadwrittenoff e_hadwrittenoff,billid,billtype", q.toArray(), null);

        //成本记录
        q = QFilter.of("1 = 1");
        // Cost records are limited to split-created ones. Their entry writeoffid points back at a
        // verify record.
        q.and("issplitcreate", "=", Boolean.TRUE);
        if (org != null) {
            q.and(new QFilter("calorg", "=", org.getPkValue()));
        }
        if (dateStart != null) {
            q.and(new QFilter("bizdate", ">=", dateStart));
        }
        if (dateEnd != null) {
            q.and(new QFilter("bizdate", "<=", dateEnd));
        }
        if (billNos.size() > 0) {
            q.and(new QFilter("billnumber", "in", billNos));
        }
        DataSet costRecordDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord", "id as billid,entry.id as entryid,entry.writeoffid as writeoffid,ischargeoffed", q.toArray(), null);

        // The left join keeps every verify row. A row with no matching cost entry comes back with
        // a null entryid, and that null is what separates the workflow path from the charge-off
        // path.
        DataSet finalDataSet = writeOffDataSet.leftJoin(costRecordDataSet).on("id", "writeoffid").select(
                new String[]{"id", "e_hadwrittenoff", "billid", "billtype"},
                new String[]{"entryid", "ischargeoffed",}).finish();

        Set<Long> chargeWfRecIdSet = new HashSet<>(32);
        //工作流单据id：核销记录ids
        Map<Long, Set<Long>> mainBillIdWfIdsMap = new HashMap<>(16);
        Map<String, Set<Long>> mainBillEntityBillIdsMap = new HashMap<>(16);
        Set<Long> allHasHcWfId = new HashSet<>(16);
        for (Row row : finalDataSet) {
            Boolean hadWriteOff = row.getBoolean("e_hadwrittenoff");
            Long wfRecId = row.getLong("id");
            // Verify records with no cost entry are grouped for workflow sync, both by source bill
            // id and by bill type.
            if (row.getLong("entryid") == null) {

                // 工作流
                Set<Long> wfIds = mainBillIdWfIdsMap.computeIfAbsent(row.getLong("billid"), (k) -> new HashSet<>(16));
                wfIds.add(wfRecId);
                String mainBillEntity = row.getString("billtype");
                Set<Long> billIds = mainBillEntityBillIdsMap.computeIfAbsent(mainBillEntity, (k) -> new HashSet<>(16));
                billIds.add(row.getLong("billid"));
                continue;
            }
            // A verify record whose entry is already written off becomes a charge-off candidate.
            if (hadWriteOff) {
                chargeWfRecIdSet.add(wfRecId);
            }
            Boolean isCostRecChargeoff = row.getBoolean("ischargeoffed");
            // Any joined cost record already charged off excludes its verify record. If record 7
            // joins two cost entries and one is charged off, record 7 is dropped by the removeAll
            // below.
            if (isCostRecChargeoff != null && isCostRecChargeoff) {
                allHasHcWfId.add(wfRecId);
            }
        }
        chargeWfRecIdSet.removeAll(allHasHcWfId);
        if (chargeWfRecIdSet.size() > 0) {
            // A charge-off failure is only logged. The workflow sync below still runs.
            try {
                DynamicObject[] chargeWfDycs = BusinessDataServiceHelper.load(chargeWfRecIdSet.toArray(), MetadataServiceHelper.getDataEntityType(entityNumber));
                new CalChargeOffHelper().autoInvokeCharge(Arrays.asList(chargeWfDycs), entityNumber);
            } catch (Throwable e) {
                logger.info("冲销失败" + ExceptionUtils.getExceptionStackTraceMessage(new Exception(e)));
            }
        }
        // With no workflow rows there is nothing further to sync for this entity.
        if (mainBillEntityBillIdsMap.isEmpty()) {
            return;
        }
        // WfHelper prunes the workflow ids first, and only then invokes them in batches with the
        // given action.
        new WfHelper().removeNotSyncCalWfIds(mainBillEntityBillIdsMap, mainBillIdWfIdsMap);
        new WfHelper().invokeWfByBatch(mainBillIdWfIdsMap, ActionName, entityNumber);
    }

    /**
     * 核销日期
     */
    private void excute4WriteDate() {

        // No date is required here. With both ends null, every cost record is checked.
        Object dateStart = getModel().getDataEntity().get("daterange_startdate");
        Object dateEnd = getModel().getDataEntity().get("daterange_enddate");
        //成本记录
        QFilter q = QFilter.of("1 = 1");
        if (dateStart != null) {
            q.and(new QFilter("bizdate", ">=", dateStart));
        }
        if (dateEnd != null) {
            q.and(new QFilter("bizdate", "<=", dateEnd));
        }
        DataSet costRecordDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord", "id,writeoffdate,costaccount,writeoffperiod.enddate,writeoffperiod.begindate", q.toArray(), null);

        // Keeps only records whose write-off date falls before the start or after the end of their
        // current write-off period.
        costRecordDataSet = costRecordDataSet.filter("writeoffdate < writeoffperiod.begindate or writeoffdate > writeoffperiod.enddate");

        List<Object[]> list = new ArrayList<>(32);
        for (Row row : costRecordDataSet) {
            Long id = row.getLong("id");
            Date date = row.getDate("writeoffdate");
            Long costAccount = row.getLong("costaccount");
            // Looks up the period that contains the write-off date under the record's cost
            // account.
            DynamicObject period = PeriodHelper.getPeriodByDate(date, costAccount);
            // The parameter order, period id then record id, matches the two placeholders in the
            // update statement.
            list.add(new Object[]{period.getLong("id"), id});
        }

        if (list.isEmpty()) {
            return;
        }

        String sql = "update t_cal_calcostrecord set fwriteoffperiodid = ? where fid = ?";
        // Updates the cost-record table directly on the cal route in one batch, without loading or
        // saving the entities.
        DB.executeBatch(DBRoute.of("cal"), sql, list);

    }

    /**
     * 审核核算单据
     */
    private void audit(String entity, Set<Long> hasCalBillIds) {
        // Keeps only bills whose cost record is in status B.
        QFilter needAuditCostf = new QFilter("bizbillid", "in", hasCalBillIds);
        needAuditCostf.and(new QFilter("billstatus", "=", "B"));
        Set<Long> needAuditIds = new HashSet<>(16);
        try (DataSet costRecordDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
                "bizbillid", needAuditCostf.toArray(), null)) {
            for (Row row : costRecordDs) {
                needAuditIds.add(row.getLong("bizbillid"));
            }
        }
        DynamicObject[] needAuditBizBills = BusinessDataServiceHelper.load(needAuditIds.toArray(),
                MetadataServiceHelper.getDataEntityType(entity));
        // The page size defaults to 100. A positive batchqty on the form overrides it.
        int pageInt = 100;
        Integer batchQty = (Integer) getModel().getValue("batchqty");
        if (batchQty != null && batchQty > 0) {
            pageInt = batchQty;
        }

        // Looping to page inclusive covers the remainder. For 250 bills at 100 per page, page is
        // 2, giving slices 0-99, 100-199 and 200-249. For exactly 200 bills, the last slice is
        // empty and is skipped.
        int page = needAuditBizBills.length / pageInt;
        for (int i = 0; i <= page; i++) {
            List<DynamicObject> list = new ArrayList<>();
            int start = i * pageInt;
            int end = start + pageInt;
            for (int j = start; j < end && j < needAuditBizBills.length; j++) {
                // Only bills whose own status is C are sent. Others in the slice are left
                // untouched.
                if ("C".equals(needAuditBizBills[j].getString("billstatus"))) {
                    list.add(needAuditBizBills[j]);
                }
            }
            if (!list.isEmpty()) {
                // Each non-empty page goes to CalBizService as one AUDIT call with a null second
                // argument.
                DispatchServiceHelper.invokeBizService("fi", "cal", "CalBizService", "doServiceSync",
                        new Object[]{"AUDIT", null, list.toArray(new DynamicObject[list.size()])});
            }
        }
    }

    /**
     * 按批次同步审核尚未产生成本记录的核算单据
     */
    private void submitAndAudit(String entity, List<DynamicObject> bizBills, Set<Long> hasCalBillIds) {

        List<Long> needSubmitAndAuditIdSet = new ArrayList<>(16);
        for (DynamicObject bizBill : bizBills) {
            // Bills already holding a cost record are left to audit. Every other loaded bill is
            // queued here.
            if (!hasCalBillIds.contains(bizBill.get("id"))) {
                needSubmitAndAuditIdSet.add(bizBill.getLong("id"));
            }
        }
        int count = needSubmitAndAuditIdSet.size();
        if (count == 0) {
            return;
        }
        DynamicObject[] needBizBills = BusinessDataServiceHelper.load(needSubmitAndAuditIdSet.toArray(),
                MetadataServiceHelper.getDataEntityType(entity));
        int pageInt = 100;
        Integer batchQty = (Integer) getModel().getValue("batchqty");
        if (batchQty != null && batchQty > 0) {
            pageInt = batchQty;
        }
        // Uses the same paging as audit: pages of batchqty, or 100, with an inclusive upper index
        // so the remainder is covered.
        int page = needBizBills.length / pageInt;

        for (int i = 0; i <= page; i++) {
            List<DynamicObject> auditBillDycs = new ArrayList<>(16);

            int start = i * pageInt;
            int end = start + pageInt;

            for (int j = start; j < end && j < needBizBills.length; j++) {
                if ("C".equals(needBizBills[j].getString("billstatus"))) {
                    auditBillDycs.add(needBizBills[j]);
                }
            }

            List<Object[]> syncParams = new ArrayList<>(16);
            if (!auditBillDycs.isEmpty()) {
                // The page's status-C bills pass through SyncSimpleDycHelper.parse before being
                // queued as an AUDIT entry.
                DynamicObject[] auditBizBillsArray = new SyncSimpleDycHelper().parse(auditBillDycs.toArray(new DynamicObject[0]));
                syncParams.add(new Object[]{"AUDIT", null, auditBizBillsArray});
            }

            // Unlike audit, the service receives a single list of parameter triples. It is called
            // on every page, even when that list is empty.
            DispatchServiceHelper.invokeBizService("fi", "cal", "CalBizService", "doServiceSync",
                    new Object[]{syncParams});

        }

    }

    private void recordOpLog(String opName) {
        Object dateStart = getModel().getDataEntity().get("daterange_startdate");
        Object dateEnd = getModel().getDataEntity().get("daterange_enddate");
        Object batchQty = getModel().getValue("batchqty");
        DynamicObject orgDyc = (DynamicObject) getModel().getValue("org");
        // Without an org, the log is recorded against org id 0 and the org name is omitted from
        // the description.
        long orgId = 0L;
        String orgName = "";
        if (orgDyc != null) {
            orgId = (Long) orgDyc.getPkValue();
            orgName = orgDyc.getString("name");
        }

        String billNoStr = (String) getModel().getValue("billnos");
        if (StringUtils.isEmpty(billNoStr)) {
            billNoStr = (String) getModel().getValue("billnos_tag");
        }

        DynamicObjectCollection entityObjects = (DynamicObjectCollection) this.getModel().getValue("bizentityobjects");
        Set<String> selEntitys = new HashSet<>(entityObjects.size());
        if (entityObjects.size() > 0) {
            for (DynamicObject entityObject : entityObjects) {
                // Bill-type names are logged here, whereas excute filters on their numbers.
                selEntitys.add(entityObject.getDynamicObject("fbasedataid").getString("name"));
            }
        }

        DynamicObjectCollection materialDycs = (DynamicObjectCollection) getModel().getValue("mulmaterials");
        Set<String> matNos = new HashSet<>(materialDycs.size());
        if (materialDycs.size() > 0) {
            for (DynamicObject matDyc : materialDycs) {
                matNos.add(matDyc.getDynamicObject("fbasedataid").getString("number"));
            }
        }


        StringBuilder descriptionSb = new StringBuilder();
        // Builds a dash-joined description such as "start-end-OrgName-[Bill A]-A001-[M01]-100".
        // Empty parts are skipped, but the dates and batch quantity are always appended, even when
        // null.
        descriptionSb.append(dateStart).append("-").append(dateEnd).append("-");

        if (StringUtils.isNotEmpty(orgName)) {
            descriptionSb.append(orgName).append("-");
        }
        if (selEntitys.size() > 0) {
            descriptionSb.append(selEntitys).append("-");
        }
        if (StringUtils.isNotEmpty(billNoStr)) {
            descriptionSb.append(billNoStr).append("-");
        }
        if (matNos.size() > 0) {
            descriptionSb.append(matNos).append("-");
        }
        descriptionSb.append(batchQty);
        // The log is tied to the entity name of cal_businesslog, carrying the button's operation
        // name.
        CalLogInfo logInfo = CalLogUtils.buildCalAppLog(EntityMetadataCache.getDataEntityType("cal_businesslog").getName(), opName, descriptionSb.toString(), orgId);
        CalLogUtils.addLog(logInfo);
    }

}
