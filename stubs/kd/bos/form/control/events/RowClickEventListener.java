// Stand-in for the Kingdee Cosmic platform: listens for a click on an entry grid's row.
package kd.bos.form.control.events;

public interface RowClickEventListener {
    default void entryRowClick(RowClickEvent e) {
    }
}
