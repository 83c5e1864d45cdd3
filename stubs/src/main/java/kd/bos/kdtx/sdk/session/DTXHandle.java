/*
 * Stand-in of the host platform's distributed-transaction handle: a local transaction of
 * the stand-in store plus the services registered in it. Closing commits the transaction
 * and then calls the registered services in order; after markRollback, closing rolls the
 * store back and drops them.
 */
package kd.bos.kdtx.sdk.session;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.tx.TXHandle;
import kd.bos.stub.HostLog;

public class DTXHandle implements AutoCloseable {

    private final String name;
    private final TXHandle tx;
    private final List<ServiceCalls> registered = new ArrayList<>();

    DTXHandle(String name, TXHandle tx) {
        this.name = name;
        this.tx = tx;
    }

    public void register(String cloud, String app, String service, Object param, Object extraParam, String bizKey) {
        registered.add(new ServiceCalls(name + "[" + bizKey + "]", cloud, app, service, param, extraParam));
    }

    public void markRollback() {
        tx.markRollback();
    }

    @Override
    public void close() {
        boolean rollback = tx.isRollback();
        tx.close();
        if (rollback) {
            HostLog.add("dtx " + name + " rolled back, " + registered.size() + " registered service(s) dropped");
            return;
        }
        for (ServiceCalls call : registered) {
            call.call();
        }
    }
}
