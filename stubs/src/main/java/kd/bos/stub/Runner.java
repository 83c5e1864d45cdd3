/*
 * Stand-in of the host's start: java kd.bos.stub.Runner DATAFILE COMMAND ARGS...
 *
 * Reads the JSON data file (entity name -> list of records; a reference is written as an object
 * with an id, entry rows as a list of objects, "yyyy-MM-dd[ HH:mm:ss]" strings are dates, "$today" or
 * "$today+N" / "$today-N" is today's date N days on) into the
 * store, runs one command and prints, as JSON, its result, the records of the store that changed
 * (table -> records; a removed one as {id, _deleted}) and the host log lines. Top-level keys that
 * start with "$" are not entities: "$context": {"userId", "userName", "tenantId", "accountId"} is
 * the request context that RequestContext answers during the run.
 *
 *   op ENTITY KEY ID... [name=value ...]   runs a registered operation on stored records; a record listed
 *                                          under "$edited": {ENTITY: [record, ...]} (written like a seeded
 *                                          one) is handed over in place of the stored one of its id, as
 *                                          the form's data is to the platform's save
 *   push SOURCE TARGET ID... [name=value]  runs a bill conversion
 *   task CLASS [name=value ...]            runs a scheduled task with those parameters
 *   upgrade CLASS                          runs an upgrade step (before- and after-SQL calls)
 *   call CLASS METHOD JSON-ARGS            calls a public service method (args: a JSON array; a data object
 *                                          argument is written {"entity": E, "id": N} and is the stored record)
 *                                          (an object argument with "@class": C is handed over as class C)
 */
