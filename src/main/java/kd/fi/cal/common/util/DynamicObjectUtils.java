/*
 * Turns dynamic objects into plain maps. Header fields are copied first, then each requested entry
 * becomes a list of row maps under its key. Base-data references become their primary keys. One
 * set of field names is used for both the header and the entry rows.
 */
package kd.fi.cal.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 动态对象工具
 */
public class DynamicObjectUtils {

    /**
     * 把对象转为可序列化的 map：列出的字段取值（基础资料取 id），列出的分录转为行 map 的列表
     *
     * @param objs 对象
     * @param fieldNames 要带的字段（表头与分录字段）
     * @param entryKeys 要带的分录
     */
    public static List<Map<String, Object>> dycsToMaps(DynamicObject[] objs, Set<String> fieldNames, String[] entryKeys) {
        List<Map<String, Object>> maps = new ArrayList<>(objs.length);
        for (DynamicObject obj : objs) {
            // toMap skips collection-valued properties, so entries only appear through the
            // entryKeys loop below.
            Map<String, Object> map = toMap(obj, fieldNames);
            for (String entryKey : entryKeys) {
                // An entry key the object does not have is skipped rather than failing, so one
                // entryKeys array can serve objects of different types.
                if (obj.containsProperty(entryKey)) {
                    List<Map<String, Object>> rows = new ArrayList<>(16);
                    for (DynamicObject row : (DynamicObjectCollection) obj.get(entryKey)) {
                        rows.add(toMap(row, fieldNames));
                    }
                    map.put(entryKey, rows);
                }
            }
            maps.add(map);
        }
        return maps;
    }

    private static Map<String, Object> toMap(DynamicObject obj, Set<String> fieldNames) {
        Map<String, Object> map = new HashMap<>(16);
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            Object value = obj.get(p.getName());
            // Only listed, non-collection properties are copied. A name in fieldNames that the
            // type lacks is simply absent from the map.
            if (fieldNames.contains(p.getName()) && !(value instanceof DynamicObjectCollection)) {
                // A referenced object is replaced by its primary key, so the map holds ids instead
                // of nested objects.
                map.put(p.getName(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
        }
        return map;
    }
}
