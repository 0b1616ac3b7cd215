// Stand-in for the Kingdee Cosmic platform: makes any number of rows of the result RowMeta from each row
// (DataSetX.flatMap).
package kd.bos.algox;

import kd.bos.algo.RowMeta;

public abstract class FlatMapFunction {
    public abstract void flatMap(RowX row, Collector collector);

    public abstract RowMeta getResultRowMeta();
}
