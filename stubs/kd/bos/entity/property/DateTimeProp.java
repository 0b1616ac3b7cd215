// Stand-in for the Kingdee Cosmic platform: a field property of its value type.
package kd.bos.entity.property;

public class DateTimeProp extends FieldProp {
    public DateTimeProp() {
        super(java.util.Date.class, null);
    }
}
