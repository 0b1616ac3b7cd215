// Stand-in for the Kingdee Cosmic platform: the compare types of a filter row; here the id is the SQL operator.
package kd.bos.entity.filter;

public enum CompareTypeEnum {
    EQUAL("="), NOTEQUAL("<>"), GREATER(">"), GREATEROREQUAL(">="), LESS("<"), LESSOREQUAL("<="), IN("in"),
    NOTIN("not in"), LIKE("like"), ISNULL("is null"), ISNOTNULL("is not null");

    private final String id;

    CompareTypeEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public static CompareTypeEnum of(String id) {
        for (CompareTypeEnum c : values()) {
            if (c.id.equalsIgnoreCase(id == null ? "" : id.trim())) {
                return c;
            }
        }
        throw new IllegalArgumentException("不支持的比较方式: " + id);
    }
}
