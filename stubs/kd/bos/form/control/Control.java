// Stand-in for the Kingdee Cosmic platform: a control of a form; its state lives in the view.
package kd.bos.form.control;

import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;

public class Control {
    protected String key;
    protected IFormView view;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    /** Keeps a state of this control in the view (what the start's "show" prints). */
    protected void state(String name, Object value) {
        ((FormView) view).setState(key, name, value);
    }

    protected <T> T state(String name) {
        return ((FormView) view).getState(key, name);
    }
}
