/*
 * Stand-in plumbing: reads the project's own registration (cdm-registration.json on the class
 * path, in the project's main resources) - which validators and service run for an (entity,
 * operation key), which conversion rules run for a (source, target) push or for a push
 * operation's key, the named services, and which entities share a table - and hands the table
 * facts to MemStore.
 *
 * A plug-in is written as a class name, optionally with one constructor argument in parentheses:
 * "Cls(lockIds)" passes the one List<String> shared by all plug-ins of that operation run,
 * "Cls('text')" passes the string.
 */
package kd.bos.stub;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class Registration {

    public static final String RESOURCE = "cdm-registration.json";

    private static JSONObject root;

    /** Loads the file once and registers shared and entry tables with the store. */
    public static synchronized void init() {
        if (root != null) {
            return;
        }
        try (InputStream in = Registration.class.getClassLoader().getResourceAsStream(RESOURCE)) {
            if (in == null) {
                root = new JSONObject();
            } else {
                byte[] bytes = readAll(in);
                root = JSON.parseObject(new String(bytes, StandardCharsets.UTF_8));
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException("cannot read " + RESOURCE, e);
        }
        applyTables();
    }

    /** Registers the shared and entry tables (MemStore.reset() keeps them). */
    private static void applyTables() {
        JSONObject shared = root.getJSONObject("sharedTables");
        if (shared != null) {
            for (Map.Entry<String, Object> e : shared.entrySet()) {
                MemStore.shareTable(e.getKey(), String.valueOf(e.getValue()));
            }
        }
        JSONArray entries = root.getJSONArray("entryTables");
        if (entries != null) {
            for (int i = 0; i < entries.size(); i++) {
                JSONObject e = entries.getJSONObject(i);
                MemStore.registerEntry(e.getString("entity"), e.getString("entry"), e.getString("table"), e.getString("prefix"));
            }
        }
    }

    /** The registered operation of the entity with the key, or null. */
    public static JSONObject operation(String entity, String key) {
        init();
        JSONArray ops = root.getJSONArray("operations");
        if (ops == null) {
            return null;
        }
        for (int i = 0; i < ops.size(); i++) {
            JSONObject op = ops.getJSONObject(i);
            if (entity.equals(op.getString("entity")) && key.equals(op.getString("key"))) {
                return op;
            }
        }
        return null;
    }

    /**
     * The conversion rules of the (source, target) pair that a push runs: those whose "ops" name
     * the key of the push operation, or, when none does (or no operation pushes), those that name
     * no operation. A rule has "plugin" (class spec) and optionally "merge" (all sources into one
     * target), "entry" (target entry getting one row per source, or per row of "sourceEntry"),
     * "rowFields" (row field -> source field), "rowFilter" (of the split or source entry rows),
     * "splitEntry", "headerFields", "constants" and "variables" (see Botp).
     */
    public static List<JSONObject> conversions(String source, String target, String opKey) {
        init();
        List<JSONObject> tied = new ArrayList<>();
        List<JSONObject> untied = new ArrayList<>();
        JSONArray convs = root.getJSONArray("conversions");
        if (convs != null) {
            for (int i = 0; i < convs.size(); i++) {
                JSONObject c = convs.getJSONObject(i);
                if (source.equals(c.getString("source")) && target.equals(c.getString("target"))) {
                    JSONArray ops = c.getJSONArray("ops");
                    if (ops == null) {
                        untied.add(c);
                    } else if (ops.contains(opKey)) {
                        tied.add(c);
                    }
                }
            }
        }
        return tied.isEmpty() ? untied : tied;
    }

    /** Class name of a named service, or null. */
    public static String service(String name) {
        init();
        JSONObject services = root.getJSONObject("services");
        return services == null ? null : services.getString(name);
    }

    public static List<String> strings(JSONObject op, String name) {
        JSONArray arr = op == null ? null : op.getJSONArray(name);
        return arr == null ? Collections.<String>emptyList() : arr.toJavaList(String.class);
    }

    /** Creates a plug-in from its spec; lockIds is the list shared within one operation run. */
    public static Object create(String spec, List<String> lockIds) {
        String cls = spec.trim();
        String arg = null;
        int open = cls.indexOf('(');
        if (open > 0) {
            arg = cls.substring(open + 1, cls.lastIndexOf(')')).trim();
            cls = cls.substring(0, open).trim();
        }
        try {
            Class<?> type = Class.forName(cls);
            if (arg == null || arg.isEmpty()) {
                return type.getConstructor().newInstance();
            }
            if ("lockIds".equals(arg)) {
                return type.getConstructor(List.class).newInstance(lockIds);
            }
            return type.getConstructor(String.class).newInstance(arg.replace("'", ""));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + spec, e);
        }
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
