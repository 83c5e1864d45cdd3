/* Stand-in of the treasury framework's bank-branch check: a branch (bd_bebank) needs its bank-enterprise province and city texts. */
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

public final class BeBankHelper {

    public static boolean isBeBankProvinceCityFromBankEmpty(DynamicObject beBank) {
        if (beBank == null) {
            return true;
        }
        return isBlank(beBank.getString("provincetxt")) || isBlank(beBank.getString("citytxt"));
    }

    private static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }
}
