// Stands in for the ERP platform's business-data service over the in-memory store (kd.bos.db.DB).
// Loads return full copies whatever the select: every property, entries as collections and
// references as copies of the stored objects they point to (a raw id becomes an object where the
// metadata file declares the field a ref). A change to a loaded object needs a save.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        List<DynamicObject> found = QueryServiceHelper.find(entityName, filters, orderBy);
        DynamicObject[] result = new DynamicObject[found.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = copy(found.get(i));
        }
        return result;
    }

    /** The objects with these ids, in the order of the ids; ids not stored are left out. */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> result = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = loadSingle(pk, type);
            if (obj != null) {
                result.add(obj);
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        Long id = DB.toId(pk);
        DynamicObject stored = id == null ? null : DB.table(entityName).get(id);
        return stored == null ? null : copy(stored);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] found = load(entityName, selectProperties, filters);
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject obj : load(entityName, selectProperties, filters)) {
            result.put(obj.getPkValue(), obj);
        }
        return result;
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }

    private static DynamicObject copy(DynamicObject stored) {
        DynamicObject obj = (DynamicObject) new CloneUtils(false, false).clone(stored);
        resolveReferences(obj);
        return obj;
    }

    /** Replaces each reference (and each raw id of a declared ref field) with a copy of the stored object, down through entry rows. */
    private static void resolveReferences(DynamicObject obj) {
        DynamicObjectType type = obj.getDataEntityType();
        for (String name : obj.getPropertyNames()) {
            Object v = obj.get(name);
            DynamicObjectType.Property p = type.getProperty(name);
            String entity = p == null ? null : p.getRefEntity();
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    resolveReferences(row);
                }
            } else if (v instanceof DynamicObject || v != null && entity != null && !p.isCollection()) {
                obj.set(name, reference(v, entity));
            }
        }
    }

    private static DynamicObject reference(Object v, String entity) {
        Long id = DB.toId(v);
        DynamicObject stored = id == null ? null : entity != null ? DB.table(entity).get(id) : DB.findById(id);
        if (stored != null) {
            return (DynamicObject) new CloneUtils(false, false).clone(stored);
        }
        if (v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        if (id == null || id == 0L) {
            return null;
        }
        DynamicObject stub = newDynamicObject(entity);
        stub.set("id", id);
        return stub;
    }
}
