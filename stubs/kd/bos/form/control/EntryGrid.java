// Stand-in for the Kingdee Cosmic platform: the grid of an entry. A row click fires entryRowClick, binding its data
// fires entryGridBindData and a click on a link cell fires hyperLinkClick to the listeners registered on it.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends AbstractGrid {
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<EntryGridBindDataListener> bindListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> linkListeners = new ArrayList<>();

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void addDataBindListener(EntryGridBindDataListener listener) {
        bindListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        linkListeners.add(listener);
    }

    /** The user clicks rows one after another (at a field's cell, or null): they become the selected rows, each
     * the current row when its entryRowClick fires; the last clicked cell keeps the focus. */
    public void clickRows(String fieldKey, int... rows) {
        for (int i = 0; i < rows.length; i++) {
            selectRows(java.util.Arrays.copyOf(rows, i + 1), i);
            state("focusfield", fieldKey);
            RowClickEvent e = new RowClickEvent(this, rows[i], fieldKey);
            for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
                l.entryRowClick(e);
            }
        }
    }

    /** The grid's rows are sent to the client. */
    public void bindData() {
        DynamicObjectCollection rows = view.getModel().getEntryEntity(key);
        List<RowDataEntity> list = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            list.add(new RowDataEntity(i, rows.get(i)));
        }
        EntryGridBindDataEvent e = new EntryGridBindDataEvent(this, list);
        for (EntryGridBindDataListener l : new ArrayList<>(bindListeners)) {
            l.entryGridBindData(e);
        }
    }

    /** The user clicks the link of a field's cell. */
    public void clickHyperLink(String fieldName, int row) {
        clickRows(fieldName, row);
        HyperLinkClickEvent e = new HyperLinkClickEvent(this, fieldName, row);
        for (HyperLinkClickListener l : new ArrayList<>(linkListeners)) {
            l.hyperLinkClick(e);
        }
    }
}
