// Stand-in for the Kingdee Cosmic platform: a grid showing the rows of an entry; its column edits are the entry's
// fields, and the selected rows and column properties live in the view.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntityType;
import kd.bos.form.container.Container;

public class AbstractGrid extends Container {
    /** The edits of the entry's fields. */
    public List<Control> getControls() {
        List<Control> list = new ArrayList<>();
        EntityType t = view.getModel().getDataEntityType().getAllEntities().get(key);
        if (t != null) {
            for (IDataEntityProperty p : t.getProperties()) {
                if (!"id".equals(p.getName()) && !"seq".equals(p.getName()) && !(p instanceof DynamicCollectionProperty)) {
                    list.add(view.getControl(p.getName()));
                }
            }
        }
        return list;
    }

    @Override
    public List<Control> getItems() {
        return getControls();
    }

    /** The rows the user selected (0-based). */
    public int[] getSelectRows() {
        int[] rows = state("selected");
        return rows == null ? new int[0] : rows.clone();
    }

    public void selectRows(int[] rows, int focusRow) {
        state("selected", rows.clone());
        if (focusRow >= 0 && focusRow < rows.length) {
            view.getModel().setEntryCurrentRowIndex(key, rows[focusRow]);
        }
    }

    public void selectRows(int row) {
        if (row < 0) {
            state("selected", new int[0]);
        } else {
            selectRows(new int[] {row}, 0);
        }
    }

    public void setColumnProperty(String fieldKey, String property, Object value) {
        Map<String, Object> props = state("column." + fieldKey);
        if (props == null) {
            props = new LinkedHashMap<>();
            state("column." + fieldKey, props);
        }
        props.put(property, value);
    }

    public EntryState getEntryState() {
        return new EntryState(getSelectRows(), view.getModel().getEntryCurrentRowIndex(key), state("focusfield"));
    }

    public EntryData getEntryData() {
        return new EntryData(view.getModel().getEntryEntity(key).toArray(new DynamicObject[0]));
    }

    /** The grid's paging, selection and focused cell as the client reports it (one page holds every row). */
    public static class EntryState {
        private final int[] selectedRows;
        private final int focusRow;
        private final String focusField;

        public EntryState(int[] selectedRows) {
            this(selectedRows, -1, null);
        }

        public EntryState(int[] selectedRows, int focusRow, String focusField) {
            this.selectedRows = selectedRows;
            this.focusRow = focusRow;
            this.focusField = focusField;
        }

        public int getFocusRow() {
            return focusRow;
        }

        public String getFocusField() {
            return focusField;
        }

        public int[] getSelectedRows() {
            return selectedRows;
        }

        public int getPageRows() {
            return Integer.MAX_VALUE;
        }

        public int getCurrentPageIndex() {
            return 1;
        }
    }

    /** The rows the grid shows. */
    public static class EntryData {
        private final DynamicObject[] dataEntitys;

        public EntryData(DynamicObject[] dataEntitys) {
            this.dataEntitys = dataEntitys;
        }

        public DynamicObject[] getDataEntitys() {
            return dataEntitys;
        }
    }
}
