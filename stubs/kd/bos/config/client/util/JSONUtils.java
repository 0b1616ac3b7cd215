// Stand-in for the Kingdee Cosmic platform: JSON text to objects and back, done with fastjson.
package kd.bos.config.client.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;

public class JSONUtils {
    public static <T> T cast(String text, Class<T> type) throws IOException {
        return JSON.parseObject(text, type);
    }

    public static String toString(Object obj) throws IOException {
        return JSON.toJSONString(obj);
    }
}
