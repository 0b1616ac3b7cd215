// Stand-in for the Kingdee Cosmic platform: serialises a data entity (e.g. an operation result) to JSON.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

public class DataEntitySerializer {
    public static String serializerToString(Object dataEntity) {
        return JSON.toJSONString(dataEntity);
    }
}
