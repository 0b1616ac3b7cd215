// Stand-in for the Kingdee Cosmic platform: an input of the rows of a data set.
package kd.bos.algo.input;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;

public class DataSetInput implements Input {
    private final DataSet dataSet;

    public DataSetInput(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    @Override
    public DataSet read() {
        return dataSet;
    }
}
