/*
 * Runs fee sharing as a background task for one accounting organization. It loads the selected
 * payable bill detail lines and cost records, pairs them through a match rule, and shares each
 * payable line onto its matched cost records in its own transaction. It then updates balances and
 * marks the successful payable lines as allocated. execute holds a per-organization distributed
 * lock and a sharding hint on the cost-record table around doShare, which gathers data through
 * getMatchResultMap before looping. The result text is always sent to the requesting user and
 * written to the app log in the finally block, whether the run succeeded or failed. The
 * asstQfilter field is set in execute and read by getPageAsstBill, so it must be assigned before
 * doShare runs.
 */
package kd.fi.cal.formplugin.calculate.in;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.message.api.MessageChannels;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.cal.business.balance.BalanceOpInvoker;
import kd.fi.cal.business.balance.BalanceSourceEnum;
import kd.fi.cal.business.matchrule.MatchResult;
import kd.fi.cal.business.matchrule.MatchRuleAlgorithm;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.FeeShareHelper;
import kd.fi.cal.common.log.CalLogInfo;
import kd.fi.cal.common.log.CalLogUtils;
import kd.fi.cal.common.util.DBUtil;
import kd.fi.cal.common.util.DateUtils;

/**
 *
 * 分摊后台任务
 */
public class FeeShareVerifyTask extends AbstractTask {
    //分摊控制锁
    private static final String DLOCK_KEY_PRE = "fi-cal-FeeShareVerifyPlugin";

    /**
     * Serialized QFilter taken from the task parameters in execute; getPageAsstBill deserializes
     * it and ANDs it into the cost-record query.
     */
    private String asstQfilter;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        // CALORG arrives as a numeric string; parsing happens before the try block, so a bad value
        // fails without sending a message or writing a log.
        long calOrgId = Long.parseLong((String)map.get("CALORG"));
        asstQfilter = (String)map.get("asstQfilter");
        // These business bill ids are used only to scope the sharding hint below.
        Long[] bizbillids = SerializationUtils.fromJsonString((String)map.get("asstbizbillids"), Long[].class);

        DynamicObject calOrg = BusinessDataServiceHelper.loadSingle(calOrgId, "bos_org");
        String content = String.format(ResManager.loadKDString("核算组织【%1$s】", "FeeShareVerifyTask_17", "fi-cal-formplugin", new Object[0]), calOrg.getString("name"));
        String calOrgName = content;

        MessageInfo msgInfo = getMessageInfo();
        // The key joins the prefix with the org id, so runs for the same organization exclude each
        // other while different organizations proceed in parallel; for org 1001 the key is the
        // prefix followed by 1001.
        String key = DLOCK_KEY_PRE + calOrgId;

