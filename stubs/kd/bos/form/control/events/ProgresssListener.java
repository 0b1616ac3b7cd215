// Stand-in for the Kingdee Cosmic platform: listens for a progress bar's polls.
package kd.bos.form.control.events;

public interface ProgresssListener {
    void onProgress(ProgressEvent e);
}
