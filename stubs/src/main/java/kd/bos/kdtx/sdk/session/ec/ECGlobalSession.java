/*
 * Stand-in of the host platform's eventual-consistency global session. The stand-in holds
 * no global transaction around the caller, so a session commits each registration as it
 * is made: the registered service is called at once, after the caller's own work.
 */
package kd.bos.kdtx.sdk.session.ec;

import kd.bos.db.DBRoute;
import kd.bos.kdtx.sdk.session.ServiceCalls;

public class ECGlobalSession {

    private static final ThreadLocal<String> SESSION = new ThreadLocal<>();

    public static void begin(String name, DBRoute route, boolean newSession) {
        SESSION.set(name);
    }

    public static void register(String cloud, String app, String service, Object param) {
        String name = SESSION.get();
        new ServiceCalls(name == null ? "ec" : name, cloud, app, service, param, null).call();
    }
}
