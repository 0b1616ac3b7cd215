/*
 * Writes manually entered costs back into existing cost records for one cost account, as a
 * scheduled task that handles one page of a larger submission. execute coordinates pages through
 * the "cal" application cache and distributed locks, so a page cannot run while a page of another
 * submission for the same account is still locked. reviewBill turns each submitted row, and its
 * paired record on the same business entry, into batched SQL parameter rows. dealUpdateSql then
 * applies them in a new transaction, along with price-source, balance and downstream updates. A
 * message-center notice reports the outcome, and a real-time calculation dispatch per material
 * runs afterwards.
 */
package kd.fi.cal.formplugin.calculate.in;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.config.client.util.JSONUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.message.api.MessageChannels;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.hint.ShardingHintContext.ShardingHintCondition;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.cal.business.balance.BalanceCalculator;
import kd.fi.cal.business.balance.BalanceOpInvoker;
import kd.fi.cal.business.balance.BalanceSourceEnum;
import kd.fi.cal.business.calculate.out.calintime.CalInTimeBufferPoolManager;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.enums.CostPriceSourceTypeEnum;
import kd.fi.cal.common.enums.CostSrcEnum;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalCustomEventCallHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.ChildBillCostUpdateHelper;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.SyncSimpleDycHelper;
import kd.fi.cal.common.model.CostSubElementInfo;
import kd.fi.cal.common.util.CommonUtils;

/**
 * Each instance holds the per-run state that execute sets from its parameter map, so one instance
 * serves a single page run.
 */
public class ExpBillCostTask extends AbstractTask {

