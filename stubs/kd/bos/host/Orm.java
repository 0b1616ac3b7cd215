// Stand-in for the Kingdee Cosmic platform: the ORM over the store. Property paths (dotted through references,
// entries and multi-select fields) become joins; QFilters become SQL; objects are loaded, saved and deleted with
// their entries. References load lazily on first read.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

public final class Orm {
    private static final Set<String> KEYWORDS = new HashSet<>(java.util.Arrays.asList("and", "or", "not", "in", "is",
        "null", "like", "between", "case", "when", "then", "else", "end", "true", "false", "exists", "select", "from",
        "where", "as", "distinct", "asc", "desc", "sum", "count", "max", "min", "avg", "abs", "coalesce", "isnull",
        "substring", "upper", "lower", "trim", "length", "concat", "cast", "to_char", "round"));
    private static final Pattern TOKEN = Pattern.compile("'(?:[^']|'')*'|[A-Za-z_][A-Za-z0-9_.]*|\\d+(?:\\.\\d+)?|!=|<>|>=|<=|\\S");

    private Orm() {
    }

    /** A column reached by a path, with the property it holds. */
    public static final class Col {
        public final String sql;
        public final IDataEntityProperty prop;

        Col(String sql, IDataEntityProperty prop) {
            this.sql = sql;
            this.prop = prop;
        }

        /** The type of the values read from this column. */
        public Class<?> valueType() {
            if (prop instanceof kd.bos.entity.property.BasedataProp) {
                String ref = ((kd.bos.entity.property.BasedataProp) prop).getBaseEntityId();
                if (ref != null && Meta.exists(ref) && Values.textKey(Meta.type(ref))) {
                    return String.class;
                }
            }
            return prop instanceof DynamicComplexProperty || prop == null ? Long.class : prop.getPropertyType();
        }
    }

    /** The FROM clause of a query over one entity, growing the joins its paths need. */
    public static final class Query {
        final EntityType root;
        final StringBuilder joins = new StringBuilder();
        final Map<String, String> aliases = new HashMap<>();
        final List<Object> params = new ArrayList<>();
        int n;

        public Query(EntityType root) {
            this.root = root;
        }

        public String from() {
            return root.getAlias() + " t0" + joins;
        }

        private String join(String key, String table, String on) {
            String a = aliases.get(key);
            if (a == null) {
                a = "t" + (++n);
                aliases.put(key, a);
                joins.append(" left join ").append(table).append(' ').append(a).append(" on ").append(on.replace("$", a));
            }
            return a;
        }

        public Col col(String path) {
            EntityType ct = root;
            String ca = "t0";
            String pre = "";
            String[] segs = path.trim().split("\\.");
            for (int i = 0; i < segs.length; i++) {
                String seg = segs[i];
                boolean last = i == segs.length - 1;
                IDataEntityProperty p = ct.getProperty(seg);
                if (p == null && seg.toLowerCase().endsWith("_id")
                    && ct.getProperty(seg.substring(0, seg.length() - 3)) instanceof DynamicComplexProperty) {
                    p = ct.getProperty(seg.substring(0, seg.length() - 3));
                }
                if (p == null) {
                    List<EntryProp> chain = entryChain(ct, seg);
                    if (chain != null) {
                        for (EntryProp e : chain) {
                            ca = join(pre + e.getName(), e.getItemType().getAlias(), "$." + ((EntityType) e.getItemType()).getParentColumn()
                                + " = " + ca + "." + ct.getPrimaryKey().getAlias());
                            pre = pre + e.getName() + ".";
                            ct = (EntityType) e.getItemType();
                        }
                        p = ct.getProperty(seg);
                    }
                }
                if (p == null) {
                    throw new IllegalArgumentException("实体" + root.getName() + "没有属性" + path);
                }
                if (p instanceof EntryProp) {
                    EntityType et = (EntityType) ((EntryProp) p).getItemType();
                    ca = join(pre + seg, et.getAlias(), "$." + et.getParentColumn() + " = " + ca + "." + ct.getPrimaryKey().getAlias());
                    ct = et;
                    pre = pre + seg + ".";
                    if (last) {
                        return new Col(ca + "." + ct.getPrimaryKey().getAlias(), ct.getPrimaryKey());
                    }
                } else if (p instanceof MulBasedataProp) {
                    EntityType mt = (EntityType) ((MulBasedataProp) p).getItemType();
                    String ma = join(pre + seg, mt.getAlias(), "$.fid = " + ca + "." + ct.getPrimaryKey().getAlias());
                    IDataEntityProperty base = mt.getProperty("fbasedataid");
                    if (last) {
                        return new Col(ma + ".fbasedataid", base);
                    }
                    if ("fbasedataid".equalsIgnoreCase(segs[i + 1]) || "fbasedataid_id".equalsIgnoreCase(segs[i + 1])) {
                        i++;
                        if (i == segs.length - 1) {
                            return new Col(ma + ".fbasedataid", base);
                        }
                    }
                    EntityType bt = (EntityType) ((DynamicComplexProperty) base).getComplexType();
                    ca = join(pre + seg + ".fbasedataid", bt.getAlias(), "$." + bt.getPrimaryKey().getAlias() + " = " + ma + ".fbasedataid");
                    ct = bt;
                    pre = pre + seg + ".fbasedataid.";
                } else if (p instanceof DynamicComplexProperty) {
                    if (last) {
                        return new Col(ca + "." + p.getAlias(), p);
                    }
                    EntityType rt = (EntityType) ((DynamicComplexProperty) p).getComplexType();
                    ca = join(pre + seg, rt.getAlias(), "$." + rt.getPrimaryKey().getAlias() + " = " + ca + "." + p.getAlias());
                    ct = rt;
                    pre = pre + seg + ".";
                } else {
                    if (!last) {
                        throw new IllegalArgumentException("实体" + root.getName() + "没有属性" + path);
                    }
                    return new Col(ca + "." + p.getAlias(), p);
                }
            }
            throw new IllegalArgumentException(path);
        }

