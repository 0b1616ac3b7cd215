// Stand-in for the Kingdee Cosmic platform: takes the rows a DataSetX function makes.
package kd.bos.algox;

public interface Collector {
    void collect(RowX row);
}
