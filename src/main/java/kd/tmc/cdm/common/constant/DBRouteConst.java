/*
 * The database route of the cashier module, where the links of pushed cashier bills are kept.
 */
package kd.tmc.cdm.common.constant;

import kd.bos.db.DBRoute;

/**
 * Database routes of the draft module's own data links.
 */
public class DBRouteConst {

    public static final DBRoute cas = DBRoute.of("cas");
}
