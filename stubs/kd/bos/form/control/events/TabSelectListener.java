// Stand-in for the Kingdee Cosmic platform: listens for a tab page being selected.
package kd.bos.form.control.events;

public interface TabSelectListener {
    void tabSelected(TabSelectEvent e);
}
