// Stand-in for the Kingdee Cosmic platform: a field property (the base of the typed field properties).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FieldProp extends DynamicProperty {
    public FieldProp() {
    }

    public FieldProp(Class<?> type, Object defaultValue) {
        this.propertyType = type;
        this.defaultValue = defaultValue;
    }

    public Object getDefValue() {
        return defaultValue;
    }
}