    /**
     * Prefix for every lock key and lock name built here, including the per-account and per-page
     * locks.
     */
    private static final String DLOCK_KEY_PRE = "fi-cal-ExpBillCostTask";
    /**
     * Cache key of the submission this page belongs to; the cache stores under it the Set of page
     * indexes still being processed.
     */
    private String curOpPageIdTimeKey;
    /**
     * Index of this page within the submission; also the suffix of the per-page lock key.
     */
    private Integer pageIndex;
    /**
     * Appended to the message title, so execute must set it before getMessageInfo is called.
     */
    private String batchStr = "";
    /**
     * Prefix of the cache key that records, per account, which submission key is currently
     * running.
     */
    private static final String runningPageId_Key = "runningpageid";
    private long costAccountId;
    /**
     * Replaced in execute by the prefix plus the account id, giving one lock key per account and,
     * with a page index appended, one per page.
     */
    private String commonLockAccount = "fi-cal-ExpBillCostTask_com_";
    /**
     * Registers the page under the account lock, runs the update under the page lock and always
     * sends the notice. It then dispatches real-time calculation, which happens only when no
     * exception escaped.
     */
    @Override
    public void execute(RequestContext paramRequestContext, Map<String, Object> paramMap) throws KDException {
        // Earlier error text from the caller; reviewBill appends per-bill failures to it, and a
        // non-blank result turns the notice into a partial-failure report.
        String errMsg = (String) paramMap.get("ERRMSG");
        // Must be a Long in the map; a missing value makes the unboxing throw before any lock is
        // taken.
        costAccountId = (Long) paramMap.get("COSTACCOUNT");
        curOpPageIdTimeKey = (String)paramMap.get("CUROPPAGEIDTIMEKEY");
        pageIndex = (Integer)paramMap.get("PAGEINDEX");
        batchStr = (String)paramMap.get("BATCHSTR");
        // Supplies the begin and end dates that bound the sharding hint used during the update.
        DynamicObject currentperiod = PeriodHelper.getCurrentPeriod(costAccountId);
        DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", "id,calorg,costtype,name,number",new QFilter("id", "=",costAccountId).toArray());
        String content = String.format(ResManager.loadKDString("成本账簿【%1$s】","ExpBillCostTask_11", "fi-cal-formplugin", new Object[0]), costAccount.getString("name"));;
        String costAccountName = content;
        // Built before any work so every exit path, including the busy check and exceptions, can
        // fill in and send the same message.
        MessageInfo msgInfo = getMessageInfo(costAccountName);
        commonLockAccount = DLOCK_KEY_PRE + costAccountId;
        IAppCache appCache = AppCache.get("cal");
        String runningPageIdAccountKey = runningPageId_Key + costAccountId;
        //检查其他分页任务是否仍在处理中
        try(DLock lock = DLock.create(commonLockAccount, DLOCK_KEY_PRE + "-dlock")){
            lock.lock();
            String otherRunningOpPageIdTimeKey =  (String)appCache.get(runningPageIdAccountKey, String.class);
            // Only a different submission recorded as running for this account is checked; pages
            // of the same submission may run side by side.
            if (StringUtils.isNotEmpty(otherRunningOpPageIdTimeKey) && !otherRunningOpPageIdTimeKey.equals(curOpPageIdTimeKey)) {
                Set<Integer> otherOpPages = (Set<Integer>)appCache.get(otherRunningOpPageIdTimeKey, Set.class);
                if(otherOpPages != null) {
                    for (Integer otherPageIndex : otherOpPages) {
                        try (
                                DLock pageIndexLock = DLock.create(commonLockAccount + otherPageIndex,
                                        "fi-cal-calculateincost-dlock-batch")) {
                            // A page lock that can be acquired here is idle and is released at
                            // once by try-with-resources; one that cannot be acquired means that
                            // page is still running, so the user is notified and this task aborts.
                            if (!pageIndexLock.tryLock()) {
                                String msg = String.format(
                                        ResManager.loadKDString("%1$s正在更新异常成本，请稍后再试",
                                                "ExpBillCostTask_12", "fi-cal-formplugin", new Object[0]),
                                        costAccountName);
                                String msgStr = msg;
                                msgInfo.setContent(msgStr);
                                MessageCenterServiceHelper.sendMessage(msgInfo);
                                throw new KDBizException(msgStr);
                            }
                        }
                    }
                }
            }
            // Marks this submission as the running one for the account, so later submissions check
            // its pages.
            appCache.put(runningPageIdAccountKey, curOpPageIdTimeKey);
            Set<Integer> curOpPages = (Set<Integer>)appCache.get(curOpPageIdTimeKey, Set.class);
            // Creates the page set with this page when none is stored yet; the set lets the
            // finally block know when the submission's last page is done.
            if(curOpPages == null || curOpPages.isEmpty()) {
                curOpPages = new HashSet(16);
                curOpPages.add(pageIndex);
                appCache.put(curOpPageIdTimeKey, curOpPages);
            }
        }

        try{
            // The per-page lock is tried, not waited on, so a second run of the same page fails
            // fast with the busy message.
            try(DLock lock = DLock.create(commonLockAccount + pageIndex,
                    DLOCK_KEY_PRE + "-dlock-batch")){
                boolean isLockSuccess = lock.tryLock();
                if (!isLockSuccess) {
                    String msg = String.format(
                            ResManager.loadKDString("%1$s正在更新异常成本，请稍后再试",
                                    "ExpBillCostTask_12", "fi-cal-formplugin", new Object[0]),
                            costAccountName);
                    throw new KDBizException(msg);
                }
                // Tells the sharded store that queries on the cost record table in this scope are
                // limited to this account and the current period's date range.
                try(ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord",
                        new ShardingHintCondition[] {
                                new ShardingHintCondition("fcostaccountid", FilterType.eq, costAccountId),
                                new ShardingHintCondition("fbookdate", FilterType.ge,  currentperiod.getDate("begindate")),
                                new ShardingHintCondition("fbookdate", FilterType.le, currentperiod.getDate("enddate"))})){
                    ctx.set();
                    // The returned text is the incoming errMsg plus any per-bill rejection or
                    // audit errors.
                    errMsg = reviewBill(errMsg, paramMap);
                }
                // Custom event hook, called only after reviewBill returns and while the page lock
                // is still held.
                CalCustomEventCallHelper.calExceptionCostEventCall(paramMap);
            }
        } catch (IOException ioException) {
            msgInfo.setContent(costAccountName + " : " + ioException.getMessage());
            throw new KDBizException(ioException.getMessage());
        } catch (KDBizException bizException) {
            msgInfo.setMessageContent(new LocaleString(bizException.getMessage()));
            throw bizException;
        } catch (Throwable throwable) {
            StringBuilder sBuilder = new StringBuilder(costAccountName);
            sBuilder.append(" : ");
            sBuilder.append(ExceptionUtils.getExceptionStackTraceMessage((Exception) throwable).substring(0, 255));
            msgInfo.setMessageContent(new LocaleString(sBuilder.toString()));
            throw throwable;
        } finally{
            try(DLock lock = DLock.create(commonLockAccount, DLOCK_KEY_PRE + "-dlock")){
                lock.lock();
                Set<Integer> curOpPages = (Set<Integer>)appCache.get(curOpPageIdTimeKey, Set.class);
                if(curOpPages != null) {
                    curOpPages.remove(pageIndex);
                    if (curOpPages.size() > 0) {
                        appCache.put(curOpPageIdTimeKey, curOpPages);
                    } else {
                        appCache.remove(curOpPageIdTimeKey);
                    }
                }
            }
            // Replaces the default all-success content with a partial-failure heading followed by
            // the collected errors.
            if (StringUtils.isNotBlank(errMsg)) {
                StringBuilder sBuilder = new StringBuilder(ResManager.loadKDString("部分更新失败", "ExpBillCostTask_5", "fi-cal-formplugin", new Object[0]));
                sBuilder.append('\n');
                sBuilder.append(errMsg);
                msgInfo.setMessageContent(new LocaleString(sBuilder.toString()));
            }
            // Sent on every path, so the user gets exactly one notice per page run.
            MessageCenterServiceHelper.sendMessage(msgInfo);
        }
        // Reached only when the try block completed normally, because every catch rethrows.
        calInTime(paramMap);
    }

    /**
     * Dispatches follow-up real-time calculation for every material in the submitted rows, when
     * that feature is switched on.
     */
    private void calInTime(Map<String, Object> paramMap) {
        // 启用实时计算时，按物料分派联动计算任务
        boolean inTimeSwitch = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ENTRY_SPLIT_INTIME_CAL);
        if(!inTimeSwitch){
            return;
        }
        Set<Long> matIds = new HashSet(16);
        List<Map<String, Object>> paramList = SerializationUtils
            .fromJsonString((((String) paramMap.get("PARAMLIST"))), ArrayList.class);
        for(Map<String, Object> item : paramList) {
            Object material = item.get("material");
            long materialId;
            // Numbers from JSON may come back as Integer for small values and Long otherwise; both
            // are widened to long, e.g. 42 as Integer becomes 42L.
            if (material instanceof Integer) {
                materialId = Long.parseLong(material.toString());
            } else {
                materialId = (long) material;
            }
            matIds.add(materialId);
        }
        // Duplicates have already been collapsed by the set, so each material is dispatched once.
        CalInTimeBufferPoolManager manager = new CalInTimeBufferPoolManager();
        manager.dispatchTask(matIds);
    }

    /**
     * The recipient is only the current user, on the MC channel. The title is the localized label,
     * a dash and batchStr, and the content starts as the all-success text that execute may
     * overwrite.
     */
    private MessageInfo getMessageInfo(String costAccountName) {
        MessageInfo msgInfo = new MessageInfo();
        List<Long> userList = new ArrayList<>();
        userList.add(Long.valueOf(RequestContext.get().getUserId()));
        msgInfo.setNotifyType(MessageChannels.MC.getNumber());
        String title = ResManager.getLocaleString("异常成本处理", "ExpBillCostTask_3", "fi-cal-formplugin").getLocaleValue()+"-"+batchStr;
        msgInfo.setMessageTitle(new LocaleString(title));
        msgInfo.setMessageContent(ResManager.getLocaleString("异常成本处理全部更新成功", "ExpBillCostTask_2", "fi-cal-formplugin"));
        msgInfo.setMessageTag(ResManager.getLocaleString("异常成本处理", "ExpBillCostTask_3", "fi-cal-formplugin"));
        msgInfo.setUserIds(userList);
        return msgInfo;
    }

    /**
     * Validates each row, queues entry and detail update rows, and runs the updates per
     * bill-status group. Returns the accumulated error text; nothing is thrown for rejected rows.
     */
    private String reviewBill(String errMsg, Map<String, Object> paramObjMap) throws IOException {
        // COSTTYPEID and ISCOSTRECORDDETAIL arrive as strings; a missing ISCOSTRECORDDETAIL yields
        // false, i.e. summary mode.
        long costTypeId = Long.parseLong((String) paramObjMap.get("COSTTYPEID"));
        Boolean isCostRecordDetail = Boolean.valueOf((String) paramObjMap.get("ISCOSTRECORDDETAIL"));
        List<Map<String, Object>> paramList = SerializationUtils
                .fromJsonString(((String) paramObjMap.get("PARAMLIST")), ArrayList.class);
        // An empty list returns the incoming text unchanged and touches no data.
        if (paramList.isEmpty()) {
            return errMsg;
        }
        String costSrc = paramObjMap.get("COSTSRC")==null ? "": (String)paramObjMap.get("COSTSRC");

        // The same JSON is parsed twice so one map can be read as lists while the other receives
        // the converted values.
        Map<String, List<Long>> cosTypeMap =
                SerializationUtils.fromJsonString((String) paramObjMap.get("COSTYPEMATERIALMAP"), Map.class);
        Map<String, Long[]> cosTypeMaterialMap =
                SerializationUtils.fromJsonString((String) paramObjMap.get("COSTYPEMATERIALMAP"), Map.class);
        // Every non-empty list value is replaced by a Long array in the second map; null or empty
        // values keep whatever the JSON gave. The second map is later passed to
        // ChildBillCostUpdateHelper.
        for(Entry<String, List<Long>> param : cosTypeMap.entrySet()){
            if(param.getValue() != null && !param.getValue().isEmpty()) {
                cosTypeMaterialMap.put(param.getKey(), param.getValue().toArray(new Long[param.getValue().size()]));
            }
        }
        // errBuffer，存所有错误信息
        StringBuilder errBuffer = new StringBuilder(errMsg);
        // 用于存自身的update信息
        List<Object[]> purchaseBill = new ArrayList<>(paramList.size());
        int pricePrecision = 10;
        // The first default material element id is the sub-element key for detail rows when costs
        // are not broken down by element.
        Long[] defaultElementIds = CostElementHelper.getDefaultMaterialElements();
        Long defaultMetriaElemnet = defaultElementIds[0];
        List<Object[]> costDetailList = new ArrayList<>(paramList.size());
        Set<Long> entryIdSet = new HashSet<>(paramList.size());
        Set<Long> idSet = new HashSet(paramList.size());
        // One query pass loads the old actual costs, the split entries and the paired records for
        // all rows, instead of querying per row.
        Map<String, Object> cacheMap = cacheActualCostMap(paramList);
        Map<Long, BigDecimal> oldActualCostMap = (Map<Long, BigDecimal>)cacheMap.get("oldActualCostMap");
        Map<Long,DynamicObject> twinsCostRecordMap = (Map<Long,DynamicObject>)cacheMap.get("twinsCostRecordMap");
        // For each row the paired record is handled first. If that record has a voucher, the row
        // is skipped entirely, including its own update.
        for (Map<String, Object> paramMap : paramList) {
            // Also queues the paired record's own updates into the same lists when it passes its
            // checks.
            String billno = dealTwinsCostRecord(twinsCostRecordMap, paramMap, purchaseBill, isCostRecordDetail,
                    cosTypeMaterialMap, costDetailList, entryIdSet, costTypeId,idSet);
            if (StringUtils.isNotBlank(billno)) {
                String billnum = (String) paramMap.get("billno");
                String errorMsg = String.format(
                        ResManager.loadKDString("\r\n单据：%1$s的成组单据：%2$s已生成凭证，不允许更新成本", "ExpBillCostTask_06",
                                "fi-cal-formplugin", new Object[0]),billnum,billno);
                errBuffer.append(errorMsg);
                continue;
            }
            // The map values must be Long for these casts; the JSON helpers here produce them as
            // such.
            long entryId = (long) paramMap.get("entryid");
            long costRecordId = (long) paramMap.get("costrecordid");
            BigDecimal actualcost = new BigDecimal(paramMap.get("actualcost")
                    .toString());
            BigDecimal unitactualcost = new BigDecimal(paramMap.get("unitactualcost")
                    .toString());
            // Summary mode writes material and process costs to the entry table; detail mode
            // writes per-sub-element rows to the detail table.
            if (!isCostRecordDetail) {
                BigDecimal materialCost = new BigDecimal(paramMap.get("materialcost")
                        .toString());
                BigDecimal unitMaterialCost = new BigDecimal(paramMap.get("unitmaterialcost")
                        .toString());
                BigDecimal processCost = new BigDecimal(paramMap.get("processcost")
                        .toString());
                BigDecimal unitProcessCost = new BigDecimal(paramMap.get("unitprocesscost")
                        .toString());
                BigDecimal fee = new BigDecimal(paramMap.get("fee")
                        .toString());
                BigDecimal resource = new BigDecimal(paramMap.get("resource")
                        .toString());
                BigDecimal manufactureCost = new BigDecimal(paramMap.get("manufacturecost")
                        .toString());
                //费用、资源和制造费用均为0时，若只有材料成本或只有加工费，单位实际成本取单位材料成本或单位加工费
                if (fee.compareTo(BigDecimal.ZERO) == 0 && manufactureCost.compareTo(BigDecimal.ZERO) == 0
                        && resource.compareTo(BigDecimal.ZERO) == 0) {
                    if (processCost.compareTo(BigDecimal.ZERO) == 0) {
                        unitactualcost = unitMaterialCost;
                    } else if (materialCost.compareTo(BigDecimal.ZERO) == 0) {
                        unitactualcost = unitProcessCost;
                    }
                }
                // Checked after the override above; a negative unit cost rejects the row with an
                // error line and queues nothing for it.
                if (unitMaterialCost.compareTo(BigDecimal.ZERO) < 0 || unitProcessCost.compareTo(BigDecimal.ZERO) < 0) {
                    String billnum = (String) paramMap.get("billno");
                    String errorMsg = String.format(
                            ResManager.loadKDString("\r\n%1$s单据更新后存在单位材料成本或单位加工费小于0的数据，不允许更新", "ExpBillCostTask_07",
                                    "fi-cal-formplugin", new Object[0]),billnum);
                    errBuffer.append(errorMsg);
                    continue;
                }
                // The element order must match the placeholders of getPurchaseUpdateSql: unit
                // actual, actual, material, unit material, process, unit process, entry id.
                Object[] purchaseParam = new Object[7];
                purchaseParam[0] = unitactualcost;
                purchaseParam[1] = actualcost;
                purchaseParam[2] = materialCost;
                purchaseParam[3] = unitMaterialCost;
                purchaseParam[4] = processCost;
                purchaseParam[5] = unitProcessCost;
                purchaseParam[6] = entryId;
                purchaseBill.add(purchaseParam);
                //更新costRecordDetail表
                costDetailList.add(new Object[] { unitactualcost, actualcost, entryId, defaultMetriaElemnet });
            } else {
                // 计算得到单位实际成本和实际成本
                List<String> paramStrList = (List<String>) paramMap.get("subElementInfoList");
                // With a breakdown, each JSON string becomes a CostSubElementInfo. No entry-table
                // row is queued, so dealUpdateSql recomputes entry totals from the details when no
                // entry rows exist at all.
                if (paramStrList != null) {
                    List<CostSubElementInfo> subElementInfoList = new ArrayList<>(16);
                    for (String param : paramStrList) {
                        subElementInfoList.add(JSONUtils.cast(param, CostSubElementInfo.class));
                    }
                    // A single negative sub-element unit cost rejects the whole row before any of
                    // its detail rows are queued.
                    boolean isNegSubEleUnitCost = Boolean.FALSE;
                    for(CostSubElementInfo subElementInfo : subElementInfoList){
                        BigDecimal subEleUnitCost = subElementInfo.getUnitActualCost();
                        if (subEleUnitCost.compareTo(BigDecimal.ZERO) < 0) {
                            isNegSubEleUnitCost = Boolean.TRUE;
                            break;
                        }
                    }
                    if(isNegSubEleUnitCost){
                        String billnum = (String) paramMap.get("billno");
                        String errorMsg = String.format(ResManager.loadKDString("\r\n%1$s单据更新后存在单位成本子要素小于0的数据，不允许更新",
                                "ExpBillCostTask_13", "fi-cal-formplugin", new Object[0]), billnum);
                        errBuffer.append(errorMsg);
                        continue;
                    }
                    for(CostSubElementInfo subElementInfo : subElementInfoList){
                        long id = subElementInfo.getId();
                        BigDecimal subEleUnitCost = subElementInfo.getUnitActualCost();
                        BigDecimal subEleCost = subElementInfo.getActualCost();
                        costDetailList.add(new Object[] { subEleUnitCost, subEleCost, entryId, id });
                    }
                } else {
                    Object[] purchaseParam = new Object[7];
                    purchaseParam[0] = unitactualcost;
                    purchaseParam[1] = actualcost;
                    purchaseParam[2] = actualcost;
                    purchaseParam[3] = unitactualcost;
                    purchaseParam[4] = BigDecimal.ZERO;
                    purchaseParam[5] = BigDecimal.ZERO;
                    purchaseParam[6] = entryId;
                    purchaseBill.add(purchaseParam);
                }
            }
            // Only accepted rows reach here; these sets drive the price-source, balance and total
            // recalculation steps.
            entryIdSet.add(entryId);
            idSet.add(costRecordId);
        }
        // Grouping covers all rows in the list, including rows rejected above; a missing status
        // becomes a null key.
        String billStatusValue = null;
        Map<String, List<Map<String, Object>>> billStatusAndData = new HashMap(16);
        for(Map<String, Object> record : paramList) {
            Object billStatus = record.get("billstatus");
            // After the loop this holds the status of the last record, and that value is what the
            // commit flag below is computed from.
            billStatusValue = billStatus == null ? null : (String)billStatus;
            if(!billStatusAndData.containsKey(billStatusValue)) {
                List<Map<String, Object>> datas = new ArrayList(16);
                datas.add(record);
                billStatusAndData.put(billStatusValue, datas);
            } else {
                List<Map<String, Object>> datas = billStatusAndData.get(billStatusValue);
                datas.add(record);
            }
        }
        // Carries the commit flag and cost source into dealUpdateSql, which uses the flag to
        // decide whether balances are updated.
        Map<String, Object> mark = new HashMap(16);
        for(Entry<String,List<Map<String, Object>>> entry : billStatusAndData.entrySet()){
            String curStatus = entry.getKey();
            List<Map<String, Object>> curData = entry.getValue();
            // Besides the update, rows with status "B" have their business bills passed again to
            // the bill service's audit action.
            if("B".equals(curStatus)){
                mark.put("isCommitStatus", "B".equals(billStatusValue));
                mark.put("costSrc", costSrc);
                dealUpdateSql(purchaseBill, costDetailList, entryIdSet, cacheMap, cosTypeMaterialMap,
                        defaultElementIds, isCostRecordDetail, idSet, mark);
                // Business bill ids are grouped by entity name so each entity is loaded and sent
                // in one call; a missing id becomes 0.
                Map<String, Set<Long>> tableAndId = new HashMap(16);
                for (Map<String, Object> row : curData) {
                    Long bizBillId = row.get("bizbillid") == null ? 0l : Long.parseLong(row.get("bizbillid").toString());
                    String tableName = row.get("bizentityobject") == null ? null : (String) row.get("bizentityobject");
                    if (!tableAndId.containsKey(tableName)) {
                        Set<Long> ids = new HashSet(16);
                        ids.add(bizBillId);
                        tableAndId.put(tableName, ids);
                    } else {
                        Set<Long> ids = tableAndId.get(tableName);
                        ids.add(bizBillId);
                    }
                }
                for(Entry<String, Set<Long>> tableEntry : tableAndId.entrySet()){
                    String tableName = tableEntry.getKey();
                    Set<Long> ids = tableEntry.getValue();
                    // Loads lightweight copies of the bills and calls CalBizService synchronously
                    // with the audit action, the source type and the BILLSTATUS parameter.
                    DynamicObject[] bizBillDycs = new SyncSimpleDycHelper().getSimpleBillDycs(tableName, ids);
                    Map map = new HashMap(2);
                    map.put("type", BalanceSourceEnum.DEAL_ABNORMAL_COST.getValue());
                    map.put("billStatus", paramObjMap.get("BILLSTATUS"));
                    Map<Long, String> result = (Map<Long, String>)DispatchServiceHelper.invokeBizService("fi",
                            "cal", "CalBizService", "doServiceSync", new Object[] { ActionEnum.AUDIT.getValue(), map, bizBillDycs});
                    // Each key of the returned map is a bill id that failed, with its reason as
                    // the value; a null result means nothing to report.
                    if (result != null) {
                        Set<Long> preIds = result.keySet();
                        DataSet idAndBillNo = QueryServiceHelper.queryDataSet(this.getClass().getName(), tableName,
                                "id,billno", new QFilter[] {new QFilter("id",
                                "in", preIds) }, null);
                        Map<Long, String> idAndBillNoMap = new HashMap(16);
                        for (Row row : idAndBillNo) {
                            Long id = row.getLong("id");
                            String billNo = row.getString("billno");
                            idAndBillNoMap.put(id, billNo);
                        }
                        // When none of the failed ids can be found in the entity, no error is
                        // recorded for that entity.
                        if(idAndBillNoMap.isEmpty()){
                            continue;
                        }
                        StringBuilder errIdAndMsg = new StringBuilder();
                        for(Entry<Long, String> info : result.entrySet()){
                            Long preId = info.getKey();
                            String errReason = info.getValue();
                            errIdAndMsg.append(idAndBillNoMap.get(preId)).append(" : ").append(errReason).append(" ");
                        }
                        String value = errIdAndMsg.toString();
                        if (!StringUtils.isEmpty(value)) {
                            // Caps one entity's error text at 2000 characters before appending it.
                            String errBillNos = value.length()>2000?value.substring(0,2000):value;
                            String msg = ResManager.loadKDString("\r\n单据：", "ExpBillCostTask_6", "fi-cal-formplugin", new Object[0]);
                            errBuffer.append(msg).append(errBillNos);
                        }
                    }
                }
            } else {
                mark.put("isCommitStatus", "B".equals(billStatusValue));
                mark.put("costSrc", costSrc);
                dealUpdateSql(purchaseBill, costDetailList, entryIdSet, cacheMap, cosTypeMaterialMap,
                        defaultElementIds, isCostRecordDetail, idSet, mark);
            }
        }
        return errBuffer.toString();
    }

    /**
     * Handles the other cost record on the same business entry as the submitted row. Returns that
     * record's bill number only when it already has a voucher, and null in every other case,
     * including rejection for negative costs.
     */
    private String dealTwinsCostRecord (Map<Long,DynamicObject> twinsCostRecordMap,
                                    Map<String, Object> paramMap, List<Object[]> purchaseBill, Boolean isCostRecordDetail,
                                    Map<String, Long[]> cosTypeMaterialMap,List<Object[]> costDetailList,
                                    Set<Long> entryIdSet,long costTypeId,Set<Long> idSet) throws IOException {
        // The map holds only paired records whose entries are not themselves in the submission, so
        // a row paired with another submitted row finds nothing here.
        long bizEntryId = (long) paramMap.get("bizentryid");
        DynamicObject twinsCostRecord = twinsCostRecordMap.get(bizEntryId);
        if (twinsCostRecord != null) {
            boolean isvoucher = twinsCostRecord.getBoolean("isvoucher");
            if(isvoucher){
                return twinsCostRecord.getString("billno");
            }
            long groupEntryId = twinsCostRecord.getLong("entry.id");
            long groupId = twinsCostRecord.getLong("id");
            if (!isCostRecordDetail) {
                BigDecimal materialCost = new BigDecimal(paramMap.get("materialcost").toString());
                BigDecimal unitMaterialCost = new BigDecimal(paramMap.get("unitmaterialcost").toString());
                BigDecimal processCost = new BigDecimal(paramMap.get("processcost").toString());
                BigDecimal unitProcessCost = new BigDecimal(paramMap.get("unitprocesscost").toString());
                // Returns null without queuing; the caller then runs the same negativity check on
                // this row and reports the error once.
                if (unitMaterialCost.compareTo(BigDecimal.ZERO) < 0 || unitProcessCost.compareTo(BigDecimal.ZERO) < 0) {
                    return null;
                }
                BigDecimal groupFee = getFieldBigDecimal(twinsCostRecord,"entry.fee");
                BigDecimal groupResource = getFieldBigDecimal(twinsCostRecord,"entry.resource");
                BigDecimal groupManufactureCost = getFieldBigDecimal(twinsCostRecord,"entry.manufacturecost");
                BigDecimal groupBaseQty = getFieldBigDecimal(twinsCostRecord,"entry.baseqty");
                // The paired record's cost is the submitted material and process costs plus its
                // own fee, resource and manufacture cost. Example: 80 + 20 + 5 + 0 + 15 = 120;
                // with base quantity 8 the unit cost is 15.0000000000.
                BigDecimal actualCost = materialCost.add(processCost).add(groupFee)
                        .add(groupResource).add(groupManufactureCost);
                // Ten decimals, half-up; a zero base quantity makes the division throw and aborts
                // the whole run before any update.
                BigDecimal groupUnitActualCost =  actualCost.divide(groupBaseQty, 10, RoundingMode.HALF_UP);
                Object[] groupPurchaseParam = new Object[7];
                groupPurchaseParam[0] = groupUnitActualCost;
                groupPurchaseParam[1] = actualCost;
                groupPurchaseParam[2] = materialCost;
                groupPurchaseParam[3] = unitMaterialCost;
                groupPurchaseParam[4] = processCost;
                groupPurchaseParam[5] = unitProcessCost;
                groupPurchaseParam[6] = groupEntryId;
                purchaseBill.add(groupPurchaseParam);
                //更新costRecordDetail表
                Long[] defaultElementIds = CostElementHelper.getDefaultMaterialElements();
                Long defaultMetriaElemnet = defaultElementIds[0];
                // Unlike the own-row path, the detail row for the paired record carries the
                // material cost and unit material cost, not the actual cost.
                costDetailList.add(
                        new Object[] {unitMaterialCost, materialCost, groupEntryId, defaultMetriaElemnet });
            } else {
                // 计算得到单位实际成本和实际成本
                List<String> paramStrList = (List<String>) paramMap.get("subElementInfoList");
                if (paramStrList != null) {
                    List<CostSubElementInfo> subElementInfoList = new ArrayList<>(16);
                    for (String param : paramStrList) {
                        subElementInfoList.add(JSONUtils.cast(param, CostSubElementInfo.class));
                    }
                    boolean isNegSubEleUnitCost = Boolean.FALSE;
                    for (CostSubElementInfo subElementInfo : subElementInfoList) {
                        BigDecimal subEleUnitCost = subElementInfo.getUnitActualCost();
                        if (subEleUnitCost.compareTo(BigDecimal.ZERO) < 0) {
                            isNegSubEleUnitCost = Boolean.TRUE;
                            break;
                        }
                    }
                    if (isNegSubEleUnitCost) {
                        return null;
                    }
                    for (CostSubElementInfo subElementInfo : subElementInfoList) {
                        long id = subElementInfo.getId();
                        BigDecimal subEleUnitCost = subElementInfo.getUnitActualCost();
                        BigDecimal subEleCost = subElementInfo.getActualCost();
                        costDetailList.add(new Object[]{subEleUnitCost, subEleCost, groupEntryId, id});
                    }
                } else {
                    BigDecimal actualcost = new BigDecimal(paramMap.get("actualcost").toString());
                    BigDecimal unitactualcost = new BigDecimal(paramMap.get("unitactualcost").toString());
                    Object[] purchaseParam = new Object[7];
                    purchaseParam[0] = unitactualcost;
                    purchaseParam[1] = actualcost;
                    purchaseParam[2] = actualcost;
                    purchaseParam[3] = unitactualcost;
                    purchaseParam[4] = BigDecimal.ZERO;
                    purchaseParam[5] = BigDecimal.ZERO;
                    purchaseParam[6] = groupEntryId;
                    purchaseBill.add(purchaseParam);
                }
            }
            // Adds the paired entry and record to the same sets, so price source, balance and
            // total recalculation cover them too.
            entryIdSet.add(groupEntryId);
            idSet.add(groupId);
        }
        return null;
    }

    /**
     * Applies all queued updates in one new transaction. Any failure marks it for rollback and
     * rethrows, so entry, detail, price-source, balance and downstream writes commit together or
     * not at all.
     */
    private void dealUpdateSql(List<Object[]> purchaseBill, List<Object[]> costDetailList,
                               Set<Long> entryIdSet, Map<String, Object> cacheMap,
                               Map<String, Long[]> cosTypeMaterialMap,Long[] defaultElementIds,Boolean isCostRecordDetail,
                               Set<Long> idSet,Map<String, Object> mark){
        // 在新事务中更新成本记录、价格来源及余额
        try (TXHandle tx = TX.requiresNew()) {
            try {
                // A missing flag counts as false, which means balances are updated.
                boolean isCommitStatus = mark.get("isCommitStatus")==null ? Boolean.FALSE : (boolean)mark.get("isCommitStatus");
                String costSrcFromExpBill = mark.get("costSrc")==null ? "":(String)mark.get("costSrc");
                if (null != purchaseBill && !purchaseBill.isEmpty()) {
                    // Entry rows are written first so later steps read the new costs.
                    DB.executeBatch(CommonUtils.getCalDBRouteKey(), getPurchaseUpdateSql(CostSrcEnum.EXPBILL.getValue().equals(costSrcFromExpBill)), purchaseBill);
                }
                // 批量更新costRecordDetail
                if (!costDetailList.isEmpty()) {
                    DB.executeBatch(CommonUtils.getCalDBRouteKey(), getCostRecordDetailSql(), costDetailList);
                    // Entry totals are recomputed from the detail table only when no entry rows
                    // were queued, i.e. when every accepted row was a detail-mode row with a
                    // breakdown.
                    if (null == purchaseBill || purchaseBill.isEmpty()) {
                        CostElementHelper.calCostRecordAllCost(entryIdSet.toArray(new Long[0]),idSet);
                    }
                }
                if(!entryIdSet.isEmpty()){
                    // Runs whenever any row was accepted, regardless of bill status.
                    updateCostPriceSource(entryIdSet);
                }
                // Balances are skipped for commit status. The new model runs under a per-account
                // balance lock with status "C"; the old model updates by entry ids.
                if (!isCommitStatus) {
                    if (!entryIdSet.isEmpty()) {
                        boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
                        if(isNewBalance){
                            try(DLock lock = DLock.create(costAccountId+"expcostbal", DLOCK_KEY_PRE + "-dlock-bal")) {
                                lock.lock();
                                BalanceOpInvoker balanceOpInvoker = new BalanceOpInvoker();
                                balanceOpInvoker.setBillStatus("C");
                                balanceOpInvoker.invokeCostRecordUpdateBalOp(idSet, BalanceSourceEnum.DEAL_ABNORMAL_COST);
                            }
                        } else {
                            BalanceCalculator calculator = new BalanceCalculator();
                            calculator.updateBalance4Others(entryIdSet.toArray(new Object[entryIdSet.size()]), BalanceSourceEnum.DEAL_ABNORMAL_COST);
                        }
                    }
                }
                // Entries flagged as split by cacheActualCostMap get their downstream bills' costs
                // updated; this set is never null because that method always stores one.
                Set<Long> splitEntryIdSet = (Set<Long>)cacheMap.get("splitEntryIdSet");
                if(!splitEntryIdSet.isEmpty()){
                    // 更新成本记录单下游成本
                    new ChildBillCostUpdateHelper(cosTypeMaterialMap,defaultElementIds,isCostRecordDetail).updateChildBillCost(splitEntryIdSet, costSrcFromExpBill);
                }
            } catch (Throwable throwable) {
                tx.markRollback();
                throw throwable;
            }
        }
    }

    /**
     * Reads each entry's current price source, combines it with the expense-bill value through
     * CostPriceSourceTypeEnum and writes the result with the designated flag in one batch. The
     * data set is closed in finally even when the write fails.
     */
    private void updateCostPriceSource(Set<Long> entryIdSet){// 记录成本价格来源
        List<Object[]> sqlParams = new ArrayList<>(16);
        QFilter pricesourceqf = new QFilter("entry.id", "in", entryIdSet);
        DataSet pricesourceds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
                "entry.id as entryid,entry.costpricesource as costpricesource",pricesourceqf.toArray(),null);
        try {
            for (Row pricesourced : pricesourceds) {
                Long entryid = pricesourced.getLong("entryid");
                String oldcostpricesource = pricesourced.getString("costpricesource");
                String newcostpricesource = CostPriceSourceTypeEnum.getCostPriceSourceValue(oldcostpricesource,
                        CostPriceSourceTypeEnum.EXP_BILL_SPECIFICATION.getValue());
                sqlParams.add(
                        new Object[]{newcostpricesource, CostPriceSourceTypeEnum.EXP_BILL_SPECIFICATION.getDesignated(),
                                entryid});
            }
            // Entries with no matching cost record produce no parameter row, and an empty batch is
            // not sent.
            if (sqlParams.size() > 0) {
                DB.executeBatch(CommonUtils.getCalDBRouteKey(), CostPriceSourceTypeEnum.getCostpriceSourceSql(), sqlParams);
            }
        }finally {
            if(pricesourceds!=null){
                pricesourceds.close();
            }
        }
    }

    /**
     * Null amounts become zero so the paired-cost sum never fails on a blank field.
     */
    private BigDecimal getFieldBigDecimal(DynamicObject twinsCostRecord, String field){
        BigDecimal cost = twinsCostRecord.getBigDecimal(field);
        return cost == null ? BigDecimal.ZERO : cost;
    }

    /**
     * Gathers the data reviewBill needs for the whole list in two queries: the old actual cost and
     * split flag per submitted entry, and the other records on the same business entries.
     */
    private Map<String, Object> cacheActualCostMap(List<Map<String, Object>> paramList){
        Map<String, Object> cacheMap = new HashMap<>();
        Set<Long> entryIdSet = new HashSet<>(100);
        Set<Long> bizBillEntryIdSet = new HashSet<>(100);
        // Local variable that shadows the field; it ends as the last row's account, which alone
        // filters the paired-record query.
        long costAccountId = 0l;
        long bizEntryId = 0l;
        for (Map<String, Object> map : paramList) {
            entryIdSet.add((long) map.get("entryid"));
            costAccountId = (long) map.get("costaccountid");
            bizEntryId =  (long)map.get("bizentryid");
            bizBillEntryIdSet.add(bizEntryId);
        }
        DynamicObjectCollection actualCostCol = QueryServiceHelper.query("cal_costrecord",
                "issplit,entry.id,entry.actualcost", new QFilter("entry.id", "in", entryIdSet).toArray());
        Map<Long,BigDecimal> oldActualCostMap = new HashMap<>();
        boolean issplit = false;
        Set<Long> splitEntryIdSet = new HashSet<>();
        long entryId = 0l;
        for(DynamicObject entity : actualCostCol){
            entryId = entity.getLong("entry.id");
            oldActualCostMap.put(entryId,entity.getBigDecimal("entry.actualcost"));
            issplit = entity.getBoolean("issplit");
            // Entries whose record is split are collected for the downstream cost update in
            // dealUpdateSql.
            if(issplit){
                splitEntryIdSet.add(entryId);
            }
        }
        cacheMap.put("oldActualCostMap",oldActualCostMap);
        cacheMap.put("splitEntryIdSet",splitEntryIdSet);

        QFilter twinsFilter = new QFilter("costaccount", "=", costAccountId);
        twinsFilter.and("entry.bizbillentryid", "in", bizBillEntryIdSet);
        // Records created by splitting are left out, so they are never treated as the paired
        // record.
        twinsFilter.and("issplitcreate", "=", Boolean.FALSE);
        //取出同一业务分录对应的其他成本记录（成组记录）
        DynamicObjectCollection twinsCostRecords = QueryServiceHelper.query("cal_costrecord",
                "id,isvoucher,billno,entry.material.id,entry.bizbillentryid,entry.id,entry.materialcost,entry.fee,entry.resource,entry.actualcost,entry.manufacturecost,entry.processcost,entry.baseqty",
                twinsFilter.toArray());
        long bizbillentryid = 0l;
        long twinsEntryId = 0l;
        Map<Long, DynamicObject> twinsCostRecordMap = new HashMap<>();
        // Submitted entries are skipped. When several records share one business entry, the last
        // one returned wins the map slot.
        for(DynamicObject costRecord : twinsCostRecords){
            twinsEntryId = costRecord.getLong("entry.id");
            if(entryIdSet.contains(twinsEntryId)){
                continue;
            }
            bizbillentryid = costRecord.getLong("entry.bizbillentryid");
            twinsCostRecordMap.put(bizbillentryid,costRecord);
        }
        cacheMap.put("twinsCostRecordMap",twinsCostRecordMap);
        return cacheMap;
    }

    /**
     * Recomputes each detail row's unit actual cost as actual cost over base quantity, at 10
     * decimals with rounding mode 4 (HALF_UP), then saves all rows. Rows with zero base quantity
     * keep their old unit cost.
     */
    private void caculateDetailUnitActual(List<Long> entryIdSet){
        DynamicObject[] costDetailArray =
                BusinessDataServiceHelper.load("cal_costrecord_detail",
                        "id,entryid,costsubelement,actualcost,unitactualcost,costsubelement.id,baseqty,standardcost,unitstandardcost,currency.priceprecision",
                        new QFilter("entryid", "in", entryIdSet).toArray());
        for(DynamicObject costDetail : costDetailArray){
            BigDecimal actualcost = costDetail.getBigDecimal("actualcost");
            BigDecimal baseqty = costDetail.getBigDecimal("baseqty");
            if(baseqty.compareTo(BigDecimal.ZERO)!=0) {
                BigDecimal unitActualcost = actualcost.divide(baseqty, 10, 4);
                costDetail.set("unitactualcost", unitActualcost);
            }
        }
        SaveServiceHelper.save(costDetailArray);
    }

    /**
     * Seven placeholders in the order reviewBill fills its arrays; the cost source column is
     * always set to the fixed literal in the statement.
     */
    private String getPurchaseUpdateSql(boolean costSrcFromExpBill) {
        StringBuilder sql = new StringBuilder();
        sql.append(" update t_cal_calcostrecordentry set ");
        sql.append(" funitactualcost = ? ,factualcost = ?, ");
        sql.append(" fmaterialcost = ?,funitmaterialcost= ?, ");
        sql.append(" fprocesscost = ?,funitprocesscost= ? ");
        sql.append(" ,fcostsrc = 'D'");
        sql.append(" where fentryid = ?");
        return sql.toString();
    }

    /**
     * Four placeholders; a row updates only the detail record matching both the entry and the
     * sub-element, so a sub-element with no stored row changes nothing.
     */
    private String getCostRecordDetailSql() {
        return " update t_cal_costrecord_detail set funitactualcost = ?, factualcost = ? where fentryid = ? and fcostsubelementid = ?";
    }

}
