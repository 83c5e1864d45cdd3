/* Stand-in host plumbing: runs the project's SQL statement forms on the in-memory store. */
package kd.bos.stub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;

/**
 * Forms: update T [a] set c = expr, ... [where cond]; select c, ... from T [a] [where cond];
 * insert into T (c, ...) values (expr, ...). Expressions: columns, ?, numbers, 'text', + and -,
 * ISNULL(x, y) and a scalar (select c from T b where ...). Conditions: = != <> > >= < <=,
 * [not] in (...), is [not] null, and, or, brackets. Table t_x is the table of entity x (a _f suffix
 * names the same table), entry tables are those registered; column fid is the record id (the
 * parent's id in an entry table, whose own id is fentryid and order fseq), column fname is
 * property name (in an entry row also p_name, the fields of entries carrying a prefix), fxxxid
 * reference xxx.
 */
public final class MemSql {

    private static final Pattern TOKEN = Pattern.compile(
            "\\s*('(?:[^']|'')*'|\\d+(?:\\.\\d+)?|[A-Za-z_][A-Za-z0-9_]*(?:\\.[A-Za-z_][A-Za-z0-9_]*)?|>=|<=|<>|!=|[=<>(),?+\\-*;])");

    /** Runs an update or insert; returns the rows whose WHERE matched (or were inserted). */
    public static int execute(String sql, Object[] params) {
        synchronized (MemStore.class) {
            Parser p = new Parser(sql, params);
            if (p.accept("update")) {
                return p.update();
            }
            if (p.accept("insert")) {
                return p.insert();
            }
            throw new IllegalArgumentException("SQL form not supported: " + sql);
        }
    }

    public static DataSet query(String sql, Object[] params) {
        synchronized (MemStore.class) {
            Parser p = new Parser(sql, params);
            p.expect("select");
            return p.select();
        }
    }

    public static boolean exists(String table) {
        return MemStore.hasTable(tableName(table));
    }

    /** Evaluates a condition on a row of named values. */
    public static boolean test(String condition, Map<String, Object> row) {
        Cond c = new Parser(condition, new Object[0]).condition();
        return c.test(new Env(row::get, null, Collections.<String, Cols>emptyMap()));
    }

    // ---- rows of tables ----

    private interface Cols {
        Object get(String column);
    }

    private static final class Env {
        final Cols row;
        final Map<String, Cols> aliases;

        /** The row, named alias (when there is one), within the rows named outside it. */
        Env(Cols row, String alias, Map<String, Cols> outer) {
            this.row = row;
            this.aliases = new HashMap<>(outer);
            if (alias != null) {
                aliases.put(alias, row);
            }
        }

        /** a.col is column col of the row named a; any other name is looked up as it is. */
        Object column(String name) {
            int dot = name.indexOf('.');
            Cols c = dot > 0 ? aliases.get(name.substring(0, dot).toLowerCase()) : null;
            return c != null ? c.get(name.substring(dot + 1)) : row.get(name);
        }
    }

    /** A record of a main table, or an entry row with its parent record. */
    private static final class SqlRow implements Cols {
        final DynamicObject rec;
        final DynamicObject parent;
        final String prefix;
        final List<DynamicObject> siblings;

        SqlRow(DynamicObject rec, DynamicObject parent, String prefix, List<DynamicObject> siblings) {
            this.rec = rec;
            this.parent = parent;
            this.prefix = prefix;
            this.siblings = siblings;
        }

        @Override
        public Object get(String name) {
            String column = name.toLowerCase();
            if ("fid".equals(column)) {
                return parent != null ? parent.getPkValue() : rec.getPkValue();
            }
            if (parent != null && "fentryid".equals(column)) {
                return rec.getPkValue();
            }
            if (parent != null && "fseq".equals(column)) {
                return rec.stubRawValues().get("seq");
            }
            String key = key(rec, column);
            Object v = key == null ? null : rec.stubRawValues().get(key);
            return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
        }

