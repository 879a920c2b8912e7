// Stands in for the ERP platform's query service over the in-memory store (kd.bos.db.DB). Results
// are flat rows keyed by the select text or its " as " alias; a reference comes back as its id;
// selecting fields of an entry (or a multi-value field) gives one row per row of it.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        List<String[]> items = new ArrayList<>();
        for (String item : selectFields.split(",")) {
            if (!item.trim().isEmpty()) {
                String[] parts = item.trim().split("(?i)\\s+as\\s+");
                items.add(new String[]{parts[0].trim(), parts[parts.length - 1].trim()});
            }
        }
        DynamicObjectCollection result = new DynamicObjectCollection(type, null);
        for (DynamicObject obj : find(entityName, null, orderBy)) {
            String entry = entryOf(obj, type, items);
            if (entry == null) {
                if (QFilter.matches(filters, obj, null, null)) {
                    result.add(row(type, obj, items, null, null));
                }
                continue;
            }
            Object rows = obj.get(entry);
            List<DynamicObject> entryRows = rows instanceof DynamicObjectCollection ? new ArrayList<>((DynamicObjectCollection) rows) : new ArrayList<>();
            if (entryRows.isEmpty()) {
                entryRows.add(null);
            }
            for (DynamicObject entryRow : entryRows) {
                if (QFilter.matches(filters, obj, entry, entryRow)) {
                    result.add(row(type, obj, items, entry, entryRow));
                }
            }
        }
        return result;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !find(entityName, filters, null).isEmpty();
    }

    public static boolean exists(String entityName, Object pk) {
        Long id = DB.toId(pk);
        return id != null && DB.table(entityName).containsKey(id);
    }

    /** The live stored objects passing the filters, ordered by "field [desc], ..." when given. */
    static List<DynamicObject> find(String entityName, QFilter[] filters, String orderBy) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject obj : DB.table(entityName).values()) {
            if (QFilter.matches(filters, obj, null, null)) {
                found.add(obj);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<DynamicObject> order = null;
            for (String part : orderBy.split(",")) {
                String[] words = part.trim().split("\\s+");
                Comparator<DynamicObject> c = (a, b) -> compareValues(first(a, words[0]), first(b, words[0]));
                if (words.length > 1 && "desc".equals(words[1].toLowerCase(Locale.ROOT))) {
                    c = c.reversed();
                }
                order = order == null ? c : order.thenComparing(c);
            }
            found.sort(order);
        }
        return found;
    }

    private static Object first(DynamicObject obj, String path) {
        List<Object> values = QFilter.values(obj, path, null, null);
        return values.isEmpty() ? null : values.get(0);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    /** The entry (or multi-value field) whose rows a select expands into, or null. */
    private static String entryOf(DynamicObject obj, DynamicObjectType type, List<String[]> items) {
        for (String[] item : items) {
            String head = item[0].split("\\.")[0];
            DynamicObjectType.Property p = type.getProperty(head);
            if (obj.get(head) instanceof DynamicObjectCollection || p != null && p.isCollection()) {
                return head;
            }
        }
        return null;
    }

    private static DynamicObject row(MainEntityType type, DynamicObject obj, List<String[]> items, String entry, DynamicObject entryRow) {
        DynamicObject row = new DynamicObject(type);
        for (String[] item : items) {
            List<Object> values = QFilter.values(obj, item[0], entry, entryRow);
            Object v = values.isEmpty() ? null : values.get(0);
            if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                v = ref.containsProperty("fbasedataid") ? DB.toId(ref.get("fbasedataid")) : ref.getPkValue();
            } else if (v instanceof DynamicObjectCollection) {
                v = null;
            }
            row.set(item[1], v);
        }
        return row;
    }
}
