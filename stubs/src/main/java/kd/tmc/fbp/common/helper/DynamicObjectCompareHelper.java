/*
 * Stand-in of the treasury framework's object-to-map helper: every property of the object by name;
 * a reference gives its id and an entry collection a list of such maps, so the map can be written
 * as JSON.
 */
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class DynamicObjectCompareHelper {

    public static Map<String, Object> dynamicObj2Map(DynamicObject object) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : object.stubValues().entrySet()) {
            map.put(e.getKey(), plain(e.getValue()));
        }
        return map;
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof DynamicObjectCollection) {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                rows.add(dynamicObj2Map(row));
            }
            return rows;
        }
        return value;
    }
}
