// Stand-in for the Kingdee Cosmic platform: the one embedded H2 database of a run, in memory, with a table for
// every entity, entry and multi-select field of the project's metadata files. While a thread has transaction scopes
// open (kd.bos.db.tx.TX), its statements run on one connection with a savepoint per scope.
package kd.bos.host;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.MulBasedataProp;

public final class Store {
    private static final AtomicInteger RUNS = new AtomicInteger();
    private static volatile Store current;

    private final String url;
    /** Generated ids lie above the int range, as the platform's do (JSON reads them back as Long). */
    private final AtomicLong ids = new AtomicLong(1_000_000_000_000L);
    /** The connection of each thread's open transaction scopes, and their savepoints (the innermost first). */
    private final ThreadLocal<Connection> txConnection = new ThreadLocal<>();
    private final ThreadLocal<Deque<Savepoint>> savepoints = ThreadLocal.withInitial(ArrayDeque::new);

    private Store(String url) {
        this.url = url;
    }

    /** The store of this run; a new one is made at the first use. */
    public static Store get() {
        if (current == null) {
            synchronized (Store.class) {
                if (current == null) {
                    reset();
                }
            }
        }
        return current;
    }

    /** Throws the store away and makes a new, empty one. */
    public static synchronized Store reset() {
        Store s = new Store("jdbc:h2:mem:cosmic" + RUNS.incrementAndGet()
            + ";DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DEFAULT_NULL_ORDERING=LOW");
        Map<String, Map<String, String>> tables = new LinkedHashMap<>();
        for (String number : Meta.numbers()) {
            collect(Meta.type(number), tables);
        }
        try (Connection c = s.connection(); Statement st = c.createStatement()) {
            for (Map.Entry<String, Map<String, String>> t : tables.entrySet()) {
                StringBuilder sql = new StringBuilder("create table ").append(t.getKey()).append(" (");
                String sep = "";
                for (Map.Entry<String, String> col : t.getValue().entrySet()) {
                    sql.append(sep).append(col.getKey()).append(' ').append(col.getValue());
                    sep = ", ";
                }
                st.execute(sql.append(")").toString());
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        // the product's preset records (src/main/resources/preset.sql)
        try (java.util.Scanner preset = new java.util.Scanner(Store.class.getResourceAsStream("/preset.sql"), "UTF-8")) {
            s.script(preset.useDelimiter("\\A").next());
        }
        current = s;
        return s;
    }

    private static void collect(EntityType t, Map<String, Map<String, String>> tables) {
        if (t.getAlias() == null) {
            return;
        }
        Map<String, String> cols = tables.computeIfAbsent(t.getAlias().toLowerCase(), k -> new LinkedHashMap<>());
        cols.put(t.getPrimaryKey().getAlias(), (Values.textKey(t) ? "varchar" : "bigint") + " not null primary key");
        if (t.getParentColumn() != null) {
            cols.put(t.getParentColumn(), "bigint default 0");
        }
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof MulBasedataProp) {
                EntityType item = (EntityType) ((MulBasedataProp) p).getItemType();
                Map<String, String> mid = tables.computeIfAbsent(item.getAlias().toLowerCase(), k -> new LinkedHashMap<>());
                mid.put("fpkid", "bigint not null primary key");
                mid.put("fid", "bigint default 0");
                mid.put("fbasedataid", "bigint default 0");
            } else if (p instanceof DynamicCollectionProperty) {
                collect((EntityType) ((DynamicCollectionProperty) p).getItemType(), tables);
            } else if (p.getAlias() != null && !cols.containsKey(p.getAlias().toLowerCase())) {
                cols.put(p.getAlias().toLowerCase(), columnType(p));
            }
        }
    }

    private static String columnType(IDataEntityProperty p) {
        if (p instanceof DynamicComplexProperty) {
            String ref = p instanceof kd.bos.entity.property.BasedataProp ? ((kd.bos.entity.property.BasedataProp) p).getBaseEntityId() : null;
            return ref != null && Meta.exists(ref) && Values.textKey(Meta.type(ref)) ? "varchar" : "bigint default 0";
        }
        Class<?> c = p.getPropertyType();
        if (c == Long.class) {
            return "bigint default 0";
        }
        if (c == Integer.class) {
            return "int default 0";
        }
        if (c == BigDecimal.class) {
            return "decimal(28,10) default 0";
        }
        if (c == Boolean.class) {
            return "char(1) default '0'";
        }
        if (c == Date.class) {
            return "timestamp";
        }
        return "varchar default ''";
    }

    /** A new connection, or the thread's transaction connection (closing it leaves it open for the scopes). */
    public Connection connection() throws SQLException {
        Connection c = txConnection.get();
        if (c == null) {
            return DriverManager.getConnection(url, "sa", "");
        }
        return (Connection) java.lang.reflect.Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] {Connection.class},
            (proxy, m, args) -> {
                if ("close".equals(m.getName())) {
                    return null;
                }
                try {
                    return m.invoke(c, args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    throw e.getCause();
                }
            });
    }

    /** Opens a transaction scope on this thread: a savepoint on the thread's transaction connection. */
    public void begin() {
        try {
            if (txConnection.get() == null) {
                Connection c = DriverManager.getConnection(url, "sa", "");
                c.setAutoCommit(false);
                txConnection.set(c);
            }
            savepoints.get().push(txConnection.get().setSavepoint());
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Ends the thread's innermost scope: its writes are undone (rollback) or kept; the outermost one commits. */
    public void end(boolean rollback) {
        Connection c = txConnection.get();
        try {
            Savepoint sp = savepoints.get().pop();
            if (rollback) {
                c.rollback(sp);
            } else {
                c.releaseSavepoint(sp);
            }
            if (savepoints.get().isEmpty()) {
                txConnection.remove();
                c.commit();
                c.close();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public long genLongId() {
        return ids.incrementAndGet();
    }

    /** Runs a select; each row maps lower-case column labels to values. */
    public List<Map<String, Object>> query(String sql, Object... params) {
        try (Connection c = connection(); PreparedStatement ps = c.prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                return rows(rs);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + "\n" + sql, e);
        }
    }

    public int execute(String sql, Object... params) {
        try (Connection c = connection(); PreparedStatement ps = c.prepareStatement(sql)) {
            bind(ps, params);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + "\n" + sql, e);
        }
    }

    /** Runs a script of statements separated by ';' at line ends. */
    public void script(String text) {
        try (Connection c = connection(); Statement st = c.createStatement()) {
            for (String sql : text.split(";\\s*(\\r?\\n|$)")) {
                String stripped = sql.replaceAll("(?m)^\\s*--.*$", "").trim();
                if (!stripped.isEmpty()) {
                    st.execute(stripped);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static List<Map<String, Object>> rows(ResultSet rs) throws SQLException {
        List<Map<String, Object>> list = new ArrayList<>();
        ResultSetMetaData md = rs.getMetaData();
        while (rs.next()) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                row.put(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
            }
            list.add(row);
        }
        return list;
    }

    public static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            ps.setObject(i + 1, Values.toDb(params[i]));
        }
    }
}
