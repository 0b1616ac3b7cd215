// Stand-in for the Kingdee Cosmic platform: the answer to a message box.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel, OK
}
