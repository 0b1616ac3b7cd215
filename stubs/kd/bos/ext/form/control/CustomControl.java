// Stand-in for the Kingdee Cosmic platform: a custom control; the data sent to it lives in the view.
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

public class CustomControl extends Control {
    public void setData(Object data) {
        state("data", data);
    }
}
