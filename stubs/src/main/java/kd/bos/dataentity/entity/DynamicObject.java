// Stands in for the ERP platform's data object: a property bag of one entity (or entry row) type.
// Names are matched ignoring case and any name is accepted. Getters take dotted paths ("org.id",
// "declarechannel.number"); a reference may hold a DynamicObject or a raw id, and a raw id is
// looked up in the in-memory store (kd.bos.db.DB) when a path goes through it.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public void set(String name, Object value) {
        if (value instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) value).setParent(this);
        }
        values.put(key(name), value);
    }

    /**
     * A property never set gives null here; the platform's DynamicObject throws for a name its
     * type does not define.
     */
    public Object get(String name) {
        String k = key(name);
        if (values.containsKey(k)) {
            return values.get(k);
        }
        int dot = k.indexOf('.');
        if (dot < 0) {
            return null;
        }
        Object head = values.get(k.substring(0, dot));
        String rest = k.substring(dot + 1);
        if (head instanceof DynamicObject) {
            return ((DynamicObject) head).get(rest);
        }
        if (head == null || head instanceof DynamicObjectCollection) {
            return null;
        }
        if ("id".equals(rest)) {
            return head;
        }
        DynamicObject ref = lookup(k.substring(0, dot), head);
        return ref == null ? null : ref.get(rest);
    }

    public boolean containsProperty(String name) {
        return values.containsKey(key(name)) || type.getProperty(key(name)) != null;
    }

    /** Stand-in: the names of the properties set on this object (lower case). */
    public Set<String> getPropertyNames() {
        return new LinkedHashSet<>(values.keySet());
    }

    public Object getPkValue() {
        Object id = values.get("id");
        Long l = DB.toId(id);
        return l != null ? l : id;
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    public Date getDate(String name) {
        Object v = get(name);
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            return null;
        }
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
    }

    /** A reference as an object; a raw id is looked up in the store (a copy, or an object holding just the id). */
    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        if (v == null || v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        if (v instanceof DynamicObjectCollection) {
            return null;
        }
        Long id = DB.toId(v);
        if (id == null || id == 0L) {
            return null;
        }
        DynamicObject stored = lookup(key(name), v);
        if (stored != null) {
            return (DynamicObject) new CloneUtils(false, false).clone(stored);
        }
        String entity = refEntity(key(name));
        DynamicObject stub = new DynamicObject(entity != null ? EntityMetadataCache.getDataEntityType(entity) : new DynamicObjectType("ref"));
        stub.set("id", id);
        return stub;
    }

    /** The entry / multi-value rows of that name; an empty collection is created on first use. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        String k = key(name);
        Object v = values.get(k);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type.getEntryType(k), this);
        if (v instanceof List) {
            for (Object row : (List<?>) v) {
                rows.add((DynamicObject) row);
            }
        }
        values.put(k, rows);
        return rows;
    }

    /** The stored object a raw id of this reference points to (the declared entity first), or null. */
    private DynamicObject lookup(String name, Object rawId) {
        String entity = refEntity(name);
        Long id = DB.toId(rawId);
        DynamicObject found = entity == null || id == null ? null : DB.table(entity).get(id);
        return found != null ? found : DB.findById(rawId);
    }

    private String refEntity(String name) {
        DynamicObjectType.Property p = type.getProperty(name);
        return p == null ? null : p.getRefEntity();
    }

    private static String key(String name) {
        return name.trim().toLowerCase(Locale.ROOT);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
