/*
 * Passes each row through unchanged and appends caldimensionvalue: the values of the fields listed
 * for the row's caldimension id, each followed by a comma. For example, a map entry 5 →
 * "material,lot" and a row with material 9 and lot "L1" give "9,L1,". A null dimension id is
 * looked up as 0L. An unknown id, or listed fields missing from the input schema, add nothing,
 * which can leave "". Rows are emitted one for one; nothing is aggregated here.
 */
package kd.fi.cal.formplugin.summary;

import java.util.Arrays;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

/**
 * 期末余额异常汇总：按划分依据分组后，给每行补上核算维度值 caldimensionvalue（行的核算维度 caldimension
 * 所列字段的值，逗号连接），再按它分组即得核算维度下的汇总
 */
public class ExceCostSummaryReduceFunction extends GroupReduceFunction {

    private final RowMeta rowMeta;
    private final RowMeta resultMeta;
    private final Map<Long, String> calDimension;

    /**
     * @param rowMeta 输入行
     * @param calDimension 核算维度 id → 维度字段（逗号分隔），0 → ""
     */
    public ExceCostSummaryReduceFunction(RowMeta rowMeta, Map<Long, String> calDimension) {
        this.rowMeta = rowMeta;
        this.calDimension = calDimension;
        Field[] fields = Arrays.copyOf(rowMeta.getFields(), rowMeta.getFieldCount() + 1);
        fields[fields.length - 1] = new Field("caldimensionvalue", DataType.StringType);
        this.resultMeta = new RowMeta(fields);
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        int dimIndex = rowMeta.getFieldIndex("caldimension");
        for (RowX row : rows) {
            Object dimId = row.get(dimIndex);
            // Converting through Number lets an Integer or Long id match the map's Long keys.
            String dims = calDimension.get(dimId == null ? 0L : ((Number) dimId).longValue());
            StringBuilder value = new StringBuilder();
            for (String field : dims == null ? new String[0] : dims.split(",")) {
                // Empty tokens from stray commas are skipped, and fields not in the input schema
                // are ignored instead of failing. A null field value is appended as the text
                // "null" by StringBuilder.
                if (!field.isEmpty() && Arrays.asList(rowMeta.getFieldNames()).contains(field)) {
                    value.append(row.get(rowMeta.getFieldIndex(field))).append(',');
                }
            }
            Object[] values = Arrays.copyOf(row.values(), resultMeta.getFieldCount());
            values[values.length - 1] = value.toString();
            collector.collect(new RowX(values));
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultMeta;
    }
}
