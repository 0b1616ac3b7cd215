/*
 * Repairs write-off data for cost records as a scheduled task, over a bookdate/bizdate window
 * passed in the task arguments. init must run first, because it sets the shared beginDate, enddate
 * and isRepairSalout fields that both handlers read. When the REPAIRUNWRITEOFF database parameter
 * is on, handleNoVerifyRecord finds split-created cost records whose AP/AR verify record no longer
 * exists and calls the un-write-off service for them in batches. handleNoWriteOff then collects
 * bills in the window that have a line with the configured service attribute. It finds their open
 * verify records, drops those already referenced by a cost record, and passes the rest to WfHelper
 * for write-off.
 */
package kd.fi.cal.formplugin.setting;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.cal.business.wf.WfHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.util.DateUtils;

/**
 * 调度任务，自动修复期间核销数生成补记金额核销记录
*/
public class CalAutoRepairWriteOffSubTask extends AbstractTask {
    /**
     * Receives the non-empty result maps that the cal check service returns during un-write-off;
     * they are logged and do not stop the task.
     */
    private static Log log = LogFactory.getLog(CalAutoRepairWriteOffSubTask.class);

    /**
     * Service-attribute id that getAuxBills matches on entry line types; a bill with no such line
     * is not collected for repair.
     */
    private static final long SERVICE_ATTRIBUTE = 1194029484878120960L;
    // 成本处理范围（天）
    private static final String BOOKDATE_PARAM = "bookdatedayrange";
    /**
     * Task-argument key read as a String and parsed with Boolean.valueOf, so any text other than
     * "true" (ignoring case) turns sales-side repair off.
     */
    private static final String REPAIR_SALOUT = "repairSalOut";
    private static final String splitBookdateDayStr_param = "splitbookdatedaystr_param";
    /**
     * Inclusive window bounds set by init from curStartDate and curEntDate; they filter cost
     * records and inventory bills by bookdate, and AP and revenue-confirmation bills by bizdate.
     */
    private Date beginDate;
    private Date enddate;

