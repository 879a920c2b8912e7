// Stand-in for the sister app's dynamic-object utility.
package kd.taxc.bdtaxr.common.utils;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicObjectUtils {

    /** The primary key (as Long when numeric) of a referenced object, else the raw value; null when empty. */
    @SuppressWarnings("unchecked")
    public static <T> T getDynamicObjectValue(DynamicObject dyn, String prop) {
        Object value = dyn.get(prop);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
            if (value instanceof Number) {
                value = ((Number) value).longValue();
            }
        }
        return (T) value;
    }
}
