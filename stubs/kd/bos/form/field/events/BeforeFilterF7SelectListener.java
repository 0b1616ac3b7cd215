// Stand-in for the Kingdee Cosmic platform: listens for the F7 of a list's filter column being opened.
package kd.bos.form.field.events;

public interface BeforeFilterF7SelectListener {
    void beforeF7Select(BeforeFilterF7SelectEvent e);
}
