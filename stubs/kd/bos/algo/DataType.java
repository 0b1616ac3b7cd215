// Stand-in for the Kingdee Cosmic platform: the type of a data-set field, with the Java class of its values.
package kd.bos.algo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import kd.bos.host.Values;

public final class DataType implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final DataType StringType = new DataType("String", String.class);
    public static final DataType LongType = new DataType("Long", Long.class);
    public static final DataType IntegerType = new DataType("Integer", Integer.class);
    public static final DataType BigDecimalType = new DataType("BigDecimal", BigDecimal.class);
    public static final DataType BooleanType = new DataType("Boolean", Boolean.class);
    public static final DataType DateType = new DataType("Date", Date.class);
    /** The type of a field whose values are all null (e.g. "null as x"). */
    public static final DataType AnyType = new DataType("Any", Object.class);
    private static final DataType[] ALL = {StringType, LongType, IntegerType, BigDecimalType, BooleanType, DateType};

    private final String name;
    private final Class<?> javaType;

    private DataType(String name, Class<?> javaType) {
        this.name = name;
        this.javaType = javaType;
    }

    public static DataType of(Class<?> javaType) {
        for (DataType t : ALL) {
            if (t.javaType.isAssignableFrom(javaType)) {
                return t;
            }
        }
        return Number.class.isAssignableFrom(javaType) ? BigDecimalType : AnyType;
    }

    public Class<?> getJavaType() {
        return javaType;
    }

    /** A value of this type. */
    public Object convert(Object v) {
        return v == null || this == AnyType ? v : Values.convert(v, javaType);
    }

    @Override
    public String toString() {
        return name;
    }
}
