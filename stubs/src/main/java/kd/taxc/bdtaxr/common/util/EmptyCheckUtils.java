// Stand-in for the sister app's emptiness check utility.
package kd.taxc.bdtaxr.common.util;

import kd.taxc.bdtaxr.common.utils.ObjectUtils;

public class EmptyCheckUtils {

    public static boolean isNotEmpty(Object o) {
        return ObjectUtils.isNotEmpty(o);
    }
}
