// Stand-in for the Kingdee Cosmic platform: an entity's data; values by property name, typed by the metadata (a
// number field set to null holds 0).
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.host.Values;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;
    private boolean fromDatabase;
    private boolean lazy;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                values.put(key(p), new DynamicObjectCollection(((DynamicCollectionProperty) p).getItemType(), this));
            } else if (p instanceof DynamicProperty && !(p instanceof DynamicComplexProperty)) {
                values.put(key(p), ((DynamicProperty) p).getDefaultValue());
            }
        }
    }

    private static String key(IDataEntityProperty p) {
        return p.getName().toLowerCase();
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public boolean isFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public DataEntityState getDataEntityState() {
        return new DataEntityState(this);
    }

    /** A reference not read yet: its row is read on the first use of a property other than the key. */
    public void setLazy(boolean lazy) {
        this.lazy = lazy;
    }

    private void load(String name) {
        if (lazy && !"id".equalsIgnoreCase(name)) {
            lazy = false;
            kd.bos.host.Orm.fillLazy(this);
        }
    }

    public boolean containsProperty(String name) {
        return type.getProperties().containsKey(name);
    }

    public Object getPkValue() {
        IDataEntityProperty pk = type.getPrimaryKey();
        return pk == null ? get("id") : get(pk);
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public Object get(String name) {
        load(name);
        IDataEntityProperty p = type.getProperties().get(name);
        if (p != null) {
            return values.get(key(p));
        }
        String lower = name.toLowerCase();
        if (lower.endsWith("_id")) {
            IDataEntityProperty ref = type.getProperties().get(name.substring(0, name.length() - 3));
            if (ref instanceof DynamicComplexProperty) {
                DynamicObject o = (DynamicObject) values.get(key(ref));
                return o == null ? 0L : o.getPkValue();
            }
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            if (head == null) {
                return null;
            }
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
        }
        throw new IllegalArgumentException("属性" + name + "不存在: " + type.getName());
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public void set(int index, Object value) {
        set(type.getProperties().get(index), value);
    }

    public void set(String name, Object value) {
        load(name);
        IDataEntityProperty p = type.getProperties().get(name);
        if (p == null && name.toLowerCase().endsWith("_id")) {
            IDataEntityProperty ref = type.getProperties().get(name.substring(0, name.length() - 3));
            if (ref instanceof DynamicComplexProperty) {
                values.put(key(ref), Values.toRef((DynamicComplexProperty) ref, value));
                return;
            }
        }
        if (p == null) {
            throw new IllegalArgumentException("属性" + name + "不存在: " + type.getName());
        }
        if (p instanceof DynamicComplexProperty) {
            values.put(key(p), Values.toRef((DynamicComplexProperty) p, value));
        } else if (p instanceof DynamicCollectionProperty) {
            DynamicObjectCollection col = (DynamicObjectCollection) values.get(key(p));
            col.clear();
            if (value instanceof Object[]) {
                for (Object id : (Object[]) value) {
                    col.addNew().set("fbasedataid", id);
                }
            } else if (value != null && !(value instanceof java.util.Collection)) {
                col.addNew().set("fbasedataid", value); // one id selects that one
            } else if (value != null) {
                col.addAll((java.util.Collection<DynamicObject>) value);
            }
        } else if (value == null && p.getPropertyType() == BigDecimal.class) {
            values.put(key(p), BigDecimal.ZERO);
        } else {
            values.put(key(p), Values.convert(value, p.getPropertyType()));
        }
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : Values.toStr(v);
    }

    public long getLong(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? Values.toLong(((DynamicObject) v).getPkValue()) : Values.toLong(v);
    }

    public int getInt(String name) {
        return (int) Values.toLong(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        BigDecimal d = (BigDecimal) Values.convert(get(name), BigDecimal.class);
        return d == null ? BigDecimal.ZERO : d;
    }

    public boolean getBoolean(String name) {
        return Boolean.TRUE.equals(Values.convert(get(name), Boolean.class));
    }

    public Date getDate(String name) {
        return (Date) Values.convert(get(name), Date.class);
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
