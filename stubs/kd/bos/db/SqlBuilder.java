// Stand-in for the Kingdee Cosmic platform: builds an SQL text with its parameters.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.host.Orm;

public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... values) {
        sql.append(text);
        Collections.addAll(params, values);
        return this;
    }

    public SqlBuilder appendIn(String column, Collection<?> values) {
        return appendIn(column, values.toArray());
    }

    public SqlBuilder appendIn(String column, Object[] values) {
        Collection<?> vals = Orm.values(values);
        if (vals.isEmpty()) {
            sql.append(" 1 = 0 ");
            return this;
        }
        sql.append(' ').append(column).append(" in (").append(String.join(",", Collections.nCopies(vals.size(), "?"))).append(") ");
        params.addAll(vals);
        return this;
    }

    public String getSQL() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }
}