        /** Translates the property names of an SQL-like expression into columns. */
        public String expr(String text) {
            StringBuilder sb = new StringBuilder();
            Matcher m = TOKEN.matcher(text);
            while (m.find()) {
                String t = m.group();
                boolean ident = Character.isLetter(t.charAt(0)) || t.charAt(0) == '_';
                int after = m.end();
                while (after < text.length() && text.charAt(after) == ' ') {
                    after++;
                }
                boolean call = after < text.length() && text.charAt(after) == '(';
                if (ident && !call && !KEYWORDS.contains(t.toLowerCase())) {
                    t = col(t).sql;
                }
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(t);
            }
            return sb.toString();
        }

        public String where(QFilter f) {
            String s = one(f);
            for (QFilter.QFilterNest l : f.getLinks()) {
                s = "(" + s + ") " + l.op + " (" + where(l.filter) + ")";
            }
            return s;
        }

        private String one(QFilter f) {
            if (f.getExpression() != null) {
                if (f.getParams() != null) {
                    java.util.Collections.addAll(params, f.getParams());
                }
                return expr(f.getExpression());
            }
            String prop = f.getProperty();
            String cp = f.getCP();
            Object v = f.getValue();
            String lhs;
            Class<?> type;
            if (prop.matches("-?\\d+")) {
                lhs = prop;
                type = Object.class;
            } else {
                Col c = col(prop);
                lhs = c.sql;
                type = c.valueType();
            }
            if (v instanceof kd.bos.orm.query.QEmptyValue) {
                cp = "=".equals(cp) ? "is null" : "is not null";
            }
            switch (cp) {
                case "in":
                case "not in":
                    Collection<?> vals = values(v);
                    if (vals.isEmpty()) {
                        return "in".equals(cp) ? "1 = 0" : "1 = 1";
                    }
                    StringBuilder sb = new StringBuilder(lhs).append(' ').append(cp).append(" (");
                    String sep = "";
                    for (Object o : vals) {
                        sb.append(sep).append('?');
                        params.add(o instanceof Boolean ? Values.toDb(o) : Values.convert(o, type));
                        sep = ", ";
                    }
                    return sb.append(')').toString();
                case "is null":
                    return "(" + lhs + " is null" + empty(lhs, type, " or ") + ")";
                case "is not null":
                    return "(" + lhs + " is not null" + empty(lhs, type, " and not ") + ")";
                case "ftlike":
                    params.add("%" + v + "%");
                    return lhs + " like ?";
                default:
                    if (v == null) {
                        return "=".equals(cp) ? lhs + " is null" : lhs + " is not null";
                    }
                    params.add(v instanceof Boolean ? Values.toDb(v) : Values.convert(v, type == Boolean.class ? String.class : type));
                    return lhs + " " + ("!=".equals(cp) ? "<>" : cp) + " ?";
            }
        }

