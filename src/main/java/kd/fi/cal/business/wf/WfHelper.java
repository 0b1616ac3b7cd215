/*
 * Filters and dispatches write-off records to the cost accounting check service.
 * removeNotSyncCalWfIds prunes, in place, master bills whose entity has no enabled
 * cal_calbillrule. invokeWfByBatch sends the write-off records of whatever master bills remain in
 * the given map, in batches of master bills, and logs any returned errors.
 */
package kd.fi.cal.business.wf;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 业务单据的核销记录同步到存货核算：筛去不需同步的核销记录，按批调用核销服务（CalCheckService）生成成本记录
 */
public class WfHelper {

    private static final Log log = LogFactory.getLog(WfHelper.class);

    /** 每批调用的主单数 */
    private static final int BATCH_BILLS = 100;

    /**
     * 移除主单不同步到存货核算（主单实体没有启用的核算单据规则）的核销记录
     *
     * @param mainBillEntityBillIds 主单实体 → 主单 id
     * @param mainBillIdWfIds       主单 id → 核销记录 id，原地移除
     */
    @SafeVarargs
    public final void removeNotSyncCalWfIds(Map<String, Set<Long>> mainBillEntityBillIds,
                                            Map<Long, Set<Long>>... mainBillIdWfIds) {
        QFilter filter = new QFilter("enable", "=", Boolean.TRUE);
        // One query collects every entity number that has an enabled rule.
        filter.and("sourcebill.number", "in", mainBillEntityBillIds.keySet());
        Set<String> syncEntities = new HashSet<>(16);
        for (DynamicObject rule : QueryServiceHelper.query("cal_calbillrule", "sourcebill.number", filter.toArray())) {
            syncEntities.add(rule.getString("sourcebill.number"));
        }
        for (Map.Entry<String, Set<Long>> entry : mainBillEntityBillIds.entrySet()) {
            // Removal is by master bill id, so every varargs map loses those keys and their
            // write-off id sets; maps that do not hold those ids are unaffected.
            if (!syncEntities.contains(entry.getKey())) {
                for (Map<Long, Set<Long>> billIdWfIds : mainBillIdWfIds) {
                    billIdWfIds.keySet().removeAll(entry.getValue());
                }
            }
        }
    }

    /**
     * 按批（每批 100 张主单）把核销记录以核销动作交给核销服务，失败信息记入日志
     */
    public void invokeWfByBatch(Map<Long, Set<Long>> mainBillIdWfIds, String actionValue, String verifyEntity) {
        // Lists.partition splits the master ids into consecutive groups of 100; for example, 250
        // bills give batches of 100, 100 and 50.
        for (List<Long> billIds : Lists.partition(new ArrayList<>(mainBillIdWfIds.keySet()), BATCH_BILLS)) {
            Set<Long> wfIds = new HashSet<>(16);
            // Write-off ids from every master bill in the batch go into one set, so an id shared
            // by two bills is loaded and sent once.
            for (Long billId : billIds) {
                wfIds.addAll(mainBillIdWfIds.get(billId));
            }
            DynamicObject[] verifyRecords = BusinessDataServiceHelper.load(wfIds.toArray(),
                    MetadataServiceHelper.getDataEntityType(verifyEntity));
            // The service's returned map is treated as error details; a non-empty result is only
            // logged, and later batches still run.
            Map<?, ?> result = DispatchServiceHelper.invokeBizService("fi", "cal", "CalCheckService", "doService",
                    actionValue, null, verifyRecords);
            if (result != null && !result.isEmpty()) {
                log.error(result.toString());
            }
        }
    }
}
