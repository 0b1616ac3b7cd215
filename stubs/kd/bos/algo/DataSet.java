// Stand-in for the Kingdee Cosmic platform: a data set, rows with a RowMeta held in memory. select, filter, groupBy,
// join, union, orderBy, ... make new data sets, evaluating their SQL-like expressions (kd.bos.host.Expr).
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import kd.bos.host.Expr;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final RowMeta meta;
    private final List<Object[]> rows;
    private int cursor;

    /** A data set of these rows, their values converted to the fields' types. */
    public DataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = new ArrayList<>(rows.size());
        for (Object[] r : rows) {
            Object[] v = new Object[meta.getFieldCount()];
            for (int i = 0; i < v.length; i++) {
                v[i] = meta.getField(i).getDataType().convert(r[i]);
            }
            this.rows.add(v);
        }
    }

    /** The rows of another data set under this RowMeta (field by field in order). */
    public DataSet(RowMeta meta, DataSet source) {
        this(meta, source.rows);
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    List<Object[]> rows() {
        return rows;
    }

    /**
     * Each call starts again from the first row, and the rows stay readable afterwards, unlike the
     * platform's data sets, which can be read through only once.
     */
    @Override
    public Iterator<Row> iterator() {
        return rows.stream().map(v -> new Row(meta, v)).iterator();
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new Row(meta, rows.get(cursor++));
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    @Override
    public void close() {
        cursor = rows.size();
    }

    public DataSet copy() {
        return new DataSet(meta, rows);
    }

    /** Checks that the expression reads only fields of this data set. */
    Expr bind(Expr e) {
        for (String ref : e.refs()) {
            meta.getFieldIndex(ref);
        }
        return e;
    }

    Class<?> typeOf(String field) {
        return meta.getField(field).getDataType().getJavaType();
    }

    Object value(Object[] row, String field) {
        return row[meta.getFieldIndex(field)];
    }

    /** The data set of these select items ("expr as alias") evaluated on each row. */
    DataSet project(List<Expr.Item> items) {
        Field[] fields = new Field[items.size()];
        for (int i = 0; i < fields.length; i++) {
            Expr e = bind(items.get(i).expr);
            fields[i] = new Field(items.get(i).name, DataType.of(e.type(this::typeOf)));
        }
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] r : rows) {
            Object[] v = new Object[fields.length];
            for (int i = 0; i < v.length; i++) {
                v[i] = items.get(i).expr.eval(f -> value(r, f));
            }
            out.add(v);
        }
        return new DataSet(new RowMeta(fields), out);
    }

    public DataSet select(String fields) {
        return project(Expr.items(fields));
    }

    public DataSet select(String[] fields) {
        return project(Expr.items(fields));
    }

    public DataSet addField(String expression, String alias) {
        List<Expr.Item> items = Expr.items(meta.getFieldNames());
        items.addAll(Expr.items(expression + " as " + alias));
        return project(items);
    }

    public DataSet filter(String expression) {
        return new DataSet(meta, matching(expression));
    }

    private List<Object[]> matching(String expression) {
        Expr e = bind(Expr.parse(expression));
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows) {
            if (Boolean.TRUE.equals(e.eval(f -> value(r, f)))) {
                out.add(r);
            }
        }
        return out;
    }

    public DataSet where(String expression) {
        return filter(expression);
    }

    public DataSet filter(FilterFunction function) {
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows) {
            if (function.test(new Row(meta, r))) {
                out.add(r);
            }
        }
        return new DataSet(meta, out);
    }

    /** One data set per filter; with includeOther also one of the rows no filter takes. */
    public DataSet[] splitByFilter(String[] filters, boolean includeOther) {
        List<DataSet> parts = new ArrayList<>();
        Set<Object[]> taken = new HashSet<>();
        for (String f : filters) {
            List<Object[]> part = matching(f);
            taken.addAll(part);
            parts.add(new DataSet(meta, part));
        }
        if (includeOther) {
            List<Object[]> other = new ArrayList<>();
            for (Object[] r : rows) {
                if (!taken.contains(r)) {
                    other.add(r);
                }
            }
            parts.add(new DataSet(meta, other));
        }
        return parts.toArray(new DataSet[0]);
    }

    public DataSet map(MapFunction function) {
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] r : rows) {
            out.add(function.map(new Row(meta, r)));
        }
        return new DataSet(function.getResultRowMeta(), out);
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields == null ? new String[0] : fields);
    }

    public JoinDataSet join(DataSet right) {
        return join(right, JoinType.INNER);
    }

    public JoinDataSet join(DataSet right, JoinType type) {
        return new JoinDataSet(this, right, type);
    }

    public JoinDataSet leftJoin(DataSet right) {
        return join(right, JoinType.LEFT);
    }

    /** The rows of both data sets, under this data set's RowMeta. */
    public DataSet union(DataSet other) {
        if (other.meta.getFieldCount() != meta.getFieldCount()) {
            throw new IllegalArgumentException("union的数据集字段数不同：" + meta + "，" + other.meta);
        }
        List<Object[]> all = new ArrayList<>(rows);
        all.addAll(other.rows);
        return new DataSet(meta, all);
    }

    /** Sorted by fields or expressions, each optionally followed by asc or desc; nulls first. */
    public DataSet orderBy(String[] fields) {
        Comparator<Object[]> order = (a, b) -> 0;
        for (String f : fields) {
            String s = f.trim();
            boolean desc = s.toLowerCase().endsWith(" desc");
            if (desc || s.toLowerCase().endsWith(" asc")) {
                s = s.substring(0, s.lastIndexOf(' '));
            }
            Expr e = bind(Expr.parse(s));
            Comparator<Object[]> c = (a, b) -> Expr.compare(e.eval(n -> value(a, n)), e.eval(n -> value(b, n)));
            order = order.thenComparing(desc ? c.reversed() : c);
        }
        List<Object[]> sorted = new ArrayList<>(rows);
        sorted.sort(order);
        return new DataSet(meta, sorted);
    }

    public DataSet distinct() {
        Set<List<Object>> seen = new HashSet<>();
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows) {
            if (seen.add(key(r, meta.getFieldNames()))) {
                out.add(r);
            }
        }
        return new DataSet(meta, out);
    }

    /** The values of these fields of a row, as a key for grouping and joining. */
    List<Object> key(Object[] row, String[] fields) {
        Object[] k = new Object[fields.length];
        for (int i = 0; i < k.length; i++) {
            k[i] = Expr.key(value(row, fields[i]));
        }
        return Arrays.asList(k);
    }

    public DataSet top(int n) {
        return new DataSet(meta, rows.subList(0, Math.min(n, rows.size())));
    }

    /**
     * The hint is ignored: the copy stays in a static map for the life of the JVM, whereas the
     * platform drops a cached data set after the hint's timeout.
     */
    public CachedDataSet cache(CacheHint hint) {
        return CachedDataSet.put(copy());
    }
}
