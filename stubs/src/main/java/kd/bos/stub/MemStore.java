/* Stand-in host plumbing: the one in-memory store of saved records, per table. */
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

/**
 * Records are kept as private copies. A reference inside a stored record is kept as an object
 * holding only the id when the referenced record is in the store (it is re-read on load), and as a
 * full copy otherwise. Entry rows are kept inside their record.
 */
public final class MemStore {

    private static final int RAW = 0;
    private static final int STORE = 1;
    private static final int LOAD = 2;
    private static final long FIRST_ID = 100000L;

    private static Map<String, List<DynamicObject>> tables = new LinkedHashMap<>();
    private static final Map<String, String> SHARED = new HashMap<>();
    /** entry table -> {entity, entry property, field prefix or null} */
    private static final Map<String, String[]> ENTRY_TABLES = new LinkedHashMap<>();
    private static long nextId = FIRST_ID;

    /** Clears of the other stand-ins' in-memory state (locks, ledgers, counters), run by reset(). */
    private static final List<Runnable> RESETS = new ArrayList<>();

    public static synchronized void onReset(Runnable clear) {
        RESETS.add(clear);
    }

    public static synchronized void reset() {
        tables = new LinkedHashMap<>();
        nextId = FIRST_ID;
        RESETS.forEach(Runnable::run);
    }

