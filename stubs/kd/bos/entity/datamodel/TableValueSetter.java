// Stand-in for the Kingdee Cosmic platform: the values of entry rows to create in one go (fields and rows).
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        this.fields.addAll(Arrays.asList(fields));
    }

    /** Adds a field with its values of the rows so far (a missing value is null). */
    public void addField(String field, Object... values) {
        fields.add(field);
        for (int i = 0; i < rows.size(); i++) {
            Object[] row = Arrays.copyOf(rows.get(i), fields.size());
            row[fields.size() - 1] = i < values.length ? values[i] : null;
            rows.set(i, row);
        }
    }

    public void addRow(Object... values) {
        rows.add(Arrays.copyOf(values, fields.size()));
    }

    public List<String> getFields() {
        return fields;
    }

    public int getCount() {
        return rows.size();
    }

    /** The value of a field at a row; null for a field not added. */
    public Object get(String field, int row) {
        int i = fields.indexOf(field);
        return i < 0 ? null : rows.get(row)[i];
    }

    public void set(String field, Object value, int row) {
        rows.get(row)[fields.indexOf(field)] = value;
    }
}
