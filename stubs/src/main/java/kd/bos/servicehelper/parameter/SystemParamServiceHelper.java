/*
 * Stand-in of the host platform's parameter service. Parameters are records in the
 * stand-in store that a run seeds:
 *   sys_appparameter:   app (app id, which is the app number), org (reference to the org,
 *                       absent for the app-wide default), and one property per parameter;
 *   sys_appcustomparam: app and one property per custom parameter.
 * A parameter is read from the org's record and, where that has none, from the app-wide
 * one; a parameter nobody set has the default that the app's parameter form declares
 * (APP-parameter.json on the class path, parameter -> default, such as the project's own
 * cdm-parameter.json), and is null where the form declares none.
 */
package kd.bos.servicehelper.parameter;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppCustomParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SystemParamServiceHelper {

    static final String APP_PARAM_ENTITY = "sys_appparameter";
    static final String CUSTOM_PARAM_ENTITY = "sys_appcustomparam";

    public static Object getAppParameter(String appId, String viewType, Long orgId, String key) {
        if (orgId != null && orgId != 0L) {
            QFilter orgFilter = new QFilter("app", "=", appId).and(new QFilter("org", "=", orgId));
            Object value = valueOf(APP_PARAM_ENTITY, orgFilter, key);
            if (value != null) {
                return value;
            }
        }
        QFilter appFilter = new QFilter("app", "=", appId).and(QFilter.isNull("org"));
        Object value = valueOf(APP_PARAM_ENTITY, appFilter, key);
        return value != null ? value : formDefault(appId, key);
    }

    public static Map<String, String> loadAppCustomParameterFromCache(AppCustomParam param) {
        Map<String, String> values = new HashMap<>();
        for (String key : param.getSearchKeySet()) {
            Object value = valueOf(CUSTOM_PARAM_ENTITY, new QFilter("app", "=", param.getAppId()), key);
            if (value != null) {
                values.put(key, String.valueOf(value));
            }
        }
        return values;
    }

    private static Object formDefault(String appId, String key) {
        try (InputStream in = SystemParamServiceHelper.class.getClassLoader().getResourceAsStream(appId + "-parameter.json")) {
            return in == null ? null : JSON.parseObject(in, JSONObject.class).get(key);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Object valueOf(String entity, QFilter filter, String key) {
        for (DynamicObject record : BusinessDataServiceHelper.load(entity, "id", new QFilter[] {filter})) {
            if (record.containsProperty(key) && record.get(key) != null) {
                return record.get(key);
            }
        }
        return null;
    }
}
