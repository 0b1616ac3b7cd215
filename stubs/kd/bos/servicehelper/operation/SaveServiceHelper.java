// Stand-in for the Kingdee Cosmic platform: saves entity objects with their entries into the store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Orm;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objs) {
        Object[] ids = new Object[objs.length];
        for (int i = 0; i < objs.length; i++) {
            Orm.save(objs[i]);
            ids[i] = objs[i].getPkValue();
        }
        return ids;
    }

    public static void update(DynamicObject[] objs) {
        save(objs);
    }
}
