/* Stand-in of the host platform's delete service: removes records from the in-memory store. */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.MemQuery;
import kd.bos.stub.MemStore;

/**
 * Both return MemStore.delete's int; the filter form first collects the matching records' keys.
 */
public class DeleteServiceHelper {

    public static int delete(DynamicObjectType type, Object[] pks) {
        return MemStore.delete(type.getName(), Arrays.asList(pks));
    }

    public static int delete(String entityName, QFilter[] filters) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject obj : MemQuery.load(entityName, filters, null, -1)) {
            pks.add(obj.getPkValue());
        }
        return MemStore.delete(entityName, pks);
    }
}
