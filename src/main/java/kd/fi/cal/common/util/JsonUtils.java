package kd.fi.cal.common.util;

import com.alibaba.fastjson.JSON;

/**
 * JSON 转换
 */
public class JsonUtils {

    /**
     * JSON 文本转为对象（Map 得到键值对）
     */
    public static <T> T jsonToObj(String json, Class<T> cls) {
        // Delegates to fastjson's JSON.parseObject.
        return JSON.parseObject(json, cls);
    }
}
