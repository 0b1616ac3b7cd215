// Stand-in for the Kingdee Cosmic platform: a container of controls (its items are named in the form's metadata,
// "controls": {"KEY": {"type": "Container", "items": [...]}}); its collapse state lives in the view.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

public class Container extends Control {
    public List<Control> getItems() {
        List<Control> items = new ArrayList<>();
        Object spec = ((FormView) view).getForm().controls.get(key);
        if (spec instanceof JSONObject && ((JSONObject) spec).getJSONArray("items") != null) {
            for (Object k : ((JSONObject) spec).getJSONArray("items")) {
                items.add(view.getControl(k.toString()));
            }
        }
        return items;
    }

    public void setCollapse(boolean collapse) {
        state("collapse", collapse);
    }
}
