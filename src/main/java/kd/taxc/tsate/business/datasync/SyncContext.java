/*
 * Holds named properties shared during one synchronization run, in a plain unsynchronized map
 * where a later addProp replaces the earlier value.
 */
package kd.taxc.tsate.business.datasync;

import java.util.HashMap;
import java.util.Map;

/**
 * 同步上下文：条件、收集、通道之间共享的属性
 */
public class SyncContext {

    private Map<String, Object> props = new HashMap<>(8);

    public void addProp(String key, Object value) {
        this.props.put(key, value);
    }

    public Object getProp(String key) {
        return this.props.get(key);
    }
}