package kd.bos.stub;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class Runner {

    /** The "$edited" section of the data file, and the entity of each seeded id. */
    private static JSONObject edited;
    private static Map<Long, String> entityOfId;

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: java kd.bos.stub.Runner DATAFILE op|push|task|upgrade|call ARGS...");
            System.exit(2);
        }
        String data = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        System.out.println(run(data, Arrays.copyOfRange(args, 1, args.length)));
    }

    /** Seeds the store from the JSON text, runs the command and returns the printed JSON. */
    public static String run(String dataJson, String... command) throws Exception {
        MemStore.reset();
        Registration.init();
        JSONObject file = JSON.parseObject(dataJson);
        edited = file.getJSONObject("$edited");
        JSONObject context = file.containsKey("$context") ? file.getJSONObject("$context") : new JSONObject();
        RequestContext.stubSet(context.getLongValue("userId"), context.getString("userName"),
                context.getString("tenantId"), context.getString("accountId"));
        seed(file);
        HostLog.clear();
        Object snapshot = MemStore.snapshot();
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("command", String.join(" ", command));
        try {
            out.put("result", plain(execute(command)));
        } catch (Exception e) {
            out.put("exception", e.getClass().getName() + ": " + e.getMessage());
        }
        Map<String, Object> changed = new LinkedHashMap<>();
        for (Map.Entry<String, List<DynamicObject>> e : MemStore.changedSince(snapshot).entrySet()) {
            changed.put(e.getKey(), plain(e.getValue()));
        }
        out.put("changed", changed);
        out.put("log", HostLog.lines());
        return JSON.toJSONString(out, SerializerFeature.PrettyFormat, SerializerFeature.DisableCircularReferenceDetect);
    }

    private static Object execute(String[] cmd) throws Exception {
        switch (cmd[0]) {
            case "op": {
                DynamicObject[] given = edited(cmd[1], ids(cmd, 3));
                return given == null ? Operations.execute(cmd[2], cmd[1], ids(cmd, 3), option(cmd, 3))
                        : Operations.execute(cmd[2], cmd[1], given, option(cmd, 3));
            }
            case "push":
                return Botp.push(cmd[1], cmd[2], ids(cmd, 3), option(cmd, 3));
            case "task":
                AbstractTask task = (AbstractTask) Class.forName(cmd[1]).getConstructor().newInstance();
                Map<String, Object> params = new HashMap<>(option(cmd, 2).getVariables());
                task.execute(RequestContext.get(), params);
                return "done";
            case "upgrade":
                IUpgradeService step = (IUpgradeService) Class.forName(cmd[1]).getConstructor().newInstance();
                Map<String, Object> results = new LinkedHashMap<>();
                results.put("before", step.beforeExecuteSqlWithResult("", "", "", ""));
                results.put("after", step.afterExecuteSqlWithResult("", "", "", ""));
                return results;
            case "call":
                return call(cmd[1], cmd[2], cmd.length > 3 ? JSON.parseArray(cmd[3]) : new JSONArray());
            default:
                throw new IllegalArgumentException("unknown command " + cmd[0]);
        }
    }

    private static Object call(String className, String methodName, JSONArray args) throws Exception {
        Class<?> type = Class.forName(className);
        for (Method method : type.getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == args.size()) {
                Type[] types = method.getGenericParameterTypes();
                Object[] values = new Object[types.length];
                try {
                    for (int i = 0; i < types.length; i++) {
                        values[i] = types[i].getTypeName().contains(DynamicObject.class.getName())
                                ? stored(args.get(i), types[i]) : typed(args, i, types[i]);
                    }
                } catch (RuntimeException e) {
                    continue; // the arguments fit another overload
                }
                Object target = java.lang.reflect.Modifier.isStatic(method.getModifiers()) ? null : instance(type);
                try {
                    return method.invoke(target, values);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
                }
            }
        }
        throw new IllegalArgumentException("no method " + methodName + " with " + args.size() + " arguments in " + className);
    }

    /** A data object argument (alone, in an array or in a list) is written {"entity": E, "id": N}: the stored record. */
    private static Object stored(Object arg, Type type) {
        if (arg instanceof JSONObject) {
            JSONObject ref = (JSONObject) arg;
            return BusinessDataServiceHelper.loadSingle(ref.getLong("id"), ref.getString("entity"));
        }
        List<DynamicObject> objs = new ArrayList<>();
        for (Object one : (JSONArray) arg) {
            objs.add((DynamicObject) stored(one, DynamicObject.class));
        }
        return type == DynamicObject[].class ? objs.toArray(new DynamicObject[0]) : objs;
    }

    /** A new instance, or the shared one of a class that hands it out through a static getInstance(). */
    private static Object instance(Class<?> type) throws Exception {
        for (java.lang.reflect.Constructor<?> c : type.getConstructors()) {
            if (c.getParameterCount() == 0) {
                return c.newInstance();
            }
        }
        return type.getMethod("getInstance").invoke(null);
    }

    /** An object argument with "@class" is handed over as that class (a map class gets its entries). */
    private static Object typed(JSONArray args, int i, Type type) throws Exception {
        Object arg = args.get(i);
        if (!(arg instanceof JSONObject) || !((JSONObject) arg).containsKey("@class")) {
            return args.getObject(i, type);
        }
        JSONObject obj = new JSONObject((JSONObject) arg);
        Class<?> argType = Class.forName((String) obj.remove("@class"));
        if (!Map.class.isAssignableFrom(argType)) {
            return obj.toJavaObject(argType);
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> map = (Map<String, Object>) argType.getConstructor().newInstance();
        map.putAll(obj);
        return map;
    }

    private static Object[] ids(String[] cmd, int from) {
        List<Object> ids = new ArrayList<>();
        for (int i = from; i < cmd.length && !cmd[i].contains("="); i++) {
            ids.add(Long.valueOf(cmd[i]));
        }
        return ids.toArray();
    }

    /** The records of the ids, as listed under "$edited" for the entity, else as stored; null when it lists none. */
    private static DynamicObject[] edited(String entity, Object[] ids) {
        JSONArray records = edited == null ? null : edited.getJSONArray(entity);
        if (records == null) {
            return null;
        }
        List<DynamicObject> objs = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, entity);
            for (Object rec : records) {
                if (MemStore.key(id).equals(MemStore.key(((JSONObject) rec).get("id")))) {
                    obj = BusinessDataServiceHelper.newDynamicObject(entity);
                    obj.getDataEntityState().setFromDatabase(true);
                    fill(obj, (JSONObject) rec, entityOfId);
                }
            }
            if (obj != null) {
                objs.add(obj);
            }
        }
        return objs.toArray(new DynamicObject[0]);
    }

    private static OperateOption option(String[] cmd, int from) {
        OperateOption option = OperateOption.create();
        for (int i = from; i < cmd.length; i++) {
            int eq = cmd[i].indexOf('=');
            if (eq > 0) {
                option.setVariableValue(cmd[i].substring(0, eq), cmd[i].substring(eq + 1));
            }
        }
        return option;
    }

    // ---- seeding ----

    private static void seed(JSONObject file) {
        file.keySet().removeIf(key -> key.startsWith("$"));
        entityOfId = new HashMap<>();
        for (String entity : file.keySet()) {
            for (Object rec : file.getJSONArray(entity)) {
                Long id = ((JSONObject) rec).getLong("id");
                if (id != null) {
                    entityOfId.put(id, entity);
                }
            }
        }
        // first the plain fields of every record, so that every seeded id is taken before entry rows get new ones
        for (String entity : file.keySet()) {
            List<DynamicObject> objs = new ArrayList<>();
            for (Object rec : file.getJSONArray(entity)) {
                DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
                for (Map.Entry<String, Object> e : ((JSONObject) rec).entrySet()) {
                    if (!(e.getValue() instanceof JSONObject) && !(e.getValue() instanceof JSONArray)) {
                        obj.set(e.getKey(), value(e.getValue()));
                    }
                }
                objs.add(obj);
            }
            SaveServiceHelper.save(objs.toArray(new DynamicObject[0]));
        }
        for (String entity : file.keySet()) {
            List<DynamicObject> objs = new ArrayList<>();
            for (Object rec : file.getJSONArray(entity)) {
                DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
                fill(obj, (JSONObject) rec, entityOfId);
                objs.add(obj);
            }
            SaveServiceHelper.save(objs.toArray(new DynamicObject[0]));
        }
    }

    private static void fill(DynamicObject obj, JSONObject rec, Map<Long, String> entityOfId) {
        for (Map.Entry<String, Object> e : rec.entrySet()) {
            Object v = e.getValue();
            if (v instanceof JSONObject) {
                obj.set(e.getKey(), reference((JSONObject) v, entityOfId));
            } else if (v instanceof JSONArray) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(e.getKey());
                for (Object row : (JSONArray) v) {
                    fill(rows.addNew(), (JSONObject) row, entityOfId);
                }
            } else {
                obj.set(e.getKey(), value(v));
            }
        }
    }

    private static DynamicObject reference(JSONObject ref, Map<Long, String> entityOfId) {
        Long id = ref.getLong("id");
        String entity = id == null ? null : entityOfId.get(id);
        if (entity != null) {
            DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity), id);
            obj.stubSetPending(true);
            return obj;
        }
        DynamicObject obj = new DynamicObject((DynamicObjectType) null);
        fill(obj, ref, entityOfId);
        return obj;
    }

    private static Object value(Object v) {
        if (v instanceof Integer || v instanceof Short) {
            return ((Number) v).longValue();
        }
        if (v instanceof String && ((String) v).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
            return DynamicObject.toDate(v);
        }
        if (v instanceof String && ((String) v).matches("\\$today([+-]\\d+)?")) {
            String days = ((String) v).substring(6);
            return DynamicObject.toDate(java.time.LocalDate.now().plusDays(days.isEmpty() ? 0 : Long.parseLong(days)).toString());
        }
        return v;
    }

    // ---- printing ----

    /** Plain maps and lists for printing: records by their values, references by their id. */
    static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) v;
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : obj.stubRawValues().entrySet()) {
                Object value = e.getValue();
                map.put(e.getKey(), value instanceof DynamicObject ? ref((DynamicObject) value) : plain(value));
            }
            return map;
        }
        if (v instanceof OperationResult) {
            OperationResult r = (OperationResult) v;
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("success", r.isSuccess());
            map.put("successPkIds", plain(r.getSuccessPkIds()));
            List<Object> errors = new ArrayList<>();
            for (IOperateInfo info : r.getAllErrorOrValidateInfo()) {
                Map<String, Object> err = new LinkedHashMap<>();
                err.put("pkValue", info.getPkValue());
                err.put("level", String.valueOf(info.getLevel()));
                err.put("message", info.getMessage());
                errors.add(err);
            }
            map.put("errors", errors);
            map.put("billNos", plain(r.getBillNos()));
            map.put("customData", plain(r.getCustomData()));
            return map;
        }
        if (v instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                map.put(String.valueOf(e.getKey()), plain(e.getValue()));
            }
            return map;
        }
        if (v instanceof Map.Entry) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("key", plain(((Map.Entry<?, ?>) v).getKey()));
            map.put("value", plain(((Map.Entry<?, ?>) v).getValue()));
            return map;
        }
        if (v instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object o : (Collection<?>) v) {
                list.add(plain(o));
            }
            return list;
        }
        if (v instanceof Object[]) {
            return plain(Arrays.asList((Object[]) v));
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        if (v == null || v instanceof Number || v instanceof Boolean) {
            return v;
        }
        if (v instanceof CharSequence || v instanceof Enum || v instanceof QFilter) {
            return v.toString();
        }
        return JSON.toJSON(v);
    }

    private static Map<String, Object> ref(DynamicObject ref) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", ref.getPkValue());
        return map;
    }
}
