// Stand-in for the Kingdee Cosmic platform: an entity or entry type built from the project's metadata files.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class EntityType extends DynamicObjectType {
    /** The column that points back to the parent row (entries only). */
    protected String parentColumn;

    public EntityType(String name) {
        super(name);
    }

    public String getParentColumn() {
        return parentColumn;
    }

    public void setParentColumn(String parentColumn) {
        this.parentColumn = parentColumn;
    }

    /** Every entry and sub-entry below this type, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(getName(), this);
        for (IDataEntityProperty p : getProperties()) {
            if (p instanceof EntryProp) {
                all.putAll(((EntityType) ((EntryProp) p).getItemType()).getAllEntities());
            }
        }
        return all;
    }

    /** The fields of this entity or entry itself (not its key, row number or entries), by name. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            if (p != getPrimaryKey() && !(p instanceof EntryProp) && !(getParentColumn() != null && "seq".equals(p.getName()))) {
                fields.put(p.getName(), p);
            }
        }
        return fields;
    }

    /** The fields of the entity and of all its entries and sub-entries, by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (EntityType t : getAllEntities().values()) {
            for (Map.Entry<String, IDataEntityProperty> f : t.getFields().entrySet()) {
                fields.putIfAbsent(f.getKey(), f.getValue());
            }
        }
        return fields;
    }

    public IDataEntityProperty findProperty(String name) {
        for (EntityType t : getAllEntities().values()) {
            IDataEntityProperty p = t.getProperty(name);
            if (p != null) {
                return p;
            }
        }
        return null;
    }
}
