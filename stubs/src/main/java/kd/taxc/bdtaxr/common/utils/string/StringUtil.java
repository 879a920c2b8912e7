// Stand-in for the sister app's string utility (utils.string package).
package kd.taxc.bdtaxr.common.utils.string;

import org.apache.commons.lang.StringUtils;

public class StringUtil {

    public static boolean isNotBlank(String s) {
        return StringUtils.isNotBlank(s);
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
