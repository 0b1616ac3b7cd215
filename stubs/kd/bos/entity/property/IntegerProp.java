// Stand-in for the Kingdee Cosmic platform: a field property of its value type.
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {
    public IntegerProp() {
        super(Integer.class, 0);
    }
}
