// Stand-in for the Kingdee Cosmic platform: the root control of a form: the edits of its header fields and its
// entry grids.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;

public class FormRoot extends Container {
    @Override
    public List<Control> getItems() {
        List<Control> items = new ArrayList<>();
        for (IDataEntityProperty p : view.getModel().getDataEntityType().getProperties()) {
            if (!"id".equals(p.getName())) {
                items.add(view.getControl(p.getName()));
            }
        }
        return items;
    }
}
