/*
 * Stand-in of the treasury framework's mutex service. A lock is keyed by entity, id and the
 * operation that takes it (the project holds a "draw" lock on a draft while its own amount update
 * takes an "updateBills" lock on the same draft). A second request for a held key is refused
 * until it is released. Locks live in this process only.
 */
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.stub.MemStore;

public final class MutexServiceHelper {

    /** entity + "#" + id + "#" + operation -> operation holding the lock */
    private static final Map<String, String> HELD = new HashMap<>();

    static {
        MemStore.onReset(HELD::clear);
    }

    public static synchronized boolean request(String id, String entity, String operation) {
        String key = key(id, entity, operation);
        if (HELD.containsKey(key)) {
            return false;
        }
        HELD.put(key, operation);
        return true;
    }

    public static synchronized boolean release(String id, String entity, String operation) {
        String key = key(id, entity, operation);
        String holder = HELD.get(key);
        if (holder == null || !holder.equals(operation)) {
            return false;
        }
        HELD.remove(key);
        return true;
    }

    /** Requests every id; the map tells for each id whether this call obtained its lock. */
    public static synchronized Map<String, Boolean> batchRequestWithLostTime(List<String> ids, String entity, String operation) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        for (String id : ids) {
            if (result.containsKey(id)) {
                continue;
            }
            result.put(id, request(id, entity, operation));
        }
        return result;
    }

    /** Releases every id held by the operation; the map tells for each id whether it was released. */
    public static synchronized Map<String, Boolean> batchRelease(List<String> ids, String entity, String operation) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        for (String id : ids) {
            if (result.containsKey(id)) {
                continue;
            }
            result.put(id, release(id, entity, operation));
        }
        return result;
    }

    /** The ids whose lock was obtained; every other id adds an error about it to errors. */
    public static List<String> getRequestResultList(List<String> ids, List<OperateErrorInfo> errors, Map<String, Boolean> request) {
        List<String> obtained = new ArrayList<>(ids.size());
        for (String id : ids) {
            if (Boolean.TRUE.equals(request.get(id))) {
                obtained.add(id);
            } else {
                OperateErrorInfo error = new OperateErrorInfo("", ErrorLevel.Error, pkOf(id), null);
                error.setMessage(String.format("数据“%s”正在被其他操作处理，请稍后再试。", id));
                errors.add(error);
            }
        }
        return obtained;
    }

    private static Object pkOf(String id) {
        try {
            return Long.valueOf(id);
        } catch (NumberFormatException e) {
            return id;
        }
    }

    private static String key(String id, String entity, String operation) {
        return entity + "#" + id + "#" + operation;
    }
}
