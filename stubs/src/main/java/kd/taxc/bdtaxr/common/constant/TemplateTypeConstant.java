// Stand-in for the sister app's template-type groups.
package kd.taxc.bdtaxr.common.constant;

import java.util.HashMap;
import java.util.Map;

public class TemplateTypeConstant {

    public static Map<String, String[]> getTypeMap() {
        Map<String, String[]> map = new HashMap<>(4);
        map.put("cwbs", new String[]{"FR0001", "FR0002", "FR0003", "FR0004", "FR0011"});
        return map;
    }
}
