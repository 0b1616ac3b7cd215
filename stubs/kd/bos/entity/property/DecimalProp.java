// Stand-in for the Kingdee Cosmic platform: a field property of its value type.
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {
    public DecimalProp() {
        super(java.math.BigDecimal.class, java.math.BigDecimal.ZERO);
    }
}
