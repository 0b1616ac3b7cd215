/*
 * Runs inbound summary costing for one cost account. It reserves a page slot through distributed
 * locks and an app cache registry, loads the audited cost record entries chosen by a serialized
 * filter, and groups them by a gather key built from the selected summary dimensions. It then
 * writes back the unit and total costs supplied for each group. execute sets the order: lock
 * checks, then buildDetailDataNew, then cacheDetailDataSet, then calculate, and finally a cleanup
 * that unregisters the page and sends the user a message. The steps pass data to each other as
 * JSON strings in the per-instance cacheMap, so calculate needs cacheDetailDataSet to have filled
 * it first.
 */
package kd.fi.cal.formplugin.calculate.in;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.config.client.util.JSONUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.cal.business.balance.BalanceCalculator;
import kd.fi.cal.business.balance.BalanceOpInvoker;
import kd.fi.cal.business.balance.BalanceSourceEnum;
import kd.fi.cal.business.fallprice.DealCalRangeFunction;
import kd.fi.cal.business.process.impl.EstimateAdjustInPurValidator;
import kd.fi.cal.common.enums.CostPriceSourceTypeEnum;
import kd.fi.cal.common.enums.SumTypeEnum;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalCustomEventCallHelper;
import kd.fi.cal.common.helper.ChildBillCostUpdateHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.helper.CostRecordQFilterHelper;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.model.CalculateInParams;
import kd.fi.cal.common.model.CostSubElementInfo;
import kd.fi.cal.common.model.InputCalDetailRowInfo;
import kd.fi.cal.common.util.ArrayUtils;
import kd.fi.cal.common.util.CommonUtils;

/**
 * A scheduler task: the framework calls execute with the job's parameter map. execute fills every
 * field that depends on the run, so the private helpers assume execute has set costAccountId,
 * costAccount, sumType and matIds before they are called.
 */
public class CalculateInCostTask extends AbstractTask {
    /**
     * Id of the cost account being processed, read from the COSTACCOUNT parameter. It scopes the
     * lock names, the app cache keys, the record queries and the sharding hint used for the write
     * transaction.
     */
    private long costAccountId;
    /**
     * Account row holding id, calorg, costtype, name and number. getCostTypeId and
     * buildCostDetailMap read costtype and calorg from it, and execute puts name into every user
     * message.
     */
    private DynamicObject costAccount;
    /**
     * Comma-separated summary tokens. cal_group and cal_material are marker tokens that expand
     * into column sets; any other token is taken as a cost record column name. Helpers turn a null
     * value into an empty string before splitting, so a missing SUMTYPE yields no extra grouping
     * columns.
     */
    private String sumType;
    /**
     * Holds the JSON strings that hand intermediate results from the loading steps to calculate,
     * such as DETAILDATAMAP, GROUPMAP, BLUEMAXVALUEMAP, REDMAXVALUEMAP, MATERIALIDSET and
     * AMT_PRECISION. It lives only as long as this instance.
     */
    private Map<String, String> cacheMap = new HashMap();
    /**
     * Prefix for every distributed lock name this task creates.
     */
    private String DLOCK_KEY = "fi-cal-calculateincost";
    /**
     * Account-level lock name. execute replaces the constructor value with DLOCK_KEY plus the
     * account id, and appending a page index to it gives the per-page lock name that other
     * operations probe.
     */
    private String commonLockAccount;
    /**
     * Extra columns selected beyond the fixed field list. buildDetailDataNew appends to it and
     * then replaces it with a sorted list without duplicates before caching it.
     */
    private List<String> extendFields;
    private static final Log logger = LogFactory.getLog(CalculateInCostTask.class);
    /**
     * Material ids from MATIDS. The follow-up queries on split entries, vouchers, price sources
     * and related records keep only cost records whose entry material is in this list.
     */
    private List<Object> matIds;
    /**
     * Cache key for this operation. In the app cache it maps to the set of page indexes still
     * running, and it is stored under the account's running key so that another operation can find
     * and probe those pages.
     */
    private String curOpPageIdTimeKey;
    /**
     * Page index of this run. It is appended to commonLockAccount for the per-page lock and is
     * removed from the operation's page set during cleanup.
     */
    private Integer pageIndex;
    /**
     * Batch label appended to the message title so that results from different batches can be told
     * apart.
     */
    private String batchStr;
    /**
     * Whether the account keeps cost records at element detail level; passed on to
     * ChildBillCostUpdateHelper when split child records are updated.
     */
    private boolean isCostRecordDetail;
    /**
     * Prefix of the app cache key that records the running operation per account; execute builds
     * the same key from the equal literal.
     */
    private final String runningPageId_Key = "runningpageid";
    /**
     * Largest number of entry ids put into one IN filter by getBatchIdList.
     */
    private static final int BATCH_SIZE = 100000;
    /**
     * Name of the computed column holding the gather key, which is the concatenated values of the
     * grouping columns.
     */
    private static final String GATHERKEY = "GATHERKEY";
    /**
     * The two columns that the cal_material token expands to.
     */
    private String[] FIX_COL;
    private static String CALRANGE;

    /**
     * Gives the account lock name a default, sets up an empty extension list and an empty batch
     * label, and fixes the material grouping columns. execute overwrites the lock name once the
     * account id is known.
     */
    public CalculateInCostTask() {
        this.commonLockAccount = this.DLOCK_KEY + "_com_";
        this.extendFields = new ArrayList(16);
        this.batchStr = "";
        this.FIX_COL = new String[]{"material", "baseunit"};
    }

    /**
     * Expects COSTACCOUNT, STARTTIME and ENDTIME as epoch milliseconds, plus PAGEINDEX,
     * CUROPPAGEIDTIMEKEY, PARAMLIST and AMT_PRECISION. A missing COSTACCOUNT or time value fails
     * when unboxed. QFILTER, PAGE_YEARMONTH, SUMTYPE, MATIDS, BATCHSTR and ISOMINBILLTYPE are read
     * as given; without QFILTER the detail cache is not built in this run.
     */
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        long starttime = TimeServiceHelper.now().getTime();
        this.costAccountId = (Long)params.get("COSTACCOUNT");
        Date startBookDate = new Date((Long)params.get("STARTTIME"));
        Date endBookDate = new Date((Long)params.get("ENDTIME"));
        this.costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", "id,calorg,costtype,name,number", (new QFilter("id", "=", this.costAccountId)).toArray());
        this.sumType = (String)params.get("SUMTYPE");
        this.matIds = (List)params.get("MATIDS");
        this.curOpPageIdTimeKey = (String)params.get("CUROPPAGEIDTIMEKEY");
        this.pageIndex = (Integer)params.get("PAGEINDEX");
        this.batchStr = (String)params.get("BATCHSTR");
        // A year-month of 0 or no value turns off the estimate-adjustment filter applied further
        // down.
        int curYearMonth = params.get("PAGE_YEARMONTH") == null ? 0 : (Integer)params.get("PAGE_YEARMONTH");
        this.isCostRecordDetail = ParamsHelper.getCostElementByCostAccount(this.costAccountId);
        // From here on the account lock name is per account, so runs on different accounts never
        // block each other on this lock.
        this.commonLockAccount = this.DLOCK_KEY + this.costAccountId;
        // Precision is stored as a string and parsed with Integer.parseInt in calculate, so the
        // parameter must hold a number.
        this.getPageCache().put("AMT_PRECISION", (String)params.get("AMT_PRECISION"));
        // The message starts with the success text. Each error path replaces the content before
        // the outer finally sends it, so the user gets exactly one result message unless the
        // start-up check below fails.
        MessageInfo msgInfo = new MessageInfo();
        List<Long> userList = new ArrayList();
        userList.add(Long.valueOf(RequestContext.get().getUserId()));
        msgInfo.setUserIds(userList);
        msgInfo.setNotifyType(MessageChannels.MC.getNumber());
        String costAccountName = String.format(ResManager.loadKDString("成本账簿【%1$s】", "CalculateInCostTask_11", "fi-cal-formplugin", new Object[0]), this.costAccount.getString("name"));
        String content = String.format(ResManager.loadKDString("%1$s入库汇总核算计算成功", "CalculateInCostTask_12", "fi-cal-formplugin", new Object[0]), costAccountName);
        msgInfo.setContent(content);
        String bizTag = ResManager.loadKDString("入库汇总核算", "CalculateInCostTask_3", "fi-cal-formplugin", new Object[0]);
        msgInfo.setTitle(bizTag + "-" + this.batchStr);
        msgInfo.setMessageTag(new LocaleString(bizTag));
        IAppCache appCache = AppCache.get("cal");
        // Key naming the operation currently registered as running for this account.
        String runningPageIdAccountKey = "runningpageid" + this.costAccountId;
        // The account lock makes this registry check and update run one at a time, and likewise
        // the page removal in the final cleanup, so two runs cannot interleave their edits to the
        // shared page sets.
        DLock lock = DLock.create(this.commonLockAccount, "fi-cal-calculateincost-dlock");
        Throwable lockError = null;

        try {
            // Blocking lock: a run waits here until no other run on the same account is in the
            // registry section.
            lock.lock();
            // refuse to start while pages of another running operation on this account still hold their locks
            String otherRunningOpPageIdTimeKey = (String)appCache.get(runningPageIdAccountKey, String.class);
            // The check only applies when a different operation is recorded. Pages of the same
            // operation may run side by side because each holds only its own page lock.
            if (StringUtils.isNotEmpty(otherRunningOpPageIdTimeKey) && !otherRunningOpPageIdTimeKey.equals(this.curOpPageIdTimeKey)) {
                Set<Integer> otherOpPages = (Set)appCache.get(otherRunningOpPageIdTimeKey, Set.class);
                if (otherOpPages != null) {
                    for(Integer otherPageIndex : otherOpPages) {
                        // Probes each page of the other operation. A successful tryLock means that
                        // page has finished; the lock is then released straight away by the close
                        // in the finally below, so the probe does not hold it.
                        DLock pageIndexLock = DLock.create(this.commonLockAccount + otherPageIndex, "fi-cal-calculateincost-dlock-batch");
                        Throwable pageLockError = null;

                        try {
                            if (!pageIndexLock.tryLock()) {
                                String msgStr = String.format(ResManager.loadKDString("%1$s正在入库汇总核算，请稍后再试", "CalculateInCostTask_13", "fi-cal-formplugin", new Object[0]), costAccountName);
                                msgInfo.setContent(msgStr);
                                // The message is sent here because this failure happens before the
                                // outer try whose finally normally sends the result message.
                                MessageCenterServiceHelper.sendMessage(msgInfo);
                                throw new KDBizException(msgStr);
                            }
                        } catch (Throwable ex) {
                            pageLockError = ex;
                            throw ex;
                        } finally {
                            // Releases the probe lock. If the body failed, a close failure is
                            // attached to the original error as suppressed instead of hiding it.
                            // The same pattern is used for every lock, DataSet, hint context and
                            // transaction in this class.
                            if (pageIndexLock != null) {
                                if (pageLockError != null) {
                                    try {
                                        pageIndexLock.close();
                                    } catch (Throwable closeEx) {
                                        pageLockError.addSuppressed(closeEx);
                                    }
                                } else {
                                    pageIndexLock.close();
                                }
                            }

                        }
                    }
                }
            }

            // Records this operation as the account's running one, so a later run from a different
            // operation will probe this operation's page locks.
            appCache.put(runningPageIdAccountKey, this.curOpPageIdTimeKey);
            Set<Integer> curOpPages = (Set)appCache.get(this.curOpPageIdTimeKey, Set.class);
            // When the operation has no page set yet, a new one holding this page index is stored.
            // When pages are already registered, the set is left as it is.
            if (curOpPages == null || curOpPages.isEmpty()) {
                curOpPages = new HashSet(16);
                ((Set)curOpPages).add(this.pageIndex);
                appCache.put(this.curOpPageIdTimeKey, curOpPages);
            }
        } catch (Throwable ex) {
            lockError = ex;
            throw ex;
        } finally {
            if (lock != null) {
                if (lockError != null) {
                    try {
                        lock.close();
                    } catch (Throwable closeEx) {
                        lockError.addSuppressed(closeEx);
                    }
                } else {
                    lock.close();
                }
            }

        }

