/* Stand-in of the host platform's save service: stores copies in the in-memory store. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.MemStore;

public class SaveServiceHelper {

    /** Gives new objects and entry rows their ids and stores them; returns the saved objects. */
    public static Object[] save(DynamicObject[] dataEntities) {
        MemStore.save(dataEntities);
        return dataEntities;
    }

    public static void update(DynamicObject[] dataEntities) {
        MemStore.save(dataEntities);
    }

    public static void update(DynamicObject dataEntity) {
        MemStore.save(new DynamicObject[]{dataEntity});
    }
}
