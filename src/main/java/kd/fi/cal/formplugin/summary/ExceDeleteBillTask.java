/*
 * Runs as a scheduled task that deletes the cost adjustment bills generated for a set of
 * period-end balance rows, then tells the requesting user how it went. execute takes a distributed
 * lock for each calculation org and cost account pair and checks that link rows in
 * cal_balance_costadjust still exist. It reloads the linked bill ids from those rows and, in a new
 * transaction, unaudits audited bills through doUnAuditOperation before deleting the bills and
 * their link rows. A failure rolls the transaction back and is rethrown, and a message-center
 * notice with either the success text or the error text is sent in every case.
 */
package kd.fi.cal.formplugin.summary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.fi.cal.business.calculate.out.CalIntimeBufferPoolHelper;

public class ExceDeleteBillTask extends AbstractTask {
    /**
     * Prefix of the distributed lock key; the calculation org id and cost account id are appended
     * to it, so with ids 100 and 200 the key is fi-cal-excebalancesumlist100200.
     */
    private  String DLOCK_KEY = "fi-cal-excebalancesumlist";
    private static final Log logger = LogFactory.getLog(ExceDeleteBillTask.class);
    @Override
    public void execute(RequestContext paramRequestContext, Map<String, Object> paramMap) throws KDException {
        // Start time in milliseconds, used only for the elapsed-time log entry after the
        // deletions.
        long starttime =kd.bos.servicehelper.TimeServiceHelper.now().getTime();
        String sumType = (String) paramMap.get("SUMTYPE");
        // userId and calorgId are parsed from their string form, so the map may hold them as any
        // type whose toString is a number.
        long userId = Long.parseLong(paramMap.get("userId").toString());
        long calorgId = Long.parseLong(paramMap.get("calorgId").toString());
        // Unlike the other ids, costaccountId must already be a Long in the map or this cast
        // throws ClassCastException.
        long costaccountId = (Long) paramMap.get("costaccountId");
        MessageInfo msgInfo = new MessageInfo();
        List<Long> userList = new ArrayList<>();
        userList.add(userId);
        msgInfo.setUserIds(userList);
        msgInfo.setNotifyType(MessageChannels.MC.getNumber());
        msgInfo.setTitle(ResManager.loadKDString("期末余额汇报表", "ExceExportBillTask_3", "fi-cal-formplugin", new Object[0]));
        // The cost account is looked up only to put its name in the message text; a missing
        // account would make getString fail on null.
        DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", "id,name", new QFilter("id", "=", costaccountId).toArray());
        // Default success text; it is overwritten by unaudit errors or by the exception message
        // when something fails.
        String content = String.format(ResManager.loadKDString("成本账簿【%1$s】删单全部成功", "ExceDeleteBillTask_1", "fi-cal-formplugin", new Object[0]), costAccount.getString("name"));
        msgInfo.setContent(content);
        String key = DLOCK_KEY + calorgId + costaccountId;
        try (DLock lock = DLock.create(key, "fi-cal-excebalancesumlist-deletebill")) {
            // A non-blocking attempt: if another export or delete holds the same org and account
            // key, the task fails at once instead of waiting.
            boolean isLockSuccess = lock.tryLock();
            if (!isLockSuccess) {
                throw new KDBizException(ResManager.loadKDString("正在进行出单操作，请稍后再试", "ExceExportBillTask_4", "fi-cal-formplugin", new Object[0]));
            }
            List<Long> balanceids = (List<Long>) paramMap.get("balanceids");
            List<Long> costadjustbillids = (List<Long>) paramMap.get("costadjustbillids");
            // Both id lists must be non-empty; an empty list aborts before any query runs.
            if (balanceids.size() == 0 || costadjustbillids.size() == 0) {
                throw new KDBizException(ResManager.loadKDString("删单失败：生成删单数据失败", "ExceDeleteBillTask_5", "fi-cal-formplugin", new Object[0]));
            }
            //校验当前期间是否出单
            QFilter qF = new QFilter("balanceid", "in", balanceids);
            // If no link row matches the balance ids, the bills were already deleted, so the task
            // stops and asks the user to refresh.
            boolean exists = QueryServiceHelper.exists(
                    "cal_balance_costadjust",
                    qF.toArray());
            if (!exists) {
                throw new KDBizException(ResManager.loadKDString("删单失败：数据已删单请刷新后再操作", "ExceDeleteBillTask_6", "fi-cal-formplugin", new Object[0]));
            }
            // The list passed in through the parameter map is emptied and refilled in place with
            // the bill ids read from the link table, so the caller's ids are not used for
            // deletion.
            costadjustbillids.clear();
            StringBuilder fields = new StringBuilder();
            fields.append("balanceid,");
            fields.append("costadjustbillid");
            DataSet balanceCostadjustDataset = QueryServiceHelper.queryDataSet(
                    this.getClass().getName(),
                    "cal_balance_costadjust",
                    fields.toString(),
                    new QFilter[]{qF}, "");
            // A set is used because several balance rows can point to the same adjustment bill;
            // for example, rows linking to bills 5, 5 and 7 give two ids.
            Set<Long> dbAdjustBillId = new HashSet<>(16);
            for (Row row : balanceCostadjustDataset) {
                dbAdjustBillId.add(row.getLong("costadjustbillid"));
            }
            costadjustbillids.addAll(dbAdjustBillId);
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    //余额调整单删除处理
                    List<Long> waitToDelete = new ArrayList<>(16);
                    // Audited bills are unaudited first; waitToDelete receives the ids of bills
                    // that are no longer audited, and the returned text gathers any unaudit
                    // failures.
                    String errorMessage = doUnAuditOperation(costadjustbillids, waitToDelete);
                    // Only the ids returned here are deleted in the next two steps, by bill id and
                    // then by link bill id.
                    Set<Long> deleteIds = CalIntimeBufferPoolHelper.removeBufferPoolRevBill("cal_costadjust_subentity", waitToDelete);
                    //核算中间库写入数据删除
                    List<Long> deleteIdList = new ArrayList<>(deleteIds);
                    // 单据数据删除
                    deleteCostadjustBillByIds("cal_costadjust_subentity", deleteIdList);
                    // 期末调汇-余额调整单关联执行表
                    deleteBillByAdjustbillIds("cal_balance_costadjust", deleteIdList);
                    // The returned text is empty when every unaudit succeeded and null when no
                    // bill was loaded, and both leave the success text in place.
                    if (errorMessage != null && errorMessage.trim().length() != 0) {
                        msgInfo.setContent(errorMessage);
                    }
                    logger.info("开始前耗时：" + (TimeServiceHelper.now().getTime() - starttime));
                } catch (Exception ex) {
                    // 事务回滚
                    tx.markRollback();
                    // 抛出异常信息
                    throw new KDBizException(ex.getMessage());
                }
            }
        } catch (KDBizException e) {
            // The user sees the business error text, and a fresh KDBizException with the same
            // message is thrown to the scheduler.
            msgInfo.setContent(e.getMessage());
            throw new KDBizException(e.getMessage());
        } catch (Exception e) {
            // Other exceptions, including failures while taking the lock, are passed on unchanged
            // after their message is stored.
            msgInfo.setContent(e.getMessage());
            throw e;
        } finally {
            // The notice is sent in finally, so the user is told about success, lock contention,
            // empty input and failures alike.
            MessageCenterServiceHelper.sendMessage(msgInfo);
        }
    }


    //底表删单核心 cal_costadjust_subentity
    private void deleteCostadjustBillByIds(String entityName, List<Long> ids) {
        // An in filter on the primary key removes every bill in the list in one delete call.
        QFilter filter = new QFilter("id", "in", ids);
        DeleteServiceHelper.delete(entityName, new QFilter[]{filter});
    }

    //成本调汇-余额调整单执行表
    private void deleteBillByAdjustbillIds(String entityName, List<Long> ids) {
        // Link rows are matched by costadjustbillid, so every balance row tied to a deleted bill
        // is removed, even one outside the original balance id list.
        QFilter filter = new QFilter("costadjustbillid", "in", ids);
        DeleteServiceHelper.delete(entityName, new QFilter[]{filter});
    }

    //按余额id删除执行表数据
    private void deleteBillByBalanceids(String entityName, List<Long> ids) {
        QFilter filter = new QFilter("balanceid", "in", ids);
        DeleteServiceHelper.delete(entityName, new QFilter[]{filter});
    }

    //单据弃审操作，收集待删除的单据id
    private String doUnAuditOperation(List<Long> ids, List<Long> container) {
        // Groups loaded bill ids by billstatus; for example, bill 1 in C, bill 2 in A and bill 3
        // in C give {C=[1,3], A=[2]}.
        Map<String, Set<Long>> billStatusAndIds = new HashMap<>(16);
        DynamicObject[] unCostAdjusts = BusinessDataServiceHelper.load(ids.toArray(),
                EntityMetadataCache.getDataEntityType("cal_costadjust_subentity"));
        for(DynamicObject dy : unCostAdjusts){
            String billstatus = dy.getString("billstatus");
            long billId = dy.getLong("id");
            Set<Long> billIds = billStatusAndIds.get(billstatus);
            if (billIds == null) {
                billIds = new HashSet<>(16);
                billIds.add(billId);
                billStatusAndIds.put(billstatus, billIds);
            } else {
                billIds.add(billId);
            }
        }
        // The map is empty only when none of the ids loaded, and in that case null is returned and
        // nothing is unaudited or collected.
        if(billStatusAndIds != null && billStatusAndIds.size() > 0){
            StringBuilder errorInfo = new StringBuilder();
            for (Map.Entry<String, Set<Long>> billStatusAndIdEntry : billStatusAndIds.entrySet()) {
                String billStatus = billStatusAndIdEntry.getKey();
                Set<Long> list = billStatusAndIdEntry.getValue();
                // 已审核单据先弃审
                if ("C".equals(billStatus) && !list.isEmpty()) {
                    DynamicObject[] costAdjusts =
                            BusinessDataServiceHelper.load(list.toArray(), EntityMetadataCache.getDataEntityType("cal_costadjust_subentity"));
                    OperateOption op = OperateOption.create();
                    // The unaudit runs with unwriteoff and ishasright set to true as operation
                    // variables.
                    op.setVariableValue("unwriteoff", "true");
                    op.setVariableValue("ishasright", "true");
                    OperationResult result = OperationServiceHelper.executeOperate("unaudit", "cal_costadjust_subentity", costAdjusts, op);
                    // Each error or validation message of a failed unaudit is added to errorInfo,
                    // prefixed as a delete failure, and the messages are joined with no separator.
                    if (!result.isSuccess()) {
                        List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
                        if (errors != null && !errors.isEmpty()) {
                            for (IOperateInfo error : errors) {
                                OperateInfo operror = (OperateInfo) error;
                                String msg = String.format(ResManager.loadKDString("删单失败：%1$s", "ExceCostSummaryBillPlugin_18", "fi-cal-formplugin", new Object[0]), operror.getMessage());
                                errorInfo.append(msg);
                            }
                        }
                    }
                }
            }
            // 收集非已审核状态的单据id，待批量删除
            QFilter q = new QFilter("id", "in", ids).and("billstatus", "!=", "C");
            DataSet adjustInitialState = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costadjust_subentity",
                    "id", new QFilter[]{q}, null);
            for (Row row : adjustInitialState) {
                // The contains check keeps an id from being added twice even if the container
                // already holds it.
                if (!container.contains(row.getLong("id"))) {
                    container.add(row.getLong("id"));
                }
            }
            return errorInfo.toString();
        }else{
            return null;
        }
    }



}
