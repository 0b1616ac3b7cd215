/*
 * Filters period-end balance rows, keeping a row when its period-end quantity or actual cost is
 * non-zero, or when exportflag equals "C". Field indexes are resolved once from the RowMeta in the
 * constructor, so test reads each row by position.
 */
package kd.fi.cal.formplugin.summary;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.FilterFunction;
import kd.bos.algox.RowX;

/**
 * 期末余额异常汇总：保留期末数量或期末金额不为 0、或已出单未核算（exportflag = C）的余额行
 */
public class ExceCostSummaryFilterFunction extends FilterFunction {

    private final int qtyIndex;
    private final int costIndex;
    private final int flagIndex;

    public ExceCostSummaryFilterFunction(RowMeta rowMeta) {
        this.qtyIndex = rowMeta.getFieldIndex("periodendqty");
        this.costIndex = rowMeta.getFieldIndex("periodendactualcost");
        this.flagIndex = rowMeta.getFieldIndex("exportflag");
    }

    @Override
    public boolean test(RowX row) {
        return notZero(row.get(qtyIndex)) || notZero(row.get(costIndex)) || "C".equals(row.get(flagIndex));
    }

    private static boolean notZero(Object value) {
        // Null counts as zero, and signum ignores scale, so 0.00 is treated as zero as well.
        return value != null && ((BigDecimal) value).signum() != 0;
    }
}
