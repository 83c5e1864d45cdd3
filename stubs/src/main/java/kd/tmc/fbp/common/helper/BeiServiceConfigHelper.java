/*
 * Stand-in of the treasury framework's bank-enterprise service configuration: the first
 * bei_serviceconfig record of the store (fields such as "timeout" in minutes), or null when a run
 * seeded none.
 */
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class BeiServiceConfigHelper {

    public static DynamicObject getServiceConfig() {
        DynamicObject[] configs = BusinessDataServiceHelper.load("bei_serviceconfig", "id,timeout", new QFilter[0]);
        return configs.length == 0 ? null : configs[0];
    }
}
