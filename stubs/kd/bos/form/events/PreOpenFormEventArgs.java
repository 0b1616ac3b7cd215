// Stand-in for the Kingdee Cosmic platform: the event before a form opens.
package kd.bos.form.events;

import java.util.EventObject;

public class PreOpenFormEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    public PreOpenFormEventArgs(Object source) {
        super(source);
    }
}
