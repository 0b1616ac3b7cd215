// Stand-in for the Kingdee Cosmic platform: a source of rows for Algo.createDataSet (ORM, SQL, a data set).
package kd.bos.algo;

public interface Input {
    /** The rows of this input. */
    DataSet read();
}
