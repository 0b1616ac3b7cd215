/*
 * Narrows a cost-record detail DataSet to the rows whose cost record lies in a given accounting
 * period. It gathers the ids, asks cal_costrecord which of them are in that period, and filters
 * the DataSet by that id set.
 */
package kd.fi.cal.business.process.impl;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 入库核算数据的期间校验：按页面所在的会计期间（yyyymm）筛选成本记录明细
 */
public class EstimateAdjustInPurValidator {

    /**
     * 只保留会计期间为 yearMonth 的成本记录的明细行（行上 id 为成本记录 id）
     */
    public DataSet filterQueryData(DataSet detail, int yearMonth) {
        Set<Long> ids = new HashSet<>(16);
        // Iterating a copy leaves the original DataSet unconsumed, so it can still be filtered at
        // the end.
        for (Row row : detail.copy()) {
            ids.add(row.getLong("id"));
        }
        QFilter filter = new QFilter("id", "in", ids);
        // yearMonth is split into year and period number; for example, 202403 gives year 2024 and
        // period 3.
        filter.and("period.periodyear", "=", yearMonth / 100);
        filter.and("period.periodnumber", "=", yearMonth % 100);
        Set<Long> inPeriod = new HashSet<>(16);
        for (DynamicObject record : QueryServiceHelper.query("cal_costrecord", "id", filter.toArray())) {
            inPeriod.add(record.getLong("id"));
        }
        return detail.filter(new FilterFunction() {
            @Override
            public boolean test(Row row) {
                return inPeriod.contains(row.getLong("id"));
            }
        });
    }
}
