/*
 * Copies the focused cell of an entry grid down to every row below it through the data model, so
 * each assignment fires the model's change handling as if typed. It then restores the focused row
 * and refreshes the grid.
 */
package kd.fi.cal.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;

/**
 * 分录批量填充
 */
public class BatchFillEntryHelper {

    /**
     * 把分录焦点单元格（焦点行的焦点字段）的值填充到其下方各行的该字段（经模型赋值，触发值更新事件）
     */
    public void batchFill(IFormView view, String entryKey) {
        IDataModel model = view.getModel();
        AbstractGrid.EntryState state = ((EntryGrid) view.getControl(entryKey)).getEntryState();
        int focusRow = state.getFocusRow();
        String field = state.getFocusField();
        DynamicObjectCollection rows = model.getEntryEntity(entryKey);
        // Nothing is filled when no field has focus or the focus row lies outside the entry, such
        // as -1 with no selection.
        if (field == null || focusRow < 0 || focusRow >= rows.size()) {
            return;
        }
        Object value = rows.get(focusRow).get(field);
        // 每行赋值时该行为分录当前行（同手工录入），填充后焦点行恢复为当前行
        for (int row = focusRow + 1; row < rows.size(); row++) {
            model.setEntryCurrentRowIndex(entryKey, row);
            // Reference values are passed as their primary key, and plain values unchanged.
            model.setValue(field, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value, row);
        }
        model.setEntryCurrentRowIndex(entryKey, focusRow);
        view.updateView(entryKey);
    }
}
