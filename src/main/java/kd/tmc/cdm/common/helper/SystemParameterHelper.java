/*
 * Reads the draft module's parameters per company, falling back to the application-wide value, and
 * the cashier's counterparty-name parameter.
 */
package kd.tmc.cdm.common.helper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 系统参数帮助类：按公司读取应用参数
 */
public class SystemParameterHelper {

    /**
     * 应用参数的存储实体；其字段即为各应用参数
     */
    private static final String APP_PARAM_ENTITY = "sys_appparameter";

    /**
     * 参数实体上不是参数的字段
     */
    private static final Set<String> NOT_PARAM_FIELDS = new LinkedHashSet<>(Arrays.asList("id", "app", "org"));

    /**
     * 票据应用参数表单：参数标识 -> 默认值
     */
    private static final String PARAM_FORM = "cdm-parameter.json";

    /**
     * 出纳参数：背书时交易对手名称取值方式
     */
    private static final String CAS_PARAM_CS126 = "cs126";

    /**
     * 读取各公司的票据应用(cdm)参数
     *
     * @param orgIds 公司id
     * @return 公司id(字符串) -> 参数标识 -> 参数值；某公司未设置的参数取应用级的值，都未设置时取参数表单的默认值
     */
    public static Map<String, Map<String, Object>> getSysParamMap(Set<Long> orgIds) {
        // Outer keys are org ids as strings, so 100L becomes "100".
        Map<String, Map<String, Object>> result = new HashMap<>(16);
        if (EmptyUtil.isEmpty(orgIds)) {
            return result;
        }
        // The cdm app id is resolved on each call and is used both for the key list and for each
        // value read.
        String appId = AppMetadataCache.getAppInfo("cdm").getId();
        // Keys are computed once and shared by all orgs.
        Set<String> keys = getParamKeys(appId);
        for (Long orgId : orgIds) {
            // Null ids in the set are skipped rather than queried.
            if (orgId == null) {
                continue;
            }
            Map<String, Object> valueMap = new LinkedHashMap<>(16);
            for (String key : keys) {
                // Each org and key pair is a separate platform read, so 3 orgs with 20 keys cost
                // 60 calls. A null value is stored as null under its key.
                valueMap.put(key, SystemParamServiceHelper.getAppParameter(appId, "08", orgId, key));
            }
            result.put(String.valueOf(orgId), valueMap);
        }
        return result;
    }

    /**
     * 读取各公司的出纳(cas)参数 cs126
     *
     * @param orgIds 公司id
     * @return 公司id -> 参数值(文本)，未设置的公司不在结果中
     */
    public static Map<Long, String> getCasSysParamMap(Set<Long> orgIds) {
        Map<Long, String> result = new HashMap<>(16);
        if (EmptyUtil.isEmpty(orgIds)) {
            return result;
        }
        // This reads the cas app's parameters, not those of cdm.
        String appId = AppMetadataCache.getAppInfo("cas").getId();
        for (Long orgId : orgIds) {
            if (orgId == null) {
                continue;
            }
            Object value = SystemParamServiceHelper.getAppParameter(appId, "08", orgId, CAS_PARAM_CS126);
            // Only non-null values are stored, so an org missing from the map has no value. Values
            // are turned to text with String.valueOf.
            if (value != null) {
                result.put(orgId, String.valueOf(value));
            }
        }
        return result;
    }

    /**
     * 应用的参数标识：参数表单声明的，以及参数实体的字段中该应用的某条参数记录（组织的或应用级的）有值的
     */
    private static Set<String> getParamKeys(String appId) {
        // The select list covers every property of the parameter entity, so records load with all
        // parameter fields.
        StringJoiner fields = new StringJoiner(",");
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(APP_PARAM_ENTITY).getProperties()) {
            fields.add(property.getName());
        }
        // This loads every parameter record of the app, whatever its org.
        DynamicObject[] records = BusinessDataServiceHelper.load(APP_PARAM_ENTITY, fields.toString(),
                new QFilter[]{new QFilter("app", "=", appId)});
        Set<String> keys = new LinkedHashSet<>(32);
        // The top-level keys of the bundled JSON form come first. The try-with-resources closes
        // the stream, and an IOException is rethrown unchecked.
        try (InputStream in = SystemParameterHelper.class.getClassLoader().getResourceAsStream(PARAM_FORM)) {
            keys.addAll(JSON.parseObject(in, JSONObject.class).keySet());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // A field becomes a key when at least one record has a non-null value for it. The id, app
        // and org columns are excluded, and the first hit ends the record scan.
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(APP_PARAM_ENTITY).getProperties()) {
            String name = property.getName();
            if (NOT_PARAM_FIELDS.contains(name)) {
                continue;
            }
            for (DynamicObject record : records) {
                if (record.get(name) != null) {
                    keys.add(name);
                    break;
                }
            }
        }
        // Form keys come first, then any extra field keys. Names in both appear once.
        return keys;
    }
}
