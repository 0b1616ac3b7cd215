// Stand-in for the Kingdee Cosmic platform: a list's filter container; opening a filter column's F7 fires
// beforeF7Select to the listeners registered on it.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;

public class FilterContainer extends Control {
    private final List<BeforeFilterF7SelectListener> listeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeFilterF7SelectListener listener) {
        listeners.add(listener);
    }

    public void fireBeforeF7Select(BeforeFilterF7SelectEvent e) {
        for (BeforeFilterF7SelectListener l : new ArrayList<>(listeners)) {
            l.beforeF7Select(e);
        }
    }
}
