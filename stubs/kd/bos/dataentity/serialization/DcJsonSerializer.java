// Stand-in for the Kingdee Cosmic platform: writes entity objects (with entries and multi-select rows) to JSON and
// reads them back; a reference is written as its id and read back as a lazily loaded reference.
package kd.bos.dataentity.serialization;

import java.util.Collection;
import java.util.Date;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DcJsonSerializer {
    private final DynamicObjectSerializationBinder binder;

    public DcJsonSerializer(DynamicObjectSerializationBinder binder) {
        this.binder = binder;
    }

    /** Texts have one language here, so the full and the short form are the same. */
    public void setIsLocaleValueFull(boolean full) {
    }

    /** One object, or an array or collection of objects. */
    public String serializeToString(Object data, Object option) {
        if (data instanceof DynamicObject) {
            return toJson((DynamicObject) data).toJSONString();
        }
        JSONArray a = new JSONArray();
        for (Object o : data instanceof Collection ? ((Collection<?>) data).toArray() : (Object[]) data) {
            a.add(toJson((DynamicObject) o));
        }
        return a.toJSONString();
    }

    /** An object of the binder's type, or an array of them when the text is an array. */
    public Object deserializeFromString(String text, Object option) {
        Object j = JSON.parse(text);
        if (j instanceof JSONObject) {
            return fromJson(binder.getDataEntityType(), (JSONObject) j);
        }
        JSONArray a = (JSONArray) j;
        Object[] objs = new Object[a.size()];
        for (int i = 0; i < objs.length; i++) {
            objs[i] = fromJson(binder.getDataEntityType(), a.getJSONObject(i));
        }
        return objs;
    }

    private JSONObject toJson(DynamicObject o) {
        JSONObject j = new JSONObject(true);
        for (IDataEntityProperty p : o.getDataEntityType().getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                JSONArray rows = new JSONArray();
                for (DynamicObject row : o.getDynamicObjectCollection(p.getName())) {
                    rows.add(toJson(row));
                }
                j.put(p.getName(), rows);
            } else if (p.getAlias() != null || !binder.isOnlyDbProperty()) {
                Object v = o.get(p);
                if (v instanceof DynamicObject) {
                    v = ((DynamicObject) v).getPkValue();
                } else if (v instanceof Date) {
                    v = ((Date) v).getTime();
                } else if (v instanceof LocaleString) {
                    v = v.toString();
                }
                j.put(p.getName(), v);
            }
        }
        return j;
    }

    private static DynamicObject fromJson(DynamicObjectType type, JSONObject j) {
        DynamicObject o = new DynamicObject(type);
        for (String key : j.keySet()) {
            IDataEntityProperty p = type.getProperty(key);
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectCollection col = o.getDynamicObjectCollection(key);
                JSONArray rows = j.getJSONArray(key);
                for (int i = 0; i < rows.size(); i++) {
                    col.add(fromJson(((DynamicCollectionProperty) p).getItemType(), rows.getJSONObject(i)));
                }
            } else if (p != null) {
                o.set(p, j.get(key));
            }
        }
        return o;
    }
}
