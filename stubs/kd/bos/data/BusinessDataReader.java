// Stand-in for the Kingdee Cosmic platform: reads the referenced base data of entity objects from the store.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class BusinessDataReader {
    /** Reads every reference of the objects (and of their entry rows) from its row; a reference reads its row on
     *  its first use of a property other than the key. */
    public static void loadRefence(Object[] dataEntities, DynamicObjectType type) {
        for (Object o : dataEntities) {
            DynamicObject obj = (DynamicObject) o;
            for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
                if (p instanceof DynamicCollectionProperty) {
                    loadRefence(obj.getDynamicObjectCollection(p.getName()).toArray(), ((DynamicCollectionProperty) p).getItemType());
                } else if (p instanceof DynamicComplexProperty && obj.get(p) != null) {
                    DynamicObject ref = (DynamicObject) obj.get(p);
                    for (IDataEntityProperty rp : ref.getDataEntityType().getProperties()) {
                        if (rp != ref.getDataEntityType().getPrimaryKey()) {
                            ref.get(rp);
                            break;
                        }
                    }
                }
            }
        }
    }
}
