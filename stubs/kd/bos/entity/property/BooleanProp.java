// Stand-in for the Kingdee Cosmic platform: a field property of its value type.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {
    public BooleanProp() {
        super(Boolean.class, Boolean.FALSE);
    }
}
