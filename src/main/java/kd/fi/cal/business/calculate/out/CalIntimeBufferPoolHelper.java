/*
 * Returns those of the given bill ids that still exist in the entity, found by querying their ids;
 * an empty input returns an empty set without a query.
 */
package kd.fi.cal.business.calculate.out;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 实时核算缓冲池（核算中间库）中的单据
 */
public class CalIntimeBufferPoolHelper {

    /**
     * 把待删除的单据移出缓冲池：缓冲池（CalInTimeBufferPoolManager）只存待核算的物料，单据本身不在池中，
     * 因此实体中仍存在的单据都可删除
     *
     * @param entityNumber 单据实体
     * @param billIds 单据 id
     * @return 可删除的单据 id
     */
    public static Set<Long> removeBufferPoolRevBill(String entityNumber, List<Long> billIds) {
        Set<Long> ids = new HashSet<>(16);
        // Returning early skips the query when there are no ids to look up.
        if (billIds.isEmpty()) {
            return ids;
        }
        QueryServiceHelper.query(entityNumber, "id", new QFilter("id", "in", billIds).toArray())
                .forEach(row -> ids.add(row.getLong("id")));
        return ids;
    }
}
