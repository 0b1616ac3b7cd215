// Stand-in for the Kingdee Cosmic platform: a row test for DataSet.filter; rows it passes are kept.
package kd.bos.algo;

public abstract class FilterFunction {
    public abstract boolean test(Row row);
}
