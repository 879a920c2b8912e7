/*
 * In-process cache backed by a static concurrent map of two-element arrays. Each array holds the
 * string value and its absolute expiry time in epoch milliseconds.
 */
package kd.taxc.tsate.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 应用缓存：按键存字符串值，超时（秒）后失效
 */
public class CacheHelper {

    private static final Map<String, Object[]> CACHE = new ConcurrentHashMap<>(16);

    public static void put(String key, String value, int timeout) {
        // A timeout of 60 stores now plus 60000 ms; a later put for the same key replaces the
        // whole entry.
        CACHE.put(key, new Object[]{value, System.currentTimeMillis() + timeout * 1000L});
    }

    /**
     * 取值，不存在或已过期返回 null
     */
    public static String get(String key) {
        Object[] item = CACHE.get(key);
        if (item == null) {
            return null;
        }
        if ((Long) item[1] < System.currentTimeMillis()) {
            // The two-argument remove deletes only this expired entry, so a fresh value that was
            // put concurrently is kept.
            CACHE.remove(key, item);
            return null;
        }
        return (String) item[0];
    }
}
