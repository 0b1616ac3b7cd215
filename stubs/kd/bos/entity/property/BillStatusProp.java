// Stand-in for the Kingdee Cosmic platform: the bill status combo field.
package kd.bos.entity.property;

public class BillStatusProp extends ComboProp {
}
