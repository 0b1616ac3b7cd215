// Stand-in for the Kingdee Cosmic platform: the edit control of an amount field.
package kd.bos.form.field;

public class AmountEdit extends DecimalEdit {
}
