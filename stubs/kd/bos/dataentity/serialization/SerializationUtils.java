/* Platform stand-in: serializes values to JSON text (data entities as their readable form), for logs. */
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;

public class SerializationUtils {
    public static String toJsonString(Object value) {
        return value instanceof DynamicObject ? value.toString() : JSON.toJSONString(value);
    }
}
