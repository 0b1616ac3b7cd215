// Stand-in for the Kingdee Cosmic platform: the fields of a data set's rows; names are found ignoring case.
package kd.bos.algo;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class RowMeta implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Field[] fields;
    private final Map<String, Integer> index = new HashMap<>();

    public RowMeta(Field[] fields) {
        this.fields = fields;
        for (int i = fields.length - 1; i >= 0; i--) {
            index.put(fields[i].getName().toLowerCase(), i);
        }
    }

    public Field[] getFields() {
        return fields;
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    public int getFieldCount() {
        return fields.length;
    }

    public Field getField(int i) {
        return fields[i];
    }

    public Field getField(String name) {
        return fields[getFieldIndex(name)];
    }

    public int getFieldIndex(String name) {
        int i = indexOf(name);
        if (i < 0) {
            throw new IllegalArgumentException("数据集没有字段" + name + "，字段：" + Arrays.toString(getFieldNames()));
        }
        return i;
    }

    /** The index of the field, or -1. */
    int indexOf(String name) {
        Integer i = name == null ? null : index.get(name.toLowerCase());
        return i == null ? -1 : i;
    }

    @Override
    public String toString() {
        return Arrays.toString(fields);
    }
}
