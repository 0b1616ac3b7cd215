// Stand-in for the Kingdee Cosmic platform: entity objects to JSON text and back (see DcJsonSerializer).
package kd.bos.servicehelper.util;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;

public class DynamicObjectSerializeUtil {
    public static String serialize(Object[] objs, DynamicObjectType type) {
        return new DcJsonSerializer(new DynamicObjectSerializationBinder(type)).serializeToString(objs, null);
    }

    public static Object[] deserialize(String text, DynamicObjectType type) {
        Object data = new DcJsonSerializer(new DynamicObjectSerializationBinder(type)).deserializeFromString(text, null);
        return data instanceof Object[] ? (Object[]) data : new Object[] {data};
    }
}
