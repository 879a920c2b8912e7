// Stands in for the ERP platform's resource manager: texts are not translated, args are formatted in.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resId, String project, Object... args) {
        // The resId and project arguments are ignored here; the platform uses them to look up the
        // text for the current language.
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        return String.format(text, args);
    }
}
