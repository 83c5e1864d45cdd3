/* Stand-in of the treasury framework's database route of the treasury apps. */
package kd.tmc.fbp.common.constant;

import kd.bos.db.DBRoute;

public final class DBRouteConst {

    public static final DBRoute TMC = DBRoute.of("tmc");
}
