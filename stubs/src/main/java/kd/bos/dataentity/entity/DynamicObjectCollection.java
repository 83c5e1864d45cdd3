/* Stand-in of the host platform's entry-row collection: a list of data objects. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private DynamicObjectType type;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType type) {
        this.type = type;
    }

    /** Entry rows named entryName: their type lists the properties the rows hold. */
    public DynamicObjectCollection(String entryName) {
        this.type = new DynamicObjectType(entryName, this);
    }

    /** Entry rows named entryName that objects of the parent type hold. */
    public DynamicObjectCollection(String entryName, DynamicObjectType parent) {
        this.type = new DynamicObjectType(entryName, this, parent);
    }

    public DynamicObjectType getDynamicObjectType() {
        if (type == null && !isEmpty()) {
            return get(0).getDynamicObjectType();
        }
        return type;
    }

    /** Adds a new row with id 0 (given at save) and the next seq. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        row.set("id", 0L);
        row.set("seq", size() + 1);
        add(row);
        return row;
    }
}
