/*
 * Groups platform rows by the Long value of one field, keeping each group's rows in their original
 * collection order.
 */
package kd.taxc.tsate.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 通用工具
 */
public class CommonUtils {

    /**
     * 按字段的 Long 值分组
     */
    public static Map<Long, List<DynamicObject>> buildInfoToMap(String key, DynamicObjectCollection rows) {
        Map<Long, List<DynamicObject>> map = new HashMap<>(16);
        if (rows == null) {
            return map;
        }
        for (DynamicObject row : rows) {
            // Rows that share a key are appended to the same list, which is created the first time
            // that key is seen; a null collection above yields an empty map rather than null.
            map.computeIfAbsent(row.getLong(key), k -> new ArrayList<>(8)).add(row);
        }
        return map;
    }
}
