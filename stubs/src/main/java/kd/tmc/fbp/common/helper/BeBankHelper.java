/* Stand-in of the treasury framework's bank-branch check: a branch (bd_bebank) needs its bank-enterprise province and city texts. */
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;

public final class BeBankHelper {

    public static boolean isBeBankProvinceCityFromBankEmpty(DynamicObject beBank) {
        if (beBank == null) {
            return true;
        }
        return StringUtils.isBlank(beBank.getString("provincetxt")) || StringUtils.isBlank(beBank.getString("citytxt"));
    }
}
