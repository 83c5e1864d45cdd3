/*
 * Refund checks for payable bills. Each selected bill is rejected when its locked amount is not
 * zero, or when DraftHelper reports an in-transit or partly transferred buyer-interest bill for
 * it. Each failing check adds its own error message and the loop goes on, so one bill can collect
 * both messages.
 */
package kd.tmc.cdm.business.validate.payablebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * 应付票据退票校验器
 */
public class PayableBillTradeRefundValidator extends AbstractTmcBizOppValidator {

    /**
     * These are the fields that must be loaded onto each entity before validate runs; of them,
     * validate reads only lockedamount, id and amount.
     */
    @Override
    public List<String> getSelector() {
        List<String> sic = new ArrayList<>();
        sic.add("draftbilltranstatus");
        sic.add("draftbillstatus");
        sic.add("issplit");
        sic.add("subbillquantity");
        sic.add("lockedamount"); // 锁定金额
        sic.add("id");
        sic.add("amount");
        return sic;
    }

    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        CdmBizResource cdmBizResource = new CdmBizResource();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject receivableBillDO = dataEntity.getDataEntity();
            // 锁定金额
            BigDecimal lockedAmount = receivableBillDO.getBigDecimal("lockedamount");
            // compareTo is used rather than equals, so 0 and 0.00 both count as zero; any other
            // value, positive or negative, adds the lock error.
            if (BigDecimal.ZERO.compareTo(lockedAmount) != 0) {
                // 锁定金额不为0限制
                this.addErrorMessage(dataEntity, cdmBizResource.getLockAmountTradeCheck());
            }
            BigDecimal amount = receivableBillDO.getBigDecimal("amount");

            //判断是否存在在途或者部分转让金额的买方付息单，则不允许解付或退票
            boolean isHavePayInterest = DraftHelper.isHavePayInterestTradeBill(receivableBillDO.getLong("id"), amount);
            if (isHavePayInterest) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("存在在途或部分转让金额的买方付息单，不允许解付或退票。",
                        "CDM-E-844881", "tmc-cdm-business"));
            }
        }
    }
}
