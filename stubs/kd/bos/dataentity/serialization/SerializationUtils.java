// Stand-in for the Kingdee Cosmic platform: JSON serialisation of plain objects, done with fastjson.
package kd.bos.dataentity.serialization;

import java.util.List;

import org.apache.commons.lang3.ClassUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

public class SerializationUtils {
    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj, SerializerFeature.WriteNonStringKeyAsString); // map keys are written as text
    }

    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(String text, Class<T> type) {
        return (T) JSON.parseObject(text, ClassUtils.primitiveToWrapper(type));
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> fromJsonStringToList(String text, Class<T> type) {
        return (List<T>) JSON.parseArray(text, ClassUtils.primitiveToWrapper(type));
    }
}