        void set(String column, Object value) {
            Map<String, Object> values = rec.stubRawValues();
            if ("fid".equals(column) && parent == null || "fentryid".equals(column) && parent != null) {
                values.put("id", value instanceof Number ? ((Number) value).longValue() : value);
                MemStore.seenId(DynamicObject.toLong(value));
                return;
            }
            if (parent != null && "fseq".equals(column)) {
                values.put("seq", value);
                return;
            }
            String key = key(rec, column);
            DynamicObject sample = rec;
            if (key == null) {
                for (DynamicObject s : siblings) {
                    key = key(s, column);
                    if (key != null) {
                        sample = s;
                        break;
                    }
                }
            }
            if (key == null) {
                key = (prefix == null ? "" : prefix) + name(column);
            }
            Object old = sample.stubRawValues().get(key);
            if (old instanceof DynamicObject) {
                long id = DynamicObject.toLong(value);
                value = id == 0L ? null : new DynamicObject(((DynamicObject) old).getDataEntityType(), id);
            }
            values.put(key, value);
        }

        /** The property a column names in this object, or null. */
        private String key(DynamicObject obj, String column) {
            Map<String, Object> values = obj.stubRawValues();
            String n = name(column);
            String found = find(values, n, false);
            if (found == null && n.length() > 2 && n.endsWith("id")) {
                found = find(values, n.substring(0, n.length() - 2), true);
            }
            return found;
        }

        private String find(Map<String, Object> values, String n, boolean ref) {
            String[] names = prefix == null ? new String[]{n} : new String[]{n, prefix + n};
            for (String k : names) {
                if (values.containsKey(k) && (!ref || values.get(k) instanceof DynamicObject)) {
                    return k;
                }
            }
            for (String k : parent == null ? Collections.<String>emptySet() : values.keySet()) {
                if (k.endsWith("_" + n) && (!ref || values.get(k) instanceof DynamicObject)) {
                    return k;
                }
            }
            return null;
        }

        private static String name(String column) {
            return column.startsWith("f") ? column.substring(1) : column;
        }
    }

    private static String tableName(String table) {
        String t = table.toLowerCase();
        if (!MemStore.hasTable(t) && t.endsWith("_f")) {
            t = t.substring(0, t.length() - 2);
        }
        return t;
    }

    private static List<SqlRow> rows(String table) {
        String t = tableName(table);
        List<SqlRow> rows = new ArrayList<>();
        String[] entry = MemStore.entryTable(t);
        if (entry == null) {
            List<DynamicObject> recs = MemStore.table(t, false);
            if (recs != null) {
                for (DynamicObject rec : recs) {
                    rows.add(new SqlRow(rec, null, null, recs));
                }
            }
            return rows;
        }
        List<DynamicObject> parents = MemStore.table(MemStore.tableOf(entry[0]), false);
        if (parents != null) {
            List<DynamicObject> siblings = siblings(parents, entry[1]);
            for (DynamicObject parent : parents) {
                Object coll = parent.stubRawValues().get(entry[1]);
                if (coll instanceof DynamicObjectCollection) {
                    for (DynamicObject row : (DynamicObjectCollection) coll) {
                        rows.add(new SqlRow(row, parent, entry[2], siblings));
                    }
                }
            }
        }
        return rows;
    }

    private static List<DynamicObject> siblings(List<DynamicObject> parents, String entryProp) {
        List<DynamicObject> all = new ArrayList<>();
        for (DynamicObject parent : parents) {
            Object coll = parent.stubRawValues().get(entryProp);
            if (coll instanceof DynamicObjectCollection) {
                all.addAll((DynamicObjectCollection) coll);
            }
        }
        return all;
    }

    // ---- parsing and running ----

    private interface Expr {
        Object eval(Env env);
    }

    private interface Cond {
        boolean test(Env env);
    }

    private static final class Parser {
        private final List<String> tokens = new ArrayList<>();
        private final Object[] params;
        private int pos;
        private int param;

        Parser(String sql, Object[] params) {
            this.params = params == null ? new Object[0] : params;
            Matcher m = TOKEN.matcher(sql);
            int at = 0;
            while (at < sql.length() && m.find(at) && m.start() == at) {
                tokens.add(m.group(1));
                at = m.end();
            }
            if (!sql.substring(at).trim().isEmpty()) {
                throw new IllegalArgumentException("SQL not understood at: " + sql.substring(at));
            }
            while (!tokens.isEmpty() && ";".equals(tokens.get(tokens.size() - 1))) {
                tokens.remove(tokens.size() - 1);
            }
        }

        String peek() {
            return pos < tokens.size() ? tokens.get(pos) : "";
        }

