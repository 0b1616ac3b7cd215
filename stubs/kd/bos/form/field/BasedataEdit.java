// Stand-in for the Kingdee Cosmic platform: the edit control of a base-data field. Its F7 filters live in the view;
// opening its F7 fires beforeF7Select to the listeners registered on it.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listeners.add(listener);
    }

    public List<QFilter> getQFilters() {
        List<QFilter> list = state("filters");
        return list == null ? new ArrayList<>() : list;
    }

    /** The base data the F7 lists. */
    public String getBaseEntityId() {
        IDataEntityProperty p = getProperty();
        return p instanceof MulBasedataProp ? ((MulBasedataProp) p).getBaseEntityId()
            : p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId() : null;
    }

    /** The user opens the F7 at an entry row (-1 for a header field): the filters of the list it shows, or null
     * when a listener cancelled it. */
    public List<QFilter> openF7(int row) {
        ListShowParameter lp = new ListShowParameter();
        lp.setBillFormId(getBaseEntityId());
        lp.setLookUp(true);
        lp.setMultiSelect(getProperty() instanceof MulBasedataProp);
        lp.setParentPageId(view.getPageId());
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(this, getProperty(), row, lp);
        for (BeforeF7SelectListener l : new ArrayList<>(listeners)) {
            l.beforeF7Select(e);
        }
        if (e.isCancel()) {
            return null;
        }
        List<QFilter> all = new ArrayList<>(getQFilters());
        all.addAll(lp.getListFilterParameter().getAllFilters());
        all.addAll(e.getCustomQFilters());
        return all;
    }
}
