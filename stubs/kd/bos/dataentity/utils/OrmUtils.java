// Stand-in for the Kingdee Cosmic platform: copies of entity objects.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class OrmUtils {
    /** A deep copy (entries copied, references shared); onlyDbProperty leaves out unstored values, clearPk the keys. */
    public static Object clone(DynamicObject source, IDataEntityType type, boolean onlyDbProperty, boolean clearPk) {
        DynamicObject copy = new DynamicObject((DynamicObjectType) type);
        for (IDataEntityProperty p : ((DynamicObjectType) type).getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(p.getName());
                DynamicObjectType itemType = ((DynamicCollectionProperty) p).getItemType();
                for (DynamicObject row : source.getDynamicObjectCollection(p.getName())) {
                    rows.add((DynamicObject) clone(row, itemType, onlyDbProperty, clearPk));
                }
            } else if (p == type.getPrimaryKey() ? !clearPk : p.getAlias() != null || !onlyDbProperty) {
                copy.set(p, source.get(p));
            }
        }
        return copy;
    }
}
