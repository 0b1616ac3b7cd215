// Stand-in for the Kingdee Cosmic platform: the data-set engine's entry: data sets from inputs, cached data sets.
package kd.bos.algo;

public class Algo {
    private final String algoKey;

    private Algo(String algoKey) {
        this.algoKey = algoKey;
    }

    public static Algo create(String algoKey) {
        return new Algo(algoKey);
    }

    public static AlgoContext newContext() {
        return new AlgoContext();
    }

    /** Data sets are held in memory; there is nothing to release. */
    public static void closeAllDataSet() {
    }

    public static CachedDataSet getCacheDataSet(String cacheId) {
        return CachedDataSet.get(cacheId);
    }

    /** The rows of all inputs, under the first input's RowMeta. */
    public DataSet createDataSet(Input[] inputs) {
        if (inputs.length == 0) {
            throw new IllegalArgumentException(algoKey + "：没有输入");
        }
        DataSet ds = inputs[0].read();
        for (int i = 1; i < inputs.length; i++) {
            ds = ds.union(inputs[i].read());
        }
        return ds;
    }
}
