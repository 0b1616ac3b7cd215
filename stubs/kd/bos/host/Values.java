// Stand-in for the Kingdee Cosmic platform: value conversions shared by DynamicObject, the store and the runtime.
package kd.bos.host;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public final class Values {
    private Values() {
    }

    public static Object convert(Object v, Class<?> target) {
        if (v == null || target == null || target == Object.class) {
            return v;
        }
        if (v instanceof DynamicObject && target != DynamicObject.class) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (target == String.class) {
            return toStr(v);
        }
        if (target == Long.class || target == long.class) {
            return toLong(v);
        }
        if (target == Integer.class || target == int.class) {
            return (int) toLong(v);
        }
        if (target == BigDecimal.class) {
            if (v instanceof BigDecimal) {
                return v;
            }
            String s = v.toString().trim();
            return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
        }
        if (target == Boolean.class || target == boolean.class) {
            if (v instanceof Boolean) {
                return v;
            }
            if (v instanceof Number) {
                return ((Number) v).intValue() != 0;
            }
            String s = v.toString().trim();
            return "1".equals(s) || "true".equalsIgnoreCase(s);
        }
        if (target == Date.class) {
            if (v instanceof java.sql.Timestamp || v instanceof java.sql.Date) {
                return new Date(((Date) v).getTime());
            }
            if (v instanceof Date) {
                return v;
            }
            if (v instanceof java.time.LocalDateTime) {
                return java.sql.Timestamp.valueOf((java.time.LocalDateTime) v);
            }
            if (v instanceof java.time.LocalDate) {
                return java.sql.Date.valueOf((java.time.LocalDate) v);
            }
            if (v instanceof Number) {
                return new Date(((Number) v).longValue());
            }
            return parseDate(v.toString());
        }
        return v;
    }

    public static Date parseDate(String s) {
        s = s.trim();
        if (s.isEmpty()) {
            return null;
        }
        String pattern = s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
        try {
            return new SimpleDateFormat(pattern).parse(s.length() > 19 ? s.substring(0, 19) : s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("日期格式错误: " + s, e);
        }
    }

    public static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    public static String toStr(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof LocaleString) {
            return v.toString();
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        return v.toString();
    }

    /** Whether the entity is keyed by text. */
    public static boolean textKey(DynamicObjectType t) {
        return t.getPrimaryKey() != null && t.getPrimaryKey().getPropertyType() == String.class;
    }

    /** An id as the entity keeps it: text or long. */
    public static Object toKey(DynamicObjectType t, Object id) {
        return textKey(t) ? toStr(id) : (Object) toLong(id);
    }

    /** The value of a reference: the object itself, or the object loaded by its id (a text key when not a number). */
    public static DynamicObject toRef(DynamicComplexProperty p, Object v) {
        if (v == null || v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        if (v instanceof String && !((String) v).trim().matches("-?[0-9.]*")) {
            return Orm.loadRef(p.getComplexType(), ((String) v).trim());
        }
        long id = toLong(v);
        if (id == 0L) {
            return null;
        }
        DynamicObjectType type = p.getComplexType();
        return Orm.loadRef(type, id);
    }

    /** The value stored in a column for a property value. */
    public static Object toDb(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Date && !(v instanceof java.sql.Timestamp)) {
            return new java.sql.Timestamp(((Date) v).getTime());
        }
        if (v instanceof LocaleString) {
            return v.toString();
        }
        return v;
    }
}
