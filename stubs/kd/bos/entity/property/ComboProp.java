// Stand-in for the Kingdee Cosmic platform: a combo (drop-down) field with its items from the metadata.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {
    private final List<ValueMapItem> comboItems = new ArrayList<>();

    public ComboProp() {
        super(String.class, "");
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    public String getItemByName(String value) {
        for (ValueMapItem item : comboItems) {
            if (item.getValue().equals(value)) {
                return item.getName().toString();
            }
        }
        return "";
    }
}
