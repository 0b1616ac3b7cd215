// Stand-in for the Kingdee Cosmic platform: the data model over one DynamicObject of the form's entity; setting a
// value fires propertyChanged, adding rows afterAddRow, deleting rows beforeDeleteRow (all outside beginInit/endInit)
// to the listener the view gives it.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;

public class AbstractFormDataModel implements IDataModel {
    private final MainEntityType type;
    private DynamicObject dataEntity;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int initDepth;
    private boolean dataChanged;
    private IDataModelChangeListener listener = new IDataModelChangeListener() { };

    public AbstractFormDataModel(MainEntityType type) {
        this.type = type;
        this.dataEntity = new DynamicObject(type);
    }

    public void setListener(IDataModelChangeListener listener) {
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

    /**
     * In this stub includeEntry is ignored and the same object is returned either way, because
     * this stub's entity always holds its entry rows in memory; the platform's getDataEntity() can
     * leave entry data out unless true is passed.
     */
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    public IDataEntityProperty getProperty(String name) {
        return type.findProperty(name);
    }

    /** The entry type that holds the field, or null for a header field. */
    /** With a row, an entry row's own key ("id", "seq") is that of the form's one entry. */
    private EntityType owner(String name, int row) {
        List<EntityType> entries = new java.util.ArrayList<>();
        for (EntityType t : type.getAllEntities().values()) {
            if (t.getParent() == type) {
                entries.add(t);
            }
        }
        return row >= 0 && ("id".equals(name) || "seq".equals(name)) && entries.size() == 1 ? entries.get(0) : owner(name);
    }

    private EntityType owner(String name) {
        String ref = name.toLowerCase().endsWith("_id") ? name.substring(0, name.length() - 3) : name;
        for (EntityType t : type.getAllEntities().values()) {
            if (t != type && (t.getProperty(name) != null || t.getProperty(ref) != null) && !"id".equals(name) && !"seq".equals(name)) {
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
        int dot = name.indexOf('.');
        if (dot > 0 && type.getAllEntities().containsKey(name.substring(0, dot))) {
            DynamicObject r = getEntryRowEntity(name.substring(0, dot), row);
            return r == null ? null : r.get(name.substring(dot + 1));
        }
        EntityType et = owner(name, row);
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
        EntityType et = owner(name, row);
        DynamicObject target = et == null ? dataEntity : getEntryRowEntity(et.getName(), row);
        if (target == null) {
            return;
        }
        Object old = target.get(name);
        Object oldKey = key(old);
        target.set(name, value);
        Object now = target.get(name);
        if (Objects.equals(oldKey, key(now))) {
            return;
        }
        dataChanged = true;
        if (initDepth == 0) {
            ChangeData cd = new ChangeData(et == null ? 0 : row, target, old, now);
            listener.propertyChanged(new PropertyChangedArgs(target.getDataEntityType().getProperty(name) != null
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
        if (v instanceof DynamicObjectCollection) {
            List<Object> keys = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) v) {
                keys.add(row.containsProperty("fbasedataid") ? key(row.get("fbasedataid")) : row.getPkValue());
            }
            return keys;
        }
        return v;
    }

    public void beginInit() {
        initDepth++;
    }

    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    /** A new request: an init that a request before began and did not end (its plug-in threw) is over. */
    public void newRequest() {
        initDepth = 0;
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
        return batchCreateNewEntryRow(entryKey, 1)[0];
    }

    public int insertEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int at = Math.max(0, Math.min(row, rows.size()));
        rows.add(at, new DynamicObject(rows.getDynamicObjectType()));
        dataChanged = true;
        afterAddRow(entryKey, at, 1);
        return at;
    }

    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int first = rows.size();
        for (int i = 0; i < count; i++) {
            rows.addNew();
        }
        dataChanged = true;
        return afterAddRow(entryKey, first, count);
    }

    /** Adds a row per row of the setter, with its values (a reference by its id); fields the entry lacks are
     * skipped. */
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int first = rows.size();
        for (int i = 0; i < setter.getCount(); i++) {
            DynamicObject row = rows.addNew();
            for (String field : setter.getFields()) {
                if (row.containsProperty(field)) {
                    row.set(field, setter.get(field, i));
                }
            }
        }
        dataChanged = true;
        return afterAddRow(entryKey, first, setter.getCount());
    }

    /** Fires afterAddRow for the rows added, then makes the last of them the current row. */
    private int[] afterAddRow(String entryKey, int first, int count) {
        reseq(entryKey);
        int[] indexes = new int[count];
        RowDataEntity[] added = new RowDataEntity[count];
        for (int i = 0; i < count; i++) {
            indexes[i] = first + i;
            added[i] = new RowDataEntity(first + i, getEntryRowEntity(entryKey, first + i));
        }
        if (initDepth == 0 && count > 0) {
            listener.afterAddRow(new AfterAddRowEventArgs((EntryProp) type.findProperty(entryKey), added));
        }
        if (count > 0) {
            setEntryCurrentRowIndex(entryKey, first + count - 1);
        }
        return indexes;
    }

    /** Numbers the entry's rows 1, 2, ... (seq) as they stand. */
    private void reseq(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).containsProperty("seq")) {
                rows.get(i).set("seq", i + 1);
            }
        }
    }

    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[] {row});
    }

    /** Deletes rows unless a beforeDeleteRow listener cancels it. */
    public void deleteEntryRows(String entryKey, int[] rows) {
        if (initDepth == 0) {
            BeforeDeleteRowEventArgs e = new BeforeDeleteRowEventArgs(rows.clone());
            listener.beforeDeleteRow(e);
            if (e.isCancel()) {
                return;
            }
        }
        DynamicObjectCollection list = getEntryEntity(entryKey);
        int[] sorted = rows.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < list.size()) {
                list.remove(sorted[i]);
                dataChanged = true;
            }
        }
        reseq(entryKey);
        if (getEntryCurrentRowIndex(entryKey) >= list.size()) {
            setEntryCurrentRowIndex(entryKey, list.size() - 1);
        }
    }

    public DynamicObjectCollection getEntityEntity(String entryKey) {
        return getEntryEntity(entryKey);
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

    /** Removes the rows of the form's entries in which no field holds a value (defaults aside). */
    public void clearNoDataRow() {
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : type.getProperties()) {
            if (p instanceof kd.bos.entity.property.EntryProp) {
                dataEntity.getDynamicObjectCollection(p.getName()).removeIf(AbstractFormDataModel::isEmptyRow);
            }
        }
    }

    private static boolean isEmptyRow(DynamicObject row) {
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : row.getDataEntityType().getProperties()) {
            Object v = row.get(p);
            Object d = p instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicProperty
                ? ((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) p).getDefaultValue() : null;
            boolean empty = v == null || Objects.equals(key(v), key(d)) || v instanceof java.util.Collection && ((java.util.Collection<?>) v).isEmpty();
            if (!empty && p != row.getDataEntityType().getPrimaryKey() && !"seq".equals(p.getName())) {
                return false;
            }
        }
        return true;
    }
}
