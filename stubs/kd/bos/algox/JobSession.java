// Stand-in for the Kingdee Cosmic platform: a job of DataSetX steps. The stand-in runs each step at once in this
// JVM; outputs are kept by id until read back.
package kd.bos.algox;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Input;

public class JobSession {
    private final String name;
    private final Map<String, DataSet> outputs = new ConcurrentHashMap<>();

    JobSession(String name) {
        this.name = name;
    }

    public DataSetX fromInput(Input... inputs) {
        return new DataSetX(this, Algo.create(name).createDataSet(inputs));
    }

    void output(String id, DataSet result) {
        outputs.put(id, result);
    }

    /** The steps ran when they were made; nothing is left to wait for. */
    public void commit(long timeout, TimeUnit unit) {
    }

    public DataSet readDataSet(String outputId) {
        DataSet ds = outputs.get(outputId);
        if (ds == null) {
            throw new IllegalArgumentException(name + "：没有输出" + outputId);
        }
        return ds.copy();
    }
}
