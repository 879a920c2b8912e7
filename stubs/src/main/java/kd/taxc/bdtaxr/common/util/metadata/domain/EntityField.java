// Stand-in for the sister app's field description: key, field type (property kind such as
// Basedata, Date, Text, Combo) and the combo items.
package kd.taxc.bdtaxr.common.util.metadata.domain;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

public class EntityField {

    private String fieldId;
    private String fieldType;
    private List<ValueMapItem> comboItems = new ArrayList<>();

    public EntityField(String fieldId, String fieldType) {
        this.fieldId = fieldId;
        this.fieldType = fieldType;
    }

    public String getFieldId() {
        return fieldId;
    }

    public String getFieldType() {
        return fieldType;
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }
}
