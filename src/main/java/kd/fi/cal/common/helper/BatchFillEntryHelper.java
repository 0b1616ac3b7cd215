package kd.fi.cal.common.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * 分录批量填充
 */
public class BatchFillEntryHelper {

    /**
     * 把分录当前行已录入的各列值填充到其下方各行中该列为空的单元格（经模型赋值，触发值更新事件）
     */
    public void batchFill(IFormView view, String entryKey) {
        IDataModel model = view.getModel();
        int focusRow = model.getEntryCurrentRowIndex(entryKey);
        DynamicObjectCollection rows = model.getEntryEntity(entryKey);
        if (focusRow < 0 || focusRow >= rows.size()) {
            return;
        }
        DynamicObject source = rows.get(focusRow);
        for (IDataEntityProperty property : source.getDynamicObjectType().getProperties()) {
            String name = property.getName();
            Object value = source.get(name);
            if ("id".equals(name) || "seq".equals(name) || property instanceof DynamicCollectionProperty || isEmpty(value)) {
                continue;
            }
            for (int row = focusRow + 1; row < rows.size(); row++) {
                if (isEmpty(rows.get(row).get(name))) {
                    model.setValue(name, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value, row);
                }
            }
        }
        view.updateView(entryKey);
    }

    private static boolean isEmpty(Object value) {
        return value == null || "".equals(value.toString().trim())
                || value instanceof BigDecimal && ((BigDecimal) value).signum() == 0
                || value instanceof Long && (Long) value == 0L;
    }
}
