// Stands in for the ERP platform's JSON serialization helper (fastjson underneath).
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {

    public static String toJsonString(Object o) {
        return JSON.toJSONString(o);
    }

    public static <T> T fromJsonString(String s, Class<T> c) {
        return JSON.parseObject(s, c);
    }
}
