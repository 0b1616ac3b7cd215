// Stand-in for the Kingdee Cosmic platform: a reference property; its value is the referenced DynamicObject.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicComplexProperty extends DynamicProperty {
    protected DynamicObjectType complexType;

    public DynamicComplexProperty() {
        this.propertyType = DynamicObject.class;
    }

    public DynamicObjectType getComplexType() {
        return complexType;
    }
}
