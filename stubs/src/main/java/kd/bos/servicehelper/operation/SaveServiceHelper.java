// Stands in for the ERP platform's save service over the in-memory store (kd.bos.db.DB). An object
// without an id gets one from DB.genLongId; an object whose id is not stored yet (also a preset
// one) is inserted as a copy, otherwise its properties are written onto the stored object. Entry
// and multi-value rows without an id get one.
package kd.bos.servicehelper.operation;

import java.util.Map;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;

public class SaveServiceHelper {

    /** Inserts or updates each object; returns the same objects, now with their ids. */
    public static DynamicObject[] save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            write(obj, true);
        }
        return objs;
    }

    /** Writes each object that is already stored; others are left alone. */
    public static void update(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            write(obj, false);
        }
    }

    public static void update(DynamicObject obj) {
        write(obj, false);
    }

    private static void write(DynamicObject obj, boolean insert) {
        Map<Long, DynamicObject> table = DB.table(entityOf(obj.getDataEntityType()));
        Long id = DB.toId(obj.getPkValue());
        if (id == null || id == 0L) {
            if (!insert) {
                return;
            }
            id = DB.genLongId(obj.getDataEntityType().getName());
        }
        DynamicObject stored = table.get(id);
        if (stored == null && !insert) {
            return;
        }
        obj.set("id", id);
        giveRowIds(obj);
        DynamicObject copy = (DynamicObject) new CloneUtils(false, false).clone(obj);
        if (stored == null) {
            table.put(id, copy);
            return;
        }
        for (String name : copy.getPropertyNames()) {
            stored.set(name, copy.get(name));
        }
    }

    private static void giveRowIds(DynamicObject obj) {
        for (String name : obj.getPropertyNames()) {
            Object v = obj.get(name);
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    Long rowId = DB.toId(row.getPkValue());
                    if (rowId == null || rowId == 0L) {
                        row.set("id", DB.genLongId(name));
                    }
                    giveRowIds(row);
                }
            }
        }
    }

    private static String entityOf(DynamicObjectType type) {
        while (type.getParent() != null) {
            type = type.getParent();
        }
        return type.getName();
    }
}
