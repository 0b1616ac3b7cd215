// Stand-in for the Kingdee Cosmic platform: a multi-select combo field; its value is ",A,B,", null while none is chosen.
package kd.bos.entity.property;

public class MulComboProp extends ComboProp {
    public MulComboProp() {
        defaultValue = null;
    }
}
