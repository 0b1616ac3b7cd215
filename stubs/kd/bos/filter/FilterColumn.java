// Stand-in for the Kingdee Cosmic platform: a column of a list's filter container, with its default values and, for
// a combo field, its items.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.ComboItem;

public class FilterColumn {
    private final String fieldName;
    private final List<Object> defaultValues = new ArrayList<>();
    private final List<ComboItem> comboItems = new ArrayList<>();

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setDefaultValue(String value) {
        defaultValues.clear();
        if (value != null) {
            defaultValues.add(value);
        }
    }

    public void setDefaultValues(List<Object> values) {
        defaultValues.clear();
        if (values != null) {
            defaultValues.addAll(values);
        }
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }
}
