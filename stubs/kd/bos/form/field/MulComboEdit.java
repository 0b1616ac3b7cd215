// Stand-in for the Kingdee Cosmic platform: the edit control of a multi-select combo field.
package kd.bos.form.field;

public class MulComboEdit extends ComboEdit {
}