    public static synchronized Object snapshot() {
        return copyTables(tables);
    }

    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snap) {
        tables = copyTables((Map<String, List<DynamicObject>>) snap);
    }

    public static synchronized long newId() {
        return nextId++;
    }

    public static String tableOf(String entity) {
        if (entity == null) {
            return null;
        }
        String table = SHARED.get(entity);
        return (table != null ? table : "t_" + entity).toLowerCase();
    }

    public static synchronized void shareTable(String entity, String table) {
        SHARED.put(entity, table.toLowerCase());
    }

    /** fieldPrefix (such as "g_") is what the entry's field names add to their column names. */
    public static synchronized void registerEntry(String entity, String entryProp, String entryTable, String fieldPrefix) {
        ENTRY_TABLES.put(entryTable.toLowerCase(), new String[]{entity, entryProp, fieldPrefix});
    }

    /** Copies of the stored records of the entity's table, as loaded. */
    public static synchronized List<DynamicObject> all(String entity) {
        List<DynamicObject> result = new ArrayList<>();
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        for (DynamicObject rec : stored(entity)) {
            result.add(loaded(rec, type));
        }
        return result;
    }

    /** The stored records of the entity's table themselves (read only). */
    public static synchronized List<DynamicObject> stored(String entity) {
        List<DynamicObject> list = tables.get(tableOf(entity));
        return list == null ? Collections.<DynamicObject>emptyList() : list;
    }

    /** A loaded copy of the record with that id in the entity's table, or null. */
    public static synchronized DynamicObject load(String entity, Object pk) {
        DynamicObject rec = findIn(tables.get(tableOf(entity)), pk);
        return rec == null ? null : loaded(rec, EntityMetadataCache.getDataEntityType(entity));
    }

    /** A loaded copy of the record with that id, looked up in the entity's table, then anywhere. */
    public static synchronized DynamicObject find(String entity, Object pk) {
        DynamicObject rec = findRaw(entity, pk);
        return rec == null ? null : loaded(rec, entity == null ? null : EntityMetadataCache.getDataEntityType(entity));
    }

    public static synchronized void save(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            if (obj == null) {
                continue;
            }
            giveIds(obj);
            String table = tableOf(obj.getDataEntityType().getName());
            DynamicObject copy = copy(obj, STORE, new IdentityHashMap<DynamicObject, DynamicObject>());
            List<DynamicObject> list = table(table, true);
            DynamicObject old = findIn(list, obj.getPkValue());
            if (old == null) {
                list.add(copy);
            } else if (obj.getDataEntityState().getFromDatabase()) {
                // an object read from the store writes what was set since (and its entries)
                for (Map.Entry<String, Object> e : copy.stubRawValues().entrySet()) {
                    if (e.getValue() instanceof DynamicObjectCollection || obj.stubChanged().contains(e.getKey())) {
                        old.stubRawValues().put(e.getKey(), e.getValue());
                    }
                }
            } else {
                old.stubRawValues().putAll(copy.stubRawValues());
            }
            obj.stubChanged().clear();
            obj.getDataEntityState().setFromDatabase(true);
        }
    }

    /** Removes the records with these ids from the entity's table; returns how many went. */
    public static synchronized int delete(String entity, Collection<?> pks) {
        List<DynamicObject> list = tables.get(tableOf(entity));
        if (list == null) {
            return 0;
        }
        Set<String> keys = new LinkedHashSet<>();
        for (Object pk : pks) {
            keys.add(key(pk));
        }
        int before = list.size();
        list.removeIf(rec -> keys.contains(key(rec.getPkValue())));
        return before - list.size();
    }

    /** table -> records added or changed since the snapshot; deleted ones as {id, _deleted}. */
    @SuppressWarnings("unchecked")
    public static synchronized Map<String, List<DynamicObject>> changedSince(Object snap) {
        Map<String, List<DynamicObject>> before = (Map<String, List<DynamicObject>>) snap;
        Map<String, List<DynamicObject>> result = new LinkedHashMap<>();
        Set<String> names = new LinkedHashSet<>(before.keySet());
        names.addAll(tables.keySet());
        for (String table : names) {
            Map<String, DynamicObject> old = new LinkedHashMap<>();
            for (DynamicObject rec : before.getOrDefault(table, Collections.<DynamicObject>emptyList())) {
                old.put(key(rec.getPkValue()), rec);
            }
            List<DynamicObject> changed = new ArrayList<>();
            for (DynamicObject rec : tables.getOrDefault(table, Collections.<DynamicObject>emptyList())) {
                DynamicObject was = old.remove(key(rec.getPkValue()));
                if (was == null || !canon(rec, 0).equals(canon(was, 0))) {
                    changed.add(copy(rec, RAW, new IdentityHashMap<DynamicObject, DynamicObject>()));
                }
            }
            for (DynamicObject was : old.values()) {
                DynamicObject gone = new DynamicObject(was.getDataEntityType());
                gone.set("id", was.getPkValue());
                gone.set("_deleted", Boolean.TRUE);
                changed.add(gone);
            }
            if (!changed.isEmpty()) {
                result.put(table, changed);
            }
        }
        return result;
    }

    // ---- plumbing for the SQL stand-in ----

    /** The live records of a table; created when asked to. */
    static synchronized List<DynamicObject> table(String table, boolean create) {
        return create ? tables.computeIfAbsent(table, k -> new ArrayList<>()) : tables.get(table);
    }

    static synchronized boolean hasTable(String table) {
        return tables.containsKey(table) || ENTRY_TABLES.containsKey(table);
    }

    /** {entity, entry property, field prefix} of an entry table, or null. */
    static synchronized String[] entryTable(String table) {
        return ENTRY_TABLES.get(table);
    }

    /** The entity a main table belongs to: the one sharing it, else the name after t_. */
    static synchronized String entityOfTable(String table) {
        for (Map.Entry<String, String> e : SHARED.entrySet()) {
            if (e.getValue().equals(table)) {
                return e.getKey();
            }
        }
        return table.startsWith("t_") ? table.substring(2) : table;
    }

    static synchronized void seenId(long id) {
        if (id >= nextId) {
            nextId = id + 1;
        }
    }

    /** Normal form of a primary key for comparing. */
    public static String key(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk instanceof Number) {
            return Long.toString(((Number) pk).longValue());
        }
        return pk == null ? "0" : pk.toString().trim();
    }

    // ---- internals ----

    private static DynamicObject loaded(DynamicObject rec, DynamicObjectType type) {
        DynamicObject copy = copy(rec, LOAD, new IdentityHashMap<DynamicObject, DynamicObject>());
        copy.stubSetPending(false);
        if (type != null) {
            copy.stubSetType(type);
        }
        copy.getDataEntityState().setFromDatabase(true);
        return copy;
    }

    private static DynamicObject findRaw(String entity, Object pk) {
        if (entity != null) {
            DynamicObject rec = findIn(tables.get(tableOf(entity)), pk);
            if (rec != null) {
                return rec;
            }
        }
        for (List<DynamicObject> list : tables.values()) {
            DynamicObject rec = findIn(list, pk);
            if (rec != null) {
                return rec;
            }
        }
        return null;
    }

    private static DynamicObject findIn(List<DynamicObject> list, Object pk) {
        if (list == null) {
            return null;
        }
        String k = key(pk);
        for (DynamicObject rec : list) {
            if (k.equals(key(rec.getPkValue()))) {
                return rec;
            }
        }
        return null;
    }

    private static void giveIds(DynamicObject obj) {
        long id = DynamicObject.toLong(obj.getPkValue());
        if (id == 0L) {
            obj.set("id", newId());
        } else {
            seenId(id);
        }
        for (Object v : obj.stubRawValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                int seq = 0;
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    seq++;
                    if (DynamicObject.toLong(row.stubRawValues().get("seq")) == 0L) {
                        row.stubRawValues().put("seq", seq);
                    }
                    giveIds(row);
                }
            }
        }
    }

    private static Map<String, List<DynamicObject>> copyTables(Map<String, List<DynamicObject>> from) {
        Map<String, List<DynamicObject>> to = new LinkedHashMap<>();
        for (Map.Entry<String, List<DynamicObject>> e : from.entrySet()) {
            List<DynamicObject> list = new ArrayList<>();
            for (DynamicObject rec : e.getValue()) {
                list.add(copy(rec, RAW, new IdentityHashMap<DynamicObject, DynamicObject>()));
            }
            to.put(e.getKey(), list);
        }
        return to;
    }

    /**
     * RAW copies exactly. STORE keeps a reference to a stored record as its id only. LOAD marks
     * references to be re-read from the store on first use.
     */
    private static DynamicObject copy(DynamicObject src, int mode, IdentityHashMap<DynamicObject, DynamicObject> seen) {
        DynamicObject done = seen.get(src);
        if (done != null) {
            return done;
        }
        DynamicObject dst = new DynamicObject(src.getDataEntityType());
        dst.stubSetPending(src.stubPending());
        dst.getDataEntityState().setFromDatabase(src.getDataEntityState().getFromDatabase());
        seen.put(src, dst);
        Map<String, Object> to = dst.stubRawValues();
        for (Map.Entry<String, Object> e : src.stubRawValues().entrySet()) {
            to.put(e.getKey(), copyValue(e.getValue(), mode, seen));
        }
        return dst;
    }

    private static Object copyValue(Object v, int mode, IdentityHashMap<DynamicObject, DynamicObject> seen) {
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection from = (DynamicObjectCollection) v;
            DynamicObjectType rowType = from.getDynamicObjectType();
            DynamicObjectCollection rows = rowType == null ? new DynamicObjectCollection((String) null)
                    : new DynamicObjectCollection(rowType.getName(), rowType.stubParent());
            for (DynamicObject row : from) {
                DynamicObject r = copy(row, mode, seen);
                r.stubSetType(rows.getDynamicObjectType());
                rows.add(r);
            }
            return rows;
        }
        if (v instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) v;
            if (mode == STORE && !ref.stubPending() && DynamicObject.toLong(ref.getPkValue()) != 0L) {
                String entity = ref.getDataEntityType() == null ? null : ref.getDataEntityType().getName();
                if (findRaw(entity, ref.getPkValue()) != null) {
                    DynamicObject stub = new DynamicObject(ref.getDataEntityType());
                    stub.set("id", ref.getPkValue());
                    return stub;
                }
            }
            DynamicObject c = copy(ref, mode, seen);
            if (mode == LOAD) {
                c.stubSetPending(true);
            }
            return c;
        }
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        return v;
    }

    private static String canon(Object v, int depth) {
        if (v instanceof DynamicObjectCollection) {
            StringBuilder sb = new StringBuilder("[");
            for (DynamicObject row : (DynamicObjectCollection) v) {
                sb.append(canon(row, depth + 1)).append(',');
            }
            return sb.append(']').toString();
        }
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            if (depth > 4) {
                return "#" + key(o.getPkValue());
            }
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<String, Object> e : o.stubRawValues().entrySet()) {
                sb.append(e.getKey()).append('=').append(canon(e.getValue(), depth + 1)).append(',');
            }
            return sb.append('}').toString();
        }
        if (v instanceof java.math.BigDecimal) {
            return ((java.math.BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        if (v instanceof Date) {
            return Long.toString(((Date) v).getTime());
        }
        return String.valueOf(v);
    }
}
