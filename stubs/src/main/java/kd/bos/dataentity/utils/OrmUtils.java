/* Stand-in of the host platform's object cloning. */
package kd.bos.dataentity.utils;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class OrmUtils {

    /**
     * A copy of the object and its entry rows; references are shared. With clearPrimaryKeyValue
     * the copy and its rows get id 0, so a save gives them new ids.
     */
    public static Object clone(DynamicObject dataEntity, DynamicObjectType type, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        DynamicObject copy = new DynamicObject(type);
        copy(dataEntity, copy, clearPrimaryKeyValue);
        return copy;
    }

    private static void copy(DynamicObject from, DynamicObject to, boolean clearPk) {
        for (Map.Entry<String, Object> e : from.stubValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = to.getDynamicObjectCollection(e.getKey());
                rows.clear();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    DynamicObject r = new DynamicObject(rows.getDynamicObjectType());
                    copy(row, r, clearPk);
                    rows.add(r);
                }
            } else {
                to.stubValues().put(e.getKey(), v);
            }
        }
        if (clearPk) {
            to.set("id", 0L);
        }
    }
}
