// Stand-in for the Kingdee Cosmic platform: the grid of a list ("billlistap"): its rows, selected rows and focused
// row come from the open list.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.mvc.list.ListView;

public class BillList extends Control {
    private ListView list() {
        return (ListView) view;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return list().getSelectedRows();
    }

    public Object getFocusRowPkId() {
        return list().getFocusRowPkId();
    }

    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        return list().getCurrentListAllRowCollection();
    }

    public AbstractGrid.EntryState getEntryState() {
        return new AbstractGrid.EntryState(list().getSelectedIndexes());
    }
}
