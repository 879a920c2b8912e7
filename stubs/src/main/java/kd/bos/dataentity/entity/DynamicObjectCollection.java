// Stands in for the ERP platform's collection of entry / multi-value rows (and of query results):
// a plain ArrayList of DynamicObject that knows its row type and owning object.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final DynamicObjectType type;
    private transient Object parent;

    public DynamicObjectCollection() {
        this(null, null);
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.type = type;
        this.parent = parent;
    }

    /** Appends a new empty row of this collection's row type and returns it. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type != null ? type : new DynamicObjectType("row"));
        add(row);
        return row;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    void setParent(Object parent) {
        this.parent = parent;
    }
}
