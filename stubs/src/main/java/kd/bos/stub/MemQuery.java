/* Stand-in host plumbing: the one evaluator of filters, paths and selections over data objects. */
package kd.bos.stub;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.query.QFilter;

public final class MemQuery {

    // ---- paths ----

    /**
     * The values a dotted path reaches from the object, each with the entry rows it went through
     * (prefix -> row; a prefix already in ctx uses that row, an empty collection gives null). A
     * reference or an entry row at the end of the path gives its id.
     */
    public static List<Object[]> expand(DynamicObject root, String path, Map<String, Object> ctx) {
        List<Object[]> out = new ArrayList<>();
        walk(root, path.trim().split("\\."), 0, "", ctx, out);
        return out;
    }

    public static List<Object> values(DynamicObject root, String path, Map<String, Object> ctx) {
        List<Object> vals = new ArrayList<>();
        for (Object[] e : expand(root, path, ctx)) {
            vals.add(e[1]);
        }
        return vals;
    }

    private static void walk(DynamicObject cur, String[] segs, int i, String prefix, Map<String, Object> ctx, List<Object[]> out) {
        if (cur == null) {
            out.add(new Object[]{ctx, null});
            return;
        }
        String seg = segs[i];
        String path = prefix.isEmpty() ? seg : prefix + "." + seg;
        boolean last = i == segs.length - 1;
        Object v = cur.get(seg);
        if (v instanceof DynamicObjectCollection) {
            List<DynamicObject> rows;
            if (ctx.containsKey(path)) {
                rows = Collections.singletonList((DynamicObject) ctx.get(path));
            } else if (((DynamicObjectCollection) v).isEmpty()) {
                rows = Collections.singletonList(null);
            } else {
                rows = (DynamicObjectCollection) v;
            }
            for (DynamicObject row : rows) {
                Map<String, Object> next = ctx;
                if (!ctx.containsKey(path)) {
                    next = new HashMap<>(ctx);
                    next.put(path, row);
                }
                if (last || row == null) {
                    out.add(new Object[]{next, row == null ? null : row.getPkValue()});
                } else {
                    walk(row, segs, i + 1, path, next, out);
                }
            }
        } else if (last) {
            out.add(new Object[]{ctx, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v});
        } else if (v instanceof DynamicObject) {
            walk((DynamicObject) v, segs, i + 1, path, ctx, out);
        } else if (v instanceof Number && i + 1 == segs.length - 1 && "id".equals(segs[i + 1])) {
            out.add(new Object[]{ctx, v});
        } else {
            out.add(new Object[]{ctx, null});
        }
    }

    // ---- comparing ----

    public static boolean test(Object v, String cp, Object target) {
        String op = cp.trim().toLowerCase().replaceAll("\\s+", " ");
        Integer c;
        switch (op) {
            case "=":
                // Here a null equals a null, and a null beside a number or boolean equals 0 or
                // false, unlike SQL, where comparing NULL with = or <> gives unknown and drops the
                // row.
                return eq(v, target);
            case "!=":
            case "<>":
                return !eq(v, target);
            case ">":
                c = compare(v, target);
                return c != null && c > 0;
            case ">=":
                c = compare(v, target);
                return c != null && c >= 0;
            case "<":
                c = compare(v, target);
                return c != null && c < 0;
            case "<=":
                c = compare(v, target);
                return c != null && c <= 0;
            case "in":
                return in(v, target);
            case "not in":
                return !in(v, target);
            case "is null":
                return norm(v) == null;
            case "is not null":
                return norm(v) != null;
            case "like":
                return v != null && like(String.valueOf(norm(v)), String.valueOf(target));
            case "not like":
                // A null value passes "not like" here, unlike SQL, where NULL NOT LIKE any pattern
                // gives unknown and drops the row.
                return v == null || !like(String.valueOf(norm(v)), String.valueOf(target));
            default:
                throw new IllegalArgumentException("filter operator not supported: " + cp);
        }
    }

    public static boolean eq(Object a, Object b) {
        Integer c = compare(a, b);
        return c != null && c == 0;
    }

    private static boolean in(Object v, Object target) {
        for (Object t : items(target)) {
            if (eq(v, t)) {
                return true;
            }
        }
        return false;
    }

