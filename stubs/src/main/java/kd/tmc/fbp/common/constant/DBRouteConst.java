/* Stand-in of the treasury framework's database routes of the treasury and cashier apps. */
package kd.tmc.fbp.common.constant;

import kd.bos.db.DBRoute;

public final class DBRouteConst {

    public static final DBRoute TMC = DBRoute.of("tmc");

    public static final DBRoute cas = DBRoute.of("cas");
}
