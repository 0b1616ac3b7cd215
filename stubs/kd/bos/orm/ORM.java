// Stand-in for the Kingdee Cosmic platform: the ORM's data-set queries. The fields that the select items read
// (paths through references and entries) are queried from the store with the QFilters (kd.bos.host.Orm), then the
// items ("expr as alias") are evaluated on the rows.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.host.Expr;
import kd.bos.host.Meta;
import kd.bos.host.Orm;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        Orm.Query q = new Orm.Query(Meta.type(entityName));
        Map<String, Orm.Col> cols = new LinkedHashMap<>();
        for (Expr.Item item : Expr.items(selectFields)) {
            for (String ref : item.expr.refs()) {
                cols.computeIfAbsent(ref, q::col);
            }
        }
        StringBuilder sel = new StringBuilder("select 1 c");
        int n = 0;
        for (Orm.Col c : cols.values()) {
            sel.append(", ").append(c.sql).append(" c").append(n++);
        }
        StringBuilder where = new StringBuilder();
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null) {
                where.append(where.length() == 0 ? " where (" : " and (").append(q.where(f)).append(')');
            }
        }
        StringBuilder order = new StringBuilder();
        for (String part : orderBys == null ? new String[0] : orderBys.split(",")) {
            String[] w = part.trim().split("\\s+");
            if (!w[0].isEmpty()) {
                order.append(order.length() == 0 ? " order by " : ", ").append(q.col(w[0]).sql).append(w.length > 1 ? " " + w[1] : "");
            }
        }
        String sql = sel + " from " + q.from() + where + order + (top > 0 ? " limit " + top : "");
        Field[] fields = new Field[cols.size()];
        int i = 0;
        for (Map.Entry<String, Orm.Col> e : cols.entrySet()) {
            fields[i++] = new Field(e.getKey(), DataType.of(e.getValue().valueType()));
        }
        List<Object[]> rows = new ArrayList<>();
        for (Map<String, Object> r : Store.get().query(sql, q.params().toArray())) {
            Object[] v = new Object[fields.length];
            for (int k = 0; k < v.length; k++) {
                Object raw = r.get("c" + k);
                Class<?> type = fields[k].getDataType().getJavaType();
                // a number or flag of a row the joins did not find reads as 0/false, as from the database's defaults
                boolean zero = raw == null && (Number.class.isAssignableFrom(type) || type == Boolean.class);
                v[k] = zero ? fields[k].getDataType().convert(0L) : raw;
            }
            rows.add(v);
        }
        return new DataSet(new RowMeta(fields), rows).select(selectFields);
    }

    /** The RowMeta of a query of these fields. */
    public RowMeta createRowMeta(String entityName, String selectFields) {
        return queryDataSet(null, entityName, selectFields, new QFilter[] {QFilter.of("1 = 0")}, null, -1).getRowMeta();
    }

    /** The rows of a data set as plain objects, one property per field. */
    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds) {
        DynamicObjectType type = new DynamicObjectType("DataSet");
        RowMeta meta = ds.getRowMeta();
        for (Field f : meta.getFields()) {
            DynamicProperty p = new DynamicProperty(f.getName(), f.getDataType().getJavaType(), null);
            p.setAlias(null);
            type.addProperty(p);
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        for (Row r : ds) {
            DynamicObject o = new DynamicObject(type);
            for (int i = 0; i < meta.getFieldCount(); i++) {
                o.set(i, r.get(i));
            }
            rows.add(o);
        }
        return rows;
    }
}
