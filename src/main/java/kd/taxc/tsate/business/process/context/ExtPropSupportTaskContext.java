/*
 * Adds a string-keyed property bag to TaskContext, so callers can attach values that the fixed
 * fields of subclasses do not cover.
 */
package kd.taxc.tsate.business.process.context;

import java.util.HashMap;
import java.util.Map;

public class ExtPropSupportTaskContext extends TaskContext {

    private final Map<String, Object> customExtProps = new HashMap<>(8);

    public ExtPropSupportTaskContext() {
    }

    public Map<String, Object> getCustomExtProps() {
        return customExtProps;
    }

    /**
     * Merges into the final map rather than replacing it, so earlier properties under other keys
     * survive.
     */
    public void setCustomExtProps(Map<String, Object> customExtProp) {
        this.customExtProps.putAll(customExtProp);
    }

    public void addCustomExtProp(String k, Object v) {
        this.customExtProps.put(k, v);
    }

    public Object getCustomExtProp(String k) {
        return this.customExtProps.get(k);
    }

}
