// Stands in for the ERP platform's data-object cloner: a deep copy of an object, its entry rows and
// the objects its references hold. Every stand-in property is a stored one, so onlyDbProperty
// changes nothing; clearPrimaryKeyValue drops the ids of the object and of its entry rows.
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Map;

public class CloneUtils {

    private final boolean clearPrimaryKeyValue;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(Object dataEntity) {
        return copy(dataEntity, clearPrimaryKeyValue, new IdentityHashMap<>());
    }

    private Object copy(Object value, boolean clearIds, Map<Object, Object> done) {
        if (value == null || done.containsKey(value)) {
            return value == null ? null : done.get(value);
        }
        if (value instanceof DynamicObject) {
            DynamicObject source = (DynamicObject) value;
            DynamicObject target = new DynamicObject(source.getDataEntityType());
            done.put(value, target);
            for (String name : source.getPropertyNames()) {
                Object v = source.get(name);
                if (!(clearIds && "id".equals(name))) {
                    target.set(name, copy(v, clearIds && v instanceof DynamicObjectCollection, done));
                }
            }
            return target;
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection source = (DynamicObjectCollection) value;
            DynamicObjectCollection target = new DynamicObjectCollection(source.getDynamicObjectType(), null);
            done.put(value, target);
            for (DynamicObject row : source) {
                target.add((DynamicObject) copy(row, clearIds, done));
            }
            return target;
        }
        if (value instanceof Date) {
            return ((Date) value).clone();
        }
        return value;
    }
}
