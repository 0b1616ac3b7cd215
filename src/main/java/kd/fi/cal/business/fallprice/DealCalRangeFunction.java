/*
 * Row mapper for an algo data set. map copies each row's values, then nulls the divide basis
 * fields for rows whose calrange is in emptyEntryRangeIds. When calDimensionStrKey is set, it also
 * nulls the calculation dimension fields not listed in that row's own dimension string. The
 * setters must be called before the function is applied, and the output keeps the input row meta.
 */
package kd.fi.cal.business.fallprice;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * 按核算范围汇总前整理明细行：没有分录的核算范围（覆盖全部）下，划分依据不再区分行，清空划分依据字段；
 * 核算维度只保留行自身核算维度（calDimensionStrKey 字段）中的字段；用户指定的汇总字段（exclusion）不清空
 */
public class DealCalRangeFunction extends MapFunction {

    private final Set<Long> emptyEntryRangeIds;
    private final String[] divFields;
    private final String[] calDimFields;
    private final RowMeta rowMeta;
    private Set<String> exclusion = new HashSet<>(4);
    private Boolean bakDivDimField = Boolean.FALSE;
    private String calDimensionStrKey;

    public DealCalRangeFunction(Set<Long> emptyEntryRangeIds, String divStr, String calDimensionStr, RowMeta rowMeta) {
        this.emptyEntryRangeIds = emptyEntryRangeIds;
        this.divFields = split(divStr);
        this.calDimFields = split(calDimensionStr);
        this.rowMeta = rowMeta;
    }

    public void setExclusion(Set<String> exclusion) {
        this.exclusion = exclusion;
    }

    /**
     * 是否保留划分依据、核算维度的原值（为 true 时不清空）
     */
    public void setBakDivDimField(Boolean bakDivDimField) {
        this.bakDivDimField = bakDivDimField;
    }

    public void setCalDimensionStrKey(String calDimensionStrKey) {
        this.calDimensionStrKey = calDimensionStrKey;
    }

    @Override
    public Object[] map(Row row) {
        Object[] values = new Object[rowMeta.getFieldCount()];
        for (int i = 0; i < values.length; i++) {
            values[i] = row.get(i);
        }
        if (Boolean.TRUE.equals(bakDivDimField)) {
            return values;
        }
        Long calRange = row.getLong("calrange");
        if (calRange != null && emptyEntryRangeIds.contains(calRange)) {
            clear(values, divFields);
        }
        if (calDimensionStrKey != null) {
            // Example: calDimFields a,b,c with a row dimension string ",a,c," clears only b.
            Set<String> rowDims = new HashSet<>(Arrays.asList(split(row.getString(calDimensionStrKey))));
            for (String field : calDimFields) {
                if (!rowDims.contains(field)) {
                    clear(values, new String[]{field});
                }
            }
        }
        return values;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    private void clear(Object[] values, String[] fields) {
        for (String field : fields) {
            // A field is cleared only if the row meta has it and it is not in exclusion, so names
            // missing from the data set are ignored.
            if (Arrays.asList(rowMeta.getFieldNames()).contains(field) && !exclusion.contains(field)) {
                values[rowMeta.getFieldIndex(field)] = null;
            }
        }
    }

    private static String[] split(String str) {
        // Leading and trailing commas are stripped before splitting, so ",a,b," gives a and b;
        // null or blank gives an empty array.
        return str == null || str.trim().isEmpty() ? new String[0] : str.replaceAll("^,+|,+$", "").split(",");
    }
}
