// Stand-in for the Kingdee Cosmic platform: the edit control of a text field.
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
}