        private static String empty(String lhs, Class<?> type, String op) {
            if (type == Long.class || type == Integer.class) {
                return op + lhs + " = 0";
            }
            if (type == String.class) {
                return op + "trim(" + lhs + ") = ''";
            }
            return "";
        }

        public List<Object> params() {
            return params;
        }
    }

    private static List<EntryProp> entryChain(EntityType t, String name) {
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof EntryProp) {
                EntityType et = (EntityType) ((EntryProp) p).getItemType();
                List<EntryProp> chain = new ArrayList<>();
                chain.add((EntryProp) p);
                if (et.getProperty(name) != null && !"id".equalsIgnoreCase(name) && !"seq".equalsIgnoreCase(name)) {
                    return chain;
                }
                List<EntryProp> below = entryChain(et, name);
                if (below != null) {
                    chain.addAll(below);
                    return chain;
                }
            }
        }
        return null;
    }

    public static Collection<?> values(Object v) {
        if (v instanceof Collection) {
            return (Collection<?>) v;
        }
        if (v instanceof Object[]) {
            return java.util.Arrays.asList((Object[]) v);
        }
        if (v != null && v.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(v); i++) {
                list.add(java.lang.reflect.Array.get(v, i));
            }
            return list;
        }
        return java.util.Collections.singletonList(v);
    }

    static String where(Query q, QFilter[] filters) {
        StringBuilder sb = new StringBuilder();
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null) {
                sb.append(sb.length() == 0 ? " where " : " and ").append('(').append(q.where(f)).append(')');
            }
        }
        return sb.toString();
    }

    static String orderBy(Query q, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder(" order by ");
        String sep = "";
        for (String part : orderBy.split(",")) {
            String[] w = part.trim().split("\\s+");
            sb.append(sep).append(q.col(w[0]).sql).append(w.length > 1 ? " " + w[1] : "");
            sep = ", ";
        }
        return sb.toString();
    }

    /** Splits a select list at top-level commas. */
    public static List<String> splitFields(String fields) {
        List<String> list = new ArrayList<>();
        int depth = 0;
        StringBuilder cur = new StringBuilder();
        for (char ch : fields.toCharArray()) {
            if (ch == '(') {
                depth++;
            } else if (ch == ')') {
                depth--;
            }
            if (ch == ',' && depth == 0) {
                list.add(cur.toString().trim());
                cur.setLength(0);
            } else {
                cur.append(ch);
            }
        }
        if (cur.toString().trim().length() > 0) {
            list.add(cur.toString().trim());
        }
        return list;
    }

    /** Plain rows of a query: one property per selected field, named by its alias or its path. */
    public static DynamicObjectCollection query(EntityType t, String fields, QFilter[] filters, String orderBy, int top) {
        Query q = new Query(t);
        DynamicObjectType rowType = new DynamicObjectType(t.getName());
        StringBuilder sel = new StringBuilder();
        int i = 0;
        for (String f : splitFields(fields)) {
            String[] parts = f.split("(?i)\\s+as\\s+|\\s+");
            String expr = parts[0].trim();
            String alias = parts.length > 1 ? parts[parts.length - 1].trim() : expr;
            Class<?> type;
            String sql;
            if (expr.contains("(")) {
                sql = q.expr(expr);
                type = Object.class;
            } else {
                Col c = q.col(expr);
                sql = c.sql;
                type = c.valueType();
            }
            sel.append(i == 0 ? "" : ", ").append(sql).append(" c").append(i++);
            DynamicProperty p = new DynamicProperty(alias, type, null);
            p.setAlias(null);
            rowType.addProperty(p);
        }
        String where = where(q, filters);
        String order = orderBy(q, orderBy);
        String sql = "select " + sel + " from " + q.from() + where + order + (top > 0 ? " limit " + top : "");
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (Map<String, Object> r : Store.get().query(sql, q.params().toArray())) {
            DynamicObject o = new DynamicObject(rowType);
            int k = 0;
            for (IDataEntityProperty p : rowType.getProperties()) {
                o.set(p, read(r.get("c" + k++), p.getPropertyType()));
            }
            rows.add(o);
        }
        return rows;
    }

    /** The ids of the entity's rows that meet the filters, in order. */
    public static List<Object> ids(EntityType t, QFilter[] filters, String orderBy, int top) {
        Query q = new Query(t);
        String where = where(q, filters);
        String order = orderBy(q, orderBy == null || orderBy.isEmpty() ? "id" : orderBy);
        String sql = "select t0." + t.getPrimaryKey().getAlias() + " c0" + order.replaceAll("^ order by ", ", ").replaceAll(" (asc|desc)", "")
            + " from " + q.from() + where + order;
        List<Object> ids = new ArrayList<>();
        Set<Object> seen = new HashSet<>();
        for (Map<String, Object> r : Store.get().query(sql, q.params().toArray())) {
            Object id = Values.toKey(t, r.get("c0"));
            if (seen.add(id)) {
                ids.add(id);
                if (top > 0 && ids.size() >= top) {
                    break;
                }
            }
        }
        return ids;
    }

    static Object read(Object raw, Class<?> type) {
        if (raw instanceof java.sql.Timestamp || raw instanceof java.sql.Date) {
            return new java.util.Date(((java.util.Date) raw).getTime());
        }
        if (raw instanceof java.sql.Clob) {
            try {
                java.sql.Clob c = (java.sql.Clob) raw;
                return c.getSubString(1, (int) c.length());
            } catch (java.sql.SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        return type == Object.class ? raw : Values.convert(raw, type);
    }

    /** An object of the entity with its entries, or null when there is no such row. */
    public static DynamicObject load(EntityType t, Object id) {
        List<Map<String, Object>> rows = Store.get().query(
            "select * from " + t.getAlias() + " where " + t.getPrimaryKey().getAlias() + " = ?", Values.toKey(t, id));
        if (rows.isEmpty()) {
            return null;
        }
        DynamicObject o = new DynamicObject(t);
        fill(t, o, rows.get(0));
        return o;
    }

    /** A reference to base data: loaded on its first read (see DynamicObject). */
    public static DynamicObject loadRef(DynamicObjectType type, Object id) {
        DynamicObject o = new DynamicObject(type);
        o.set(type.getPrimaryKey(), id);
        if (type.getAlias() != null) {
            o.setLazy(true);
        }
        return o;
    }

    /** Fills a lazy reference from its row. */
    public static void fillLazy(DynamicObject o) {
        EntityType t = (EntityType) o.getDataEntityType();
        Object id = o.getPkValue();
        List<Map<String, Object>> rows = Store.get().query(
            "select * from " + t.getAlias() + " where " + t.getPrimaryKey().getAlias() + " = ?", Values.toKey(t, id));
        if (!rows.isEmpty()) {
            fill(t, o, rows.get(0));
        }
    }

    private static void fill(EntityType t, DynamicObject o, Map<String, Object> row) {
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof EntryProp) {
                EntityType et = (EntityType) ((EntryProp) p).getItemType();
                DynamicObjectCollection col = o.getDynamicObjectCollection(p.getName());
                col.clear();
                for (Map<String, Object> r : Store.get().query("select * from " + et.getAlias() + " where " + et.getParentColumn()
                    + " = ? order by fseq, " + et.getPrimaryKey().getAlias(), o.getPkValue())) {
                    DynamicObject item = new DynamicObject(et);
                    fill(et, item, r);
                    col.add(item);
                }
            } else if (p instanceof MulBasedataProp) {
                EntityType mt = (EntityType) ((MulBasedataProp) p).getItemType();
                DynamicObjectCollection col = o.getDynamicObjectCollection(p.getName());
                col.clear();
                for (Map<String, Object> r : Store.get().query("select * from " + mt.getAlias() + " where fid = ? order by fpkid", o.getPkValue())) {
                    DynamicObject item = new DynamicObject(mt);
                    item.set("pkid", Values.toLong(r.get("fpkid")));
                    item.set("fbasedataid", Values.toLong(r.get("fbasedataid")));
                    col.add(item);
                }
            } else if (p.getAlias() != null && row.containsKey(p.getAlias().toLowerCase())) {
                Object raw = row.get(p.getAlias().toLowerCase());
                o.set(p, p instanceof DynamicComplexProperty ? raw : read(raw, p.getPropertyType()));
            }
        }
        o.setFromDatabase(true);
    }

    /** Inserts or updates the object's row and its entries' rows; new rows get ids. */
    public static void save(DynamicObject o) {
        saveRow((EntityType) o.getDataEntityType(), o, null, 0);
    }

    private static void saveRow(EntityType t, DynamicObject o, Object parentId, int seq) {
        IDataEntityProperty pk = t.getPrimaryKey();
        long id = Values.toLong(o.getPkValue());
        if (id == 0L) {
            id = Store.get().genLongId();
            o.set(pk, id);
        }
        if (t.getProperty("seq") != null && seq > 0) {
            o.set("seq", seq);
        }
        Map<String, Object> cols = new LinkedHashMap<>();
        if (t.getParentColumn() != null && parentId != null) {
            cols.put(t.getParentColumn(), parentId);
        }
        for (IDataEntityProperty p : t.getProperties()) {
            if (p != pk && p.getAlias() != null && !(p instanceof DynamicCollectionProperty)) {
                cols.put(p.getAlias(), Values.toDb(o.get(p)));
            }
        }
        boolean exists = !Store.get().query("select 1 from " + t.getAlias() + " where " + pk.getAlias() + " = ?", id).isEmpty();
        List<Object> params = new ArrayList<>(cols.values());
        if (exists) {
            StringBuilder sql = new StringBuilder("update ").append(t.getAlias()).append(" set ");
            String sep = "";
            for (String c : cols.keySet()) {
                sql.append(sep).append(c).append(" = ?");
                sep = ", ";
            }
            params.add(id);
            Store.get().execute(sql.append(" where ").append(pk.getAlias()).append(" = ?").toString(), params.toArray());
        } else {
            StringBuilder sql = new StringBuilder("insert into ").append(t.getAlias()).append(" (").append(pk.getAlias());
            StringBuilder qs = new StringBuilder("?");
            for (String c : cols.keySet()) {
                sql.append(", ").append(c);
                qs.append(", ?");
            }
            params.add(0, id);
            Store.get().execute(sql.append(") values (").append(qs).append(")").toString(), params.toArray());
        }
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof EntryProp) {
                EntityType et = (EntityType) ((EntryProp) p).getItemType();
                DynamicObjectCollection col = o.getDynamicObjectCollection(p.getName());
                List<Object> kept = new ArrayList<>();
                int i = 0;
                for (DynamicObject item : col) {
                    saveRow(et, item, id, ++i);
                    kept.add(item.getPkValue());
                }
                String notIn = kept.isEmpty() ? "" : " and " + et.getPrimaryKey().getAlias() + " not in (" + String.join(", ", java.util.Collections.nCopies(kept.size(), "?")) + ")";
                kept.add(0, id);
                Store.get().execute("delete from " + et.getAlias() + " where " + et.getParentColumn() + " = ?" + notIn, kept.toArray());
            } else if (p instanceof MulBasedataProp) {
                EntityType mt = (EntityType) ((MulBasedataProp) p).getItemType();
                Store.get().execute("delete from " + mt.getAlias() + " where fid = ?", id);
                for (DynamicObject item : o.getDynamicObjectCollection(p.getName())) {
                    long pkid = Values.toLong(item.get("pkid"));
                    if (pkid == 0L) {
                        pkid = Store.get().genLongId();
                        item.set("pkid", pkid);
                    }
                    Store.get().execute("insert into " + mt.getAlias() + " (fpkid, fid, fbasedataid) values (?, ?, ?)", pkid, id,
                        Values.toLong(item.get("fbasedataid")));
                }
            }
        }
    }

    /** Deletes the object's row with its entries' rows. */
    public static void delete(EntityType t, Object id) {
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof EntryProp) {
                EntityType et = (EntityType) ((EntryProp) p).getItemType();
                for (Map<String, Object> r : Store.get().query("select " + et.getPrimaryKey().getAlias() + " c0 from " + et.getAlias()
                    + " where " + et.getParentColumn() + " = ?", id)) {
                    delete(et, r.get("c0"));
                }
            } else if (p instanceof MulBasedataProp) {
                Store.get().execute("delete from " + ((MulBasedataProp) p).getItemType().getAlias() + " where fid = ?", id);
            }
        }
        Store.get().execute("delete from " + t.getAlias() + " where " + t.getPrimaryKey().getAlias() + " = ?", id);
    }

}
