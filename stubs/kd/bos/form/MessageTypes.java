// Stand-in for the Kingdee Cosmic platform: the kind of a message box.
package kd.bos.form;

public enum MessageTypes {
    Default, Commit, Tips
}
