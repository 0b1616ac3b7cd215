// Stand-in for the Kingdee Cosmic platform: a custom control sent an event (its key and JSON arguments).
package kd.bos.form.events;

import java.util.EventObject;

public class CustomEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String key;
    private final String eventArgs;

    public CustomEventArgs(Object source, String key, String eventArgs) {
        super(source);
        this.key = key;
        this.eventArgs = eventArgs;
    }

    public String getEventArgs() {
        return eventArgs;
    }
}
