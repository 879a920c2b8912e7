// Stands in for the ERP platform's data-entity string helper.
package kd.bos.dataentity.utils;

public class StringUtils {

    public static boolean isBlank(Object s) {
        return s == null || s.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object s) {
        return !isBlank(s);
    }
}