        try {
            // The page lock is held for the whole calculation. This is the lock that other
            // operations probe, so while it is held their check reports the account as busy.
            DLock batchLock = DLock.create(this.commonLockAccount + this.pageIndex, "fi-cal-calculateincost-dlock-batch");
            Throwable batchLockError = null;

            try {
                // Failing to get the page lock means the same page is already running; the
                // KDBizException handler below records the text and the finally sends it.
                boolean isLockSuccess = batchLock.tryLock();
                if (!isLockSuccess) {
                    throw new KDBizException(String.format(ResManager.loadKDString("%1$s正在入库汇总核算，请稍后再试", "CalculateInCostTask_13", "fi-cal-formplugin", new Object[0]), costAccountName));
                }

                // PARAMLIST is a JSON array of JSON strings, and each string is cast into one
                // CalculateInParams. The list order gives the row numbers used in calculate's
                // error messages.
                List<String> paramStrList = (List)SerializationUtils.fromJsonString((String)params.get("PARAMLIST"), ArrayList.class);
                List<CalculateInParams> paramList = new ArrayList(32);

                for(String param : paramStrList) {
                    paramList.add((CalculateInParams)JSONUtils.cast(param, CalculateInParams.class));
                }

                // QFILTER is a serialized QFilter selecting cost records. Without it the detail
                // maps are not rebuilt and calculate reads whatever the cache holds.
                String str = (String)params.get("QFILTER");
                if (null != str) {
                    QFilter filter = QFilter.fromSerializedString(str);
                    logger.info("buildDetailData开始前耗时：" + (TimeServiceHelper.now().getTime() - starttime));
                    DataSet detailDataset = this.buildDetailDataNew(filter);
                    Throwable dataSetError = null;

                    try {
                        Object cur = detailDataset;
                        // With a positive year-month, EstimateAdjustInPurValidator filters the
                        // detail rows for that period before they are cached.
                        if (curYearMonth > 0) {
                            EstimateAdjustInPurValidator validator = new EstimateAdjustInPurValidator();
                            cur = validator.filterQueryData(detailDataset, curYearMonth);
                        }

                        // cur may be derived from detailDataset, so all reading must finish inside
                        // this try, before the finally closes detailDataset.
                        this.cacheDetailDataSet((DataSet)cur, startBookDate, endBookDate);
                    } catch (Throwable ex) {
                        dataSetError = ex;
                        throw ex;
                    } finally {
                        if (detailDataset != null) {
                            if (dataSetError != null) {
                                try {
                                    detailDataset.close();
                                } catch (Throwable closeEx) {
                                    dataSetError.addSuppressed(closeEx);
                                }
                            } else {
                                detailDataset.close();
                            }
                        }

                    }
                }

                // Boolean.parseBoolean gives false for null or any text other than true, so a
                // missing ISOMINBILLTYPE keeps each record's own process cost.
                String ominTypeStr = (String)params.get("ISOMINBILLTYPE");
                boolean isOminBillType = Boolean.parseBoolean(ominTypeStr);
                // Runs only after the page lock is taken and the detail maps are cached, because
                // calculate reads its inputs from the cache.
                this.calculate(paramList, startBookDate, endBookDate, isOminBillType);
            } catch (Throwable ex) {
                batchLockError = ex;
                throw ex;
            } finally {
                if (batchLock != null) {
                    if (batchLockError != null) {
                        try {
                            batchLock.close();
                        } catch (Throwable closeEx) {
                            batchLockError.addSuppressed(closeEx);
                        }
                    } else {
                        batchLock.close();
                    }
                }

            }
        } catch (IOException ex) {
            // IOException comes from the JSON handling in the steps above; it is turned into a
            // KDBizException with the same text after the message content is set.
            msgInfo.setContent(costAccountName + " : " + ex.getMessage());
            throw new KDBizException(ex.getMessage());
        } catch (KDBizException ex) {
            msgInfo.setContent(costAccountName + " : " + CommonUtils.getLogMessage(ex));
            throw ex;
        } catch (Exception ex) {
            msgInfo.setContent(costAccountName + " : " + CommonUtils.getLogMessage(ex));
            throw ex;
        } finally {
            // Cleanup runs on success and on failure. Under the account lock it removes this page
            // from the operation's page set and deletes the set once the last page is gone, so
            // another operation's probe no longer finds it.
            DLock releaseLock = DLock.create(this.commonLockAccount, "fi-cal-calculateincost-dlock");
            Throwable releaseError = null;

            try {
                releaseLock.lock();
                Set<Integer> curOpPages = (Set)appCache.get(this.curOpPageIdTimeKey, Set.class);
                if (curOpPages != null) {
                    curOpPages.remove(this.pageIndex);
                    if (curOpPages.size() > 0) {
                        appCache.put(this.curOpPageIdTimeKey, curOpPages);
                    } else {
                        appCache.remove(this.curOpPageIdTimeKey);
                    }
                }
            } catch (Throwable ex) {
                releaseError = ex;
                throw ex;
            } finally {
                if (releaseLock != null) {
                    if (releaseError != null) {
                        try {
                            releaseLock.close();
                        } catch (Throwable closeEx) {
                            releaseError.addSuppressed(closeEx);
                        }
                    } else {
                        releaseLock.close();
                    }
                }

            }

            // Logs the final content and sends it, either the success text or the error text set
            // by a catch block.
            logger.info("入库汇总核算最终信息：" + msgInfo.getContent());
            MessageCenterServiceHelper.sendMessage(msgInfo);
        }

    }

    /**
     * Builds the detail DataSet: audited entry rows from cal_costrecord with a GATHERKEY column
     * derived from sumType. For example, sumType "cal_material,warehouse" groups on material,
     * baseunit and warehouse. The selection rules here must match getGatherFieldsNew, because both
     * derive the grouping columns from the same tokens.
     */
    private DataSet buildDetailDataNew(QFilter filters) {
        // getEntryidSet also adds the audited-status condition to the given filter object.
        Set<Long> entryIdSet = this.getEntryidSet(filters);
        boolean isGroup = false;
        Set<String> totalGroupSet = new HashSet();
        this.sumType = StringUtils.isEmpty(this.sumType) ? "" : this.sumType;
        String[] split = this.sumType.split(",");
        // Tokens other than the two markers; they are passed to the range handling as exclusions
        // only when grouping.
        Set<String> specialChosen = new HashSet();

        for(String s : split) {
            if (!StringUtils.isEmpty(s)) {
                if ("cal_group".equals(s)) {
                    isGroup = true;
                } else if (!"cal_material".equals(s)) {
                    specialChosen.add(s);
                }
            }
        }

        // Without cal_group no range handling runs, so the exclusion set is emptied.
        if (!isGroup) {
            specialChosen.clear();
        }

        for(String s : split) {
            if (!StringUtils.isEmpty(s)) {
                if ("cal_group".equals(s)) {
                    // cal_group adds the account's division-basis fields, calrange, the
                    // calculation dimension fields and material.
                    String[] divAndDimensionCols = this.getDivAndDimensionCols(this.costAccountId);
                    totalGroupSet.addAll(new ArrayList(Arrays.asList(divAndDimensionCols)));
                }

                if ("cal_material".equals(s)) {
                    totalGroupSet.addAll(new ArrayList(Arrays.asList(this.FIX_COL)));
                }

                // Each token is also added as itself, the markers included; they are removed again
                // below.
                totalGroupSet.add(s);
            }
        }

        if (!totalGroupSet.isEmpty()) {
            // calrange and caldimension are dropped whatever token added them, and calrange is
            // added back only for cal_group, so caldimension never stays in the set.
            this.removeUnnecessary(totalGroupSet);
            if (isGroup) {
                totalGroupSet.add(CALRANGE);
            }

            totalGroupSet.remove("cal_group");
            totalGroupSet.remove("cal_material");
        }

        // Fixed columns every row needs for costing, cost allocation and messages; the aliases
        // become column names in the DataSet.
        StringBuilder fields = new StringBuilder();
        fields.append("id,billno,calbillid,bizbillid,");
        fields.append("calbilltype,");
        fields.append("billtype.number,");
        fields.append("bizentityobject,");
        fields.append("entry.id,entry.calentryid,entry.bizbillentryid,");
        fields.append("costaccount,costaccount.id,costaccount.name,costaccount.calsystem.id,costaccount.calsystem.name,costaccount.calpolicy.id,costaccount.calpolicy.name,");
        fields.append("adminorg,costcenterorg,calorg,calorg.id,calorg.name,storageorgunit,storageorgunit.id,storageorgunit.name,storageorgunit.number as storageorgunitnumber,");
        fields.append("entry.ownertype as ownertype,entry.owner as owner,entry.owner.id as ownerid,entry.warehouse as warehouse,entry.warehouse.id,entry.warehouse.name,entry.warehouse.number as warehousenumber,entry.location as location,entry.location.id,entry.location.name,entry.location.number as locationnumber,");
        fields.append("entry.material as material,entry.material.id,entry.material.name,entry.material.number as materialnumber,entry.material.modelnum as model,");
        fields.append("entry.lot as lot,entry.project as project,entry.project.number as projectnumber,entry.baseunit as baseunit,entry.baseunit.id,entry.baseunit.name,entry.baseunit.number as baseunitnumber,entry.baseqty,entry.unitactualcost,entry.actualcost,");
        fields.append("entry.materialcost,entry.fee,entry.unitprocesscost,entry.processcost,entry.manufacturecost,entry.resource,entry.assist as assist,entry.tracknumber as tracknumber,entry.calrange as calrange");
        fields.append(",costaccount.dividebasis as dividebasisid,costaccount.dividebasis.dividebasis as dividebasis,entry.caldimension as caldimensionid,entry.caldimension.caldimension as caldimension,entry.configuredcode as configuredcode,entry.ecostcenter as ecostcenter");
        MainEntityType costRecordEntityType = MetadataServiceHelper.getDataEntityType("cal_costrecord");

        // fields.indexOf is a plain substring test on the whole field list. For example, warehouse
        // is not appended because "entry.warehouse" already occurs. A new column is read from the
        // entry when its property sits on an entry type, otherwise from the header, and in both
        // cases it is aliased to its own name.
        for(String allField : totalGroupSet) {
            if (fields.indexOf(allField) == -1) {
                IDataEntityProperty property = costRecordEntityType.findProperty(allField);
                if (!(property.getParent() instanceof EntryType)) {
                    fields.append(",").append(allField).append(" as ").append(allField);
                } else {
                    fields.append(",entry.").append(allField).append(" as ").append(allField);
                }

                this.extendFields.add(allField);
            }
        }

        // Stores the added columns as JSON under setVisibleFields before they are sorted below.
        this.getPageCache().put("setVisibleFields", SerializationUtils.toJsonString(this.extendFields));
        List<Set<Long>> batchList = this.getBatchIdList(entryIdSet);
        List<OrmInput> billIOs = new ArrayList(16);
        // With no entry ids, a filter that is never true yields a DataSet with the same columns
        // and no rows, so the later steps still find every column.
        if (batchList == null || batchList.size() <= 0) {
            QFilter entryIdf = QFilter.of("1 <> 1", new Object[0]);
            OrmInput billIO = new OrmInput(this.getClass() + "loadDataByFilter", "cal_costrecord", fields.toString(), new QFilter[]{entryIdf});
            billIOs.add(billIO);
        } else {
            // One ORM input per batch of at most BATCH_SIZE ids; Algo.createDataSet reads them as
            // one DataSet.
            for(Set<Long> entryIdSetSplit : batchList) {
                QFilter entryIdf = new QFilter("entry.id", "in", entryIdSetSplit);
                OrmInput billIO = new OrmInput(this.getClass() + "loadDataByFilter", "cal_costrecord", fields.toString(), new QFilter[]{entryIdf});
                billIOs.add(billIO);
            }
        }

        Algo algo = Algo.create(this.getClass().getName());
        DataSet rs = algo.createDataSet((OrmInput[])billIOs.toArray(new OrmInput[billIOs.size()]));
        // Builds an exclusion filter from the configured biz types. For example, types a and b
        // give "bizentityobject not in ('a','b')".
        String[] omBitype = CostRecordQFilterHelper.getBiztype("ominbiztype");
        StringBuilder ominFilterStr = new StringBuilder("bizentityobject not in ('");

        for(int i = 0; i < omBitype.length; ++i) {
            ominFilterStr.append(omBitype[i]);
            if (i == omBitype.length - 1) {
                ominFilterStr.append("')");
                break;
            }

            ominFilterStr.append("','");
        }

        rs = rs.filter(ominFilterStr.toString());
        // Range handling runs after the exclusion filter, so excluded records never reach
        // DealCalRangeFunction.
        if (isGroup) {
            rs = this.calGroupSolveEmptyRange(rs, specialChosen);
        }

        // A TreeSet removes duplicate names and sorts them, so the cached extendFields comes out
        // in alphabetical order.
        TreeSet orderExt = new TreeSet(this.extendFields);
        this.extendFields = new ArrayList(orderExt);
        this.getPageCache().put("extendFields", SerializationUtils.toJsonString(this.extendFields));
        String concatStr = this.getConcatStr();
        // The gather key is a string of the grouping column values; calculate looks up each
        // parameter's gather id in maps keyed by this value.
        DataSet detalDataSet = rs.addField("concat(" + concatStr + ")", "GATHERKEY");
        return detalDataSet;
    }

    /**
     * Maps every row through DealCalRangeFunction, built from the account's division basis, the
     * calculation dimension setting, the ids of ranges without entries and the row metadata. The
     * non-marker tokens are given as exclusions, and the dimension string is read from the
     * caldimension column.
     */
    private DataSet calGroupSolveEmptyRange(DataSet detailDataSet, Set<String> specialChosen) {
        DynamicObject accountDyc = BusinessDataServiceHelper.loadSingleFromCache(this.costAccountId, "cal_bd_costaccount");
        String divStr = accountDyc.getString("dividebasis.dividebasis");
        String calDimensionStr = CommonSettingHelper.getCalDimensionStr();
        Set<Long> emptyEntryRangeIds = this.getEmptyEntryRangeIds(this.costAccountId);
        DealCalRangeFunction function = new DealCalRangeFunction(emptyEntryRangeIds, divStr, calDimensionStr, detailDataSet.getRowMeta());
        function.setExclusion(specialChosen);
        function.setBakDivDimField(Boolean.FALSE);
        function.setCalDimensionStrKey("caldimension");
        detailDataSet = detailDataSet.map(function);
        return detailDataSet;
    }

    /**
     * Returns the ids of the account's calculation ranges that are enabled, in status C and have
     * an empty entry collection. The ranges are loaded through the business data cache.
     */
    private Set<Long> getEmptyEntryRangeIds(Long costAccount) {
        QFilter filter = new QFilter("costaccount", "=", costAccount);
        filter.and("enable", "=", "1");
        filter.and("status", "=", "C");
        Set<Long> emptyEntryRangeIds = new HashSet(16);
        Map<Object, DynamicObject> calRangeMap = BusinessDataServiceHelper.loadFromCache("cal_bd_calrange", filter.toArray());

        for(DynamicObject rangDyc : calRangeMap.values()) {
            DynamicObjectCollection entryDycs = rangDyc.getDynamicObjectCollection("entry");
            if (entryDycs.isEmpty()) {
                emptyEntryRangeIds.add(rangDyc.getLong("id"));
            }
        }

        return emptyEntryRangeIds;
    }

    /**
     * Changes the given collection in place; an empty collection is left untouched.
     */
    private void removeUnnecessary(Collection<String> allCols) {
        if (!allCols.isEmpty()) {
            allCols.remove("calrange");
            allCols.remove("caldimension");
        }
    }

    /**
     * Combines the account's division-basis fields, calrange, the global calculation dimension
     * fields and material into the column list that cal_group expands to.
     */
    private String[] getDivAndDimensionCols(Long costAccountId) {
        DynamicObject accountDyc = BusinessDataServiceHelper.loadSingleFromCache(costAccountId, "cal_bd_costaccount");
        String divStr = accountDyc.getString("dividebasis.dividebasis");
        String calDimensionStr = CommonSettingHelper.getCalDimensionStr();
        String[] divRangeDims = this.getDivRangeDims(divStr, calDimensionStr);
        return (String[])ArrayUtils.concatAll(divRangeDims, new String[][]{{"material"}});
    }

    /**
     * Splits both comma-separated strings. The copies end up with the same contents as the split
     * arrays and are combined with calrange between them.
     */
    private String[] getDivRangeDims(String divStr, String calDimensionStr) {
        String[] divFields = divStr.split(",");
        String[] bakDivFields = divStr.split(",");
        String[] calDims = calDimensionStr.split(",");
        String[] bakCalDims = calDimensionStr.split(",");
        System.arraycopy(divFields, 0, bakDivFields, 0, divFields.length);
        System.arraycopy(calDims, 0, bakCalDims, 0, calDims.length);
        String[] divRangeDims = (String[])ArrayUtils.concatAll(bakDivFields, new String[][]{{"calrange"}, bakCalDims});
        return divRangeDims;
    }

    /**
     * Builds the detail DataSet from every configured division basis, calculation dimension and
     * extra field. When sumType is the division-basis type, it reshapes the rows for each basis
     * and dimension pair and unions the results. It then adds the same GATHERKEY column as
     * buildDetailDataNew.
     */
    private DataSet buildDetailData(QFilter filters) {
        Set<Long> entryIdSet = this.getEntryidSet(filters);
        long starttime = TimeServiceHelper.now().getTime();
        String[] allDivideBasis = CommonSettingHelper.getDivideBasis();
        String[] allCalDimension = CommonSettingHelper.getCalDimension();
        Set<String> exFieldSet = CommonSettingHelper.getExFieldSet();
        Set<String> allFields = new HashSet(16);
        allFields.addAll(Arrays.asList(allDivideBasis));
        allFields.addAll(Arrays.asList(allCalDimension));
        allFields.addAll(exFieldSet);
        StringBuilder fields = new StringBuilder();
        fields.append("id,billno,calbillid,bizbillid,");
        fields.append("calbilltype,");
        fields.append("bizentityobject,");
        fields.append("entry.id,entry.calentryid,entry.bizbillentryid,");
        fields.append("costaccount.id,costaccount.name,costaccount.calsystem.id,costaccount.calsystem.name,costaccount.calpolicy.id,costaccount.calpolicy.name,");
        fields.append("calorg.id,calorg.name,storageorgunit.id,storageorgunit.name,storageorgunit.number as storageorgunitnumber,");
        fields.append("entry.owner.id as ownerid,entry.warehouse.id,entry.warehouse.name,entry.warehouse.number as warehousenumber,entry.location.id,entry.location.name,entry.location.number as locationnumber,");
        fields.append("entry.material.id,entry.material.name,entry.material.number as materialnumber,entry.material.modelnum,");
        fields.append("entry.lot as lot,entry.project.number as projectnumber,entry.baseunit.id,entry.baseunit.name,entry.baseunit.number as baseunitnumber,entry.baseqty,entry.unitactualcost,entry.actualcost,");
        fields.append("entry.fee,entry.processcost,entry.manufacturecost,entry.resource");
        fields.append(",costaccount.dividebasis as dividebasisid,costaccount.dividebasis.dividebasis as dividebasis,entry.caldimension as caldimensionid,entry.caldimension.caldimension as caldimension");
        MainEntityType costRecordEntityType = MetadataServiceHelper.getDataEntityType("cal_costrecord");

        for(String allField : allFields) {
            // assist is never added as an extra column here; other names are skipped when the
            // substring test finds them already in the field list.
            if (fields.indexOf(allField) == -1 && !"assist".equals(allField)) {
                IDataEntityProperty property = costRecordEntityType.findProperty(allField);
                if (!(property.getParent() instanceof EntryType)) {
                    fields.append(",").append(allField).append(" as ").append(allField);
                } else {
                    fields.append(",entry.").append(allField).append(" as ").append(allField);
                }

                this.extendFields.add(allField);
            }
        }

        List<Set<Long>> batchList = this.getBatchIdList(entryIdSet);
        List<OrmInput> billIOs = new ArrayList(16);
        // Same batching as buildDetailDataNew: one input per id batch, or a never-true filter when
        // there are no ids.
        if (batchList != null && batchList.size() > 0) {
            for(Set<Long> entryIdSetSplit : batchList) {
                QFilter entryIdf = new QFilter("entry.id", "in", entryIdSetSplit);
                OrmInput billIO = new OrmInput(this.getClass() + "loadDataByFilter", "cal_costrecord", fields.toString(), new QFilter[]{entryIdf});
                billIOs.add(billIO);
            }
        } else {
            QFilter entryIdf = QFilter.of("1 <> 1", new Object[0]);
            OrmInput billIO = new OrmInput(this.getClass() + "loadDataByFilter", "cal_costrecord", fields.toString(), new QFilter[]{entryIdf});
            billIOs.add(billIO);
        }

        Algo algo = Algo.create(this.getClass().getName());
        DataSet rs = algo.createDataSet((OrmInput[])billIOs.toArray(new OrmInput[billIOs.size()]));
        if (SumTypeEnum.HUAFENYIJU.getValue().equals(this.sumType)) {
            DataSet rs1 = null;
            // Finds the distinct division basis and dimension pairs present in the rows; each pair
            // is handled separately below.
            DataSet rsCopy = rs.copy().groupBy(new String[]{"dividebasisid", "dividebasis", "caldimensionid", "caldimension"}).finish();
            int i = 0;

            for(Row row : rsCopy) {
                DataSet rsCopy1 = rs.copy();
                String divideBasisId = row.getString("dividebasisid");
                String caldimensionId = row.getString("caldimensionid");
                String divideBasis = row.getString("dividebasis");
                String calDimension = row.getString("caldimension");
                // The ids are put straight into the filter expression, so each pass keeps only the
                // rows with that pair.
                DataSet filterCopy = rsCopy1.filter("dividebasisid = " + divideBasisId + " and caldimensionid = " + caldimensionId);
                // totalKey lists the pair's basis fields followed by its dimension fields, with
                // commas trimmed at both ends.
                String totalKey = CommonUtils.trimComma(divideBasis);
                if (!kd.bos.util.StringUtils.isEmpty(calDimension)) {
                    totalKey = totalKey + "," + CommonUtils.trimComma(calDimension);
                }

                fields.setLength(0);
                fields.append("id,billno,calbillid,bizbillid,");
                fields.append("entry.id,entry.calentryid,entry.bizbillentryid,");
                fields.append("costaccount.id,costaccount.name,costaccount.calsystem.id,costaccount.calsystem.name,costaccount.calpolicy.id,costaccount.calpolicy.name,");
                fields.append("calorg.id,calorg.name,");
                fields.append("calbilltype,");
                fields.append("bizentityobject,");
                List<String> defaultKey = new ArrayList(16);
                defaultKey.add("calorg");
                defaultKey.add("storageorgunit");
                defaultKey.add("owner");
                defaultKey.add("warehouse");
                defaultKey.add("location");
                defaultKey.add("lot");
                defaultKey.add("projectnumber");
                // hasField is a substring test on totalKey. Dimensions the pair does not use are
                // filled with 0L or empty-string literals, so every pass selects the same columns
                // and the union lines up.
                if (this.hasField(totalKey, "storageorgunit")) {
                    fields.append("storageorgunit.id,storageorgunit.name,storageorgunitnumber,");
                } else {
                    fields.append("0L as storageorgunit.id,'' as storageorgunit.name,'' as storageorgunitnumber,");
                }

                if (this.hasField(totalKey, "owner")) {
                    fields.append("ownerid,");
                } else {
                    fields.append("0L as ownerid,");
                }

                if (this.hasField(totalKey, "warehouse")) {
                    fields.append("entry.warehouse.id,entry.warehouse.name,warehousenumber,");
                } else {
                    fields.append("0L as entry.warehouse.id,'' as entry.warehouse.name,'' as warehousenumber,");
                }

                if (this.hasField(totalKey, "location")) {
                    fields.append("entry.location.id,entry.location.name,locationnumber,");
                } else {
                    fields.append("0L as entry.location.id,'' as entry.location.name,'' as locationnumber,");
                }

                if (this.hasField(totalKey, "lot")) {
                    fields.append("lot,");
                } else {
                    fields.append("'' as lot,");
                }

                if (this.hasField(totalKey, "project")) {
                    fields.append("projectnumber,");
                } else {
                    fields.append("'' as projectnumber,");
                }

                // extendFields is cleared for each pair with a non-empty key and refilled with
                // that pair's keys that are not default keys and exist on cal_in_calculate.
                if (null != totalKey && !"".equals(totalKey)) {
                    if (!this.extendFields.isEmpty()) {
                        this.extendFields.clear();
                    }

                    String[] split = totalKey.split(",");
                    MainEntityType calCulateEntityType = MetadataServiceHelper.getDataEntityType("cal_in_calculate");

                    for(String key : split) {
                        if (!defaultKey.contains(key) && null != calCulateEntityType.findProperty(key)) {
                            fields.append(key).append(",");
                            this.extendFields.add(key);
                        }
                    }
                }

                fields.append("entry.material.id,entry.material.name,materialnumber,entry.material.modelnum,");
                fields.append("entry.baseunit.id,entry.baseunit.name,baseunitnumber,entry.baseqty,entry.unitactualcost,entry.actualcost,");
                fields.append("entry.fee,entry.processcost,entry.manufacturecost,entry.resource");
                filterCopy = filterCopy.select(fields.toString());
                // The first pass starts the result and later passes are unioned onto it; if no
                // pair exists, rs keeps the unreshaped rows.
                if (i == 0) {
                    rs1 = filterCopy;
                } else if (rs1 != null) {
                    rs1 = rs1.union(filterCopy);
                } else {
                    rs1 = filterCopy;
                }

                ++i;
            }

            if (rs1 != null) {
                rs = rs1;
            }
        }

        String concatStr = this.getConcatStr();
        DataSet detalDataSet = rs.addField("concat(" + concatStr + ")", "GATHERKEY");
        logger.info("buildDetailData耗时：" + (TimeServiceHelper.now().getTime() - starttime));
        return detalDataSet;
    }

    /**
     * Adds billstatus = C to the caller's filter object, so the filter is changed for the caller
     * as well. It then returns the matching entry ids, without those that are ancestors of
     * split-created purchase records.
     */
    private Set<Long> getEntryidSet(QFilter filters) {
        QFilter billStatusf = new QFilter("billstatus", "=", "C");
        filters.and(billStatusf);
        Set<Long> entryidSet1 = new HashSet(16);
        DataSet idSet1DataSet = QueryServiceHelper.queryDataSet(this.getClass() + "loadDataByFilter", "cal_costrecord", "id,entry.id", new QFilter[]{filters}, "");

        for(Row row : idSet1DataSet) {
            Long entryid = row.getLong("entry.id");
            entryidSet1.add(entryid);
        }

        if (!entryidSet1.isEmpty()) {
            // leave out entries that are the ancestors of split-created purchase records
            QFilter q = new QFilter("entry.ancestorentryid", "in", entryidSet1);
            // Only split-created, unwritten-off, type-B records that are neither charged off nor
            // charge-offs, and whose biz type is a purchase type, count as descendants here.
            q.and("issplitcreate", "=", '1');
            q.and("writeoffstatus", "=", 'A');
            q.and("writeofftype", "=", 'B');
            q.and("ischargeoffed", "=", false);
            q.and("ischargeoff", "=", false);
            String[] purBitype = CostRecordQFilterHelper.getBiztype("purbiztype");
            q.and("bizentityobject", "in", purBitype);
            DataSet idSet2DataSet = QueryServiceHelper.queryDataSet(this.getClass() + "loadDataByFilter", "cal_costrecord", "id,entry.ancestorentryid", new QFilter[]{q}, "");
            Set<Long> entryidSet2 = new HashSet(16);

            for(Row row : idSet2DataSet) {
                Long ancestorentryid = row.getLong("entry.ancestorentryid");
                entryidSet2.add(ancestorentryid);
            }

            // Removing the ancestors keeps both the original entry and its split result out of the
            // same calculation.
            if (!entryidSet2.isEmpty()) {
                entryidSet1.removeAll(entryidSet2);
            }
        }

        return entryidSet1;
    }

    /**
     * Wraps each gather field in a cast and joins them with a '#' literal. For example, material
     * and baseunit give "Cast(material as String),'#',Cast(baseunit as String)", so a row with
     * material 1001 and baseunit 7 gets the key "1001#7".
     */
    private String getConcatStr() {
        StringBuilder retValue = new StringBuilder();
        List<String> gatherFields = this.getGatherFieldsNew();

        for(int i = 0; i < gatherFields.size(); ++i) {
            if (i != 0) {
                retValue.append(",'#',");
            }

            retValue.append("Cast(").append(gatherFields.get(i)).append(" as String)");
        }

        return retValue.toString();
    }

    /**
     * Expands the tokens the same way as buildDetailDataNew and also drops ownertype. The list
     * order follows HashSet iteration, which is the same for every row of one DataSet, so the
     * concatenated keys stay comparable within a run.
     */
    private List getGatherFieldsNew() {
        this.sumType = StringUtils.isEmpty(this.sumType) ? "" : this.sumType;
        Set<String> gatherKeyList = new HashSet();
        boolean isGroup = false;
        if (!StringUtils.isEmpty(this.sumType)) {
            String[] split = this.sumType.split(",");

            for(String col : split) {
                if (!StringUtils.isEmpty(col)) {
                    if ("cal_group".equals(col)) {
                        String[] divAndDimensionCols = this.getDivAndDimensionCols(this.costAccountId);
                        gatherKeyList.addAll(new ArrayList(Arrays.asList(divAndDimensionCols)));
                        isGroup = true;
                    }

                    if ("cal_material".equals(col)) {
                        gatherKeyList.addAll(new ArrayList(Arrays.asList(this.FIX_COL)));
                    }

                    gatherKeyList.add(col);
                }
            }

            if (!gatherKeyList.isEmpty()) {
                this.removeUnnecessary(gatherKeyList);
                if (isGroup) {
                    gatherKeyList.add(CALRANGE);
                }

                gatherKeyList.remove("cal_group");
                gatherKeyList.remove("cal_material");
                gatherKeyList.remove("ownertype");
            }
        }

        return new ArrayList(gatherKeyList);
    }

    /**
     * Substring test, not a token match: hasField("owner,lot", "owner") is true, and so is any
     * longer name that contains the value.
     */
    private boolean hasField(String totalKey, String value) {
        return totalKey != null && totalKey.indexOf(value) >= 0;
    }

    /**
     * Removes rows whose entries belong to audited sale-out records that already have a voucher
     * and whose material is in matIds. The DataSet is copied so that collecting the ids does not
     * use up the one that gets returned.
     */
    private DataSet filterByChildVoucher(DataSet rs) {
        DataSet copyRs = rs.copy();
        Set<Long> entryIdSet = new HashSet();
        Set<Long> notinEntryIdSet = new HashSet();

        for(Row row : copyRs) {
            long entryId = row.getLong("entry.id");
            entryIdSet.add(entryId);
        }

        QFilter q = new QFilter("entry.id", "in", entryIdSet);
        q.and("bizentityobject", "=", "im_saloutbill");
        q.and("isvoucher", "=", Boolean.TRUE);
        QFilter billStatusf = new QFilter("billstatus", "=", "C");
        q.and(billStatusf);
        q.and(new QFilter("entry.material", "in", this.matIds));
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord", "billno,entry.id", new QFilter[]{q}, (String)null);
        Throwable dataSetError = null;

        try {
            for(Row row : dataSet) {
                notinEntryIdSet.add(row.getLong("entry.id"));
            }
        } catch (Throwable ex) {
            dataSetError = ex;
            throw ex;
        } finally {
            if (dataSet != null) {
                if (dataSetError != null) {
                    try {
                        dataSet.close();
                    } catch (Throwable closeEx) {
                        dataSetError.addSuppressed(closeEx);
                    }
                } else {
                    dataSet.close();
                }
            }

        }

        // With nothing to exclude, the input DataSet is returned unchanged.
        if (notinEntryIdSet.isEmpty()) {
            return rs;
        } else {
            StringBuilder filter4 = new StringBuilder("entry.id not in (");

            for(long entryId : notinEntryIdSet) {
                filter4.append(entryId).append(',');
            }

            // Builds an inline list and drops the trailing comma; ids 5 and 9 give "entry.id not
            // in (5,9)".
            return rs.filter(filter4.substring(0, filter4.length() - 1) + ')');
        }
    }

    /**
     * Turns the detail rows into the cached maps that calculate and the rounding-difference
     * handlers read. DETAILDATAMAP maps each gather key to the rows' JSON, the blue and red maps
     * hold the largest-quantity row per key, and GROUPMAP links each entry to a grouped entry of
     * another record that shares its business bill entry.
     */
    private void cacheDetailDataSet(DataSet detalDataSet, Date startBookDate, Date endBookDate) throws IOException {
        long starttime = TimeServiceHelper.now().getTime();
        Map<String, List> detailMap = new HashMap();
        Map<String, String> blueMaxMap = new HashMap();
        Map<String, String> redMaxMap = new HashMap();
        InputCalDetailRowInfo info = null;
        Set<Long> bizBillEntryIdSet = new HashSet();
        Set<Long> materialIdSet = new HashSet();
        Map<Long, String> groupMap = new HashMap();
        // Separate copies are iterated for the business entry ids and for the join, leaving the
        // original DataSet for the main loop below.
        DataSet detalDataSet1 = detalDataSet.copy();
        DataSet detalDataSet2 = detalDataSet.copy();
        Set<Long> bizEntryIdSet = new HashSet();

        for(Row row : detalDataSet1) {
            bizEntryIdSet.add(row.getLong("entry.bizbillentryid"));
        }

        // Related records are non-split audited records of this account, booked inside the run's
        // date range, with one of the collected business entry ids and a material in matIds.
        QFilter q = new QFilter("costaccount", "=", this.costAccountId);
        q.and("bookdate", ">=", startBookDate);
        q.and("bookdate", "<=", endBookDate);
        q.and("issplitcreate", "=", Boolean.FALSE);
        q.and("entry.bizbillentryid", "in", bizEntryIdSet);
        QFilter billStatusf = new QFilter("billstatus", "=", "C");
        q.and(billStatusf);
        q.and(new QFilter("entry.material", "in", this.matIds));
        DataSet detalDataSet3 = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord", "id,billno,isvoucher,entry.id,entry.bizbillentryid,entry.material.id,entry.fee,entry.processcost,entry.actualcost,entry.baseqty,entry.manufacturecost,entry.resource,entry.unitprocesscost", new QFilter[]{q}, (String)null);
        // Pairs every detail row with each related record on the same business bill entry, keeping
        // the row's own entry id next to the related record's figures.
        DataSet dataSet = detalDataSet2.join(detalDataSet3).on("entry.bizbillentryid", "entry.bizbillentryid").select(new String[]{"entry.id as entryid"}, new String[]{"id as groupid", "billno", "isvoucher", "entry.id as groupentryid", "entry.material.id", "entry.fee", "entry.processcost", "entry.actualcost", "entry.baseqty", "entry.manufacturecost", "entry.resource", "entry.unitprocesscost"}).finish();

        for(Row row : dataSet) {
            long entryId = row.getLong("entryid");
            long groupEntryId = row.getLong("groupentryid");
            // A row matched to itself or to no entry is skipped. When several related records
            // match one entry, a later one replaces the earlier one in groupMap.
            if (groupEntryId != 0L && entryId != groupEntryId) {
                InputCalDetailRowInfo groupInfo = new InputCalDetailRowInfo();
                groupInfo.setMaterial(row.getLong("entry.material.id"));
                groupInfo.setEntryID(String.valueOf(groupEntryId));
                groupInfo.setId(row.getLong("groupid"));
                groupInfo.setFee(row.getBigDecimal("entry.fee"));
                groupInfo.setUnitProcessCost(row.getBigDecimal("entry.unitprocesscost"));
                groupInfo.setProcessCost(row.getBigDecimal("entry.processcost"));
                groupInfo.setOldActualCost(row.getBigDecimal("entry.actualcost"));
                groupInfo.setManufactureCost(row.getBigDecimal("entry.manufacturecost"));
                groupInfo.setResource(row.getBigDecimal("entry.resource"));
                groupInfo.setBaseQty(row.getBigDecimal("entry.baseqty"));
                groupInfo.setVoucher(row.getBoolean("isvoucher"));
                groupInfo.setBillNo(row.getString("billno"));
                groupMap.put(entryId, JSONUtils.toString(groupInfo));
            }
        }

        // Main pass: each row's JSON is appended to its gather key's list, and the
        // largest-quantity row is tracked for the rounding-difference step.
        for(Row row : detalDataSet) {
            info = new InputCalDetailRowInfo();
            String gatherkey = row.getString("GATHERKEY");
            List list = this.getCalRecordList(detailMap, gatherkey);
            String entryID = row.getLong("entry.id").toString();
            BigDecimal rowBaseQty = row.getBigDecimal("entry.baseqty");
            info.setBaseQty(rowBaseQty);
            info.setEntryID(entryID);
            info.setBillNo(row.getString("billno"));
            info.setId(row.getLong("id"));
            info.setFee(row.getBigDecimal("entry.fee"));
            info.setUnitProcessCost(row.getBigDecimal("entry.unitprocesscost"));
            info.setProcessCost(row.getBigDecimal("entry.processcost"));
            info.setResource(row.getBigDecimal("entry.resource"));
            info.setManufactureCost(row.getBigDecimal("entry.manufacturecost"));
            info.setOldActualCost(row.getBigDecimal("entry.actualcost"));
            info.setCostAccountId(row.getLong("costaccount.id"));
            info.setBizEntryId(row.getLong("entry.bizbillentryid"));
            info.setMaterial(row.getLong("entry.material.id"));
            info.setBillTypeNum(row.getString("billtype.number"));
            bizBillEntryIdSet.add(row.getLong("entry.bizbillentryid"));
            materialIdSet.add(row.getLong("entry.material.id"));
            // keep the row with the largest quantity per gather key, separately for blue and red rows
            Map<String, String> tMap = blueMaxMap;
            // Rows with quantity zero or above go to the blue map and negative rows to the red
            // map, so a difference can later be put on a row whose sign fits.
            if (rowBaseQty.compareTo(BigDecimal.ZERO) < 0) {
                tMap = redMaxMap;
            }

            String jsonStr = (String)((Map)tMap).get(gatherkey);
            InputCalDetailRowInfo maxInfo = null;
            if (jsonStr == null) {
                maxInfo = new InputCalDetailRowInfo();
            } else {
                maxInfo = (InputCalDetailRowInfo)JSONUtils.cast(jsonStr, InputCalDetailRowInfo.class);
            }

            // The stored row is replaced only when the new row's absolute quantity is strictly
            // larger. For quantities -3, -5 and -5, the first -5 row stays the red maximum, and a
            // zero-quantity row never replaces anything.
            if (maxInfo.getBaseQty().abs().compareTo(rowBaseQty.abs()) < 0) {
                maxInfo.setBaseQty(rowBaseQty);
                maxInfo.setGatherID(gatherkey);
                maxInfo.setEntryID(entryID);
                maxInfo.setId(row.getLong("id"));
                maxInfo.setFee(row.getBigDecimal("entry.fee"));
                maxInfo.setUnitProcessCost(row.getBigDecimal("entry.unitprocesscost"));
                maxInfo.setProcessCost(row.getBigDecimal("entry.processcost"));
                maxInfo.setResource(row.getBigDecimal("entry.resource"));
                maxInfo.setManufactureCost(row.getBigDecimal("entry.manufacturecost"));
                maxInfo.setOldActualCost(row.getBigDecimal("entry.actualcost"));
                maxInfo.setCostAccountId(row.getLong("costaccount.id"));
                maxInfo.setBizEntryId(row.getLong("entry.bizbillentryid"));
                maxInfo.setMaterial(row.getLong("entry.material.id"));
            }

            ((Map)tMap).put(gatherkey, JSONUtils.toString(maxInfo));
            list.add(JSONUtils.toString(info));
            // The list is put back on every pass because getCalRecordList returns a new unstored
            // list for a gather key it has not seen.
            detailMap.put(gatherkey, list);
        }

        // Every map is stored as a JSON string; calculate and getDiffEntryId parse them again when
        // they need them.
        this.getPageCache().put("DETAILDATAMAP", SerializationUtils.toJsonString(detailMap));
        this.getPageCache().put("BLUEMAXVALUEMAP", SerializationUtils.toJsonString(blueMaxMap));
        this.getPageCache().put("REDMAXVALUEMAP", SerializationUtils.toJsonString(redMaxMap));
        this.getPageCache().put("BIZBILLENTRYIDSET", SerializationUtils.toJsonString(bizBillEntryIdSet));
        this.getPageCache().put("MATERIALIDSET", SerializationUtils.toJsonString(materialIdSet));
        this.getPageCache().put("GROUPMAP", SerializationUtils.toJsonString(groupMap));
        logger.info("cacheDetailDataSet耗时：" + (TimeServiceHelper.now().getTime() - starttime));
    }

    /**
     * Returns the list stored for the key, or a new empty list that the caller must put into the
     * map itself.
     */
    private List getCalRecordList(Map<String, List> detailMap, String key) {
        List list = detailMap.get(key);
        if (list == null) {
            list = new ArrayList();
        }

        return list;
    }

    /**
     * Spreads each parameter row's unit costs over the cached entries of its gather key, collects
     * the entry and cost-detail updates, and moves rounding differences onto one entry. It copies
     * the results to linked grouped entries, then writes everything in one transaction. Any
     * collected message aborts the whole batch before the first write.
     */
    private void calculate(List<CalculateInParams> paramsList, Date startBookDate, Date endBookDate, boolean isOminBillType) throws IOException {
        Map<String, List> detailMap = (Map)SerializationUtils.fromJsonString(this.getPageCache().get("DETAILDATAMAP"), HashMap.class);
        Map<String, String> groupMap = (Map)SerializationUtils.fromJsonString(this.getPageCache().get("GROUPMAP"), HashMap.class);
        // The first default material element is the element id written for cost-detail rows when a
        // parameter has no sub-element list.
        Long[] defaultElementIds = CostElementHelper.getDefaultMaterialElements();
        Long defaultMetriaElemnet = defaultElementIds[0];
        Map<String, Object> costDetaiLDataMap = this.buildCostDetailMap();
        Map<String, Long[]> cosTypeMaterialMap = (Map)costDetaiLDataMap.get("cosTypeMaterialMap");
        this.getCostTypeId();
        int size = paramsList.size();
        StringBuilder msg = new StringBuilder();
        // Amounts are rounded to the account's amount precision; unit costs use a fixed scale of
        // 10.
        int amtPrecision = Integer.parseInt(this.getPageCache().get("AMT_PRECISION"));
        int pricePrecision = 10;
        List<Object[]> costDetailList = new ArrayList();
        Set<Long> entryIdSet = new HashSet();
        Set<Long> idSet = new HashSet();
        List<Object[]> recordParams = new ArrayList();
        Map<String, InputCalDetailRowInfo> groupEntryInfoMap = new HashMap();

        for(int i = 0; i < size; ++i) {
            CalculateInParams param = paramsList.get(i);
            String gid = param.getGatherID();
            BigDecimal unitMatCost = param.getUnitMaterialCost();
            BigDecimal unitProCost = param.getUnitProcessCost();
            List<CostSubElementInfo> subElementInfoList = param.getSubElementInfoList();
            BigDecimal calBaseQty = param.getBaseqty();
            BigDecimal actualCost = param.getActualCost();
            BigDecimal unitActualCost = param.getUnitActualCost();
            // A parameter row with zero quantity, zero unit cost and a nonzero actual cost is
            // passed over without any update or message; every other row is processed.
            if (calBaseQty.compareTo(BigDecimal.ZERO) != 0 || unitActualCost.compareTo(BigDecimal.ZERO) != 0 || actualCost.compareTo(BigDecimal.ZERO) == 0) {
                // Negative unit material or process cost adds a message, and any message later
                // rolls back the whole batch.
                if (unitMatCost.compareTo(BigDecimal.ZERO) >= 0 && unitProCost.compareTo(BigDecimal.ZERO) >= 0) {
                    // With sub-elements, one negative sub-element unit cost adds a message for
                    // that row and skips it.
                    if (subElementInfoList != null) {
                        boolean isNegSubEleUnitCost = Boolean.FALSE;

                        for(CostSubElementInfo subElementInfo : subElementInfoList) {
                            BigDecimal subEleUnitCost = subElementInfo.getUnitActualCost();
                            if (subEleUnitCost.compareTo(BigDecimal.ZERO) < 0) {
                                isNegSubEleUnitCost = Boolean.TRUE;
                            }
                        }

                        if (isNegSubEleUnitCost) {
                            String msgStr = String.format(ResManager.loadKDString("第%1$s行，存在小于零的子要素单位成本，请检查子要素单位成本值是否输入正确。", "CalculateInCostTask_21", "fi-cal-formplugin", new Object[0]), i + 1);
                            msg.append(msgStr);
                            continue;
                        }
                    }

                    // A missing gather key means the cached records no longer match the
                    // parameters, so the run stops at once.
                    List calRecordList = detailMap.get(gid);
                    if (null == calRecordList) {
                        throw new KDBizException(ResManager.loadKDString("存在核算成本记录已删除或非审核状态，请刷新界面后重新更新。", "ExpBillCostTask_10", "fi-cal-formplugin", new Object[0]));
                    }

                    BigDecimal tatalBaseQty = new BigDecimal("0");

                    for(int j = 0; j < calRecordList.size(); ++j) {
                        String jsonStr = calRecordList.get(j).toString();
                        InputCalDetailRowInfo info = (InputCalDetailRowInfo)JSONUtils.cast(jsonStr, InputCalDetailRowInfo.class);
                        BigDecimal baseQty = info.getBaseQty();
                        tatalBaseQty = tatalBaseQty.add(baseQty);
                    }

                    // The cached rows' quantities must add up to the parameter quantity. compareTo
                    // ignores scale, so 5 and 5.00 match, but a record deleted or unaudited since
                    // the parameters were built makes the sums differ.
                    if (tatalBaseQty.compareTo(calBaseQty) != 0) {
                        throw new KDBizException(ResManager.loadKDString("存在核算成本记录已删除或非审核状态，请刷新界面后重新更新。", "ExpBillCostTask_10", "fi-cal-formplugin", new Object[0]));
                    }

                    BigDecimal rowTotalMatAmt = BigDecimal.ZERO;
                    BigDecimal rowTotalProAmt = BigDecimal.ZERO;
                    // Both maps are keyed by entry id for this parameter row only; the
                    // rounding-difference handlers use them to find and change the chosen entry's
                    // figures.
                    Map<String, Object[]> updateRecordParamMap = new HashMap(160);
                    Map<String, Object[]> cacheParamMap = new HashMap(160);

                    for(Object calRecord : calRecordList) {
                        String jsonStr = calRecord.toString();
                        InputCalDetailRowInfo info = (InputCalDetailRowInfo)JSONUtils.cast(jsonStr, InputCalDetailRowInfo.class);
                        BigDecimal baseQty = info.getBaseQty();
                        String entryIdStr = info.getEntryID();
                        long entryId = Long.parseLong(entryIdStr);
                        // Quantity times unit material cost rounded HALF_UP to the amount
                        // precision. For example, quantity 2 at 0.333 with precision 2 gives 0.67.
                        BigDecimal rowMaterialCost = baseQty.multiply(unitMatCost).setScale(amtPrecision, RoundingMode.HALF_UP);
                        BigDecimal processCost;
                        // For these bill types the process cost is recomputed from the parameter's
                        // unit process cost and added up for the difference step; otherwise the
                        // record's stored process cost is kept.
                        if (isOminBillType) {
                            processCost = baseQty.multiply(unitProCost).setScale(amtPrecision, RoundingMode.HALF_UP);
                            rowTotalProAmt = rowTotalProAmt.add(processCost);
                        } else {
                            processCost = info.getProcessCost();
                        }

                        if (subElementInfoList == null) {
                            BigDecimal feeInfo = info.getFee();
                            BigDecimal manufactureCostInfo = info.getManufactureCost();
                            BigDecimal resourceInfo = info.getResource();
                            BigDecimal rowActualCost = rowMaterialCost.add(feeInfo).add(processCost).add(manufactureCostInfo).add(resourceInfo);
                            // Divides with scale 10 and rounding mode 4, which is
                            // BigDecimal.ROUND_HALF_UP.
                            BigDecimal rowUnitActualCost = rowActualCost.divide(baseQty, pricePrecision, 4);
                            // When fee, manufacture cost and resource are all zero, the
                            // parameter's unit cost is used as the unit actual cost instead of the
                            // rounded quotient. For example, quantity 2 at 0.333 keeps 0.333
                            // rather than 0.67 / 2 = 0.335.
                            if (feeInfo.compareTo(BigDecimal.ZERO) == 0 && manufactureCostInfo.compareTo(BigDecimal.ZERO) == 0 && resourceInfo.compareTo(BigDecimal.ZERO) == 0) {
                                if (processCost.compareTo(BigDecimal.ZERO) == 0) {
                                    rowUnitActualCost = unitMatCost;
                                } else if (rowMaterialCost.compareTo(BigDecimal.ZERO) == 0) {
                                    rowUnitActualCost = unitProCost;
                                }
                            }

                            rowTotalMatAmt = rowTotalMatAmt.add(rowMaterialCost);
                            // Values follow the placeholder order of getUpdateSql: unit actual,
                            // actual, unit material, material, unit process, process, entry id.
                            // The same array is kept in both the map and the batch list, so later
                            // in-place changes reach the update.
                            Object[] recordParam = new Object[]{rowUnitActualCost, rowActualCost, unitMatCost, rowMaterialCost, isOminBillType ? unitProCost : info.getUnitProcessCost(), processCost, entryId};
                            updateRecordParamMap.put(entryIdStr, recordParam);
                            recordParams.add(recordParam);
                            // Cost-detail rows follow getCostRecordDetailSql: unit cost, amount,
                            // entry id, element id.
                            costDetailList.add(new Object[]{unitMatCost, rowMaterialCost, entryId, defaultMetriaElemnet});
                        } else {
                            // With sub-elements, each element's amount is its unit cost times the
                            // quantity, rounded, and is also added to the element's running total
                            // that dealSubEleDiff compares with its original cost. No entry-level
                            // update row is built in this case.
                            for(CostSubElementInfo subElementInfo : subElementInfoList) {
                                long id = subElementInfo.getId();
                                BigDecimal subEleUnitCost = subElementInfo.getUnitActualCost();
                                BigDecimal subEleNewActCost = subEleUnitCost.multiply(baseQty).setScale(amtPrecision, RoundingMode.HALF_UP);
                                subElementInfo.setTotalActualCost(subElementInfo.getTotalActualCost().add(subEleNewActCost));
                                costDetailList.add(new Object[]{subEleUnitCost, subEleNewActCost, entryId, id});
                            }
                        }

                        // Holds material cost, process cost and quantity in that order;
                        // dealEntryCostDiff and dealSubEleDiff read these positions.
                        Object[] cacheParam = new Object[]{rowMaterialCost, processCost, baseQty};
                        cacheParamMap.put(entryIdStr, cacheParam);
                        // A linked grouped entry is recorded, and its entry and record ids join
                        // the sets used for price source, balance and split updates.
                        String groupValue = groupMap.get(entryIdStr);
                        if (StringUtils.isNotBlank(groupValue)) {
                            InputCalDetailRowInfo groupInfo = (InputCalDetailRowInfo)JSONUtils.cast(groupValue, InputCalDetailRowInfo.class);
                            groupEntryInfoMap.put(entryIdStr, groupInfo);
                            entryIdSet.add(Long.valueOf(groupInfo.getEntryID()));
                            idSet.add(groupInfo.getId());
                        }

                        entryIdSet.add(entryId);
                        idSet.add(info.getId());
                    }

                    String errorMsg;
                    // The difference is handled before the grouped entries are copied, so the
                    // grouped entries take the adjusted material and process cost of their linked
                    // entry.
                    if (subElementInfoList == null) {
                        errorMsg = this.dealEntryCostDiff(rowTotalMatAmt, rowTotalProAmt, cacheParamMap, param, updateRecordParamMap, costDetailList, isOminBillType);
                    } else {
                        errorMsg = this.dealSubEleDiff(subElementInfoList, costDetailList, gid, cacheParamMap, param);
                    }

                    msg.append(errorMsg);
                    StringBuilder billNos = new StringBuilder();

                    for(Map.Entry<String, InputCalDetailRowInfo> entry : groupEntryInfoMap.entrySet()) {
                        String entryId = entry.getKey();
                        InputCalDetailRowInfo groupInfo = entry.getValue();
                        boolean isVoucher = groupInfo.isVoucher();
                        // Grouped records that already have a voucher are not updated; their bill
                        // numbers are collected into a message, which aborts the batch.
                        if (isVoucher) {
                            billNos.append(groupInfo.getBillNo()).append(',');
                        } else {
                            if (subElementInfoList == null) {
                                // Reads the linked entry's update row; position 3 is material cost
                                // and position 5 is process cost.
                                Object[] recordParam = updateRecordParamMap.get(entryId);
                                Object[] groupRecordParam = new Object[7];
                                BigDecimal groupMaterialCost = (BigDecimal)recordParam[3];
                                BigDecimal groupProcessCost = (BigDecimal)recordParam[5];
                                // The grouped entry's actual cost keeps its own fee, manufacture
                                // cost and resource, and its unit cost is divided by its own
                                // quantity.
                                BigDecimal groupActualCost = groupMaterialCost.add(groupInfo.getFee()).add(groupProcessCost).add(groupInfo.getManufactureCost()).add(groupInfo.getResource());
                                BigDecimal groupUnitActualCost = groupActualCost.divide(groupInfo.getBaseQty(), pricePrecision, 4);
                                groupRecordParam[0] = groupUnitActualCost;
                                groupRecordParam[1] = groupActualCost;
                                groupRecordParam[2] = recordParam[2];
                                groupRecordParam[3] = groupMaterialCost;
                                groupRecordParam[4] = recordParam[4];
                                groupRecordParam[5] = groupProcessCost;
                                groupRecordParam[6] = Long.parseLong(groupInfo.getEntryID());
                                recordParams.add(groupRecordParam);
                                // The grouped entry's cost detail uses the parameter's unit
                                // material cost with the copied material amount.
                                costDetailList.add(new Object[]{unitMatCost, groupMaterialCost, Long.parseLong(groupInfo.getEntryID()), defaultMetriaElemnet});
                            } else {
                                // With sub-elements, a grouped entry's element amounts are
                                // recomputed from its own quantity and are not added to the
                                // element totals.
                                for(CostSubElementInfo subElementInfo : subElementInfoList) {
                                    long id = subElementInfo.getId();
                                    BigDecimal subEleUnitCost = subElementInfo.getUnitActualCost();
                                    BigDecimal subEleNewActCost = subEleUnitCost.multiply(groupInfo.getBaseQty()).setScale(amtPrecision, RoundingMode.HALF_UP);
                                    costDetailList.add(new Object[]{subEleUnitCost, subEleNewActCost, Long.parseLong(groupInfo.getEntryID()), id});
                                }
                            }
                        }
                    }

                    if (billNos.length() > 0) {
                        String msgStr = String.format(ResManager.loadKDString("第%1$s行，存在已生成凭证的成组成本记录:", "CalculateInCostTask_7", "fi-cal-formplugin", new Object[0]), i + 1, billNos.substring(0, billNos.length() - 1));
                        msg.append(msgStr).append(billNos.substring(0, billNos.length() - 1));
                    }

                    // Cleared for each parameter row so that grouped entries are handled only with
                    // the row that owns their linked entry.
                    groupEntryInfoMap.clear();
                } else {
                    String msgStr = String.format(ResManager.loadKDString("第%1$s行，存在小于零的单位成本，请检查单位成本值是否输入正确。", "CalculateInCostTask_5", "fi-cal-formplugin", new Object[0]), i + 1);
                    msg.append(msgStr);
                }
            }
        }

        // All writes below share one transaction; the outer catch marks it for rollback on any
        // exception.
        TXHandle tx = TX.required();
        Throwable txError = null;

        try {
            try {
                // The sharding hint gives the account id and book-date range so that the record
                // tables are routed to the right shards while it is set.
                ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord", new ShardingHintContext.ShardingHintCondition[]{new ShardingHintContext.ShardingHintCondition("fcostaccountid", FilterType.eq, this.costAccountId), new ShardingHintContext.ShardingHintCondition("fbookdate", FilterType.ge, startBookDate), new ShardingHintContext.ShardingHintCondition("fbookdate", FilterType.le, endBookDate)});
                Throwable ctxError = null;

                try {
                    ctx.set();
                    // Any message collected above rolls back and fails the whole batch before
                    // anything is written; all row messages are joined into one text.
                    if (msg.length() != 0) {
                        tx.markRollback();
                        throw new KDBizException(msg.toString());
                    }

                    if (!recordParams.isEmpty()) {
                        // Writes unit and total actual, material and process costs for each entry
                        // row.
                        DB.executeBatch(CommonUtils.getCalDBRouteKey(), this.getUpdateSql(), recordParams);
                    }

                    if (!costDetailList.isEmpty()) {
                        DB.executeBatch(CommonUtils.getCalDBRouteKey(), this.getCostRecordDetailSql(), costDetailList);
                        // When no entry-level rows were written, which is the sub-element path,
                        // CostElementHelper.calCostRecordAllCost is called for the collected
                        // entries.
                        if (recordParams.isEmpty()) {
                            CostElementHelper.calCostRecordAllCost(entryIdSet.toArray(new Long[0]));
                        }
                    }

                    // Marks the updated entries, grouped ones included, as priced by this
                    // calculation.
                    if (!entryIdSet.isEmpty()) {
                        this.updateCostPriceSource(entryIdSet);
                    }

                    if (!entryIdSet.isEmpty()) {
                        // With the new balance model, the record ids go to the balance operation
                        // under an account-level lock, so balance updates for one account run one
                        // at a time.
                        boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
                        if (isNewBalance) {
                            DLock lock = DLock.create(this.costAccountId + "calinbal", "fi-cal-calculateincost-dlock-bal");
                            Throwable balLockError = null;

                            try {
                                lock.lock();
                                (new BalanceOpInvoker()).invokeCostRecordUpdateBalOp(idSet, BalanceSourceEnum.CAL_INCOST);
                            } catch (Throwable ex) {
                                balLockError = ex;
                                throw ex;
                            } finally {
                                if (lock != null) {
                                    if (balLockError != null) {
                                        try {
                                            lock.close();
                                        } catch (Throwable closeEx) {
                                            balLockError.addSuppressed(closeEx);
                                        }
                                    } else {
                                        lock.close();
                                    }
                                }

                            }
                        } else {
                            // update balances in chunks of at most 10000 entries
                            BalanceCalculator calculator = new BalanceCalculator();
                            List<Set<Long>> list = new ArrayList(32);
                            // Chunks of at most 10000 entry ids; 25000 ids give three calls with
                            // 10000, 10000 and 5000.
                            int i = 0;
                            int max = 10000;
                            Set<Long> set = new HashSet(1024);
                            list.add(set);

                            for(Long id : entryIdSet) {
                                if (i >= max) {
                                    i = 0;
                                    set = new HashSet(1024);
                                    list.add(set);
                                }

                                set.add(id);
                                ++i;
                            }

                            for(Set splitSet : list) {
                                calculator.updateBalance4Others((Long[])splitSet.toArray(new Long[splitSet.size()]), BalanceSourceEnum.CAL_INCOST);
                            }
                        }
                    }

                    // Audited split records among the updated entries, limited to matIds, have
                    // their child bills updated from the new costs.
                    Set<Long> splitEntryIdSet = new HashSet();
                    QFilter q = new QFilter("entry.id", "in", entryIdSet);
                    q.and("issplit", "=", Boolean.TRUE);
                    QFilter billStatusf = new QFilter("billstatus", "=", "C");
                    q.and(billStatusf);
                    q.and(new QFilter("entry.material", "in", this.matIds));
                    DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord", "entry.id", q.toArray(), (String)null);
                    Throwable dataSetError = null;

                    try {
                        for(Row row : dataSet) {
                            splitEntryIdSet.add(row.getLong("entry.id"));
                        }
                    } catch (Throwable ex) {
                        dataSetError = ex;
                        throw ex;
                    } finally {
                        if (dataSet != null) {
                            if (dataSetError != null) {
                                try {
                                    dataSet.close();
                                } catch (Throwable closeEx) {
                                    dataSetError.addSuppressed(closeEx);
                                }
                            } else {
                                dataSet.close();
                            }
                        }

                    }

                    if (!splitEntryIdSet.isEmpty()) {
                        (new ChildBillCostUpdateHelper(cosTypeMaterialMap, defaultElementIds, this.isCostRecordDetail)).updateChildBillCost(splitEntryIdSet);
                    }

                    // Hands the parameters and the detail map to custom event handlers after all
                    // writes, still inside the transaction.
                    CalCustomEventCallHelper.calRecSumEventCall(paramsList, detailMap, this.costAccount.getLong("id"));
                } catch (Throwable ex) {
                    ctxError = ex;
                    throw ex;
                } finally {
                    if (ctx != null) {
                        if (ctxError != null) {
                            try {
                                ctx.close();
                            } catch (Throwable closeEx) {
                                ctxError.addSuppressed(closeEx);
                            }
                        } else {
                            ctx.close();
                        }
                    }

                }

            } catch (Exception ex) {
                // Any failure, including the message abort above, rolls back and is rethrown as a
                // KDBizException that carries only the message.
                tx.markRollback();
                throw new KDBizException(ex.getMessage());
            }
        } catch (Throwable ex) {
            txError = ex;
            throw ex;
        } finally {
            if (tx != null) {
                if (txError != null) {
                    try {
                        tx.close();
                    } catch (Throwable closeEx) {
                        txError.addSuppressed(closeEx);
                    }
                } else {
                    tx.close();
                }
            }

        }
    }

    /**
     * Moves one parameter row's rounding difference onto a single entry. The material difference
     * is the parameter's material cost minus the rounded row total; the process difference counts
     * only for these bill types. For example, material 10.00 over three entries of quantity 1 at
     * 3.3333333333 gives 3.33 each and a difference of 0.01.
     */
    private String dealEntryCostDiff(BigDecimal rowTotalMatAmt, BigDecimal rowTotalProAmt, Map<String, Object[]> paramMap, CalculateInParams param, Map<String, Object[]> updateRecordParamMap, List<Object[]> costDetailList, boolean isOminBillType) throws IOException {
        String gid = param.getGatherID();
        BigDecimal materialCost = param.getMaterialCost();
        BigDecimal processCost = param.getProcessCost();
        BigDecimal matDiffAmt = materialCost.subtract(rowTotalMatAmt);
        BigDecimal proDiffAmt = isOminBillType ? processCost.subtract(rowTotalProAmt) : BigDecimal.ZERO;
        BigDecimal totalDiffAmt = isOminBillType ? matDiffAmt.add(proDiffAmt) : matDiffAmt;
        BigDecimal maxDiffAmt;
        // When the parts cancel out, for example +0.01 material and -0.01 process, the larger part
        // in absolute value still picks which side's entry receives them.
        if (totalDiffAmt.compareTo(BigDecimal.ZERO) == 0) {
            if (matDiffAmt.abs().compareTo(proDiffAmt.abs()) >= 0) {
                maxDiffAmt = matDiffAmt;
            } else {
                maxDiffAmt = proDiffAmt;
            }
        } else {
            maxDiffAmt = totalDiffAmt;
        }

        // A zero difference needs no change and returns an empty message.
        if (maxDiffAmt.compareTo(BigDecimal.ZERO) == 0) {
            return "";
        } else {
            // A positive difference goes to the blue entry with the largest quantity and a
            // negative one to the red entry; each falls back to the other side when its own is
            // missing.
            InputCalDetailRowInfo diffEntry = this.getDiffEntryId(maxDiffAmt, gid);
            if (diffEntry == null) {
                return ResManager.loadKDString("尾差处理失败，未找到合适的记录;", "CalculateInCostTask_9", "fi-cal-formplugin", new Object[0]);
            } else {
                String diffEntryId = diffEntry.getEntryID();
                Object[] cacheParam = paramMap.get(diffEntryId);
                BigDecimal rowMaterialCost = (BigDecimal)cacheParam[0];
                BigDecimal rowProcessCost = (BigDecimal)cacheParam[1];
                BigDecimal rowBaseQty = (BigDecimal)cacheParam[2];
                Object[] recordParam = updateRecordParamMap.get(diffEntryId);
                int pricePrecision = 10;
                BigDecimal actualCost = param.getActualCost();
                BigDecimal baseqty = param.getBaseqty();
                BigDecimal unitActualCost = param.getUnitActualCost();
                // For a zero-quantity, zero-unit parameter with nonzero actual cost, the
                // differences are negated before they are applied.
                if (baseqty.compareTo(BigDecimal.ZERO) == 0 && unitActualCost.compareTo(BigDecimal.ZERO) == 0 && actualCost.compareTo(BigDecimal.ZERO) != 0) {
                    matDiffAmt = matDiffAmt.multiply(new BigDecimal(-1));
                    proDiffAmt = proDiffAmt.multiply(new BigDecimal(-1));
                }

                // In the example, the chosen entry's 3.33 plus 0.01 becomes 3.34 with unit cost
                // 3.34; the process difference is applied the same way.
                BigDecimal finalMatCost = rowMaterialCost.add(matDiffAmt);
                BigDecimal finalProCost = rowProcessCost.add(proDiffAmt);
                BigDecimal finalUnitMatCost = finalMatCost.divide(rowBaseQty, pricePrecision, 4);
                BigDecimal finalUnitProCost = finalProCost.divide(rowBaseQty, pricePrecision, 4);
                BigDecimal feeInfo = diffEntry.getFee();
                BigDecimal manufactureCostInfo = diffEntry.getManufactureCost();
                BigDecimal resourceInfo = diffEntry.getResource();
                BigDecimal finalActualCost = finalMatCost.add(feeInfo).add(finalProCost).add(manufactureCostInfo).add(resourceInfo);
                BigDecimal finalUnitActualCost = finalActualCost.divide(rowBaseQty, pricePrecision, 4);
                // The adjusted actual cost must have the same sign as the entry quantity; a zero
                // result on a nonzero quantity also fails, and the message aborts the batch.
                if (rowBaseQty.signum() != finalActualCost.signum()) {
                    paramMap.remove(diffEntryId);
                    return ResManager.loadKDString("物料计算处理尾差时出现了负单位实际成本，计算失败;", "CalculateInCostTask_10", "fi-cal-formplugin", new Object[0]);
                } else {
                    // Changes the update array in place; it is the same object already queued in
                    // recordParams.
                    recordParam[0] = finalUnitActualCost;
                    recordParam[1] = finalActualCost;
                    recordParam[2] = finalUnitMatCost;
                    recordParam[3] = finalMatCost;
                    recordParam[4] = isOminBillType ? finalUnitProCost : diffEntry.getUnitProcessCost();
                    recordParam[5] = finalProCost;

                    // Every cost-detail row of the chosen entry gets the adjusted material
                    // figures, searching the whole list, so rows from earlier parameters are
                    // included.
                    for(Object[] costDetail : costDetailList) {
                        long entryId = (long)costDetail[2];
                        if (entryId == Long.parseLong(diffEntryId)) {
                            costDetail[0] = finalUnitMatCost;
                            costDetail[1] = finalMatCost;
                        }
                    }

                    return "";
                }
            }
        }
    }

    /**
     * Same idea for sub-elements: each element's difference is its original actual cost minus the
     * new rounded total. For example, 10.00 over three entries of quantity 1 at 3.3333333333
     * totals 9.99, leaving 0.01 for one entry.
     */
    private String dealSubEleDiff(List<CostSubElementInfo> subElementInfoList, List<Object[]> costDetailList, String gid, Map<String, Object[]> paramMap, CalculateInParams param) throws IOException {
        BigDecimal maxDiffAmt = BigDecimal.ZERO;
        BigDecimal totalDiffAmt = BigDecimal.ZERO;

        for(CostSubElementInfo subElementInfo : subElementInfoList) {
            BigDecimal subEleOldTotalAmt = subElementInfo.getActualCost();
            BigDecimal subEleNewTotalAct = subElementInfo.getTotalActualCost();
            BigDecimal diffAmt = subEleOldTotalAmt.subtract(subEleNewTotalAct);
            totalDiffAmt = totalDiffAmt.add(diffAmt);
            subElementInfo.setDiffAmt(diffAmt);
        }

        // When the element differences cancel out, the largest nonzero one in absolute value picks
        // the side; otherwise the net total does.
        if (totalDiffAmt.compareTo(BigDecimal.ZERO) == 0) {
            for(CostSubElementInfo subElementInfo : subElementInfoList) {
                BigDecimal diffAmt = subElementInfo.getDiffAmt();
                if (diffAmt.compareTo(BigDecimal.ZERO) != 0 && diffAmt.abs().compareTo(maxDiffAmt.abs()) > 0) {
                    maxDiffAmt = diffAmt;
                }
            }
        } else {
            maxDiffAmt = totalDiffAmt;
        }

        if (maxDiffAmt.compareTo(BigDecimal.ZERO) == 0) {
            return "";
        } else {
            InputCalDetailRowInfo diffEntry = this.getDiffEntryId(maxDiffAmt, gid);
            if (diffEntry == null) {
                return ResManager.loadKDString("尾差处理失败，未找到合适的记录;", "CalculateInCostTask_9", "fi-cal-formplugin", new Object[0]);
            } else {
                String diffEntryId = diffEntry.getEntryID();
                Object[] cacheParam = paramMap.get(diffEntryId);
                BigDecimal rowBaseQty = (BigDecimal)cacheParam[2];
                BigDecimal actualCost = param.getActualCost();
                BigDecimal baseqty = param.getBaseqty();
                BigDecimal unitActualCost = param.getUnitActualCost();

                // Differences are recomputed per element, so each nonzero element is adjusted by
                // its own amount on the same chosen entry.
                for(CostSubElementInfo subElementInfo : subElementInfoList) {
                    BigDecimal subEleOldTotalAmt = subElementInfo.getActualCost();
                    BigDecimal subEleNewTotalAct = subElementInfo.getTotalActualCost();
                    BigDecimal diffAmt = subEleOldTotalAmt.subtract(subEleNewTotalAct);
                    if (diffAmt.compareTo(BigDecimal.ZERO) != 0) {
                        if (baseqty.compareTo(BigDecimal.ZERO) == 0 && unitActualCost.compareTo(BigDecimal.ZERO) == 0 && actualCost.compareTo(BigDecimal.ZERO) != 0) {
                            diffAmt = diffAmt.multiply(new BigDecimal(-1));
                        }

                        long id = subElementInfo.getId();

                        for(Object[] costDetail : costDetailList) {
                            long entryId = (long)costDetail[2];
                            long subId = (long)costDetail[3];
                            // Only the cost-detail row with both this element id and the chosen
                            // entry id is changed.
                            if (id == subId && entryId == Long.parseLong(diffEntryId)) {
                                BigDecimal newActCost = ((BigDecimal)costDetail[1]).add(diffAmt);
                                // A result whose sign differs from the entry quantity fails the
                                // batch; otherwise the amount and its unit cost, with scale 10 and
                                // HALF_UP, are written back in place.
                                if (rowBaseQty.signum() != newActCost.signum()) {
                                    paramMap.remove(diffEntryId);
                                    return ResManager.loadKDString("物料计算处理尾差时出现了负子要素单位实际成本，计算失败;", "CalculateInCostTask_22", "fi-cal-formplugin", new Object[0]);
                                }

                                costDetail[1] = newActCost;
                                costDetail[0] = newActCost.divide(rowBaseQty, 10, 4);
                            }
                        }
                    }
                }

                return "";
            }
        }
    }

    /**
     * Reads the cached largest-quantity rows for the gather key. A negative difference prefers the
     * red row and any other difference the blue row, each falling back to the other. A row without
     * an entry id counts as no row, so the caller reports that no entry was found.
     */
    private InputCalDetailRowInfo getDiffEntryId(BigDecimal diffAmt, String gatherId) throws IOException {
        Map bluedetailMap = (Map)SerializationUtils.fromJsonString(this.getPageCache().get("BLUEMAXVALUEMAP"), HashMap.class);
        Map reddetailMap = (Map)SerializationUtils.fromJsonString(this.getPageCache().get("REDMAXVALUEMAP"), HashMap.class);
        InputCalDetailRowInfo blueRowInfo = null;
        InputCalDetailRowInfo redRowInfo = null;
        if (bluedetailMap.get(gatherId) != null) {
            blueRowInfo = (InputCalDetailRowInfo)JSONUtils.cast(bluedetailMap.get(gatherId).toString(), InputCalDetailRowInfo.class);
        }

        if (reddetailMap.get(gatherId) != null) {
            redRowInfo = (InputCalDetailRowInfo)JSONUtils.cast(reddetailMap.get(gatherId).toString(), InputCalDetailRowInfo.class);
        }

        InputCalDetailRowInfo rowInfo;
        if (diffAmt.compareTo(BigDecimal.ZERO) < 0) {
            rowInfo = redRowInfo == null ? blueRowInfo : redRowInfo;
        } else {
            rowInfo = blueRowInfo == null ? redRowInfo : blueRowInfo;
        }

        return rowInfo != null && rowInfo.getEntryID() != null ? rowInfo : null;
    }

    /**
     * Adds the amount to the total under the given type key, starting the total with the amount
     * when the key is new.
     */
    private void sumEntryCostBySubType(Map<String, BigDecimal> entryCostMap, String type, BigDecimal subEleNewActCost) {
        if (!entryCostMap.containsKey(type)) {
            entryCostMap.put(type, subEleNewActCost);
        } else {
            BigDecimal materialCost = entryCostMap.get(type).add(subEleNewActCost);
            entryCostMap.put(type, materialCost);
        }

    }

    /**
     * Combines each audited entry's current cost price source with the inbound-calculation value
     * through CostPriceSourceTypeEnum and batch-writes it with the designated flag. Entries whose
     * material is not in matIds are not changed.
     */
    private void updateCostPriceSource(Set<Long> entryIdSet) {
        List<Object[]> sqlParams = new ArrayList(16);
        QFilter pricesourceqf = new QFilter("entry.id", "in", entryIdSet);
        QFilter billStatusf = new QFilter("billstatus", "=", "C");
        pricesourceqf.and(billStatusf);
        pricesourceqf.and(new QFilter("entry.material", "in", this.matIds));
        DataSet pricesourceds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord", "entry.id as entryid,entry.costpricesource as costpricesource", pricesourceqf.toArray(), (String)null);
        Throwable dataSetError = null;

        try {
            for(Row pricesourced : pricesourceds) {
                Long entryid = pricesourced.getLong("entryid");
                String oldcostpricesource = pricesourced.getString("costpricesource");
                String newcostpricesource = CostPriceSourceTypeEnum.getCostPriceSourceValue(oldcostpricesource, CostPriceSourceTypeEnum.CALCULATE_IN_SPECIFICATION.getValue());
                sqlParams.add(new Object[]{newcostpricesource, CostPriceSourceTypeEnum.CALCULATE_IN_SPECIFICATION.getDesignated(), entryid});
            }

            if (sqlParams.size() > 0) {
                DB.executeBatch(CommonUtils.getCalDBRouteKey(), CostPriceSourceTypeEnum.getCostpriceSourceSql(), sqlParams);
            }
        } catch (Throwable ex) {
            dataSetError = ex;
            throw ex;
        } finally {
            if (pricesourceds != null) {
                if (dataSetError != null) {
                    try {
                        pricesourceds.close();
                    } catch (Throwable closeEx) {
                        dataSetError.addSuppressed(closeEx);
                    }
                } else {
                    pricesourceds.close();
                }
            }

        }

    }

    /**
     * Puts a total-cost difference on the largest-quantity entry of the right sign and derives
     * material cost by subtracting fee, process cost, resource and manufacture cost from the new
     * total. The paramMap arrays are read as actual cost then quantity, and the applied difference
     * is recorded in diffMap.
     */
    private String doCostDiff(Map<String, Object[]> updateRecordParamMap, Map<String, Object[]> paramMap, BigDecimal diffAmt, String gatherid, Map<String, BigDecimal> diffMap) throws IOException {
        Map bluedetailMap = (Map)SerializationUtils.fromJsonString(this.getPageCache().get("BLUEMAXVALUEMAP"), HashMap.class);
        Map reddetailMap = (Map)SerializationUtils.fromJsonString(this.getPageCache().get("REDMAXVALUEMAP"), HashMap.class);
        InputCalDetailRowInfo blueRowInfo = null;
        InputCalDetailRowInfo redRowInfo = null;
        InputCalDetailRowInfo rowInfo = null;
        if (bluedetailMap.get(gatherid) != null) {
            blueRowInfo = (InputCalDetailRowInfo)JSONUtils.cast(bluedetailMap.get(gatherid).toString(), InputCalDetailRowInfo.class);
        }

        if (reddetailMap.get(gatherid) != null) {
            redRowInfo = (InputCalDetailRowInfo)JSONUtils.cast(reddetailMap.get(gatherid).toString(), InputCalDetailRowInfo.class);
        }

        if (diffAmt.compareTo(BigDecimal.ZERO) < 0) {
            rowInfo = redRowInfo == null ? blueRowInfo : redRowInfo;
        } else {
            rowInfo = blueRowInfo == null ? redRowInfo : blueRowInfo;
        }

        if (rowInfo != null && rowInfo.getEntryID() != null) {
            String entryID = rowInfo.getEntryID();
            Object[] cacheParam = paramMap.get(entryID);
            BigDecimal rowActualCost = (BigDecimal)cacheParam[0];
            BigDecimal rowBaseQty = (BigDecimal)cacheParam[1];
            Object[] recordParam = updateRecordParamMap.get(entryID);
            BigDecimal finalCost = rowActualCost.add(diffAmt);
            int pricePrecision = 10;
            BigDecimal fee = rowInfo.getFee();
            BigDecimal processCost = rowInfo.getProcessCost();
            BigDecimal resource = rowInfo.getResource();
            BigDecimal manufactureCost = rowInfo.getManufactureCost();
            BigDecimal materialCost = finalCost.subtract(fee).subtract(processCost).subtract(resource).subtract(manufactureCost);
            BigDecimal unitMaterialCost = materialCost.divide(rowInfo.getBaseQty(), pricePrecision, 4);
            // A new total whose sign differs from the entry quantity gives the negative unit cost
            // message.
            if (rowBaseQty.signum() != finalCost.signum()) {
                paramMap.remove(entryID);
                return ResManager.loadKDString("物料计算处理尾差时出现了负单位实际成本，计算失败;", "CalculateInCostTask_10", "fi-cal-formplugin", new Object[0]);
            } else {
                recordParam[1] = finalCost;
                recordParam[2] = unitMaterialCost;
                recordParam[3] = materialCost;
                diffMap.put(entryID, diffAmt);
                return "";
            }
        } else {
            return ResManager.loadKDString("尾差处理失败，未找到合适的记录;", "CalculateInCostTask_9", "fi-cal-formplugin", new Object[0]);
        }
    }

    /**
     * Looks up the cost elements for the cost type, accounting org and cached materials through
     * CostElementHelper; calculate passes the result to the split child update.
     */
    private Map<String, Object> buildCostDetailMap() {
        Map<String, Object> returnMap = new HashMap();
        Set<Long> marerialIdSet = new HashSet(16);
        Set<Object> marerialIdObjSet = (Set)SerializationUtils.fromJsonString(this.getPageCache().get("MATERIALIDSET"), HashSet.class);

        for(Object matObj : marerialIdObjSet) {
            Long tmpMatId;
            // The deserialized set may hold Integer values, which are widened to Long; any other
            // value is cast to Long.
            if (matObj instanceof Integer) {
                tmpMatId = ((Integer)matObj).longValue();
            } else {
                tmpMatId = (Long)matObj;
            }

            marerialIdSet.add(tmpMatId);
        }

        long costTypeId = this.getCostTypeId();
        long calOrgId = this.costAccount.getLong("calorg");
        Map<String, Long[]> cosTypeMaterialMap = CostElementHelper.getCostElementsByMaterial(calOrgId, new Long[]{costTypeId}, marerialIdSet.toArray(new Long[marerialIdSet.size()]));
        returnMap.put("cosTypeMaterialMap", cosTypeMaterialMap);
        return returnMap;
    }

    /**
     * Requires execute to have loaded costAccount; it reads the costtype column of that row.
     */
    private Long getCostTypeId() {
        long costTypeId = this.costAccount.getLong("costtype");
        return costTypeId;
    }

    /**
     * Seven placeholders, in the order calculate and the difference handlers fill each update
     * array.
     */
    private String getUpdateSql() {
        StringBuilder sql = new StringBuilder();
        sql.append(" update t_cal_calcostrecordentry set ");
        sql.append(" funitactualcost = ? ,factualcost = ?, ");
        sql.append(" funitmaterialcost = ?,fmaterialcost = ?, ");
        sql.append(" funitprocesscost = ?,fprocesscost = ? ");
        sql.append(" where fentryid = ? ");
        return sql.toString();
    }

    /**
     * Placeholders are unit cost, amount, entry id and sub-element id, matching the four-element
     * cost-detail arrays.
     */
    private String getCostRecordDetailSql() {
        return " update t_cal_costrecord_detail set funitactualcost = ?, factualcost = ? where fentryid = ? and fcostsubelementid = ?";
    }

    /**
     * Sets each entry's detail unit cost to actual cost divided by quantity in SQL, skipping rows
     * with zero quantity so there is no division by zero.
     */
    private void caculateDetailUnitActual(Set<Long> entryIdSet) {
        String sql = " update t_cal_costrecord_detail set funitactualcost = factualcost/fbaseqty where fentryid = ? and fbaseqty <> 0";
        List<Object[]> paramList = new ArrayList(16);

        for(Long entryId : entryIdSet) {
            paramList.add(new Object[]{entryId});
        }

        if (!paramList.isEmpty()) {
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), sql, paramList);
        }

    }

    /**
     * Returns the per-instance map, so the cached values are visible only within this task
     * instance.
     */
    private Map<String, String> getPageCache() {
        return this.cacheMap;
    }

    /**
     * Builds gather columns by summary level. Material and base unit numbers come first, and each
     * level adds its field to the fields of the level before it: owner, then storage org,
     * warehouse, location, and finally lot, project and the extension fields for the
     * division-basis level.
     */
    private List getGatherFields() {
        List<String> gatherKeyList = new ArrayList(18);
        gatherKeyList.add("materialnumber");
        gatherKeyList.add("baseunitnumber");
        if (SumTypeEnum.OWNER.getValue().equals(this.sumType)) {
            gatherKeyList.add("ownerid");
        } else if (SumTypeEnum.STORAGEORG.getValue().equals(this.sumType)) {
            gatherKeyList.add("ownerid");
            gatherKeyList.add("storageorgunitnumber");
        } else if (SumTypeEnum.WAREHOUSE.getValue().equals(this.sumType)) {
            gatherKeyList.add("ownerid");
            gatherKeyList.add("storageorgunitnumber");
            gatherKeyList.add("warehousenumber");
        } else if (SumTypeEnum.LOCATION.getValue().equals(this.sumType)) {
            gatherKeyList.add("ownerid");
            gatherKeyList.add("storageorgunitnumber");
            gatherKeyList.add("warehousenumber");
            gatherKeyList.add("locationnumber");
        } else if (SumTypeEnum.HUAFENYIJU.getValue().equals(this.sumType)) {
            gatherKeyList.add("ownerid");
            gatherKeyList.add("storageorgunitnumber");
            gatherKeyList.add("warehousenumber");
            gatherKeyList.add("locationnumber");
            gatherKeyList.add("lot");
            gatherKeyList.add("projectnumber");
            gatherKeyList.addAll(this.extendFields);
        }

        return gatherKeyList;
    }

    /**
     * Splits the ids into sets of at most BATCH_SIZE in iteration order. For example, 250000 ids
     * give sets of 100000, 100000 and 50000, and an empty input gives an empty list, which callers
     * replace with a never-true filter.
     */
    private List<Set<Long>> getBatchIdList(Set<Long> ids) {
        List<Set<Long>> balIdsArray = new ArrayList(16);
        Set<Long> balIds = null;
        long index = 0L;

        // split the ids into batches of 100000
        for(Long id : ids) {
            if (index % BATCH_SIZE == 0L) {
                balIds = new HashSet();
                balIdsArray.add(balIds);
            }

            if (balIds != null) {
                balIds.add(id);
            }

            ++index;
        }

        return balIdsArray;
    }

    static {
        // Column name that the cal_group expansion adds back after removeUnnecessary has dropped
        // it.
        CALRANGE = "calrange";
    }
}
