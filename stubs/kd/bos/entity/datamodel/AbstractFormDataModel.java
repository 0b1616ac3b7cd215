// Stand-in for the Kingdee Cosmic platform: the data model over one DynamicObject of the form's entity; setting a
// value fires propertyChanged (outside beginInit/endInit) to the listener the view gives it.
package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public class AbstractFormDataModel implements IDataModel {
    private final MainEntityType type;
    private DynamicObject dataEntity;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int initDepth;
    private boolean dataChanged;
    private Consumer<PropertyChangedArgs> listener = e -> { };

    public AbstractFormDataModel(MainEntityType type) {
        this.type = type;
        this.dataEntity = new DynamicObject(type);
    }

    public void setListener(Consumer<PropertyChangedArgs> listener) {
        this.listener = listener;
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        currentRows.clear();
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    public IDataEntityProperty getProperty(String name) {
        return type.findProperty(name);
    }

    /** The entry type that holds the field, or null for a header field. */
    private EntityType owner(String name) {
        for (EntityType t : type.getAllEntities().values()) {
            if (t != type && t.getProperty(name) != null && !"id".equals(name) && !"seq".equals(name)) {
                return t;
            }
        }
        return null;
    }

    /** The rows of an entry; a sub-entry's rows are those under its parent entry's current row. */
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        EntityType et = type.getAllEntities().get(entryKey);
        if (et == null) {
            return dataEntity.getDynamicObjectCollection(entryKey);
        }
        DynamicObjectType parent = et.getParent();
        if (parent == null || parent == type) {
            return dataEntity.getDynamicObjectCollection(entryKey);
        }
        DynamicObject parentRow = getEntryRowEntity(parent.getName(), getEntryCurrentRowIndex(parent.getName()));
        return parentRow == null ? new DynamicObjectCollection(et, null) : parentRow.getDynamicObjectCollection(entryKey);
    }

    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    public Object getValue(String name) {
        EntityType et = owner(name);
        if (et == null) {
            return dataEntity.get(name);
        }
        return getValue(name, getEntryCurrentRowIndex(et.getName()));
    }

    public Object getValue(String name, int row) {
        EntityType et = owner(name);
        if (et == null) {
            return dataEntity.get(name);
        }
        DynamicObject r = getEntryRowEntity(et.getName(), row);
        return r == null ? null : r.get(name);
    }

    public void setValue(String name, Object value) {
        EntityType et = owner(name);
        setValue(name, value, et == null ? -1 : getEntryCurrentRowIndex(et.getName()));
    }

    public void setValue(String name, Object value, int row) {
        EntityType et = owner(name);
        DynamicObject target = et == null ? dataEntity : getEntryRowEntity(et.getName(), row);
        if (target == null) {
            return;
        }
        Object old = target.get(name);
        target.set(name, value);
        Object now = target.get(name);
        if (Objects.equals(key(old), key(now))) {
            return;
        }
        dataChanged = true;
        if (initDepth == 0) {
            int parentRow = et == null || et.getParent() == type ? -1 : getEntryCurrentRowIndex(et.getParent().getName());
            ChangeData cd = new ChangeData(et == null ? 0 : row, parentRow, target, old, now);
            listener.accept(new PropertyChangedArgs(target.getDataEntityType().getProperty(name) != null
                ? target.getDataEntityType().getProperty(name) : getProperty(name), new ChangeData[] {cd}));
        }
    }

    private static Object key(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof java.math.BigDecimal) {
            return ((java.math.BigDecimal) v).stripTrailingZeros();
        }
        return v;
    }

    public void beginInit() {
        initDepth++;
    }

    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    public int getEntryCurrentRowIndex(String entryKey) {
        Integer i = currentRows.get(entryKey);
        return i == null ? (getEntryEntity(entryKey).isEmpty() ? -1 : 0) : i;
    }

    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew();
        dataChanged = true;
        setEntryCurrentRowIndex(entryKey, rows.size() - 1);
        return rows.size() - 1;
    }

    public int insertEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int at = Math.max(0, Math.min(row, rows.size()));
        rows.add(at, new DynamicObject(rows.getDynamicObjectType()));
        setEntryCurrentRowIndex(entryKey, at);
        return at;
    }

    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    public void deleteEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (row >= 0 && row < rows.size()) {
            rows.remove(row);
            dataChanged = true;
        }
        if (getEntryCurrentRowIndex(entryKey) >= rows.size()) {
            setEntryCurrentRowIndex(entryKey, rows.size() - 1);
        }
    }

    public void deleteEntryRows(String entryKey, int[] rows) {
        int[] sorted = rows.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            deleteEntryRow(entryKey, sorted[i]);
        }
    }

    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
        dataChanged = true;
    }

    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    public boolean getDataChanged() {
        return dataChanged;
    }

    public void clearNoDataRow() {
    }

    public void updateCache() {
    }
}
