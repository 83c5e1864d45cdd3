/*
 * Maps a business type code to its handler: both guarantee types share the guarantee instance, and
 * both un-guarantee types share the un-guarantee instance.
 */
package kd.tmc.cdm.business.abstracts.guarantee;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 担保业务类型
 */
public class GuaranteeTradeFactory {

    public static AbstractGuaranteeTrade getGuaranteeTradeType(String type) {

        switch (type) {
            case "guarantee":
            case "accepterguarantee":
                return DraftGuaranteeTrade.getInstance();
            case "unguarantee":
            case "unaccepterguarantee":
                return DraftUnGuaranteeTrade.getInstance();
            // Any other code, including an empty one, raises a business exception asking the user
            // to choose a business type.
            default:
                throw new KDBizException(ResManager.loadKDString("请选择业务类型。", "GuaranteeTradeFactory_0", "tmc-cdm-business", new Object[0]));
        }
    }
}
