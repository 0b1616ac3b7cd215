// Stand-in for the Kingdee Cosmic platform: a row test for DataSetX.filter; rows it passes are kept.
package kd.bos.algox;

public abstract class FilterFunction {
    public abstract boolean test(RowX row);
}
