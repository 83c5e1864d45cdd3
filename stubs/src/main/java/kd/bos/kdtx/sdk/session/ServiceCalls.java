/*
 * Stand-in plumbing of the distributed-transaction stand-ins: a service registered by
 * (cloud, app, name), called once its transaction commits. The service is found through
 * the project's named-service registration: the call goes through
 * DispatchServiceHelper.invokeBizService(cloud, app, name, "execute", param, extraParam).
 * As with the platform's eventual consistency, a failing service does not undo the
 * committed work: the failure is logged and written to the host log.
 */
package kd.bos.kdtx.sdk.session;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.stub.HostLog;

public class ServiceCalls {

    private static final Log logger = LogFactory.getLog(ServiceCalls.class);

    private final String session;
    private final String cloud;
    private final String app;
    private final String service;
    private final Object param;
    private final Object extraParam;

    public ServiceCalls(String session, String cloud, String app, String service, Object param, Object extraParam) {
        this.session = session;
        this.cloud = cloud;
        this.app = app;
        this.service = service;
        this.param = param;
        this.extraParam = extraParam;
        HostLog.add("dtx " + session + " register " + cloud + "." + app + "." + service);
    }

    public void call() {
        try {
            DispatchServiceHelper.invokeBizService(cloud, app, service, "execute", param, extraParam);
        } catch (RuntimeException e) {
            logger.error("dtx " + session + ": " + cloud + "." + app + "." + service + " failed", e);
            HostLog.add("dtx " + session + " " + cloud + "." + app + "." + service + " failed: " + e);
        }
    }
}
