// Stand-in for the Kingdee Cosmic platform: listens for an entry grid's rows being bound.
package kd.bos.form.control.events;

public interface EntryGridBindDataListener {
    default void entryGridBindData(EntryGridBindDataEvent e) {
    }
}
