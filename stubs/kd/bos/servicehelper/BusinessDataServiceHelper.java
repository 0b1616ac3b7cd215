// Stand-in for the Kingdee Cosmic platform: loads whole entity objects (with entries) from the store; a key given twice
// gives one object.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.exception.KDBizException;
import kd.bos.host.Meta;
import kd.bos.host.Orm;
import kd.bos.orm.query.QFilter;

/**
 * Every selectProperties argument is ignored in this stub, so whole objects with all their entries
 * are loaded, unlike the platform, which loads only the listed properties; the FromCache methods
 * read the store on each call instead of the platform's cache.
 */
public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(Meta.type(entityName));
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        EntityType t = Meta.type(entityName);
        return load(Orm.ids(t, filters, orderBy, 0).toArray(), t);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> list = new java.util.ArrayList<>();
        for (Object pk : new java.util.LinkedHashSet<>(java.util.Arrays.asList(pks))) {
            DynamicObject o = Orm.load((EntityType) type, pk);
            if (o != null) {
                list.add(o);
            }
        }
        return list.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject o = Orm.load(Meta.type(entityName), pk);
        if (o == null) {
            throw new KDBizException("数据不存在或已被删除: " + entityName + " " + pk);
        }
        return o;
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] all = load(entityName, selectProperties, filters);
        return all.length == 0 ? null : all[0];
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return Orm.load(Meta.type(entityName), pk);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return byPk(load(entityName, null, filters));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return byPk(load(entityName, selectProperties, filters));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        return byPk(load(pks, Meta.type(entityName)));
    }

    private static Map<Object, DynamicObject> byPk(DynamicObject[] objs) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject o : objs) {
            map.put(o.getPkValue(), o);
        }
        return map;
    }
}
