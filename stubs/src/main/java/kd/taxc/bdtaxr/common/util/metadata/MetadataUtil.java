// Stand-in for the sister app's metadata utility: the header fields of an entity with their kind
// (Basedata, Creater, modifier, Date, CreateDate, ModifyDate, Combo, Decimal, Integer, CheckBox,
// MulBasedata, Text) and combo items, from the platform's entity type.
package kd.taxc.bdtaxr.common.util.metadata;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityInfo;

public class MetadataUtil {

    public static EntityInfo getEntityById(String entityNumber) {
        EntityInfo info = new EntityInfo(entityNumber);
        for (Map.Entry<String, IDataEntityProperty> entry : MetadataServiceHelper.getDataEntityType(entityNumber).getAllFields().entrySet()) {
            String name = entry.getKey();
            DynamicObjectType.Property property = (DynamicObjectType.Property) entry.getValue();
            if (name.contains(".") || "entry".equals(property.getType())) {
                continue;
            }
            EntityField field = new EntityField(name, kindOf(name, property));
            field.getComboItems().addAll(property.getComboItems());
            info.getFieldList().add(field);
        }
        return info;
    }

    private static String kindOf(String name, DynamicObjectType.Property property) {
        String type = property.getType();
        if (!property.getComboItems().isEmpty()) {
            return "Combo";
        }
        if (type.startsWith("ref:")) {
            return "creator".equals(name) ? "Creater" : "modifier".equals(name) ? "modifier" : "Basedata";
        }
        if (type.startsWith("multiref:")) {
            return "MulBasedata";
        }
        switch (type) {
            case "date":
                return "createtime".equals(name) ? "CreateDate" : "modifytime".equals(name) ? "ModifyDate" : "Date";
            case "decimal":
                return "Decimal";
            case "long":
            case "int":
                return "Integer";
            case "boolean":
                return "CheckBox";
            default:
                return "Text";
        }
    }
}
