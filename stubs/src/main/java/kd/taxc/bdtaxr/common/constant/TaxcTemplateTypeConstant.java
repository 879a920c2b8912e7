// Stand-in for the sister app's template-type groups (taxc variant).
package kd.taxc.bdtaxr.common.constant;

import java.util.Map;

public class TaxcTemplateTypeConstant {

    public static Map<String, String[]> getTypeMap() {
        return TemplateTypeConstant.getTypeMap();
    }
}
