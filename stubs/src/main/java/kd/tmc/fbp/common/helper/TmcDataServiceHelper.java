/* Stand-in of the treasury framework's data helper: loads, saves and checks records through the in-memory data layer. */
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class TmcDataServiceHelper {

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityName, selectFields, filters);
    }

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return BusinessDataServiceHelper.load(entityName, selectFields, filters, orderBy);
    }

    public static DynamicObject[] load(Object[] pkIds, DynamicObjectType type) {
        return BusinessDataServiceHelper.load(pkIds, type);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return BusinessDataServiceHelper.loadSingle(pk, entityName);
    }

    /**
     * selectFields is ignored in this stub, which loads the whole record; the framework's method
     * loads only the listed fields.
     */
    public static DynamicObject loadSingle(Object pk, String entityName, String selectFields) {
        return BusinessDataServiceHelper.loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return BusinessDataServiceHelper.loadSingle(pk, type);
    }

    public static DynamicObject loadSingle(String entityName, String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingle(entityName, selectFields, filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return BusinessDataServiceHelper.loadSingleFromCache(pk, entityName);
    }

    public static void save(DynamicObject[] dataEntities) {
        SaveServiceHelper.save(dataEntities);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return QueryServiceHelper.exists(entityName, filters);
    }

    public static boolean exists(Object pk, String entityName) {
        return QueryServiceHelper.exists(entityName, pk);
    }

    public static int count(String entityName, QFilter[] filters) {
        return QueryServiceHelper.query(entityName, "id", filters).size();
    }

    /** A copy of the object without ids, to be saved as a new record. */
    public static DynamicObject clone(DynamicObject dataEntity) {
        return (DynamicObject) OrmUtils.clone(dataEntity, dataEntity.getDataEntityType(), true, true);
    }

    /** Fills the multi-select property with one row per value (fbasedataid holds the value). */
    public static DynamicObjectCollection generateMultiPropValue(DynamicObject dataEntity, String propName, DynamicObject[] values) {
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(propName);
        rows.clear();
        for (DynamicObject value : values) {
            DynamicObject row = rows.addNew();
            row.set("fbasedataid", value);
            row.set("fbasedataid_id", value.getPkValue());
        }
        return rows;
    }
}
