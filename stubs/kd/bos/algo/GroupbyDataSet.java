// Stand-in for the Kingdee Cosmic platform: a data set grouped by fields; sum and max add aggregates,
// finish() gives one row per group (in the order the groups first occur), reduceGroup hands each group to a function.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.host.Expr;

public class GroupbyDataSet {
    private final DataSet source;
    private final String[] fields;
    /** kind (sum, max), expression, name. */
    private final List<Object[]> aggregates = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] fields) {
        this.source = source;
        this.fields = fields;
        for (String f : fields) {
            source.getRowMeta().getFieldIndex(f);
        }
    }

    private GroupbyDataSet aggregate(String kind, String expression, String alias) {
        Expr.Item item = Expr.items(alias == null ? expression : expression + " as " + alias).get(0);
        aggregates.add(new Object[] {kind, source.bind(item.expr), item.name});
        return this;
    }

    public GroupbyDataSet sum(String expression) {
        return aggregate("sum", expression, null);
    }

    public GroupbyDataSet sum(String expression, String alias) {
        return aggregate("sum", expression, alias);
    }

    /**
     * Only sum and max are offered as aggregates here; the platform's grouped data set also offers
     * others, such as min and count.
     */
    public GroupbyDataSet max(String expression) {
        return aggregate("max", expression, null);
    }

    private Map<List<Object>, List<Object[]>> groups() {
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] r : source.rows()) {
            groups.computeIfAbsent(source.key(r, fields), k -> new ArrayList<>()).add(r);
        }
        return groups;
    }

    public DataSet finish() {
        RowMeta in = source.getRowMeta();
        Field[] out = new Field[fields.length + aggregates.size()];
        for (int i = 0; i < fields.length; i++) {
            out[i] = new Field(in.getField(fields[i]).getName(), in.getField(fields[i]).getDataType());
        }
        for (int i = 0; i < aggregates.size(); i++) {
            Object[] a = aggregates.get(i);
            Class<?> type = ((Expr) a[1]).type(source::typeOf);
            if ("sum".equals(a[0]) && type != Long.class && type != Integer.class) {
                type = BigDecimal.class;
            }
            out[fields.length + i] = new Field((String) a[2], DataType.of(type));
        }
        List<Object[]> rows = new ArrayList<>();
        for (List<Object[]> group : groups().values()) {
            Object[] v = new Object[out.length];
            for (int i = 0; i < fields.length; i++) {
                v[i] = source.value(group.get(0), fields[i]);
            }
            for (int i = 0; i < aggregates.size(); i++) {
                v[fields.length + i] = aggregate(aggregates.get(i), group);
            }
            rows.add(v);
        }
        return new DataSet(new RowMeta(out), rows);
    }

    private Object aggregate(Object[] a, List<Object[]> group) {
        Object result = null;
        for (Object[] r : group) {
            Object v = ((Expr) a[1]).eval(f -> source.value(r, f));
            if (v == null) {
                continue;
            }
            if ("sum".equals(a[0])) {
                BigDecimal d = (BigDecimal) DataType.BigDecimalType.convert(v);
                result = result == null ? d : ((BigDecimal) result).add(d);
            } else if (result == null || Expr.compare(v, result) > 0) {
                result = v;
            }
        }
        return result;
    }

    /** The rows the function makes of each group. */
    public DataSet reduceGroup(ReduceGroupFunction function) {
        List<Object[]> rows = new ArrayList<>();
        for (List<Object[]> group : groups().values()) {
            Iterator<Object[]> it = function.reduce(group.stream().map(r -> new Row(source.getRowMeta(), r)).iterator());
            it.forEachRemaining(rows::add);
        }
        return new DataSet(function.getResultRowMeta(), rows);
    }
}
