// Stand-in for the Kingdee Cosmic platform: the edit control of a decimal field.
package kd.bos.form.field;

public class DecimalEdit extends FieldEdit {
}
