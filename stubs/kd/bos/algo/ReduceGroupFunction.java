// Stand-in for the Kingdee Cosmic platform: makes rows of the result RowMeta from the rows of one group
// (GroupbyDataSet.reduceGroup).
package kd.bos.algo;

import java.util.Iterator;

public abstract class ReduceGroupFunction {
    public abstract Iterator<Object[]> reduce(Iterator<Row> rows);

    public abstract RowMeta getResultRowMeta();
}
