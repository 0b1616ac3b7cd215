// Stand-in for the Kingdee Cosmic platform: a query condition (property path, operator, value) chained with
// and/or; the store turns it into SQL (kd.bos.host.Orm).
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final String equals = QCP.equals;

    /** One link of the chain: "and" or "or" with the next filter. */
    public static final class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        public final String op;
        public final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public QFilter getFilter() {
            return filter;
        }
    }

    private String property;
    private String cp;
    private Object value;
    /** A raw expression with '?' parameters (QFilter.of). */
    private String expression;
    private Object[] params;
    private final List<QFilterNest> links = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? null : cp.trim().toLowerCase();
        this.value = value;
    }

    private QFilter() {
    }

    public static QFilter of(String expression, Object... params) {
        QFilter f = new QFilter();
        f.expression = expression;
        f.params = params;
        return f;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            links.add(new QFilterNest("and", other));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            links.add(new QFilterNest("or", other));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public QFilter copy() {
        return fromSerializedString(toSerializedString());
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public String getExpression() {
        return expression;
    }

    public Object[] getParams() {
        return params;
    }

    public List<QFilterNest> getLinks() {
        return links;
    }

    /** The filters chained to this one; with includeChild also those chained to them, and so on. */
    public List<QFilterNest> getNests(boolean includeChild) {
        List<QFilterNest> list = new ArrayList<>();
        for (QFilterNest l : links) {
            list.add(l);
            if (includeChild) {
                list.addAll(l.filter.getNests(true));
            }
        }
        return list;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public void __setCP(String cp) {
        this.cp = cp == null ? null : cp.trim().toLowerCase();
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    public String toSerializedString() {
        return JSON.toJSONString(toJson());
    }

    private JSONObject toJson() {
        JSONObject j = new JSONObject();
        j.put("property", property);
        j.put("cp", cp);
        j.put("value", value);
        j.put("expression", expression);
        j.put("params", params);
        JSONArray a = new JSONArray();
        for (QFilterNest l : links) {
            JSONObject lj = new JSONObject();
            lj.put("op", l.op);
            lj.put("filter", l.filter.toJson());
            a.add(lj);
        }
        j.put("links", a);
        return j;
    }

    public static QFilter fromSerializedString(String text) {
        return fromJson(JSON.parseObject(text));
    }

    private static QFilter fromJson(JSONObject j) {
        QFilter f = new QFilter();
        f.property = j.getString("property");
        f.cp = j.getString("cp");
        f.value = j.get("value");
        f.expression = j.getString("expression");
        JSONArray ps = j.getJSONArray("params");
        f.params = ps == null ? null : ps.toArray();
        JSONArray a = j.getJSONArray("links");
        for (int i = 0; a != null && i < a.size(); i++) {
            JSONObject lj = a.getJSONObject(i);
            f.links.add(new QFilterNest(lj.getString("op"), fromJson(lj.getJSONObject("filter"))));
        }
        return f;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(expression != null ? expression : property + " " + cp + ("is null".equals(cp) || "is not null".equals(cp) ? "" : " " + literal(value)));
        for (QFilterNest l : links) {
            sb.insert(0, '(').append(") ").append(l.op).append(" (").append(l.filter).append(')');
        }
        return sb.toString();
    }

    /** A value as SQL text: strings and dates quoted, lists in parentheses. */
    private static String literal(Object v) {
        if (v instanceof java.util.Collection || v instanceof Object[]) {
            java.util.List<String> parts = new ArrayList<>();
            for (Object o : kd.bos.host.Orm.values(v)) {
                parts.add(literal(o));
            }
            return "(" + String.join(",", parts) + ")";
        }
        if (v instanceof java.util.Date) {
            return "'" + new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((java.util.Date) v) + "'";
        }
        if (v instanceof String || v instanceof kd.bos.dataentity.entity.LocaleString) {
            return "'" + v.toString().replace("'", "''") + "'";
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "'1'" : "'0'";
        }
        if (v instanceof kd.bos.dataentity.entity.DynamicObject) {
            return String.valueOf(((kd.bos.dataentity.entity.DynamicObject) v).getPkValue());
        }
        return String.valueOf(v);
    }
}
