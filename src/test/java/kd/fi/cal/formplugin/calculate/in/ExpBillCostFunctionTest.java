/*
 * Tests two row functions over kd.bos algo DataSets, built directly from in-memory rows. The
 * filter function drops expense-bill rows that come from a write-off or are marked present. The
 * row-to-column reducer turns each group's cost sub-element rows into one row with a column pair
 * per sub-element. "text" renders each row as a list string for comparison.
 */
package kd.fi.cal.formplugin.calculate.in;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import org.junit.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class ExpBillCostFunctionTest {

    /**
     * Reads every field by index in row-meta order, so the expected strings follow the field order
     * given to RowMeta.
     */
    private static List<String> text(DataSet ds) {
        List<String> rows = new ArrayList<>();
        for (Row row : ds) {
            List<Object> values = new ArrayList<>();
            for (int i = 0; i < ds.getRowMeta().getFieldCount(); i++) {
                values.add(row.get(i));
            }
            rows.add(values.toString());
        }
        return rows;
    }

    @Test
    public void writeOffDerivedAndPresentRowsOfExpenseBillsAreDropped() {
        RowMeta meta = new RowMeta(new Field[]{new Field("id", DataType.LongType),
            new Field("wfbizbillentryid", DataType.LongType), new Field("entry.ancestorentryid", DataType.LongType),
            new Field("entry.ispresent", DataType.BooleanType)});
        DataSet ds = new DataSet(meta, Arrays.asList(new Object[]{1L, 11L, 21L, false}, new Object[]{2L, 12L, null, true},
            new Object[]{3L, 13L, null, false}, new Object[]{4L, null, 24L, true}));
        // Rows 1 (ancestor 21) and 2 (present) have a wfbizbillentryid and are dropped. Row 3 has
        // neither flag set. Row 4 is kept although present, because its wfbizbillentryid is null.
        assertEquals(Arrays.asList("[3, 13, null, false]", "[4, null, 24, true]"),
            text(ds.filter(new ExpBillCostFilterFunction())));
    }

    @Test
    public void subElementRowsOfAGroupBecomeColumns() {
        RowMeta meta = new RowMeta(new Field[]{new Field("entryid", DataType.LongType),
            new Field("costsubelement", DataType.StringType), new Field("sub_actualcost", DataType.BigDecimalType),
            new Field("sub_unitactualcost", DataType.BigDecimalType)});
        DataSet ds = new DataSet(meta, Arrays.asList(new Object[]{1L, "CL01", new BigDecimal("10"), new BigDecimal("2")},
            new Object[]{1L, "FY01", new BigDecimal("5"), new BigDecimal("1")}, new Object[]{2L, "FY01", new BigDecimal("3"),
            new BigDecimal("3")}));
        // Column order follows the LinkedHashSet order, CL01 then FY01, each giving an actual cost
        // and a unit actual cost column.
        DataSet pivot = ds.groupBy(new String[]{"entryid"}).reduceGroup(new ExpBillCostRowToColFunction(meta,
            new LinkedHashSet<>(Arrays.asList("CL01", "FY01"))));
        // Entry 1 gets CL01 10/2 and FY01 5/1. Entry 2 has no CL01 row, so those two columns are
        // filled with 0.
        assertEquals(Arrays.asList("[1, 10, 2, 5, 1]", "[2, 0, 0, 3, 3]"), text(pivot.orderBy(new String[]{"entryid"})));
    }
}
