// Stand-in for the Kingdee Cosmic platform: deletes entity objects with their entries from the store.
package kd.bos.servicehelper.operation;

import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.host.Meta;
import kd.bos.host.Orm;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entityName, QFilter[] filters) {
        EntityType t = Meta.type(entityName);
        List<Object> ids = Orm.ids(t, filters, null, 0);
        for (Object id : ids) {
            Orm.delete(t, id);
        }
        return ids.size();
    }

    public static void delete(DynamicObjectType type, Object[] pks) {
        for (Object id : pks) {
            Orm.delete((EntityType) type, id);
        }
    }
}
