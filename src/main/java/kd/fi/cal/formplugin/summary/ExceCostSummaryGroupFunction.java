/*
 * Collapses each group of balance rows into one output row with an extra string column,
 * balanceids_tag. The first row's values are copied; each later row adds its BigDecimal fields in,
 * while other fields keep the first row's value. The tag lists every id with a leading comma each:
 * ids 11 and 12 give ",11,12".
 */
package kd.fi.cal.formplugin.summary;

import java.math.BigDecimal;
import java.util.Arrays;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

/**
 * 期末余额异常汇总：一组余额行汇成一行，数量、金额、差额相加，其余取首行的值，
 * balanceids_tag 为组内余额 id（以逗号开头、逗号分隔）
 */
public class ExceCostSummaryGroupFunction extends GroupReduceFunction {

    private final RowMeta rowMeta;
    private final RowMeta resultMeta;

    public ExceCostSummaryGroupFunction(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
        // The result schema is the input schema plus one trailing column, so input field positions
        // stay valid in the output.
        Field[] fields = Arrays.copyOf(rowMeta.getFields(), rowMeta.getFieldCount() + 1);
        fields[fields.length - 1] = new Field("balanceids_tag", DataType.StringType);
        this.resultMeta = new RowMeta(fields);
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        int idIndex = rowMeta.getFieldIndex("id");
        Object[] sum = null;
        StringBuilder ids = new StringBuilder();
        for (RowX row : rows) {
            if (sum == null) {
                // copyOf pads the extra trailing slot with null; it is filled with the id list
                // after the loop.
                sum = Arrays.copyOf(row.values(), resultMeta.getFieldCount());
            } else {
                for (int i = 0; i < rowMeta.getFieldCount(); i++) {
                    if (rowMeta.getField(i).getDataType() == DataType.BigDecimalType && row.get(i) != null) {
                        // Null addends are skipped, and a null running sum takes the addend as is,
                        // so a field that is null in every row stays null.
                        sum[i] = sum[i] == null ? row.get(i) : ((BigDecimal) sum[i]).add((BigDecimal) row.get(i));
                    }
                }
            }
            ids.append(',').append(row.get(idIndex));
        }
        // An empty group emits no row.
        if (sum != null) {
            sum[sum.length - 1] = ids.toString();
            collector.collect(new RowX(sum));
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultMeta;
    }
}