        boolean accept(String word) {
            if (peek().equalsIgnoreCase(word)) {
                pos++;
                return true;
            }
            return false;
        }

        void expect(String word) {
            if (!accept(word)) {
                throw new IllegalArgumentException("SQL: expected " + word + " at " + peek() + " in " + tokens);
            }
        }

        String next() {
            return tokens.get(pos++);
        }

        /** An alias after a table name, if there is one. */
        String alias() {
            String t = peek();
            if (t.matches("[A-Za-z_][A-Za-z0-9_]*") && !t.equalsIgnoreCase("set") && !t.equalsIgnoreCase("where")) {
                pos++;
                return t.toLowerCase();
            }
            return null;
        }

        int update() {
            String table = next();
            String alias = alias();
            expect("set");
            List<String> cols = new ArrayList<>();
            List<Expr> exprs = new ArrayList<>();
            do {
                String col = next();
                cols.add(col.substring(col.indexOf('.') + 1).toLowerCase());
                expect("=");
                exprs.add(expr());
            } while (accept(","));
            Cond where = accept("where") ? condition() : env -> true;
            int count = 0;
            for (SqlRow row : rows(table)) {
                Env env = new Env(row, alias, Collections.<String, Cols>emptyMap());
                if (!where.test(env)) {
                    continue;
                }
                List<Object> vals = new ArrayList<>();
                for (Expr e : exprs) {
                    vals.add(e.eval(env));
                }
                for (int i = 0; i < cols.size(); i++) {
                    row.set(cols.get(i), vals.get(i));
                }
                count++;
            }
            return count;
        }

        int insert() {
            expect("into");
            String t = tableName(next());
            expect("(");
            List<String> cols = new ArrayList<>();
            do {
                cols.add(next().toLowerCase());
            } while (accept(","));
            expect(")");
            expect("values");
            expect("(");
            List<Object> vals = new ArrayList<>();
            do {
                vals.add(expr().eval(null));
            } while (accept(","));
            expect(")");
            Map<String, Object> byCol = new LinkedHashMap<>();
            for (int i = 0; i < cols.size(); i++) {
                byCol.put(cols.get(i), vals.get(i));
            }
            String[] entry = MemStore.entryTable(t);
            if (entry == null) {
                DynamicObject rec = new DynamicObject(EntityMetadataCache.getDataEntityType(MemStore.entityOfTable(t)));
                List<DynamicObject> recs = MemStore.table(t, true);
                SqlRow row = new SqlRow(rec, null, null, recs);
                byCol.forEach(row::set);
                recs.add(rec);
                return 1;
            }
            List<DynamicObject> parents = MemStore.table(MemStore.tableOf(entry[0]), false);
            if (parents == null) {
                return 0;
            }
            Object parentId = byCol.get("fid");
            for (DynamicObject parent : parents) {
                if (MemStore.key(parent.getPkValue()).equals(MemStore.key(parentId))) {
                    DynamicObjectCollection coll = parent.getDynamicObjectCollection(entry[1]);
                    DynamicObject rec = new DynamicObject(coll.getDynamicObjectType());
                    SqlRow row = new SqlRow(rec, parent, entry[2], siblings(parents, entry[1]));
                    byCol.forEach((c, v) -> {
                        if (!"fid".equals(c)) {
                            row.set(c, v);
                        }
                    });
                    coll.add(rec);
                    return 1;
                }
            }
            return 0;
        }

        DataSet select() {
            List<String> cols = new ArrayList<>();
            do {
                cols.add(next());
            } while (accept(","));
            expect("from");
            String table = next();
            String alias = alias();
            Cond where = accept("where") ? condition() : env -> true;
            List<String> names = new ArrayList<>();
            for (String c : cols) {
                names.add(c.substring(c.indexOf('.') + 1));
            }
            List<Map<String, Object>> result = new ArrayList<>();
            for (SqlRow row : rows(table)) {
                Env env = new Env(row, alias, Collections.<String, Cols>emptyMap());
                if (where.test(env)) {
                    Map<String, Object> vals = new LinkedHashMap<>();
                    for (int i = 0; i < cols.size(); i++) {
                        vals.put(names.get(i), env.column(cols.get(i)));
                    }
                    result.add(vals);
                }
            }
            return new DataSet(names, result);
        }

