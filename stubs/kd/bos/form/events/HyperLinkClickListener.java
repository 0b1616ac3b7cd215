// Stand-in for the Kingdee Cosmic platform: listens for a click on a link cell of an entry grid.
package kd.bos.form.events;

public interface HyperLinkClickListener {
    default void hyperLinkClick(HyperLinkClickEvent e) {
    }
}
