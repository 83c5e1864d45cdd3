/*
 * Stand-in of the host platform's JSON helper (on fastjson). Whole numbers read into
 * untyped lists, sets and maps come back as Long, as ids do.
 */
package kd.bos.login.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {

    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj);
    }

    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(String json, Class<T> clazz) {
        if (json == null) {
            return null;
        }
        if (Collection.class.isAssignableFrom(clazz) || Map.class.isAssignableFrom(clazz)) {
            Object value = toLongs(JSON.parse(json));
            if (Set.class.isAssignableFrom(clazz) && value instanceof Collection) {
                return (T) new LinkedHashSet<Object>((Collection<Object>) value);
            }
            return (T) value;
        }
        return JSON.parseObject(json, clazz);
    }

    private static Object toLongs(Object value) {
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                map.put(e.getKey(), toLongs(e.getValue()));
            }
            return map;
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                list.add(toLongs(item));
            }
            return list;
        }
        return value;
    }
}
