// Stand-in for the Kingdee Cosmic platform: a field property of its value type.
package kd.bos.entity.property;

public class LongProp extends FieldProp {
    public LongProp() {
        super(Long.class, 0L);
    }
}
