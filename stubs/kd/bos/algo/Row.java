// Stand-in for the Kingdee Cosmic platform: one row of a data set; the typed getters convert, null stays null.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.host.Values;

public class Row {
    private final RowMeta meta;
    private final Object[] values;

    Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String field) {
        return values[meta.getFieldIndex(field)];
    }

    public String getString(String field) {
        return (String) Values.convert(get(field), String.class);
    }

    public Long getLong(String field) {
        return (Long) Values.convert(get(field), Long.class);
    }

    public Integer getInteger(String field) {
        return (Integer) Values.convert(get(field), Integer.class);
    }

    public BigDecimal getBigDecimal(String field) {
        return (BigDecimal) Values.convert(get(field), BigDecimal.class);
    }

    public Boolean getBoolean(String field) {
        return (Boolean) Values.convert(get(field), Boolean.class);
    }

    public Date getDate(String field) {
        return (Date) Values.convert(get(field), Date.class);
    }
}
