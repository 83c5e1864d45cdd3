/* Stand-in of the host platform's JSON serialization, done with fastjson. */
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.ValueFilter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class SerializationUtils {

    /** A data object is written as its values, a reference inside it as its id. */
    public static String toJsonString(Object obj) {
        return JSON.toJSONString(plain(obj, true), (ValueFilter) (owner, name, value) -> plain(value, true));
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }

    private static Object plain(Object v, boolean whole) {
        if (v instanceof DynamicObjectCollection) {
            List<Object> rows = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) v) {
                rows.add(plain(row, true));
            }
            return rows;
        }
        if (v instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) v;
            if (!whole) {
                return obj.getPkValue();
            }
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : obj.stubRawValues().entrySet()) {
                map.put(e.getKey(), plain(e.getValue(), false));
            }
            return map;
        }
        return v;
    }
}
