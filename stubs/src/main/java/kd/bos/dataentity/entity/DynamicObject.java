/*
 * Stand-in of the host platform's data object: holds any property by name, without a schema. Like
 * the platform's, an object read from the store remembers which properties were set since, so that
 * saving it writes only those (and its entries).
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.stub.MemStore;

public class DynamicObject extends DataEntityBase {

    private DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState();
    /** Properties set since the object was read from or written to the store. */
    private final Set<String> changed = new HashSet<>();
    /** A reference read from the store whose fields are re-read from the store on first use. */
    private boolean pending;

    public DynamicObject(String entityName) {
        this(entityName == null ? null : EntityMetadataCache.getDataEntityType(entityName));
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        set("id", pk);
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    @Override
    public Object getPkValue() {
        Object id = values.get("id");
        return id == null ? Long.valueOf(0L) : id;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public boolean containsProperty(String name) {
        resolve();
        return values.containsKey(name);
    }

    public Object get(String name) {
        if (!"id".equals(name)) {
            resolve();
        }
        if (values.containsKey(name)) {
            return values.get(name);
        }
        // like the platform's, property names are not case-sensitive ("ID", "Seq")
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) {
                return e.getValue();
            }
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(rest);
            }
            if (head instanceof Number && "id".equals(rest)) {
                return head;
            }
        } else if (type != null && type.stubHoldsEntry(name)) {
            // an entry that other objects of the type hold is, like the platform's, empty here, never null
            DynamicObjectCollection rows = new DynamicObjectCollection(name, type);
            values.put(name, rows);
            return rows;
        }
        return null;
    }

    public void set(String name, Object value) {
        if (!"id".equals(name)) {
            resolve();
        } else if (value instanceof Number) {
            value = ((Number) value).longValue();
        }
        if (!values.containsKey(name)) {
            // the stored name, matched regardless of case as get does
            for (String key : values.keySet()) {
                if (key.equalsIgnoreCase(name)) {
                    name = key;
                    break;
                }
            }
        }
        values.put(name, value);
        if (state.getFromDatabase()) {
            changed.add(name);
        }
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return values.containsKey(name) ? null : "";
        }
        return v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue()) : v.toString();
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return toBigDecimal(get(name));
    }

    public boolean getBoolean(String name) {
        return toBoolean(get(name));
    }

    public Date getDate(String name) {
        return toDate(get(name));
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        return v instanceof ILocaleString ? (ILocaleString) v : new OrmLocaleValue(v == null ? null : v.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        if (v instanceof Number && ((Number) v).longValue() != 0L) {
            // a reference set by its id: read as an object of unknown entity with that id
            DynamicObject ref = new DynamicObject((DynamicObjectType) null, v);
            ref.pending = true;
            values.put(name, ref);
            return ref;
        }
        return null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(name, type);
        if (name.indexOf('.') < 0) {
            // an entry is created on first use; a dotted path names no property of this object
            values.put(name, rows);
        }
        return rows;
    }

    // ---- stand-in plumbing used by kd.bos.stub ----

    /** The live property map (a pending reference is re-read first). */
    public Map<String, Object> stubValues() {
        resolve();
        return values;
    }

    /** The live property map as it is, without re-reading a pending reference. */
    public Map<String, Object> stubRawValues() {
        return values;
    }

    /** The properties set since the object was read from or written to the store. */
    public Set<String> stubChanged() {
        return changed;
    }

    public boolean stubPending() {
        return pending;
    }

    public void stubSetPending(boolean pending) {
        this.pending = pending;
    }

    public void stubSetType(DynamicObjectType type) {
        this.type = type;
    }

    private void resolve() {
        if (!pending) {
            return;
        }
        pending = false;
        DynamicObject stored = MemStore.find(type == null ? null : type.getName(), getPkValue());
        if (stored != null) {
            values.clear();
            values.putAll(stored.values);
            state.setFromDatabase(true);
        }
    }

    @Override
    public String toString() {
        return (type == null ? "?" : type.getName()) + (pending ? "#" + getPkValue() : values.toString());
    }

    // ---- conversions shared by the typed getters of the stand-in ----

    public static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1L : 0L;
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    public static BigDecimal toBigDecimal(Object v) {
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue()) : v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    public static boolean toBoolean(Object v) {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"};
        for (String p : patterns) {
            try {
                return new SimpleDateFormat(p).parse(s);
            } catch (ParseException e) {
                // try the next form
            }
        }
        return new Date(Long.parseLong(s));
    }
}