    public static List<Object> items(Object target) {
        if (target instanceof Collection) {
            return new ArrayList<Object>((Collection<?>) target);
        }
        if (target != null && target.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(target); i++) {
                list.add(Array.get(target, i));
            }
            return list;
        }
        return Collections.singletonList(target);
    }

    public static boolean like(String s, String pattern) {
        StringBuilder re = new StringBuilder();
        for (char ch : pattern.toCharArray()) {
            if (ch == '%') {
                re.append(".*");
            } else if (ch == '_') {
                re.append('.');
            } else {
                re.append(Pattern.quote(String.valueOf(ch)));
            }
        }
        // Every character other than % and _ is literal and there is no ESCAPE clause, so a
        // pattern cannot match a literal % or _. Matching is also always case-sensitive here,
        // while in SQL that depends on the column's collation.
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(s).matches();
    }

    /** A reference compares by its id (0 is none), numbers as decimals, texts trimmed. */
    public static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
            return DynamicObject.toLong(v) == 0L ? null : norm(v);
        }
        if (v instanceof BigDecimal) {
            return v;
        }
        if (v instanceof Double || v instanceof Float) {
            return BigDecimal.valueOf(((Number) v).doubleValue());
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof ILocaleString || v instanceof Character) {
            return v.toString();
        }
        return v;
    }

    /**
     * Missing values count as the empty value of the other side, as store defaults do: a boolean or
     * numeric column never set is false (0), also beside a number written as text ('0', "1").
     */
    public static Integer compare(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null && b == null) {
            return 0;
        }
        if (a == null) {
            a = empty(b);
        }
        if (b == null) {
            b = empty(a);
        }
        if (a == null || b == null) {
            return null;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(DynamicObject.toBoolean(a), DynamicObject.toBoolean(b));
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b);
        }
        if (a instanceof BigDecimal || b instanceof BigDecimal) {
            try {
                return DynamicObject.toBigDecimal(a).compareTo(DynamicObject.toBigDecimal(b));
            } catch (NumberFormatException e) {
                return a.toString().trim().compareTo(b.toString().trim());
            }
        }
        if (a instanceof Date || b instanceof Date) {
            try {
                return DynamicObject.toDate(a).compareTo(DynamicObject.toDate(b));
            } catch (RuntimeException e) {
                return null;
            }
        }
        return a.toString().trim().compareTo(b.toString().trim());
    }

    private static Object empty(Object like) {
        if (like instanceof BigDecimal) {
            return BigDecimal.ZERO;
        }
        if (like instanceof Boolean) {
            return Boolean.FALSE;
        }
        if (like instanceof String) {
            return ((String) like).trim().matches("-?\\d+(\\.\\d+)?") ? BigDecimal.ZERO : "";
        }
        return null;
    }

    public static String show(Object v) {
        if (v != null && v.getClass().isArray()) {
            return items(v).toString();
        }
        return String.valueOf(v);
    }

    // ---- selections ----

    public static boolean passes(DynamicObject obj, QFilter[] filters) {
        return passes(obj, filters, Collections.<String, Object>emptyMap());
    }

    public static boolean passes(DynamicObject obj, QFilter[] filters, Map<String, Object> ctx) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.stubTest(obj, ctx)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Stored records of the entity that pass the filters, ordered and cut to top (top < 0: all). */
    public static List<DynamicObject> load(String entity, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject rec : MemStore.all(entity)) {
            if (passes(rec, filters)) {
                result.add(rec);
            }
        }
        sort(result, orderBy, (o, f) -> {
            List<Object> vals = values(o, f, Collections.<String, Object>emptyMap());
            return vals.isEmpty() ? null : vals.get(0);
        });
        return top(result, top);
    }

    /** {path, name} per selected field of "a, b.c, entrys.x as y, entrys.z w". */
    public static List<String[]> fields(String select) {
        List<String[]> fields = new ArrayList<>();
        for (String part : select.split(",")) {
            String p = part.trim();
            if (p.isEmpty()) {
                continue;
            }
            String[] pa = p.split("(?i)\\s+(as\\s+)?");
            fields.add(new String[]{pa[0].trim(), pa.length > 1 ? pa[1].trim() : pa[0].trim()});
        }
        return fields;
    }

    /** A flat row being built: the entry rows it went through (as in expand) and the values selected so far. */
    private static final class FlatRow {
        final Map<String, Object> ctx;
        final Map<String, Object> vals;

        FlatRow(Map<String, Object> ctx, Map<String, Object> vals) {
            this.ctx = ctx;
            this.vals = vals;
        }
    }

    /** Flat rows keyed by the selected names, one per combination of entry rows selected. */
    public static List<Map<String, Object>> select(String entity, String select, QFilter[] filters, String orderBy, int top) {
        List<String[]> fields = fields(select);
        List<Map<String, Object>> result = new ArrayList<>();
        for (DynamicObject rec : MemStore.all(entity)) {
            List<FlatRow> rows = new ArrayList<>();
            rows.add(new FlatRow(Collections.<String, Object>emptyMap(), new LinkedHashMap<String, Object>()));
            for (String[] f : fields) {
                List<FlatRow> next = new ArrayList<>();
                for (FlatRow row : rows) {
                    for (Object[] e : expand(rec, f[0], row.ctx)) {
                        Map<String, Object> vals = new LinkedHashMap<>(row.vals);
                        Object v = e[1];
                        vals.put(f[1], v instanceof ILocaleString ? v.toString() : v);
                        @SuppressWarnings("unchecked")
                        Map<String, Object> ctx = (Map<String, Object>) e[0];
                        next.add(new FlatRow(ctx, vals));
                    }
                }
                rows = next;
            }
            for (FlatRow row : rows) {
                if (passes(rec, filters, row.ctx)) {
                    result.add(row.vals);
                }
            }
        }
        sort(result, orderBy, (m, f) -> m.get(f));
        return top(result, top);
    }

    private static <T> List<T> top(List<T> items, int top) {
        return top >= 0 && items.size() > top ? new ArrayList<>(items.subList(0, top)) : items;
    }

    public interface Getter<T> {
        Object get(T item, String field);
    }

    /** Sorts by "a, b desc". */
    public static <T> void sort(List<T> items, String orderBy, Getter<T> getter) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<T> cmp = null;
        for (String part : orderBy.split(",")) {
            String[] p = part.trim().split("\\s+");
            boolean desc = p.length > 1 && "desc".equalsIgnoreCase(p[1]);
            String field = p[0];
            Comparator<T> c = (x, y) -> {
                Integer r = compare(getter.get(x, field), getter.get(y, field));
                return r == null ? 0 : r;
            };
            c = desc ? c.reversed() : c;
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        items.sort(cmp);
    }

    public static List<String> names(List<String[]> fields) {
        List<String> names = new ArrayList<>();
        for (String[] f : fields) {
            names.add(f[1]);
        }
        return names;
    }
}
