/*
 * Stand-in of the treasury framework's parameter reading. Treasury parameters are the app's
 * parameters of an organisation, kept as sys_appparameter records of the store (see the host's
 * SystemParamServiceHelper stand-in): this reads the same records, under the accounting view "08".
 */
package kd.tmc.fbp.common.helper;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public final class TmcParameterHelper {

    public static Object getAppParameter(String appId, Long orgId, String key) {
        return SystemParamServiceHelper.getAppParameter(appId, "08", orgId, key);
    }
}
