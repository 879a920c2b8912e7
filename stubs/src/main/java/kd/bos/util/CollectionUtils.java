// Stands in for the ERP platform's collection helper.
package kd.bos.util;

import java.util.Collection;

public class CollectionUtils {

    public static boolean isNotEmpty(Collection<?> c) {
        return c != null && !c.isEmpty();
    }
}
