// Stand-in for the Kingdee Cosmic platform: the event that initialises a list's filter container.
package kd.bos.form.events;

import java.util.EventObject;

public class FilterContainerInitArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final FilterContainerInitEvent event;

    public FilterContainerInitArgs(Object source, FilterContainerInitEvent event) {
        super(source);
        this.event = event;
    }

    public FilterContainerInitEvent getFilterContainerInitEvent() {
        return event;
    }
}
