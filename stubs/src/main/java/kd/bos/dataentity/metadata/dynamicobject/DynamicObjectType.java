// Stands in for the ERP platform's type of a DynamicObject. An entity type is named by the entity
// number; the row type of an entry or multi-value field is named by that field and has the owning
// type as parent. Types are equal when their paths (parent names + name) are equal.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.ValueMapItem;

public class DynamicObjectType implements IDataEntityType {

    private final String name;
    private final DynamicObjectType parent;
    private final Map<String, DynamicObjectType> entryTypes = new ConcurrentHashMap<>();

    public DynamicObjectType(String name) {
        this(name, null);
    }

    protected DynamicObjectType(String name, DynamicObjectType parent) {
        this.name = name;
        this.parent = parent;
    }

    public String getName() {
        return name;
    }

    /** Stand-in: the type owning this row type, null for an entity type. */
    public DynamicObjectType getParent() {
        return parent;
    }

    public IDataEntityProperty getPrimaryKey() {
        return new Property("id", "long");
    }

    /** Stand-in: the row type of the entry or multi-value field of that name. */
    public DynamicObjectType getEntryType(String entryName) {
        return entryTypes.computeIfAbsent(entryName.toLowerCase(Locale.ROOT), n -> new DynamicObjectType(n, this));
    }

    /** Stand-in: the field declared in the entity's metadata file (entry fields as entry.field), or null. */
    public Property getProperty(String propertyName) {
        return parent == null ? null : parent.getProperty(name + "." + propertyName);
    }

    private String path() {
        return parent == null ? name : parent.path() + "." + name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DynamicObjectType && path().equals(((DynamicObjectType) o).path());
    }

    @Override
    public int hashCode() {
        return path().hashCode();
    }

    @Override
    public String toString() {
        return path();
    }

    /** A field: its name and its type as written in the metadata files (string, long, ref:x or ref, entry, ...). */
    public static class Property implements IDataEntityProperty {

        private final String name;
        private final String type;
        private final List<ValueMapItem> comboItems = new ArrayList<>();

        public Property(String name, String type) {
            this.name = name;
            this.type = type;
        }

        public String getName() {
            return name;
        }

        /** Stand-in: the metadata type text. */
        public String getType() {
            return type;
        }

        /** Stand-in: the entity a ref/multiref field points to, else null. */
        public String getRefEntity() {
            int colon = type.indexOf(':');
            return colon < 0 ? null : type.substring(colon + 1);
        }

        /** Stand-in: true for entry and multi-value fields. */
        public boolean isCollection() {
            return "entry".equals(type) || type.startsWith("multiref:");
        }

        /** Stand-in: the combo items declared as field.items (empty when none). */
        public List<ValueMapItem> getComboItems() {
            return comboItems;
        }

        @Override
        public Class<?> getPropertyType() {
            if (type.startsWith("ref")) {
                return DynamicObject.class;
            }
            if (isCollection()) {
                return DynamicObjectCollection.class;
            }
            switch (type) {
                case "long":
                    return Long.class;
                case "int":
                    return Integer.class;
                case "decimal":
                    return BigDecimal.class;
                case "date":
                    return Date.class;
                case "boolean":
                    return Boolean.class;
                default:
                    return String.class;
            }
        }

        @Override
        public void setValueFast(Object dataEntity, Object value) {
            ((DynamicObject) dataEntity).set(name, value);
        }
    }
}
