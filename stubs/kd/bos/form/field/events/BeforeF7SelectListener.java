// Stand-in for the Kingdee Cosmic platform: listens for the F7 (lookup list) of a base-data field being opened.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent e);
}
