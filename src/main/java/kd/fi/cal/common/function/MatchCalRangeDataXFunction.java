/*
 * Fills in a range id on each balance row as a flat-map step. The constructor loads the cost
 * account's audited, enabled ranges once, groups their entry rows by range and moves ranges
 * without entries to the end of the insertion order. flatMap walks the ranges in that order and
 * writes the id of the first range that matches. Either way, the row is emitted exactly once.
 */
package kd.fi.cal.common.function;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.FlatMapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 给余额行匹配成本账簿的核算范围（已审核、可用的 cal_bd_calrange）：行在划分依据各字段上的值与范围某分录相同
 * 即属于该范围；没有分录的范围覆盖其余全部行。匹配到时填入核算范围字段，行的其他值不变
 */
public class MatchCalRangeDataXFunction extends FlatMapFunction {

    private static final String[] ENTRY_FIELDS = {"calorg", "owner", "location", "storageorgunit", "warehouse"};
    private final RowMeta rowMeta;
    private final int rangeIndex;
    /** 核算范围 id → 划分依据字段、分录（各分录的划分依据字段值），没有分录的范围排在后面 */
    private final Map<Long, String[]> rangeDivides = new LinkedHashMap<>(16);
    private final Map<Long, List<DynamicObject>> rangeEntries = new LinkedHashMap<>(16);

    /**
     * @param rowMeta 余额行
     * @param costAccountId 成本账簿
     * @param fields 核算范围、核算维度、物料分类长编码、物料字段名（核算范围写入第一个字段）
     */
    public MatchCalRangeDataXFunction(RowMeta rowMeta, Long costAccountId, String[] fields) {
        this.rowMeta = rowMeta;
        // The range id is written into the column named by fields[0], so rowMeta must contain that
        // column.
        this.rangeIndex = rowMeta.getFieldIndex(fields[0]);
        QFilter filter = new QFilter("costaccount", "=", costAccountId).and("status", "=", "C").and("enable", "=", true);
        StringBuilder select = new StringBuilder("id,dividebasis.dividebasis,entry.id");
        for (String field : ENTRY_FIELDS) {
            select.append(",entry.").append(field);
        }
        List<DynamicObject> emptyRanges = new ArrayList<>(4);
        // The query returns one row per range entry, so a range id can repeat. An entry id of 0
        // marks a range that has no entries.
        for (DynamicObject range : QueryServiceHelper.query("cal_bd_calrange", select.toString(), filter.toArray())) {
            long id = range.getLong("id");
            rangeDivides.put(id, range.getString("dividebasis.dividebasis").split(","));
            List<DynamicObject> entries = rangeEntries.computeIfAbsent(id, k -> new ArrayList<>(4));
            if (range.getLong("entry.id") != 0L) {
                entries.add(range);
            } else {
                emptyRanges.add(range);
            }
        }
        for (DynamicObject range : emptyRanges) {
            long id = range.getLong("id");
            // Removing and re-putting each range without entries moves it behind every range with
            // entries in LinkedHashMap order. This keeps a catch-all range from winning over a
            // specific match in flatMap.
            rangeDivides.put(id, rangeDivides.remove(id));
            rangeEntries.put(id, rangeEntries.remove(id));
        }
    }

    @Override
    public void flatMap(RowX row, Collector collector) {
        for (Map.Entry<Long, List<DynamicObject>> range : rangeEntries.entrySet()) {
            // An empty entry list is a catch-all range that matches any row reaching it. A row
            // matching no range keeps its existing range value.
            if (range.getValue().isEmpty() || range.getValue().stream().anyMatch(e -> matches(row, e, rangeDivides.get(range.getKey())))) {
                row.set(rangeIndex, range.getKey());
                break;
            }
        }
        collector.collect(row);
    }

    private boolean matches(RowX row, DynamicObject entry, String[] divides) {
        for (String field : divides) {
            // A division field is compared only if it appears both in ENTRY_FIELDS and in the row
            // meta; other fields never make a match fail.
            if (Arrays.asList(ENTRY_FIELDS).contains(field) && Arrays.asList(rowMeta.getFieldNames()).contains(field)) {
                Object value = row.get(rowMeta.getFieldIndex(field));
                // A null row value compares as 0, so it matches only entries whose field reads as
                // 0.
                if (!Objects.equals(value == null ? 0L : ((Number) value).longValue(), entry.getLong("entry." + field))) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
