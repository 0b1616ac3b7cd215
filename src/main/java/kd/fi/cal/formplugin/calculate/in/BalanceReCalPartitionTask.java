/*
 * Splits a balance recalculation request into batches of materials and dispatches each batch as
 * its own background job, limiting how many run at once. execute parses the request and gets
 * per-batch parameters from analyseAndPartitionParams. It then passes each batch to
 * calBalRecalAsync and polls the schedule task table until fewer jobs than the concurrency limit
 * are still running. The material range is resolved by analyseMaterialSet, then ordered and
 * chunked by material number through analyseAndPartitonMaterialSet and partitionMaterial. execute
 * must set the concurrency and timestampStr fields before any dispatch, because the stop check and
 * job names read them.
 */
package kd.fi.cal.formplugin.calculate.in;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.fi.cal.common.helper.BalanceReCalParams;

/**
 * @Description:余额重算分片大任务
 *
 */
public class BalanceReCalPartitionTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(BalanceReCalPartitionTask.class);
    //料号数据传参
    private final static String KEY_MATERIALIDS = "materialids";
    /**
     * Map keys for a batch's first and last material number; partitionMaterial writes them and
     * analyseAndPartitionParams copies them into each batch's parameters.
     */
    private final static String KEY_STARTMATNUMBER = "startmatnumber";
    private final static String KEY_ENDMATNUMBER = "endmatnumber";
    /**
     * Maximum number of this run's jobs allowed in BEGIN status at once; execute replaces the
     * default with the value from the request.
     */
    private int concurrency = 5;

    /**
     * Request timestamp as text, set at the start of execute; it keys the stop-flag row checked
     * while throttling and appears in every batch job's name.
     */
    private String timestampStr = null;

    @Override
    public void execute(RequestContext ctx, Map<String, Object> paramMap) throws KDException {

        // The notice starts with success text. The catch block overwrites it with the error, and
        // the finally block sends it either way, including when there is nothing to recalculate.
        MessageInfo msgInfo = new MessageInfo();
        List<Long> userList = new ArrayList<Long>();
        userList.add(Long.valueOf(ctx.getUserId()));
        msgInfo.setUserIds(userList);
        msgInfo.setNotifyType(MessageChannels.MC.getNumber());
        msgInfo.setTitle(ResManager.loadKDString("余额重算","BalanceReCalPartitionTask_1", "fi-cal-formplugin"));
        msgInfo.setContent(ResManager.loadKDString("余额重算计算成功","BalanceReCalPartitionTask_4", "fi-cal-formplugin"));
        try {
            // Parameters arrive as a JSON string under params and supply the concurrency limit and
            // the number of materials per batch.
            BalanceReCalParams reCalParams = SerializationUtils.fromJsonString((String) paramMap.get("params"), BalanceReCalParams.class);
            concurrency = reCalParams.getConcurrency();
            int batchmatsize = reCalParams.getBatchmatsize();
            // A missing timestamp makes toString throw, and the catch block reports that as a
            // failure.
            Long timestamp = (Long) paramMap.get("timestamp");
            this.timestampStr = timestamp.toString();

            //料号分组
            List<BalanceReCalParams> paramsList = analyseAndPartitionParams(reCalParams, batchmatsize);
            // No enabled material in status C matched the range, so nothing is dispatched; the
            // finally block still sends the success notice.
            if (paramsList.isEmpty()) {
                return;
            }
            int size = paramsList.size();
            int curBatch = 0;
            int runningTaskSize = 0;
            Set<String> taskIds = new HashSet<String>(size);
            for (BalanceReCalParams param : paramsList) {
                // The new job is counted in advance; the polling loop below replaces the count
                // with the number of jobs really still running.
                runningTaskSize++;
                curBatch++;
                String sysTaskId = calBalRecalAsync(param, curBatch, size);
                taskIds.add(sysTaskId);
                //并发大于等于设置值时，间歇等待计算任务完成
                while (runningTaskSize >= concurrency && curBatch <= size) {
                    //中断标识 正常运行才继续拆分推送任务
                    String sql = " select fid from  t_im_invdbparam where forgid = " + timestampStr;
                    // A row whose forgid equals the timestamp is the manual stop signal. Finding
                    // it aborts further dispatching with an error, while jobs already dispatched
                    // are not touched here.
                    try (DataSet rs = DB.queryDataSet(this.getClass().getName() + "runningTask", new DBRoute("im"), sql)) {
                        if (!rs.isEmpty()) {
                            String content = String.format(ResManager.loadKDString("%1$s:人工强行停止","BalanceReCalPartitionTask_5", "fi-cal-formplugin"), timestampStr);
                            throw new KDBizException(content);
                        }
                    }


                    //仅统计1小时内开始且仍处于运行状态的任务
                    try {
                        Thread.sleep(10L);
                    } catch (InterruptedException e) {
                        logger.info("BalanceReCalPartitionTask execute", e);
                    }
                    // Subtracting one from the hour relies on the lenient Calendar rolling over,
                    // so at 00:20 the cutoff becomes 23:20 of the previous day. A job still in
                    // BEGIN that started before the cutoff is no longer counted, so it stops
                    // holding back dispatching after an hour.
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY) - 1);
                    // Only jobs dispatched by this run are counted, using the ids returned by
                    // calBalRecalAsync.
                    QFilter taskFilter = new QFilter("id", "in", taskIds);
                    taskFilter.and("status", "=", "BEGIN");
                    taskFilter.and("runtime", ">=", calendar.getTime());
                    DynamicObjectCollection runningTasks = QueryServiceHelper.query("sch_task", "id", taskFilter.toArray());
                    runningTaskSize = runningTasks.size();
                }
                try {
                    // Every dispatch is followed by a five second pause, so batches start at least
                    // five seconds apart even when capacity is free.
                    Thread.sleep(5000L);
                } catch (InterruptedException e) {
                    logger.info("BalanceReCalPartitionTask execute", e);
                }
            }
        } catch (Throwable e) {
            // Only the notice text is cut to 2000 characters; the log and the rethrown exception
            // keep the full message, and a null message stays null.
            String error = e.getLocalizedMessage();
            if (error != null && error.length() > 2000) {
                msgInfo.setContent(error.substring(0, 2000));
            } else {
                msgInfo.setContent(error);
            }
            logger.error("余额重算后台大任务出现异常",error);
            throw new KDBizException(error);
        } finally {
            MessageCenterServiceHelper.sendMessage(msgInfo);
        }

    }

    /**
     * Builds one parameter object per material batch. Every batch shares the request's cost
     * accounts, owners, organisations, warehouses, period and range bounds, and differs only in
     * its material id set and its start and end numbers. The result is empty when the range
     * resolves to no material.
     */
    private List<BalanceReCalParams> analyseAndPartitionParams(BalanceReCalParams param, int batchmatsize) {

        List<BalanceReCalParams> paramList = new ArrayList<>(16);
        Set<Long> costAccColl = param.getCostAccColl();
        Set<Long> owner = param.getOwner();
        Set<Long> storageOrg = param.getStorageOrg();
        Set<Long> warehouse = param.getWarehouse();
        Set<Long> materialFrom = param.getMaterialFrom();
        Long materialTo = param.getMaterialTo();
        Long period = param.getPeriod();
        int accountnum = param.getAccountnum();
        Set<Object> matIds = analyseMaterialSet(materialFrom, materialTo);

        if (matIds == null || matIds.isEmpty()) {
            return paramList;
        }
        //累计料号游标累计到一定值时调用一次余额计算
        List<Map<String, Object>> partition = analyseAndPartitonMaterialSet(matIds, batchmatsize);
        for (Map<String, Object> map : partition) {
            Set<Long> curmatIds = (Set<Long>) map.get(KEY_MATERIALIDS);
            String startMatNumber = (String) map.get(KEY_STARTMATNUMBER);
            String endMatNumber = (String) map.get(KEY_ENDMATNUMBER);
            BalanceReCalParams curParam = new BalanceReCalParams();
            curParam.setCostAccColl(costAccColl);
            curParam.setOwner(owner);
            curParam.setPeriod(period);
            curParam.setStorageOrg(storageOrg);
            curParam.setWarehouse(warehouse);
            curParam.setMaterialFrom(materialFrom);
            curParam.setMaterialTo(materialTo);
            curParam.setStartMatNum(startMatNumber);
            curParam.setEndMatNum(endMatNumber);
            curParam.setMaterialIdSet(curmatIds);
            curParam.setAccountnum(accountnum);
            paramList.add(curParam);
        }
        return paramList;
    }

    /**
      * @Description:查询料号分组
      *
      * @return : java.util.List<java.util.Map < java.lang.String , java.lang.Object>>
      */
    private List<Map<String, Object>> analyseAndPartitonMaterialSet(Set<Object> matIds, int batchmatsize) {
        // The enabled and status C filter is applied again here, so explicitly given ids that are
        // disabled or not in status C are dropped at this stage.
        QFilter matFilte = new QFilter("enable", "=", Boolean.TRUE);
        matFilte.and("status", "=", "C");
        if (matIds != null && !matIds.isEmpty()) {
            matFilte.and("id", "in", matIds);
        }
        return partitionMaterial("bd_material", matFilte, "id,number", batchmatsize);
    }

    /**
     * Removes duplicate id and number pairs with groupBy, orders by number and cuts the sorted
     * list into consecutive batches of batchMatSize ids. Example with size 2 and numbers M01, M02,
     * M03: batches {M01, M02} and {M03}. A size of 0 or 1 puts each material in its own batch.
     */
    private List<Map<String, Object>> partitionMaterial(String entity, QFilter filter, String select, int batchMatSize) {
        List<Map<String, Object>> partitions = new ArrayList<>();
        Map<String, Object> part = null;
        Set<Object> materialIds = null;
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entity, select, filter.toArray(), null);) {
            //按料号编码排序
            DataSet ds = dataSet.groupBy(new String[]{"id", "number"}).finish().orderBy(new String[]{"number"});
            for (Row row : ds) {
                Object materialId = row.get("id");
                String materialNum = row.getString("number");
                // A batch opens on the first row and whenever the current batch is full; the row
                // that opens it sets its start number.
                if (part == null) {
                    part = new HashMap<>(4);
                    partitions.add(part);
                    materialIds = new HashSet<>(batchMatSize);
                    part.put(KEY_MATERIALIDS, materialIds);
                    part.put(KEY_STARTMATNUMBER, materialNum);
                } else if (materialIds != null && materialIds.size() >= batchMatSize) {
                    part = new HashMap<>(4);
                    partitions.add(part);
                    materialIds = new HashSet<>(batchMatSize);
                    part.put(KEY_MATERIALIDS, materialIds);
                    part.put(KEY_STARTMATNUMBER, materialNum);
                }

                if (materialIds != null) {
                    materialIds.add(materialId);
                }
                // The end number is overwritten on every row, so it ends as the batch's highest
                // number because rows arrive sorted.
                part.put(KEY_ENDMATNUMBER, materialNum);

            }
        }
        return partitions;

    }

    /**
      * @Description:料号范围
      *
      * @return : java.util.Set<java.lang.Object>
      */
    private Set<Object> analyseMaterialSet(Set<Long> materialFrom, Long materialTo) {
        // One branch per combination of bounds. No bounds selects every enabled material in status
        // C. Both bounds select numbers between the from material and the to material. Several
        // from ids without a to bound are taken as given. A single from id alone selects numbers
        // at or above it. A to bound alone selects numbers at or below it.
        Set<Object> materialSet = new HashSet<>(16);
        QFilter materialFilter = new QFilter("enable", "=", Boolean.TRUE);
        materialFilter.and("status", "=", "C");
        if (materialTo == null && (materialFrom == null || materialFrom.isEmpty())) {

            //查询全部可用料号
            DataSet matDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_material", "id", materialFilter.toArray(), null);
            if (!matDataSet.isEmpty()) {
                for (Row mat : matDataSet) {
                    materialSet.add(mat.getLong("id"));
                }
            }

        } else if (materialTo != null && materialFrom != null && !materialFrom.isEmpty()) {
            // Only the first element the set's iterator yields serves as the lower bound, even
            // when several from ids were passed.
            DynamicObject materialFromOne = BusinessDataServiceHelper.loadSingle(new ArrayList<>(materialFrom).get(0), "bd_material", "id,number");
            DynamicObject materialToOne = BusinessDataServiceHelper.loadSingle(materialTo, "bd_material", "id,number");
            String fromMaterialNo = materialFromOne.getString("number");
            String toMaterialNo = materialToOne.getString("number");
            QFilter matFilterCopy = materialFilter.copy();
            matFilterCopy.and("number", ">=", fromMaterialNo);
            matFilterCopy.and("number", "<=", toMaterialNo);

            //从缓存中查
            materialSet = BusinessDataServiceHelper.loadFromCache("bd_material", matFilterCopy.toArray()).keySet();

        } else if (materialFrom != null && (materialFrom.size() > 1)) {
            // Reached only when no to bound is set. These ids skip the enabled and status checks
            // here, and analyseAndPartitonMaterialSet applies those checks later.
            materialSet = new HashSet<>(materialFrom);
        } else if (materialTo == null && materialFrom != null && materialFrom.size() == 1) {
            DynamicObject materialFromOne = BusinessDataServiceHelper.loadSingle(new ArrayList<>(materialFrom).get(0), "bd_material", "id,number");
            String fromMaterialNo = materialFromOne.getString("number");
            QFilter matFilterCopy = materialFilter.copy();
            matFilterCopy.and("number", ">=", fromMaterialNo);
            DataSet matDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_material", "id", matFilterCopy.toArray(), null);
            if (!matDataSet.isEmpty()) {
                for (Row mat : matDataSet) {
                    materialSet.add(mat.getLong("id"));
                }
            }
        } else if (materialTo != null && (materialFrom == null || materialFrom.isEmpty())) {
            DynamicObject materialToOne = BusinessDataServiceHelper.loadSingle(materialTo, "bd_material", "id,number");
            String toMaterialNo = materialToOne.getString("number");
            QFilter matFilterCopy = materialFilter.copy();
            matFilterCopy.and("number", "<=", toMaterialNo);
            DataSet matDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_material", "id", matFilterCopy.toArray(), null);
            if (!matDataSet.isEmpty()) {
                for (Row mat : matDataSet) {
                    materialSet.add(mat.getLong("id"));
                }
            }
        }
        return materialSet;
    }
    /**
      * @Description:调用普通任务处理重算
      *
      * @param param : 传入参数
      * @param batch :批次
      * @param size :大小
      * @return : java.lang.String
      */
    private String calBalRecalAsync(BalanceReCalParams param, int batch, int size) {
        // The batch parameters travel as JSON together with this partition task's own id, so each
        // child job knows which task dispatched it.
        Map<String, Object> params = new HashMap<>();
        params.put("param", SerializationUtils.toJsonString(param));
        params.put("taskid", this.taskId);
        //taskid 是大任务id
        // 新建任务对象
        JobInfo job = new JobInfo();
        // The name joins trace id and timestamp, the batch position such as 3/10, the batch's
        // first and last material number and the current user, so batches can be told apart in the
        // schedule list.
        String OpName = String.format(ResManager.loadKDString("余额重算【%1$s】第【%2$s】批，开始物料编号【%3$s】结束物料编号【%4$s】操作人:%5$s",
                "BalanceReCalPartitionTask_6", "fi-cal-formplugin"),
                RequestContext.get().getTraceId()+"/"+timestampStr, batch + "/" + size, param.getStartMatNum(), param.getEndMatNum(),RequestContext.get().getUserName());
        job.setTaskDefineId("2TEDDALLDB2J");
        job.setName(OpName);
        job.setJobType(JobType.BIZ);
        job.setParams(params);
        job.setAppId("cal");
        // Each batch runs BalanceReCalTask as a business job under the current user; execute polls
        // sch_task for the returned id.
        job.setTaskClassname("kd.fi.cal.formplugin.calculate.in.BalanceReCalTask");
        job.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        return JobClient.dispatch(job);
    }
}
