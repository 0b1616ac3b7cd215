// Stand-in for the Kingdee Cosmic platform: listens for clicks on buttons.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
    default void click(EventObject e) {
    }
}
