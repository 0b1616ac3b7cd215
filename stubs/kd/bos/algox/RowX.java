// Stand-in for the Kingdee Cosmic platform: a row of a DataSetX, its values by field index.
package kd.bos.algox;

public class RowX {
    private final Object[] values;

    public RowX(Object[] values) {
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public void set(int index, Object value) {
        values[index] = value;
    }

    public Object[] values() {
        return values;
    }
}
