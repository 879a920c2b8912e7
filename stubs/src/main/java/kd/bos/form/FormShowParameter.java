// Stands in for the ERP platform's form show parameter: keeps what is set.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FormShowParameter {

    private final String pageId = UUID.randomUUID().toString();
    private final OpenStyle openStyle = new OpenStyle();
    private final Map<String, Object> customParams = new HashMap<>();
    private String formId;

    public String getPageId() {
        return pageId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    /** The live map. */
    public Map<String, Object> getCustomParams() {
        return customParams;
    }
}
