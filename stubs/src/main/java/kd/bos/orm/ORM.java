/* Stand-in of the host platform's ORM entry point: only the calls this project makes. */
package kd.bos.orm;

import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    /** One plain object per row, keyed by the data set's field names. */
    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
        DynamicObjectType type = new DynamicObjectType("plain", dataSet.stubFields());
        DynamicObjectCollection rows = new DynamicObjectCollection(type);
        for (Map<String, Object> row : dataSet.stubRows()) {
            DynamicObject obj = new DynamicObject(type);
            obj.stubRawValues().putAll(row);
            rows.add(obj);
        }
        return rows;
    }
}
