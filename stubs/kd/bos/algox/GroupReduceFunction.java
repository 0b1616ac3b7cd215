// Stand-in for the Kingdee Cosmic platform: makes rows of the result RowMeta from the rows of one group
// (GroupbyDataSetX.reduceGroup).
package kd.bos.algox;

import kd.bos.algo.RowMeta;

public abstract class GroupReduceFunction {
    public abstract void reduce(Iterable<RowX> rows, Collector collector);

    public abstract RowMeta getResultRowMeta();
}
