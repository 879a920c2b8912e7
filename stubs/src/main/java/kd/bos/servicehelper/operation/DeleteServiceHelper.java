// Stands in for the ERP platform's delete service over the in-memory store (kd.bos.db.DB): objects
// of an entity by filter, or by ids; given an entry / multi-value row type, the rows with those ids
// (or those rows themselves) are removed from every stored object of the entity.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        Map<Long, DynamicObject> table = DB.table(entityName);
        int before = table.size();
        table.values().removeIf(obj -> QFilter.matches(filters, obj, null, null));
        return before - table.size();
    }

    public static int delete(IDataEntityType type, Object[] pks) {
        Set<Long> ids = new HashSet<>();
        for (Object pk : pks) {
            ids.add(DB.toId(pk));
        }
        List<String> entries = new ArrayList<>();
        DynamicObjectType entity = (DynamicObjectType) type;
        while (entity.getParent() != null) {
            entries.add(0, entity.getName());
            entity = entity.getParent();
        }
        Map<Long, DynamicObject> table = DB.table(entity.getName());
        if (entries.isEmpty()) {
            int before = table.size();
            table.keySet().removeAll(ids);
            return before - table.size();
        }
        int count = 0;
        for (DynamicObject obj : table.values()) {
            count += deleteRows(obj, entries, 0, ids);
        }
        return count;
    }

    private static int deleteRows(DynamicObject obj, List<String> entries, int level, Set<Long> ids) {
        Object v = obj.get(entries.get(level));
        if (!(v instanceof DynamicObjectCollection)) {
            return 0;
        }
        DynamicObjectCollection rows = (DynamicObjectCollection) v;
        if (level < entries.size() - 1) {
            int count = 0;
            for (DynamicObject row : rows) {
                count += deleteRows(row, entries, level + 1, ids);
            }
            return count;
        }
        int before = rows.size();
        rows.removeIf(row -> ids.contains(DB.toId(row.getPkValue())));
        return before - rows.size();
    }
}
