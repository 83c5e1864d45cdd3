/* Stand-in of the host platform's distributed transactions: each one runs on a new local transaction of the stand-in store. */
package kd.bos.kdtx.sdk.session;

import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;

public class DTX {

    public static DTXHandle requiresNew(String name, DBRoute route) {
        return new DTXHandle(name, TX.requiresNew());
    }
}
