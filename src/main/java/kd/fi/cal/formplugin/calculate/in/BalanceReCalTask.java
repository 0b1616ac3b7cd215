/*
 * Rebuilds inventory balances for one cost account, from a chosen period onward, as a background
 * task. execute reads the JSON parameters and copies the material, owner, storage org and
 * warehouse filters into fields through init. doRecal then deletes the balance snapshots, balances
 * and balance logs in scope, and sets the end period to 999999 on the remaining balances that
 * reach the start period. It then replays calculated cost records and, after them, cost adjustment
 * bills, one period at a time, through BalanceCalculator. The filter builders read the fields set
 * by init, so init must run before doRecal.
 */
package kd.fi.cal.formplugin.calculate.in;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.cal.business.balance.BalanceCalculator;
import kd.fi.cal.common.helper.BalanceReCalParams;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.util.CommonUtils;

public class BalanceReCalTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(BalanceReCalTask.class);
    private static final String ALGOKEY = "kd.fi.cal.opplugin.balance.BalanceReCalOp";

    /**
     * 物料查询条件
     */
    private Set<Long> materialIdSet;
    /**
     * 货主查询条件
     */
    private Set<Long> filter_owner;
    /**
     * 库存组织过滤
     */
    private Set<Long> filter_storageOrg;
    /**
     * 仓库过滤查询条件
     */
    private Set<Long> filter_warehouse;

    private Map<Long, DynamicObject> periodMap = new HashMap<>(16);

    @Override
    public void execute(RequestContext ctx, Map<String, Object> paramMap) throws KDException {
        try {
            BalanceReCalParams param = (BalanceReCalParams) SerializationUtils.fromJsonString((String) paramMap.get("param"), BalanceReCalParams.class);

            // 获取成本账簿
            Set<Long> costAccCollIdSet = param.getCostAccColl();
            // Only one cost account is recalculated: the first id the set yields once copied into
            // a list. An empty set makes get(0) throw, and the catch below turns that into a
            // KDBizException.
            Long costAccCollId = new ArrayList<>(costAccCollIdSet).get(0);
            DynamicObject costAccount = BusinessDataServiceHelper.loadSingle(costAccCollId, "cal_bd_costaccount");
            // init must come before doRecal because getCostRecordFilter, getCostAdjustFilter and
            // getBalFilter read the fields it assigns.
            init(param);
            BalanceCalculator cal = new BalanceCalculator();
            doRecal(param, costAccount, false, cal);

        } catch (Throwable e) {
            // The catch also takes Errors. Only the localized message goes into the log and the
            // rethrown KDBizException; the original exception is not passed on as the cause.
            String error = e.getLocalizedMessage();
            logger.error("余额重算后台分任务出现异常", error);
            throw new KDBizException(error);
        }

    }

    /**
     * When costAccMul is true, the start period comes from periodMap keyed by the cost account id.
     * Otherwise it is loaded from param.getPeriod(); execute always passes false.
     */
    private void doRecal(BalanceReCalParams param, DynamicObject costAccount, boolean costAccMul, BalanceCalculator cal) {
        DynamicObject filter_period;
        if (costAccMul) {
            filter_period = periodMap.get(costAccount.getLong("id"));
        } else {
            filter_period = BusinessDataServiceHelper.loadSingle(param.getPeriod(), "bd_period");
        }
        // Folds year and period number into one sortable integer, year*100+period. For example,
        // periodyear 10 with periodnumber 12 gives 1012, which sorts below periodyear 11 with
        // periodnumber 1, giving 1101. Balances are compared against this number, while cost
        // records and adjustments are compared by period id.
        int filter_periodNumber = (filter_period.getInt("periodyear") * 100) + filter_period.getInt("periodnumber");


        Set<Long> costRecordEntrySet = new HashSet<>(4096);
        Set<Long> costRecordIdSet = new HashSet<>(4096);
        // 获取要重算的核算单据
        DataSet costRecordDataSet = QueryServiceHelper.queryDataSet(ALGOKEY, "cal_costrecord",
                "id,entry.id,period", getCostRecordFilter(filter_period, costAccount).toArray(), null);
        // This iterates a copy, so costRecordDataSet can still be read later for the per-period
        // grouping and filtering.
        for (Row row : costRecordDataSet.copy()) {
            costRecordEntrySet.add(row.getLong("entry.id"));
            costRecordIdSet.add(row.getLong("id"));
        }
        /**
         * 获取核算单下结果明细分录的附属单据主键
         */
        Set<Long> detailIdSet = new HashSet<>(4096);

        /**
         * 缩小t_cal_calcostrecord_detail表范围
         */
        try(final ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord",
                new ShardingHintContext.ShardingHintCondition("fid", FilterType.in_range, costRecordIdSet))){
            // While this context is set, reads of t_cal_calcostrecord are limited to the collected
            // record ids (fid). Closing it through try-with-resources ends the limit before the
            // deletes that follow.
            ctx.set();
            DataSet costRecordElementDetail = QueryServiceHelper.queryDataSet(ALGOKEY,
                    "cal_costrecord_detail", "id", new QFilter("entryid", "in", costRecordEntrySet).toArray(), null);
            while (costRecordElementDetail.hasNext()) {
                detailIdSet.add(costRecordElementDetail.next().getLong("id"));
            }
        }
        // Drops any null id picked up from the detail rows before the set is used as an "in"
        // filter value.
        detailIdSet.remove(null);

        // 批量删除余额附属单据
        DeleteServiceHelper.delete("cal_balance_snapshoot", new QFilter("mainid", "in", detailIdSet).toArray());

        // 当重算时，先删除余额表、余额日志、从期初余额表中找出下期末期间为>=该核算期间，更新末期间为999999
        Set<Long> balSet = new HashSet<>(4096);
        // These are balances for the account whose period number is at or after the start period.
        // They are deleted below together with their log rows, keyed by the same ids.
        DataSet balDataSet = QueryServiceHelper.queryDataSet(ALGOKEY, "cal_balance", "id", getBalFilter(false, filter_periodNumber, costAccount).toArray(), null);
        for (Row row : balDataSet) {
            balSet.add(row.getLong("id"));
        }
        // 删除余额数据
        DeleteServiceHelper.delete("cal_balance", new QFilter("id", "in", balSet).toArray());
        // 删除余额日志
        DeleteServiceHelper.delete("cal_balance_detail", new QFilter("balid", "in", balSet).toArray());

        // 更新
        List<Object[]> endPeriodUpdateObjList = new ArrayList<>(4096);
        // This runs after the deletion, so it only reaches balances that started before the start
        // period but whose end period reaches it. Setting their end period to 999999 keeps them
        // open for the replay.
        DataSet previousBalDataSet = QueryServiceHelper.queryDataSet(ALGOKEY, "cal_balance", "id", getBalFilter(true, filter_periodNumber, costAccount).toArray(), null);
        for (Row row : previousBalDataSet) {
            endPeriodUpdateObjList.add(new Object[]{row.getLong("id")});
        }
        // Skips the batch update when no earlier balance matched.
        if (!endPeriodUpdateObjList.isEmpty()) {
            String endPeriodUpdateSql = "update t_cal_balance set fendperiod = 999999 where fid = ?";
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), endPeriodUpdateSql, endPeriodUpdateObjList);
        }

        // Gives the distinct period ids in ascending order, so cost records are replayed one
        // period at a time, lowest id first.
        DataSet copyCostRecordDataSet = costRecordDataSet.copy().groupBy(new String[]{"period"}).finish().orderBy(new String[]{"period asc"});
        for (Row row : copyCostRecordDataSet) {
            long periodid = row.getLong("period");
            DataSet recordDataSet = costRecordDataSet.copy().filter("period = " + periodid);
            List<Set<Long>> list = new ArrayList<>(32);
            List<Set<Long>> idlist = new ArrayList<>(32);
            int i = 0;
            // Each period's rows are split into chunks of at most 50000 entry rows. For example,
            // 120000 rows make three calls, with 50000, 50000 and 20000 entries. A header id can
            // appear in more than one chunk when its entries straddle a boundary.
            int max = 50000;
            Set<Long> set = new HashSet<>(1024);
            Set<Long> idset = new HashSet<>(1024);
            list.add(set);
            idlist.add(idset);
            for (Row row1 : recordDataSet) {
                if (i >= max) {
                    i = 0;
                    set = new HashSet<>(1024);
                    idset = new HashSet<>(1024);
                    list.add(set);
                    idlist.add(idset);
                }
                set.add(row1.getLong("entry.id"));
                idset.add(row1.getLong("id"));
                i++;
            }
            if (list.isEmpty()) {
                continue;
            }
            for (int j = 0; j < list.size(); j++) {
                cal.updateBalance4CostRecordReCal(list.get(j), idlist.get(j));
            }
        }

        // 获取要重算的调整单
        DataSet costAdjustDataSet = QueryServiceHelper.queryDataSet(ALGOKEY, "cal_costadjustbill",
                "entryentity.id,period", getCostAdjustFilter(filter_period, costAccount).toArray(), null);

        // 调整单重算更新余额
        DataSet copyCostAdjustDataSet = costAdjustDataSet.copy().groupBy(new String[]{"period"}).finish().orderBy(new String[]{"period asc"});
        // One set is reused for every period and cleared after each call, so each
        // updateBalance4CostAdjustReCal call gets only that period's adjustment entry ids.
        Set<Long> set = new HashSet<>(1024);
        for (Row row : copyCostAdjustDataSet) {
            long periodid = row.getLong("period");
            DataSet adjustDataSet = costAdjustDataSet.copy().filter("period = " + periodid);
            for (Row row1 : adjustDataSet) {
                set.add(row1.getLong("entryentity.id"));
            }
            cal.updateBalance4CostAdjustReCal(set.toArray());
            set.clear();
        }
        Algo.closeAllDataSet();
    }

    private void init(BalanceReCalParams param) {
        filter_owner = param.getOwner();
        filter_storageOrg = param.getStorageOrg();
        filter_warehouse = param.getWarehouse();
        materialIdSet = param.getMaterialIdSet();
    }

    /**
     * 获取成本核算单过滤条件
     */
    private QFilter getCostRecordFilter(DynamicObject filter_period, DynamicObject costAccount) {
        // Takes only calculated (status C) cost records of this account from the start period id
        // onward. It excludes split-created bills, initial bills and business types set not to
        // update balances. Each optional filter is added only when its set is non-null and
        // non-empty; otherwise that dimension is not restricted.
        QFilter q = new QFilter("costaccount", "=", costAccount.getPkValue());
        q.and("period", ">=", filter_period.getPkValue());
        q.and("issplitcreate", "=", '0');
        q.and("isinitbill", "=", '0');

        if (materialIdSet != null && !materialIdSet.isEmpty()) {
            q.and("entry.material.id", "in", materialIdSet);
        }

        if (filter_owner != null && !filter_owner.isEmpty()) {
            q.and("entry.owner", "in", filter_owner);
        }

        if (filter_storageOrg != null && !filter_storageOrg.isEmpty()) {
            q.and("storageorgunit", "in", filter_storageOrg);
        }

        if (filter_warehouse != null && !filter_warehouse.isEmpty()) {
            q.and("entry.warehouse", "in", filter_warehouse);
        }

        // 不包括不更新余额的业务类型
        q.and("biztype", "not in", CommonSettingHelper.getNotUpdBalBizType());

        //C已计算
        QFilter billStatusf = new QFilter("billstatus", "=", "C");
        q.and(billStatusf);
        return q;
    }

    /**
     * 获取调整单过滤条件
     */
    private QFilter getCostAdjustFilter(DynamicObject filter_period, DynamicObject costAccount) {
        // Same scope rules as the cost record filter, except that material, owner, storage org and
        // warehouse are matched on the entryentity rows. The split, init-bill and business type
        // exclusions are not applied here.
        QFilter q = new QFilter("costaccount", "=", costAccount.getPkValue());
        q.and("period", ">=", filter_period.getPkValue());
        q.and("billstatus", "=", "C");

        if (materialIdSet != null && !materialIdSet.isEmpty()) {
            q.and("entryentity.material.id", "in", materialIdSet);
        }


        if (filter_owner != null && !filter_owner.isEmpty()) {
            q.and("entryentity.owner", "in", filter_owner);
        }

        if (filter_storageOrg != null && !filter_storageOrg.isEmpty()) {
            q.and("entryentity.storageorgunit", "in", filter_storageOrg);
        }


        if (filter_warehouse != null && !filter_warehouse.isEmpty()) {
            q.and("entryentity.warehouse", "in", filter_warehouse);
        }

        return q;
    }

    /**
     * 获取余额表过滤条件，按结束期间或期间过滤
     */
    private QFilter getBalFilter(boolean filterEndPeriod, int filter_periodNumber, DynamicObject costAccount) {
        // When filterEndPeriod is true, this matches balances whose endperiod reaches the start.
        // When it is false, it matches balances whose period is at or after the start. Both
        // compare against the year*100+period integer.
        QFilter q = new QFilter("costaccount", "=", costAccount.getPkValue());
        if (filterEndPeriod)
            q.and("endperiod", ">=", filter_periodNumber);
        else
            q.and("period", ">=", filter_periodNumber);

        if (materialIdSet != null && !materialIdSet.isEmpty()) {
            q.and("material.id", "in", materialIdSet);
        }

        if (filter_owner != null && !filter_owner.isEmpty()) {
            q.and("owner", "in", filter_owner);
        }

        if (filter_storageOrg != null && !filter_storageOrg.isEmpty()) {
            q.and("storageorgunit", "in", filter_storageOrg);
        }

        if (filter_warehouse != null && !filter_warehouse.isEmpty()) {
            q.and("warehouse", "in", filter_warehouse);
        }
        return q;
    }
}
