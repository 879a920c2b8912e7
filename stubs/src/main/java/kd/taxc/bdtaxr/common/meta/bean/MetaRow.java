// Stand-in for the sister app's row of the tax-source meta XML: its entity and its fields by property key.
package kd.taxc.bdtaxr.common.meta.bean;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class MetaRow {

    private MetaEntity rowEntity;
    private Map<String, MetaField> fields = new LinkedHashMap<>();

    public MetaRow(MetaEntity rowEntity) {
        this.rowEntity = rowEntity;
    }

    public MetaEntity getRowEntity() {
        return rowEntity;
    }

    public MetaField getMetaFieldByProp(String prop) {
        return fields.get(prop);
    }

    public Collection<MetaField> getFields() {
        return fields.values();
    }

    public void addField(MetaField field) {
        fields.put(field.getProp(), field);
    }
}
