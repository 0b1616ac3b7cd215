// Stand-in for the Kingdee Cosmic platform: the edit control of a field; its states (must input, enable) live in the view.
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    public String getFieldKey() {
        return key;
    }

    public IDataEntityProperty getProperty() {
        return view.getModel().getProperty(key);
    }

    public void setMustInput(boolean mustInput) {
        state("mustinput", mustInput);
    }

    public void setEnable(String elementKey, boolean enable, int row) {
        view.setEnable(enable, row, key);
    }
}
