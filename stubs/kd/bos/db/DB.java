// Stand-in for the Kingdee Cosmic platform: raw SQL on the store, and the id generator.
package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.host.Store;

public class DB {
    public static boolean execute(DBRoute route, String sql) {
        Store.get().execute(sql);
        return true;
    }

    public static boolean execute(DBRoute route, SqlBuilder sql) {
        Store.get().execute(sql.getSQL(), sql.getParams());
        return true;
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        int[] counts = new int[params.size()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = Store.get().execute(sql, params.get(i));
        }
        return counts;
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (Connection c = Store.get().connection(); PreparedStatement ps = c.prepareStatement(sql)) {
            Store.bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage() + "\n" + sql, e);
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    /** The rows of a raw select as a data set: fields named by the column labels, typed by the columns. */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> {
            ResultSetMetaData md = rs.getMetaData();
            Field[] fields = new Field[md.getColumnCount()];
            for (int i = 0; i < fields.length; i++) {
                fields[i] = new Field(md.getColumnLabel(i + 1).toLowerCase(), DataType.of(Class.forName(md.getColumnClassName(i + 1))));
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] v = new Object[fields.length];
                for (int i = 0; i < v.length; i++) {
                    v[i] = rs.getObject(i + 1);
                }
                rows.add(v);
            }
            return new DataSet(new RowMeta(fields), rows);
        });
    }

    public static long genLongId(String table) {
        return Store.get().genLongId();
    }

    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genLongId(table);
        }
        return ids;
    }
}
