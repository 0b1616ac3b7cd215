// Stand-in for the Kingdee Cosmic platform: a progress bar. Started, it is polled (the start's "progress KEY"):
// its listeners' onProgress give the percent and text, which live in the view with the started/stopped state.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void start() {
        state("running", true);
    }

    public void stop() {
        state("running", false);
    }

    public void setPercent(int percent) {
        state("percent", percent);
    }

    public void setPercent(int percent, String text) {
        state("percent", percent);
        state("text", text);
    }

    /** The client polls a started bar. */
    public void poll() {
        if (!Boolean.TRUE.equals(state("running"))) {
            return;
        }
        Integer percent = state("percent");
        ProgressEvent e = new ProgressEvent(this, percent == null ? 0 : percent);
        for (ProgresssListener l : new ArrayList<>(listeners)) {
            l.onProgress(e);
        }
        state("percent", e.getProgress());
        if (e.getText() != null) {
            state("text", e.getText());
        }
    }
}
