/*
 * Stand-in of the host platform's base-data service: base data are records in the
 * stand-in store, queried with the given filter. The stand-in shares all base data
 * with every org, so the org id does not narrow the result.
 */
package kd.bos.servicehelper.basedata;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {

    public static DynamicObjectCollection queryBaseData(String entity, Long orgId, QFilter filter, String selectFields) {
        QFilter[] filters = filter == null ? new QFilter[0] : new QFilter[] {filter};
        return QueryServiceHelper.query(entity, selectFields, filters);
    }

    public static Map<Object, DynamicObject> queryBaseDataFromCache(String entity, Long orgId, QFilter filter, String selectFields) {
        String select = ("," + selectFields.replace(" ", "") + ",").contains(",id,") ? selectFields : "id," + selectFields;
        Map<Object, DynamicObject> byId = new LinkedHashMap<>();
        for (DynamicObject row : queryBaseData(entity, orgId, filter, select)) {
            byId.put(row.get("id"), row);
        }
        return byId;
    }
}
