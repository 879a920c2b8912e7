// Stands in for the ERP platform's database access. It also holds the stand-in's in-memory store:
// the saved objects of each entity by id (ids are unique across entities).
package kd.bos.db;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;

public class DB {

    private static final AtomicLong LAST_ID = new AtomicLong(1_000_000_000_000L);
    private static final Map<String, Map<Long, DynamicObject>> STORE = new ConcurrentHashMap<>();

    public static long genLongId(String table) {
        return LAST_ID.incrementAndGet();
    }

    /**
     * Runs the one SQL statement the application has: "delete from t_tsate_sbpz_sbb where
     * fbasedataid in (?,...)", which removes the rows of the multi-value field sbb of every
     * tsate_sbpz_admin whose fbasedataid is one of the values.
     */
    public static boolean execute(DBRoute route, SqlBuilder sql) {
        String text = sql.getSql().trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
        // Any other statement throws here, whereas the platform's DB.execute runs the given SQL on
        // the database of the route; the route argument is ignored.
        if (!text.startsWith("delete from t_tsate_sbpz_sbb where fbasedataid in (")) {
            throw new KDBizException("SQL not supported by the platform stand-in: " + sql);
        }
        for (DynamicObject voucher : table("tsate_sbpz_admin").values()) {
            Object rows = voucher.get("sbb");
            if (rows instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) rows).removeIf(row -> sql.getParams().stream()
                        .anyMatch(p -> p != null && toId(p) != null && toId(p).equals(toId(row.get("fbasedataid")))));
            }
        }
        return true;
    }

    /** Stand-in: removes every stored object. */
    public static void clearStore() {
        STORE.clear();
    }

    /** Stand-in: the live stored objects of an entity, by id. */
    public static Map<Long, DynamicObject> table(String entity) {
        return STORE.computeIfAbsent(entity.toLowerCase(Locale.ROOT), e -> new ConcurrentSkipListMap<>());
    }

    /** Stand-in: the stored object of any entity with that id, or null. */
    public static DynamicObject findById(Object id) {
        Long key = toId(id);
        if (key == null) {
            return null;
        }
        for (Map<Long, DynamicObject> objects : STORE.values()) {
            DynamicObject found = objects.get(key);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Stand-in: an id as Long (from a number, a numeric text or an object's pk), else null. */
    public static Long toId(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).get("id");
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            try {
                return Long.valueOf(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
