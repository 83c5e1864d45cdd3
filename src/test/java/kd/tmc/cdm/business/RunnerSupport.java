package kd.tmc.cdm.business;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.MemStore;
import kd.bos.stub.Runner;

/** What the tests share: running the stand-in host over a sample file and reading its output. */
public final class RunnerSupport {

    private RunnerSupport() {
    }

    /** The text of stubs/samples/{name}. */
    public static String sample(String name) throws Exception {
        return new String(Files.readAllBytes(Paths.get("stubs/samples/" + name)), StandardCharsets.UTF_8);
    }

    /** stubs/samples/{name} as JSON, for a test that changes the data before running it. */
    public static JSONObject sampleJson(String name) throws Exception {
        return JSON.parseObject(sample(name));
    }

    /** Runs the command over the given data and returns the runner's output. */
    public static JSONObject runData(String data, String... command) throws Exception {
        return JSON.parseObject(Runner.run(data, command));
    }

    /** The data of the store that a run over the data left: its changed records replace, join or leave the data. */
    public static String after(String data, JSONObject out) {
        JSONObject store = JSON.parseObject(data);
        JSONObject changed = out.getJSONObject("changed");
        for (String table : changed.keySet()) {
            for (Object o : changed.getJSONArray(table)) {
                JSONObject rec = (JSONObject) o;
                String home = table.substring(2);
                for (String entity : store.keySet()) {
                    if (table.equals(MemStore.tableOf(entity))
                            && store.getJSONArray(entity).removeIf(r -> rec.getLong("id").equals(((JSONObject) r).getLong("id")))) {
                        home = entity;
                    }
                }
                if (!rec.containsKey("_deleted")) {
                    store.computeIfAbsent(home, k -> new JSONArray());
                    store.getJSONArray(home).add(rec);
                }
            }
        }
        return store.toJSONString();
    }

    /** Runs the command over the sample file and returns the runner's output. */
    public static JSONObject run(String sample, String... command) throws Exception {
        return runData(sample(sample), command);
    }

    /** The operation result of the command run over the sample file. */
    public static JSONObject result(String sample, String... command) throws Exception {
        return run(sample, command).getJSONObject("result");
    }

    /** Calls a method of the class with the JSON arguments over the sample file. */
    public static JSONObject call(String sample, Class<?> type, String method, String args) throws Exception {
        return run(sample, "call", type.getName(), method, args);
    }

    /** Runs the scheduled task with the given parameters ("name=value") over the sample file. */
    public static JSONObject task(String sample, Class<?> task, String... params) throws Exception {
        String[] command = new String[params.length + 2];
        command[0] = "task";
        command[1] = task.getName();
        System.arraycopy(params, 0, command, 2, params.length);
        return run(sample, command);
    }

    /** Runs the upgrade step over the sample file. */
    public static JSONObject upgrade(String sample, Class<?> step) throws Exception {
        return run(sample, "upgrade", step.getName());
    }

    /** The records by their "id" (or "billId" where they have no id). */
    public static Map<Long, JSONObject> byId(JSONArray records) {
        Map<Long, JSONObject> map = new HashMap<>();
        for (int i = 0; records != null && i < records.size(); i++) {
            JSONObject r = records.getJSONObject(i);
            map.put(r.containsKey("id") ? r.getLong("id") : r.getLong("billId"), r);
        }
        return map;
    }

    /** The messages of the operation result's errors about the bill pk, joined. */
    public static String messageOf(JSONObject result, long pk) {
        StringBuilder text = new StringBuilder();
        JSONArray errors = result.getJSONArray("errors");
        for (int i = 0; i < errors.size(); i++) {
            if (errors.getJSONObject(i).getLongValue("pkValue") == pk) {
                text.append(errors.getJSONObject(i).getString("message"));
            }
        }
        return text.toString();
    }

    /** The stored record of the entity with the id. */
    public static DynamicObject find(String entity, long id) {
        return MemStore.all(entity).stream().filter(o -> o.getLong("id") == id).findFirst().get();
    }
}
