// Stand-in for the Kingdee Cosmic platform: makes one row of the result RowMeta from each row (DataSet.map).
package kd.bos.algo;

public abstract class MapFunction {
    public abstract Object[] map(Row row);

    public abstract RowMeta getResultRowMeta();
}
