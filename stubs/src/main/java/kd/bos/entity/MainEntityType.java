// Stands in for the ERP platform's entity type: named by the entity number. Its fields come from
// the entity's metadata file (see EntityMetadataCache) where one exists, otherwise from the
// properties its stored objects carry.
package kd.bos.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;

public class MainEntityType extends DynamicObjectType {

    /** Declared fields by lower-case name (entry fields as entry.field); null when there is no metadata file. */
    private final Map<String, Property> declared;

    public MainEntityType(String name, Map<String, Property> declared) {
        super(name);
        this.declared = declared;
    }

    @Override
    public Property getProperty(String propertyName) {
        return declared == null ? null : declared.get(propertyName.toLowerCase(Locale.ROOT));
    }

    /** Every field by name, entry fields as entry.field. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        if (declared != null) {
            fields.putAll(declared);
            return fields;
        }
        fields.put("id", getPrimaryKey());
        for (DynamicObject obj : DB.table(getName()).values()) {
            addFields(fields, "", obj);
        }
        return fields;
    }

    private static void addFields(Map<String, IDataEntityProperty> fields, String prefix, DynamicObject obj) {
        for (String name : obj.getPropertyNames()) {
            Object v = obj.get(name);
            if (v instanceof DynamicObjectCollection) {
                fields.putIfAbsent(prefix + name, new Property(prefix + name, "entry"));
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    addFields(fields, prefix + name + ".", row);
                }
            } else {
                IDataEntityProperty known = fields.get(prefix + name);
                if (known == null || v != null && "string".equals(((Property) known).getType())) {
                    fields.put(prefix + name, new Property(prefix + name, v == null ? "string" : typeOf(v)));
                }
            }
        }
    }

    private static String typeOf(Object v) {
        if (v instanceof DynamicObject) {
            return "ref:" + ((DynamicObject) v).getDataEntityType().getName();
        }
        if (v instanceof Long) {
            return "long";
        }
        if (v instanceof Integer) {
            return "int";
        }
        if (v instanceof BigDecimal || v instanceof Double) {
            return "decimal";
        }
        if (v instanceof Date) {
            return "date";
        }
        return v instanceof Boolean ? "boolean" : "string";
    }
}