        // Both resources close automatically in reverse order when the block exits, which releases
        // the lock even when sharing throws.
        try (DLock dlock = DLock.create(key, DLOCK_KEY_PRE + "-dlock");
             ShardingHintContext Context = ShardingHintContext.create("t_cal_calcostrecord",
                     new ShardingHintContext.ShardingHintCondition("fbizbillid", FilterType.in_range, bizbillids));) {

            // tryLock does not wait; a held lock becomes a KDBizException, which the catch below
            // records as the message content and rethrows.
            if (!dlock.tryLock()) {
                String msg = String.format(ResManager.loadKDString("%1$s正在费用分摊，请稍后再试", "FeeShareVerifyTask_18", "fi-cal-formplugin", new Object[0]), calOrgName);
                throw new KDBizException(msg);
            }

            // Activating the hint routes queries on t_cal_calcostrecord by fbizbillid within the
            // given ids for the rest of this block.
            Context.set();

            FeeShareResultMsg resultMsg = new FeeShareResultMsg();
            doShare(map, resultMsg);

            msgInfo.setMessageContent(new LocaleString(resultMsg.getResultMsg()));
        } catch (KDBizException e) {
            msgInfo.setMessageContent(new LocaleString(e.getMessage()));
            throw e;
        } catch (Exception e) {
            // Only the first 255 characters of the stack trace go into the message; the exception
            // is rethrown so the scheduler also sees the failure.
            msgInfo.setMessageContent(new LocaleString(ExceptionUtils.getExceptionStackTraceMessage(e).substring(0, 255)));
            throw e;
        } finally {
            // 通知消息
            MessageCenterServiceHelper.sendMessage(msgInfo);

            // The log entry reuses the message content already set by the success path or by a
            // catch block.
            String opName = ResManager.loadKDString("费用分摊", "FeeShareVerifyTask_2", "fi-cal-formplugin", new Object[0]);
            CalLogInfo calLogInfo = CalLogUtils.buildCalAppLog("cal_fee_share", opName, msgInfo.getMessageContent().getLocaleValue(), calOrgId);
            
            CalLogUtils.addLog(calLogInfo);
        }
    }
    
    /**
     * Gets the matched data once, then shares each payable detail line separately, collecting
     * success and failure lines in resultMsg; FeeSharePrepare accumulates the ids of successful
     * cost records and payable entries, which drive the balance and payable updates after the
     * loop.
     */
    private void doShare (Map<String, Object> paramMap, FeeShareResultMsg resultMsg) {
        
        // The returned map carries matchResultMap, asstUnMainAccount, asstCostRecordEntryIdMap and
        // bizdatefilter, and the whole map is also handed to the algorithm.
        Map<String, Object> matchAndAsstAccountMap = getMatchResultMap(paramMap);
        @SuppressWarnings("unchecked")
        Map<DynamicObject, List<DynamicObject>> matchResultMap = (Map<DynamicObject, List<DynamicObject>>) matchAndAsstAccountMap.get("matchResultMap");
        FeeSharePrepare feeSharePrepare = new FeeSharePrepare(paramMap, 
                matchResultMap, 
                (List<DynamicObject>)matchAndAsstAccountMap.get("asstUnMainAccount"),
                (Map<Long, QFilter>)matchAndAsstAccountMap.get("bizdatefilter"));
        
        FeeShareAlgorithm feeShareAlgorithm = null;
        // 遍历数据逐条分摊
        for (Map.Entry<DynamicObject, List<DynamicObject>> entry : matchResultMap.entrySet()) {

            // 当前应付单据行
            DynamicObject mainBill = entry.getKey();
            // 主单物料
            long apBillMaterialId = mainBill.getLong("material_id");
            // 主单费用项目
            long apBillExpenseitemId = mainBill.getLong("expenseitem_id");
            // An expense item id of 0 means the payable line has no expense item, so it is shared
            // by material; otherwise it is shared by expense item.
            boolean materialFeeShare = apBillExpenseitemId == 0;

            // 检查辅助账
            List<DynamicObject> asstBills = checkAsstBills(entry.getValue(), materialFeeShare, apBillMaterialId);
            // 没有可分摊数据
            if (asstBills.isEmpty()) {
                // mainBill is a detail-entry row, so its parent supplies the bill number; a line
                // with nothing left to share is reported and skipped without touching the
                // database.
                String content = "\r\n" + String.format(ResManager.loadKDString("应付单编号：%1$s分摊失败,未找到匹配数据", "FeeShareVerifyTask_19", "fi-cal-formplugin", new Object[0]), ((DynamicObject) mainBill.getParent()).getString("billno"));
                resultMsg.addFault(content);
                continue;
            }

            // 工厂类构建分摊算法
            if (materialFeeShare) {
                // A fresh algorithm is created for every payable line, so no algorithm state
                // carries over between lines.
                feeShareAlgorithm = FeeShareAlgoFactory.MaterialFeeShare.create();
            } else {
                feeShareAlgorithm = FeeShareAlgoFactory.ExpenseItemFeeShare.create();
            }

            // 主分摊关联关系
            FeeShareRelation feeShareRelation = new FeeShareRelation(mainBill);

            // Each payable line runs in a new transaction, so a failed line rolls back only its
            // own writes and lines already committed stay committed.
            try (TXHandle h = TX.requiresNew()) {
                try {
                    feeShareAlgorithm.excuteFeeShare(feeSharePrepare, matchAndAsstAccountMap, feeShareRelation, asstBills);
                    String content = "\r\n" + String.format(ResManager.loadKDString("应付单编号：%1$s分摊成功", "FeeShareVerifyTask_20", "fi-cal-formplugin", new Object[0]), ((DynamicObject) mainBill.getParent()).getString("billno"));
                    resultMsg.addSuccess(content);
                } catch (KDBizException e) {
                    // Business failures are reported and rolled back, and the loop continues with
                    // the next payable line.
                    String content = "\r\n" + String.format(ResManager.loadKDString("应付单编号：%1$s分摊失败%2$s", "FeeShareVerifyTask_21", "fi-cal-formplugin", new Object[0]), ((DynamicObject) mainBill.getParent()).getString("billno"), e.getMessage());
                    resultMsg.addFault(content);
                    h.markRollback();
                } catch (Throwable ex) {
                    // Any other error rolls back the current line and is rethrown, which stops the
                    // remaining lines and skips the balance and payable updates below.
                    h.markRollback();
                    throw ex;
                }
            }
        }
        
        //新余额模式下更新余额
        boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
        // The balance table is updated only in the new balance mode, and only when at least one
        // cost record was shared successfully.
        if (isNewBalance && !feeSharePrepare.getSuccAssBillIds().isEmpty()) {
             //更新余额表
             new BalanceOpInvoker().invokeCostRecordUpdateBalOp(feeSharePrepare.getSuccAssBillIds(), BalanceSourceEnum.FEE_DIVIDE);
        }

        // Payable entries are marked allocated in one separate transaction after the loop, and
        // only for lines whose sharing committed.
        if (!feeSharePrepare.getSuccMainBillEntryIds().isEmpty()) {
            try (TXHandle h = TX.requiresNew()) {
                // Builds the IN-list text from the successful entry ids for both updates.
                String entryIds = DBUtil.getInStringFromSet2(feeSharePrepare.getSuccMainBillEntryIds());
                String updateSql = "update t_ap_finapbilldetailentry set fisallocate  = 1 where fentryid in " + entryIds;
                DB.execute(new DBRoute("fi"), updateSql);

                // SQL evaluates the right-hand sides against the row's old values, so an entry
                // with funallocatedamt 300 ends with fallocatedamt 300 and funallocatedamt 0.
                String updateSql1 = "update t_ap_finapbilldetailentry_e set fallocatedamt  = funallocatedamt,funallocatedamt = 0 where fentryid in " + entryIds;
                DB.execute(new DBRoute("fi"), updateSql1);
            }
        }
    }

    /**
     * The message goes only to the user of the current request, through the MC channel, with the
     * same resource text as title and tag.
     */
    private MessageInfo getMessageInfo() {
        MessageInfo msgInfo = new MessageInfo();
        List<Long> userList = new ArrayList<>(16);
        userList.add(Long.valueOf(RequestContext.get().getUserId()));
        msgInfo.setUserIds(userList);
        msgInfo.setNotifyType(MessageChannels.MC.getNumber());
        msgInfo.setMessageTitle(ResManager.getLocaleString("费用分摊", "FeeShareVerifyTask_2", "fi-cal-formplugin"));
        msgInfo.setMessageTag(ResManager.getLocaleString("费用分摊", "FeeShareVerifyTask_2", "fi-cal-formplugin"));
        return msgInfo;
    }

    /**
     * Flattens every matched list into one set of calentryid values; ids that repeat across
     * payable lines collapse to one entry.
     */
    private Set<Long> getCalEntryId(Collection<List<DynamicObject>> mapValues) {
        // 匹配上的辅助核算单据
        Set<Long> calEntryIdSet = new HashSet<>();

        //匹配出的辅助核算单据CalEntryId
        for (List<DynamicObject> list : mapValues) {
            for (DynamicObject dynamicObject : list) {
                calEntryIdSet.add(dynamicObject.getLong("calentryid"));
            }
        }
        return calEntryIdSet;
    }

    /**
     * 查询匹配的数据,主单，丛单
     */
    private Map<String, Object> getMatchResultMap(Map<String, Object> paramMap) {

        // Validated payable bills come first, trimmed to the selected detail lines; a stale
        // selection throws before any cost records are read.
        Collection<DynamicObject> mainBillList =   getPageMainBill(paramMap);

//          辅方核算分录id
        Object[] asstSetArray = SerializationUtils.fromJsonString((String)paramMap.get("asstSetArray"), Object[].class);
        // The first element of asstSetArray holds the selected calculation entry ids.
        List<Long> calEntryIdList = (List<Long>)asstSetArray[0];
//          查询辅助核算数据，关联的字段包括核算单据分录费用信息
        Map<String, Object> asstBillListMap = getPageAsstBill(calEntryIdList, mainBillList);
        Object mainCostRecordObj = asstBillListMap.get("MAIN");
        List<DynamicObject> mainCostRecords = new ArrayList<>();
        if (mainCostRecordObj != null) {
            mainCostRecords = (List<DynamicObject>) mainCostRecordObj;
        }
//          查询辅助核算单据
        Object asstCostRecordObj = asstBillListMap.get("ASST");
        List<DynamicObject> asstCostRecords = new ArrayList<>();
        if (asstCostRecordObj != null) {
            asstCostRecords = (List<DynamicObject>) asstCostRecordObj;
        }
        Object mainCount = asstBillListMap.get("MAINENTRYCOUNT");
        int mainCounts = 0;
        if (mainCount != null) {
            mainCounts = (Integer) mainCount;
        }

        // Each selected calculation entry must still exist on a main-account cost record that is
        // enabled and not charged off; for example, 3 requested ids with only 2 surviving
        // main-account entries gives 2 != 3, and the whole run aborts.
        if (mainCostRecords.isEmpty() || mainCounts != calEntryIdList.size()) {
            throw new KDBizException(ResManager.loadKDString("辅方单据中的核算成本记录数据存在已被删除或者已被冲销数据，请刷新页面重新分摊", "FeeShareVerifyTask_16", "fi-cal-formplugin", new Object[0]));
        }

        Object matchruleid = paramMap.get("matchingcondition");
        // The match rule compares the payable "detailentry" rows with the cost record "entry"
        // rows; only main-account cost records take part in matching.
        MatchRuleAlgorithm matchRule = new MatchRuleAlgorithm(matchruleid, "detailentry", "entry");
        MatchResult resultRule = matchRule.matchRules(mainBillList, mainCostRecords);
        Map<DynamicObject, List<DynamicObject>> matchResultMap = resultRule.getResultmap();
        Collection<List<DynamicObject>> mainCostRecordCollection = matchResultMap.values();

        // The calentryid values matched on the main account decide which assistant-account cost
        // record entries are kept.
        Map<String, Object> asstUnMainAccount = getAsstUnMainAccount(mainCostRecordCollection, asstCostRecords);
        asstUnMainAccount.put("matchResultMap", matchResultMap);
        // Date filters are keyed by payable bill header id, not by detail line.
        asstUnMainAccount.put("bizdatefilter", asstBillListMap.get("BIZDATEFILTER"));

        return asstUnMainAccount;
    }

    //匹配出的辅助核算单据重新组织
    private Map<String, Object> getAsstUnMainAccount(Collection<List<DynamicObject>> mapValues, List<DynamicObject> asstCostRecords) {
        // Prunes the assistant-account records in place to entries whose calentryid was matched,
        // and groups the surviving entry ids by calentryid; for example, with 50 matched, a record
        // holding entries 7 (calentryid 50) and 8 (calentryid 60) loses 8, and the map becomes
        // {50: [7]}. Records left with no entries stay in the list.
        Map<String, Object> resultMap = new HashMap<>();
        // 匹配上的辅助核算单据
        Set<Long> calEntryIdSet = getCalEntryId(mapValues);
        long calEntryId = 0;
        long entryId = 0;
        Set<Long> entryIdSet = null;
        Map<Long, Set<Long>> asstCostRecordEntryIdMap = new HashMap<>();

        //只保留匹配上的辅助账分录，未匹配上的分录移除
        for (DynamicObject dynamicObject : asstCostRecords) {
            DynamicObjectCollection entryObj = dynamicObject.getDynamicObjectCollection("entry");

            // Walking backwards lets remove(i) run without shifting the indexes still to be
            // visited.
            for (int i = entryObj.size() - 1; i >= 0; i--) {
                calEntryId = entryObj.get(i).getLong("calentryid");
                if (calEntryIdSet.contains(calEntryId)) {
                    entryId = entryObj.get(i).getLong("id");

                    //按核算分录id归集辅助账分录id
                    entryIdSet = asstCostRecordEntryIdMap.get(calEntryId);
                    if (entryIdSet == null) {
                        entryIdSet = new HashSet<>();
                        entryIdSet.add(entryId);
                        asstCostRecordEntryIdMap.put(calEntryId, entryIdSet);
                    } else {
                        // Adds to the same set held in entryIdSet.
                        asstCostRecordEntryIdMap.get(calEntryId).add(entryId);
                    }
                } else {
                    entryObj.remove(i);
                }
            }

        }
        resultMap.put("asstUnMainAccount", asstCostRecords);
        resultMap.put("asstCostRecordEntryIdMap", asstCostRecordEntryIdMap);
        return resultMap;
    }

    /**
     * mainSetArray holds payable bill ids at index 0 and selected detail entry ids at index 1.
     */
    private Collection<DynamicObject> getPageMainBill(Map<String, Object> paramMap) {

//          主单账簿、组织、应付单据id，对应的分录id
        Object[] mainSetArray = SerializationUtils.fromJsonString((String)paramMap.get("mainSetArray"), Object[].class);
        List<Long> ids = (List<Long>)mainSetArray[0];
//          分录Ids
        List<Long> entryIds = (List<Long>)mainSetArray[1];
        //校验分录记录号
        entryIds = getMainBillEntry(entryIds);

        Object[] objArray = new Object[ids.size()];
        //查询应付单据
        DynamicObject[] mainObj =  BusinessDataServiceHelper.load(ids.toArray(objArray), MetadataServiceHelper.getDataEntityType("ap_finapbill"));
        // load returns only bills that still exist; none found, or an empty selection, aborts the
        // run.
        if (mainObj.length == 0 || entryIds.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("分摊失败，主方单据中的应付单存在被删除、反审核或者已被分摊数据，请刷新页面重新分摊", "FeeShareVerifyTask_15", "fi-cal-formplugin", new Object[0]));
        }
        // 只保留选中的明细分录数据
        for (DynamicObject dynamicObject : mainObj) {
            DynamicObjectCollection entryObj = dynamicObject.getDynamicObjectCollection("detailentry");
            // Removes unselected detail lines from the loaded bills in place, so matching sees
            // only the chosen lines.
            for (int i = entryObj.size() - 1; i >= 0; i--)
            {
                long eId = entryObj.get(i).getLong("id");
                if (!entryIds.contains(eId)) {
                    entryObj.remove(i);
                }
            }
        }
        return Arrays.asList(mainObj);
    }

    //查询辅助核算单据
    private Map<String, Object> getPageAsstBill(List<Long> calEntryIdList, Collection<DynamicObject> mainBillList) {

        int mainEntryCount = 0;
        // Cost records are selected by calculation entry id, then narrowed by the caller's filter,
        // an enabled cost account, and neither charge-off flag set.
        QFilter costREcordFilter = new QFilter("entry.calentryid", "in", calEntryIdList);
        QFilter costAcountFilter = QFilter.fromSerializedString(asstQfilter);
        costREcordFilter.and(costAcountFilter);

        //核算账簿启用
        costREcordFilter.and("costaccount.enable", "=", "1");
        //未冲销
        costREcordFilter.and("ischargeoff", "=", Boolean.FALSE);
        costREcordFilter.and("ischargeoffed", "=", Boolean.FALSE);

        DynamicObject[] costRecords = BusinessDataServiceHelper.load("cal_costrecord",
                FeeShareHelper.getCostRecordFields(),
                costREcordFilter.toArray());

        //只保留选中的核算分录
        long calEntryId = 0;
        // load returns whole records, so entries outside the selection are removed here; later
        // steps rely on this pruning, including the entry count.
        for (DynamicObject dynamicObject : costRecords) {
            DynamicObjectCollection entryObj = dynamicObject.getDynamicObjectCollection("entry");

            for (int i = entryObj.size() - 1; i >= 0; i--) {
                calEntryId = entryObj.get(i).getLong("calentryid");
                if (!calEntryIdList.contains(calEntryId)) {
                    entryObj.remove(i);
                }
            }
        }

        boolean isMainAccount = false;
        //重新分配的数据
        List<DynamicObject> mainCostRecords = new ArrayList<>();
        List<DynamicObject> asstCostRecords = new ArrayList<>();
        for (DynamicObject costRecord : costRecords) {

            //核算账簿，如果为主账簿
            isMainAccount = costRecord.getBoolean("costaccount.ismainaccount");
            // Records are split by the cost account's main-account flag, and only main-account
            // entries count toward MAINENTRYCOUNT.
            if (isMainAccount) {
                mainCostRecords.add(costRecord);
                int costCount = costRecord.getDynamicObjectCollection("entry").size();
                mainEntryCount += costCount;
            } else {
                asstCostRecords.add(costRecord);
            }

        }
        Map<String, Object> costRecordMap = new HashMap<>();
        costRecordMap.put("ASST", asstCostRecords);
        costRecordMap.put("MAIN", mainCostRecords);
        costRecordMap.put("MAINENTRYCOUNT", mainEntryCount);

        //每个主单与核算成本记录建立一个bizDateFilter
        costRecordMap.put("BIZDATEFILTER", getBizDateFilter(mainBillList, costRecords));
        return costRecordMap;
    }

    /**
     * 逐条主单构建辅方单据过滤条件，
     * 日期取主方单据记账日期和成本记录记账日期中的较大者
     */
    private Map<Long, QFilter> getBizDateFilter(Collection<DynamicObject> mainBillList, DynamicObject[] costRecords) {
        // 批量业务日期计算
        Map<Long, QFilter> bizDateFilterMap = new HashMap<>(16);

        // For each payable bill, cost record entry ids are grouped by the later of the bill's
        // bookdate and the record's bookdate; for example, a bill on the 10th with record A on the
        // 8th and record B on the 12th yields (bookdate <= end of the 10th and invbillentryid in
        // A's entries) or (bookdate <= end of the 12th and in B's entries).
        for (DynamicObject mainBill : mainBillList) {
            Long mainBillId = mainBill.getLong("id");
            Date mainBizDate = mainBill.getDate("bookdate");

            // 二级Key成本记录单据bizdate，value成本记录entryId，
            Map<Date, Set<Long>> bizdateEntryIdsMap = new HashMap<>(16);

            for (DynamicObject costRecord : costRecords) {
                Date asstBizDate = costRecord.getDate("bookdate");
                //确保分摊业务日期不小于主单也不小于成本记录的业务日期
                Date bizDate = mainBizDate.after(asstBizDate) ? mainBizDate : asstBizDate;
                //收集辅助账ids,作为分摊数据源过滤条件
                Set<Long> entryIds = bizdateEntryIdsMap.get(bizDate);
                if (entryIds == null) {
                    entryIds = new HashSet<>(16);
                    bizdateEntryIdsMap.put(bizDate, entryIds);
                }

                DynamicObjectCollection costRecordEntry = costRecord.getDynamicObjectCollection("entry");
                for (DynamicObject dynamicObject : costRecordEntry) {
                    entryIds.add(dynamicObject.getLong("id"));
                }
            }

            // 构建辅方单据分摊业务日期过滤条件
            QFilter qFilter = null;
            for (Map.Entry<Date, Set<Long>> mapEntry : bizdateEntryIdsMap.entrySet()) {
                // 辅方单据记账日期不晚于该日结束
                QFilter bizDateFilter = new QFilter("bookdate", "<=",
                        DateUtils.getDayEndTime(mapEntry.getKey()));
                // 且分录在该日期对应的成本记录分录中
                bizDateFilter.and("entryentity.invbillentryid", "in", mapEntry.getValue());
                // With no cost records, qFilter stays null and the bill is mapped to null.
                if (qFilter == null) {
                    qFilter = bizDateFilter;
                } else {
                    // 各日期条件之间用 or 连接
                    qFilter.or(bizDateFilter);
                }
            }

            bizDateFilterMap.put(mainBillId, qFilter);
        }

        return bizDateFilterMap;
    }
    
    /**
     * Looks for any selected entry already marked allocated, or on a bill whose status is not "C";
     * a single hit aborts the run, and otherwise the ids are returned unchanged.
     */
    private List<Long> getMainBillEntry (List<Long> entryIds) {
        //校验分录记录号
        DynamicObjectCollection dbMainBills = QueryServiceHelper.query("ap_finapbill", "billno,detailentry.id",
                new QFilter("detailentry.id", "in", entryIds)
                        .and(new QFilter("detailentry.isallocate", "=", "1").or("billstatus", "!=", "C"))
                        .toArray());
        if (dbMainBills.size() > 0) {
            throw new KDBizException(ResManager.loadKDString("分摊失败，主方单据中的应付单存在被删除、反审核或者已被分摊数据，请刷新页面重新分摊", "FeeShareVerifyTask_15", "fi-cal-formplugin", new Object[0]));
        }
        
        return entryIds;
    }
    
    /**
     * For material sharing, removes matched records whose material differs from the payable line,
     * changing the list stored in matchResultMap; expense-item sharing keeps every match. This
     * runs after getAsstUnMainAccount has already collected calentryid values, so assistant
     * entries kept there are not narrowed by this filter.
     */
    private List<DynamicObject> checkAsstBills(List<DynamicObject> value, boolean materialFeeShare, long apBillMaterialId) {
        if (materialFeeShare) {
            DynamicObject costRecord = null;
            Iterator<DynamicObject> iterator = value.iterator();
            //物料分摊时只保留与主单物料相同的成本记录
            while (iterator.hasNext()) {
                costRecord = iterator.next();
                if (costRecord.getLong("material_id") != apBillMaterialId) {
                    iterator.remove();
                }
            }
        }
        return value;
    }
    
    
}
