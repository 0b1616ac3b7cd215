// Stand-in for the Kingdee Cosmic platform: the edit control of a combo field; the items a plug-in sets live in the view.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {
    public void setComboItems(List<ComboItem> items) {
        state("items", new ArrayList<>(items));
    }

    /** The items the client keeps for the edit. */
    public void selectedStore(List<ComboItem> items) {
        state("store", new ArrayList<>(items));
    }

    /** The items a plug-in set, or null when it set none (the metadata's items stand). */
    public List<ComboItem> getComboItems() {
        return state("items");
    }
}