    /**
     * Stays TRUE when the argument is absent; when false, getAuxBills leaves out sales out and
     * revenue confirmation bills, so no AR write-offs are repaired.
     */
    private Boolean isRepairSalout = Boolean.TRUE;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> arg) throws KDException {
        // Must come first: both handlers below read the dates that init fills in.
        init(arg);
        // The un-write-off cleanup runs only when this database parameter is enabled; the
        // write-off repair after it runs on every execution.
        if(CalDbParamServiceHelper.getBoolean(CalDbParamConstant.REPAIRUNWRITEOFF)){
            handleNoVerifyRecord();
        }
        handleNoWriteOff();
    }
    /**
     * 处理补记成本记录引用的核销记录已不存在的场景，对其调用反核销
     */
    private void handleNoVerifyRecord(){
        // 期间内拆分生成的成本记录
        QFilter q = new QFilter("bookdate", ">=", this.beginDate);
        // Both bounds are inclusive; the cost records must also be split-created and in write-off
        // status 'A'.
        q.and("bookdate", "<=", this.enddate);
        q.and("issplitcreate", "=", '1');
        q.and("writeoffstatus", "=", 'A');
        // 按成本账户过滤
        Set<Long> allCostAccount = this.getAllValidCostAccount();
        // With no audited, enabled cost account found, the cost-account condition is skipped
        // entirely and every cost account is covered.
        if (!allCostAccount.isEmpty()) {
            q.and("costaccount", "in", allCostAccount);
        }
        // copy keeps purQ and salQ independent, so the purchase-side bill types are checked
        // against AP verify records and sales out against AR verify records.
        QFilter purQ = q.copy().and("bizentityobject", "in", new String[] {"im_purinbill","im_mdc_ominbill","im_ospurinbill"});
        QFilter salQ = q.copy().and("bizentityobject", "=", "im_saloutbill");
        handleBillUnVerifyRecord(purQ,"ap_verifyrecord");
        handleBillUnVerifyRecord(salQ,"ar_verifyrecord");
    }

    private void handleBillUnVerifyRecord(QFilter billAQ, String entityNumber){
        // Each row pairs a business bill with the write-off id stored on one cost record entry.
        DataSet recordADateSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord_subentity", "bizbillid,entry.writeoffid as writeoffid",
                billAQ.toArray(), null);
        // Grouping on both columns removes duplicate bill/write-off pairs that several entries
        // would otherwise produce.
        recordADateSet = recordADateSet.groupBy(new String[]{"bizbillid", "writeoffid"}).finish();
        // 获取所有的核销id
        Map<Long, Set<Long>> wtfAndbizBillIdMap = new HashMap<>(16);
        for (Row row : recordADateSet) {
            // 查找出核销单id对应的业务单据id
            Long writeoffId = row.getLong("writeoffid");
            Long bizBillid = row.getLong("bizbillid");
            // Builds write-off id → business bill ids; one write-off can be referenced by several
            // bills.
            Set<Long> bizBillIdSet = wtfAndbizBillIdMap.get(writeoffId);
            if (bizBillIdSet == null) {
                bizBillIdSet = new HashSet<Long>(16);
            }
            bizBillIdSet.add(bizBillid);
            wtfAndbizBillIdMap.put(writeoffId, bizBillIdSet);
        }
        // 过滤本期核销单数据是否存在
        DataSet wtfDataSet = getBillAVerifyRecords(wtfAndbizBillIdMap.keySet(), entityNumber);
        Set<Long> wtfIdSet = new HashSet<>(16);
        if (wtfDataSet != null) {
            for (Row row : wtfDataSet) {
                wtfIdSet.add(row.getLong("id"));
            }
        }
        // 获取本期没有找到的核销单
        wtfAndbizBillIdMap.keySet().removeAll(wtfIdSet);
        // Inverts the map to bill id → missing write-off ids. For example, missing write-off 7
        // referenced by bills 10 and 11 gives {10:{7}, 11:{7}}.
        Map<Long, Set<Long>> bizBill2VeryRecordIdsMap = new HashMap<>(16);
        for (Map.Entry<Long, Set<Long>> entry : wtfAndbizBillIdMap.entrySet()) {
            Long noFoundWTFId = entry.getKey();
            Set<Long> billIdSet = entry.getValue();
            for (Long billIdFirst : billIdSet) {
                Set<Long> purVerifyRecordIds = bizBill2VeryRecordIdsMap.computeIfAbsent(billIdFirst, k -> new HashSet<>(4));
                purVerifyRecordIds.add(noFoundWTFId);
            }
        }
        // 批量调用反核销接口
        // 每100张业务单据调用一次
        Set<DynamicObject> verifyRecords = new HashSet<DynamicObject>(16);
        // Counts business bills, not verify records, so one batch can carry more than 100 records
        // when a bill has several missing write-offs.
        int i = 0;
        for (Map.Entry<Long, Set<Long>> entry : bizBill2VeryRecordIdsMap.entrySet()) {
            Long bizbillid = entry.getKey();
            Set<Long> veryRecordIds = entry.getValue();
            i++;
            for (Long veryRecordId : veryRecordIds) {
                // A minimal verify-record object holding only id, billid, billno and entry is
                // enough to describe the record to reverse; billno is filled with the bill id as
                // text.
                DynamicObjectType subDataEntityType = EntityMetadataCache.getSubDataEntityType(entityNumber, Arrays.asList("id", "billid", "billno", "entry"));
                DynamicObject verifyRecord = new DynamicObject(subDataEntityType);
                verifyRecord.set("id", veryRecordId);
                verifyRecord.set("billid", bizbillid);
                verifyRecord.set("billno", bizbillid.toString());
                verifyRecords.add(verifyRecord);
            }
            // Flushes after every 100 bills: 250 bills give calls after bill 100 and bill 200, and
            // the final 50 go through the remainder call below.
            if (i >= 100) {
                if (entityNumber.equals("ap_verifyrecord")) {
                    Object[] obj = new Object[]{ActionEnum.PUR_UN_WRITEOFF.getValue(), null, verifyRecords.toArray(new DynamicObject[]{})};
                    // A non-empty returned map is logged as an error; processing continues with
                    // the next batch.
                    Map map = (Map) DispatchServiceHelper.invokeBizService("fi", "cal", "CalCheckService", "doService", obj);
                    if (map != null && !map.isEmpty()) {
                        log.error(map.toString());
                    }
                } else if (entityNumber.equals("ar_verifyrecord")) {
                    Object[] obj = new Object[]{ActionEnum.SALE_UN_WRITEOFF.getValue(), null, verifyRecords.toArray(new DynamicObject[]{})};
                    Map map = (Map) DispatchServiceHelper.invokeBizService("fi", "cal", "CalCheckService", "doService", obj);
                    if (map != null && !map.isEmpty()) {
                        log.error(map.toString());
                    }
                }
                // Reset both the record set and the bill counter so the next batch starts empty.
                verifyRecords.clear();
                i = 0;
            }
        }
        // Sends the last partial batch, or the only batch when fewer than 100 bills were found.
        if (verifyRecords.size() > 0) {
            if (entityNumber.equals("ap_verifyrecord")) {
                Object[] obj = new Object[]{ActionEnum.PUR_UN_WRITEOFF.getValue(), null, verifyRecords.toArray(new DynamicObject[]{})};
                Map map = (Map) DispatchServiceHelper.invokeBizService("fi", "cal", "CalCheckService", "doService", obj);
                if (map != null && !map.isEmpty()) {
                    log.error(map.toString());
                }
            } else if (entityNumber.equals("ar_verifyrecord")) {
                Object[] obj = new Object[]{ActionEnum.SALE_UN_WRITEOFF.getValue(), null, verifyRecords.toArray(new DynamicObject[]{})};
                Map map = (Map) DispatchServiceHelper.invokeBizService("fi", "cal", "CalCheckService", "doService", obj);
                if (map != null && !map.isEmpty()) {
                    log.error(map.toString());
                }
            }
        }
    }

    /**
     * Queries the given verify-record entity for the ids that still exist. It splits the ids into
     * IN filters of at most 5000 each, e.g. 12000 ids give inputs of 5000, 5000 and 2000, and Algo
     * combines the inputs into one DataSet.
     */
    private DataSet getBillAVerifyRecords(Set<Long> allRecordAWTFIdSet, String entityNumber) {
        List<OrmInput> verifyRecordIOs = new ArrayList<>(16);
        Set<Long> batchWTFIdSet = new HashSet<>(16);
        for (Long writeoffId : allRecordAWTFIdSet) {
            batchWTFIdSet.add(writeoffId);
            if (batchWTFIdSet.size() == 5000) {
                QFilter verifyRecordQ = new QFilter("id", "in", batchWTFIdSet);
                OrmInput verifyRecordIO = new OrmInput(this.getClass().getName(), entityNumber, "id",
                        verifyRecordQ.toArray());
                verifyRecordIOs.add(verifyRecordIO);
                // Starts a new batch set for the next 5000 ids.
                batchWTFIdSet = new HashSet<Long>(16);
            }
        }
        if (batchWTFIdSet.size() > 0) {
            QFilter verifyRecordQ = new QFilter("id", "in", batchWTFIdSet);
            OrmInput verifyRecordIO = new OrmInput(this.getClass().getName(), entityNumber, "id",
                    verifyRecordQ.toArray());
            verifyRecordIOs.add(verifyRecordIO);
        }
        // Returns null for an empty id set instead of an empty DataSet; the caller checks for
        // null.
        if (verifyRecordIOs.size() <= 0) {
            return null;
        }
        Algo algo = Algo.create(this.getClass().getName());
        DataSet verifyRecordDataSet = algo.createDataSet(verifyRecordIOs.toArray(new OrmInput[verifyRecordIOs.size()]));
        return verifyRecordDataSet;
    }

    /**
     * 查询所有已审核、启用的成本账户
     */
    private Set<Long> getAllValidCostAccount() {
        // 成本账户过滤
        QFilter filter = new QFilter("status", "=", "C");
        // Only accounts with status "C" that are enabled count; an empty result makes
        // handleNoVerifyRecord drop the account filter.
        filter.and("enable", "=", true);
        DynamicObject[] costAccountCol = BusinessDataServiceHelper.load("cal_bd_costaccount", "id",
                filter.toArray());
        Set<Long> costAccount = new HashSet<>(costAccountCol.length);
        for (DynamicObject costAccountObj : costAccountCol) {
            costAccount.add(costAccountObj.getLong("id"));
        }
        return costAccount;
    }

    /**
     * 初始化任务参数及期间日期
     */
    private void init(Map<String, Object> arg) {
        if (arg.get(REPAIR_SALOUT) != null) {
            // Any non-null value is cast to String, so the argument must be passed as text.
            isRepairSalout = Boolean.valueOf((String) arg.get(REPAIR_SALOUT));
        }
        Date now = TimeServiceHelper.now();
        String bookDateDayRangeStr = (String) arg.get(BOOKDATE_PARAM);
        // A missing range argument defaults to 3 days; a non-numeric value makes parseInt throw.
        int bookDateDayRange = bookDateDayRangeStr == null ? 3 : Integer.parseInt(bookDateDayRangeStr);
        Calendar bookDateRangeCalendar = Calendar.getInstance();
        bookDateRangeCalendar.setTime(DateUtils.getDayStartTime(now));
        bookDateRangeCalendar.add(Calendar.DAY_OF_MONTH, 0 - bookDateDayRange);
        // Both keys are required and must hold epoch milliseconds as Long values; a missing key
        // fails when the null is unboxed.
        this.beginDate =  new Date((Long) arg.get("curStartDate"));
        this.enddate = new Date((Long) arg.get("curEntDate"));
    }


    /**
     * 处理补记数据没有核销成本
     */
    private void handleNoWriteOff() {
        // 1.找到含补记数的外购入库、委外入库、应付单、销售出库、收入确认
        DataSet auxDataSet = getAuxBills(this.beginDate, this.enddate);
        // MAP<bizoject,billids>
        Map<String,Set<Long>> auxbillMap = getAuxBillMap(auxDataSet);
        // 核销信息 单据上查询
        DataSet writeOffInfosData = getWriteOffData(auxbillMap);
        // Null here means no bill with the service-attribute line was found in the window.
        if(writeOffInfosData == null){
            return;
        }
        Set<Long> writeOffIds = new HashSet<>(16);
        Set<Long> bizbillIds = new HashSet<>(16);
        // Iterates a copy so that writeOffInfosData is still usable for the left join in
        // getNotWfInfo.
        for(Row row : writeOffInfosData.copy()){
            writeOffIds.add(row.getLong("id"));
            bizbillIds.add(row.getLong("billid"));
        }
        // No open verify record for any of the bills means there is nothing to repair.
        if(writeOffIds.isEmpty()){
            return;
        }
        // 要修复核销的信息 成本记录上查询
        DataSet writeOffCostRecord = getWriteOffCostRecord(bizbillIds);
        // 主单实体_主单id
        Map<String, Set<Long>> mainBillEntityBillIdsMap = new HashMap<>(16);
        // 主单id_核销记录id
        Map<Long, Set<Long>> apMainBillIdWfIdsMap = new HashMap<>(16);
        Map<Long, Set<Long>> arMainBillIdWfIdsMap = new HashMap<>(16);
        // Fills the three maps with only the verify records that no cost record references yet.
        getNotWfInfo(writeOffInfosData, writeOffCostRecord,
                mainBillEntityBillIdsMap, apMainBillIdWfIdsMap,arMainBillIdWfIdsMap);
        // 移除不需同步到存货核算的核销记录
        new WfHelper().removeNotSyncCalWfIds(mainBillEntityBillIdsMap, new Map[]{apMainBillIdWfIdsMap, arMainBillIdWfIdsMap});
        if(apMainBillIdWfIdsMap.isEmpty() && arMainBillIdWfIdsMap.isEmpty()){
            return;
        }
        // 2.批量调用核销，应付核销记录
        new WfHelper().invokeWfByBatch(apMainBillIdWfIdsMap, ActionEnum.PUR_WRITEOFF.getValue(), "ap_verifyrecord");
        // 应收核销记录
        new WfHelper().invokeWfByBatch(arMainBillIdWfIdsMap, ActionEnum.SALE_WRITEOFF.getValue(), "ar_verifyrecord");
    }

    /**
     * 返回期间内行类型为指定服务属性的外购入库、委外入库、应付单、销售出库、收入确认单据
     */
    private DataSet getAuxBills(Date beginDate, Date enddate){
        // Inventory bills (purchase in, outsourced in, sales out) are filtered on bookdate; the AP
        // bill and revenue confirmation are filtered on bizdate.
        QFilter q = new QFilter("bookdate", ">=", beginDate);
        q.and("bookdate", "<=", enddate);
        QFilter qbiz = new QFilter("bizdate", ">=", beginDate);
        qbiz.and("bizdate", "<=", enddate);

        QFilter purInQ = q.copy().and("billentry.linetype.serviceattribute", "=", SERVICE_ATTRIBUTE);
        // apQ is copied from qbiz before cfmQ modifies qbiz in place, so the AP filter does not
        // pick up the revenue-confirmation entry condition.
        QFilter apQ = qbiz.copy().and("detailentry.linetype.serviceattribute", "=", SERVICE_ATTRIBUTE);
        QFilter salOutQ = q.copy().and("billentry.linetype.serviceattribute", "=", SERVICE_ATTRIBUTE);
        QFilter cfmQ = qbiz.and("entry.linetype.serviceattribute", "=", SERVICE_ATTRIBUTE);

        // 排除物流单据分录
        purInQ.and(new QFilter("billentry.logisticsbill","=", false));
        salOutQ.and(new QFilter("billentry.logisticsbill","=", false));
        List<OrmInput> auxBillIOs = new ArrayList<OrmInput>(16);
        // The constant bizobject column tags each row with its source entity, so the combined
        // DataSet can be split again by getAuxBillMap.
        OrmInput purInBillIO = new OrmInput(this.getClass().getName(), "im_purinbill", "id,'im_purinbill' as bizobject", purInQ.toArray());
        // purInQ is shared by all three inbound bill types because they use the same billentry
        // field paths.
        OrmInput omInBillIO = new OrmInput(this.getClass().getName(), "im_mdc_ominbill", "id,'im_mdc_ominbill' as bizobject", purInQ.toArray());
        OrmInput osPurInBillIO = new OrmInput(this.getClass().getName(), "im_ospurinbill", "id,'im_ospurinbill' as bizobject", purInQ.toArray());
        OrmInput apBillIO = new OrmInput(this.getClass().getName(), "ap_finapbill", "id,'ap_finapbill' as bizobject", apQ.toArray());
        OrmInput salOutBillIO = new OrmInput(this.getClass().getName(), "im_saloutbill", "id,'im_saloutbill' as bizobject", salOutQ.toArray());
        OrmInput cfmBillIO = new OrmInput(this.getClass().getName(), "ar_revcfmbill", "id,'ar_revcfmbill' as bizobject", cfmQ.toArray());
        auxBillIOs.add(purInBillIO);
        auxBillIOs.add(omInBillIO);
        auxBillIOs.add(apBillIO);
        auxBillIOs.add(osPurInBillIO);
        // Sales out and revenue confirmation are queried only when sales-side repair is enabled.
        if(isRepairSalout){
            auxBillIOs.add(salOutBillIO);
            auxBillIOs.add(cfmBillIO);
        }
        Algo algo = Algo.create(this.getClass().getName());
        // All inputs have the same id/bizobject columns, so Algo can merge them into one DataSet.
        return algo.createDataSet(auxBillIOs.toArray(new OrmInput[auxBillIOs.size()]));
    }

    /**
     * 补记信息
     */
    private Map<String,Set<Long>> getAuxBillMap(DataSet auxDataSet){
        // Groups bill ids by entity, e.g. rows (1, im_purinbill), (2, im_purinbill), (9,
        // ap_finapbill) give {im_purinbill:{1,2}, ap_finapbill:{9}}.
        Map<String,Set<Long>> auxBillIdMap = new HashMap<>(16);
        for(Row row : auxDataSet){
            Long billId = row.getLong("id");
            String bizObject = row.getString("bizobject");
            Set<Long> billIdSet = auxBillIdMap.get(bizObject);
            if(billIdSet == null){
                billIdSet = new HashSet<Long>(16);
            }
            billIdSet.add(billId);
            auxBillIdMap.put(bizObject,billIdSet);
        }
        return auxBillIdMap;
    }

    /**
     * 查询补记单据作为主单或分录单据关联的未冲销核销记录
     */
    private DataSet getWriteOffData(Map<String,Set<Long>> auxBillIdMap){
        // Purchase-side verify records must have an inbound bill type, one of the listed verify
        // relations, and an entry not yet written off.
        QFilter purWriteoffQ = new QFilter("billtype", "in", new String[]{"im_purinbill","im_mdc_ominbill","im_ospurinbill"});
        purWriteoffQ.and("verifyrelation", "in", new String[]{"appurin", "appurreturn", "purself","apomin","apominreturn","ominself","purwrittenoff","purreturnwrittenoff"});
        purWriteoffQ.and("entry.e_iswrittenoff", "=", Boolean.FALSE);
        // Sales-side verify records follow the same pattern, but for sales out with the sales
        // relations.
        QFilter salWriteoffQ = new QFilter("billtype", "=", "im_saloutbill");
        salWriteoffQ.and("verifyrelation", "in", new String[]{"arsalout", "arsalreturn", "salself","arfinself","saloutwrittenoff","salreturnwrittenoff"});
        salWriteoffQ.and("entry.e_iswrittenoff", "=", Boolean.FALSE);
        List<OrmInput> verifyRecordIOs = new ArrayList<OrmInput>(16);
        // A shared RowMeta gives every input the same four columns so they can be combined into
        // one DataSet.
        RowMeta rowMeta = new RowMeta (new Field[]{new Field("id", DataType.LongType), new Field("billid",DataType.LongType), new Field("bizobject",DataType.StringType),
                new Field("billtype",DataType.StringType)});
        for(Map.Entry<String,Set<Long>> entry : auxBillIdMap.entrySet()){
            String entityName = entry.getKey();
            Set<Long> idSet = entry.getValue();
            // Two lookups per entity: verify records whose main billid is one of the bills, and
            // verify records whose entry points to the bill with a matching entry bill type. A
            // record matched by both appears twice, and the sets downstream absorb the duplicate.
            QFilter mainBillQ = new QFilter("billid", "in", idSet);
            QFilter assistBillQ = new QFilter("entry.e_billtype", "=", entityName);
            assistBillQ.and("entry.e_billid", "in", idSet);
            // Inbound bills and the AP bill are searched in AP verify records; any other entity,
            // i.e. sales out or revenue confirmation, in AR verify records.
            if("im_purinbill".equals(entityName)||"ap_finapbill".equals(entityName)||"im_mdc_ominbill".equals(entityName) || "im_ospurinbill".equals(entityName)){
                OrmInput verifyRecordIO = new OrmInput(this.getClass().getName(), "ap_verifyrecord", "id,billid,'ap_verifyrecord' as bizobject,billtype",
                        purWriteoffQ.copy().and(mainBillQ).toArray(), rowMeta);
                OrmInput verifyRecordEntryIO = new OrmInput(this.getClass().getName(), "ap_verifyrecord", "id,billid,'ap_verifyrecord' as bizobject,billtype",
                        purWriteoffQ.copy().and(assistBillQ).toArray(),rowMeta);
                verifyRecordIOs.add(verifyRecordIO);
                verifyRecordIOs.add(verifyRecordEntryIO);
            }else{
                OrmInput verifyRecordIO = new OrmInput(this.getClass().getName(), "ar_verifyrecord", "id,billid,'ar_verifyrecord' as bizobject,billtype",
                        salWriteoffQ.copy().and(mainBillQ).toArray(), rowMeta);
                OrmInput verifyRecordEntryIO = new OrmInput(this.getClass().getName(), "ar_verifyrecord", "id,billid,'ar_verifyrecord' as bizobject,billtype",
                        salWriteoffQ.copy().and(assistBillQ).toArray(), rowMeta);
                verifyRecordIOs.add(verifyRecordIO);
                verifyRecordIOs.add(verifyRecordEntryIO);
            }
        }
        // An empty bill map produces no inputs and a null result, which handleNoWriteOff treats as
        // nothing to do.
        if (verifyRecordIOs.size() <= 0) {
            return null;
        }
        Algo algo = Algo.create(this.getClass().getName());
        DataSet totalDataSet = algo.createDataSet(verifyRecordIOs.toArray(new OrmInput[verifyRecordIOs.size()]));
        return totalDataSet;
    }

    /**
     * 查询核销单是否已回写过成本记录
     */
    private DataSet getWriteOffCostRecord(Set<Long> bizbillIds){
        // Returns null for no bills; getNotWfInfo then leaves all maps empty.
        if(bizbillIds.isEmpty()){
            return null;
        }
        List<OrmInput> inputs = new ArrayList<>(16);
        // Splits the bill ids into IN lists of at most 50000, e.g. 120000 ids give three queries
        // that Algo merges.
        Lists.partition(new ArrayList<>(bizbillIds), 50000).forEach(list -> {
            QFilter costRecordQ = new QFilter("bizbillid", "in", list);
            costRecordQ.and("writeoffstatus", "=", "A");
            OrmInput input = new OrmInput(this.getClass().getName(), "cal_costrecord_subentity","entry.writeoffid",costRecordQ.toArray());
            inputs.add(input);
        });
        Algo algo = Algo.create(this.getClass().getName());
        DataSet totalDataSet = algo.createDataSet(inputs.toArray(new OrmInput[inputs.size()]));
        return totalDataSet;
    }

    /**
     * 单据上未回写过成本记录的核销信息
     */
    private void getNotWfInfo(DataSet writeOffInfosData, DataSet writeOffCostRecord,
                              Map<String, Set<Long>> mainBillEntityBillIdsMap, Map<Long, Set<Long>> apMainBillIdWfIdsMap,
                              Map<Long, Set<Long>> arMainBillIdWfIdsMap) {
        // Without a cost-record DataSet nothing is collected, so no write-off is triggered.
        if(writeOffCostRecord != null){
            // Left join on verify-record id = cost-record write-off id; a null on the right side
            // marks a verify record that no cost record references.
            JoinDataSet joinNoWriteOffData = writeOffInfosData.leftJoin(writeOffCostRecord);
            joinNoWriteOffData.on("id", "entry.writeoffid");
            // Only the unmatched rows remain, i.e. write-offs not yet carried into cost records.
            DataSet noWriteOffData = joinNoWriteOffData.select(new String[]{"id", "bizobject","billtype","billid"},new String[]{"entry.writeoffid"}).finish().filter("entry.writeoffid is null");
            for (Row row : noWriteOffData) {
                Long wfId = row.getLong("id");
                //应付核销记录
                if("ap_verifyrecord".equals(row.getString("bizobject"))){
                    // Groups AP write-off ids by their main bill id, the shape invokeWfByBatch and
                    // removeNotSyncCalWfIds take.
                    Set<Long> wfIds = apMainBillIdWfIdsMap.computeIfAbsent(row.getLong("billid"), k -> new HashSet<>(16));
                    wfIds.add(wfId);
                } else if ("ar_verifyrecord".equals(row.getString("bizobject"))){//应收核销记录
                    Set<Long> wfIds = arMainBillIdWfIdsMap.computeIfAbsent(row.getLong("billid"), k -> new HashSet<>(16));
                    wfIds.add(wfId);
                }
                // 核销单mainId
                String mainBillEntity = row.getString("billtype");
                Set<Long> billIds = mainBillEntityBillIdsMap.computeIfAbsent(mainBillEntity, k -> new HashSet<>(16)) ;
                billIds.add(row.getLong("billid"));
            }
        }
    }
}