        Cond condition() {
            Cond left = conjunction();
            while (accept("or")) {
                Cond a = left;
                Cond b = conjunction();
                left = env -> a.test(env) || b.test(env);
            }
            return left;
        }

        Cond conjunction() {
            Cond left = comparison();
            while (accept("and")) {
                Cond a = left;
                Cond b = comparison();
                left = env -> a.test(env) && b.test(env);
            }
            return left;
        }

        Cond comparison() {
            if ("(".equals(peek()) && !tokens.get(pos + 1).equalsIgnoreCase("select")) {
                int save = pos;
                pos++;
                try {
                    Cond inner = condition();
                    expect(")");
                    return inner;
                } catch (IllegalArgumentException e) {
                    pos = save;
                }
            }
            if (accept("not")) {
                Cond inner = comparison();
                return env -> !inner.test(env);
            }
            Expr left = expr();
            if (accept("is")) {
                boolean not = accept("not");
                expect("null");
                return env -> (left.eval(env) == null) != not;
            }
            boolean not = accept("not");
            if (accept("in")) {
                expect("(");
                List<Expr> items = new ArrayList<>();
                do {
                    items.add(expr());
                } while (accept(","));
                expect(")");
                return env -> {
                    Object v = left.eval(env);
                    for (Expr item : items) {
                        if (MemQuery.eq(v, item.eval(env))) {
                            return !not;
                        }
                    }
                    return not;
                };
            }
            String op = (not ? "not " : "") + next();
            Expr right = expr();
            // Unlike SQL, a null here still compares: two nulls are equal, and a single null takes
            // the empty value of the other side, so a null column matches = 0. In SQL any
            // comparison with NULL is unknown and the row does not match.
            return env -> MemQuery.test(left.eval(env), op, right.eval(env));
        }

        Expr expr() {
            Expr left = term();
            // Only + and - are evaluated here; SQL's * and / are not.
            while ("+".equals(peek()) || "-".equals(peek())) {
                boolean plus = "+".equals(next());
                Expr a = left;
                Expr b = term();
                left = env -> {
                    BigDecimal x = DynamicObject.toBigDecimal(a.eval(env));
                    BigDecimal y = DynamicObject.toBigDecimal(b.eval(env));
                    return plus ? x.add(y) : x.subtract(y);
                };
            }
            return left;
        }

        Expr term() {
            String t = next();
            if ("?".equals(t)) {
                Object v = params[param++];
                return env -> v;
            }
            if (t.startsWith("'")) {
                String s = t.substring(1, t.length() - 1).replace("''", "'");
                return env -> s;
            }
            if (Character.isDigit(t.charAt(0))) {
                BigDecimal n = new BigDecimal(t);
                return env -> n;
            }
            if ("-".equals(t)) {
                Expr e = term();
                return env -> DynamicObject.toBigDecimal(e.eval(env)).negate();
            }
            if ("(".equals(t)) {
                if (accept("select")) {
                    Expr sub = scalar();
                    expect(")");
                    return sub;
                }
                Expr e = expr();
                expect(")");
                return e;
            }
            // ISNULL and COALESCE take exactly two arguments here, whereas SQL's COALESCE accepts
            // any number of arguments.
            if ("(".equals(peek()) && (t.equalsIgnoreCase("isnull") || t.equalsIgnoreCase("coalesce"))) {
                pos++;
                Expr a = expr();
                expect(",");
                Expr b = expr();
                expect(")");
                return env -> {
                    Object v = a.eval(env);
                    return v != null ? v : b.eval(env);
                };
            }
            if (t.equalsIgnoreCase("null")) {
                return env -> null;
            }
            return env -> env.column(t);
        }

        /** select c from T [b] [where cond]: the value of the first matching row, or null. */
        Expr scalar() {
            String col = next();
            expect("from");
            String table = next();
            String alias = alias();
            Cond where = accept("where") ? condition() : env -> true;
            return outer -> {
                // The subquery gives the first matching row in store order. A SQL database raises
                // an error when a scalar subquery returns more than one row.
                for (SqlRow row : rows(table)) {
                    Env env = new Env(row, alias, outer.aliases);
                    if (where.test(env)) {
                        return env.column(col);
                    }
                }
                return null;
            };
        }
    }
}
