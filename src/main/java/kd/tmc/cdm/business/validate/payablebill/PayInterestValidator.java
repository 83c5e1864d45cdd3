/*
 * Stops buyer interest payment on a draft whose recorded interest-payment trade amount has reached
 * its face amount. One helper call fetches the trade amounts for the whole batch, keyed by draft
 * id. Each entity's face amount is then compared against its entry.
 */
package kd.tmc.cdm.business.validate.payablebill;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.helper.TradeBillAmountHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * @description 	买方付息校验:已付息金额等于票面金额时不允许再次付息
 */
public class PayInterestValidator extends AbstractTmcBizOppValidator{

	@Override
	public List<String> getSelector() {
		List<String> selector = super.getSelector();
		selector.add("ispayinterest");//是否付息
		selector.add("amount");//票面金额
		selector.add("id");
		selector.add("billno");//单据编号
		return selector;
	}

	@Override
	public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException{
		Set<Long> draftBillIds = Arrays.stream(dataEntities).map(s -> s.getDataEntity().getLong("id")).collect(Collectors.toSet());
		Map<Long, BigDecimal> amountMap =
				TradeBillAmountHelper.getTradeAmountByTradeType(DraftTradeTypeEnum.PAYINTEREST.getValue(), draftBillIds, null);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject data = dataEntity.getDataEntity();
			BigDecimal amount = data.getBigDecimal("amount");//票面金额
			long draftId = data.getLong("id");
			// A draft with no interest-payment trade in the map counts as zero paid, so a fresh
			// draft with a nonzero face amount passes.
			BigDecimal billAmt = amountMap.getOrDefault(draftId, BigDecimal.ZERO);
			// Only exact equality blocks the payment. A face amount of 1000 with 1000 paid is
			// refused, and with 400 paid it passes. compareTo ignores scale, so 1000.00 equals
			// 1000.
			if(amount.compareTo(billAmt) == 0){
				addErrorMessage(dataEntity, ResManager.loadKDString("票据“%s”的买方付息可用金额为0，无法再次“买方付息”。",
						"CDM-E-363138", "tmc-cdm-business", new Object[]{data.getString("billno")}));
			}
		}
	}
	
}
