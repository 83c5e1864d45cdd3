/*
 * Blocks the draft lock operation for any bill that is not both audited and registered, or whose
 * available amount, face amount and original sub-bill amount are not all equal. getSelector adds
 * exactly the fields that validate reads, so the two methods must be changed together.
 */
package kd.tmc.cdm.business.validate.payablebill;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;

/**
 * @description 票据:票据锁定操作校验
 */
public class DraftBillLockValidator extends AbstractTmcBizOppValidator{

	@Override
	public List<String> getSelector() {
		List<String> selector = super.getSelector();
		selector.add("availableamount");//票据可用金额
		selector.add("amount");//票面金额(子票包金额)
		selector.add("originalsubbillamount");//原始子票包金额
		selector.add("billstatus");//单据状态
		selector.add("draftbillstatus");//票据状态
		return selector;
	}

	@Override
	public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException{
		for (ExtendedDataEntity dataEntity : extendedDataEntities) {
		    DynamicObject data = dataEntity.getDataEntity();
			String status = data.getString("billstatus");
			String draftBillStatus = data.getString("draftbillstatus");

			// A bill that fails either status test gets one message and then skips the amount
			// test, so it never collects both messages.
			if(!BillStatusEnum.AUDIT.getValue().equals(status) || !DraftBillStatusEnum.REGISTERED.getValue().equals(draftBillStatus)) {
				addErrorMessage(dataEntity,
						ResManager.loadKDString("票据状态为“已登记”且单据状态为“已审核”的应收或应付票据，才允许操作“票据锁定”。", "DraftBillLockValidator_0", "tmc-cdm-business", new Object[0]));
				continue;
			}
			BigDecimal availableAmount = data.getBigDecimal("availableamount");
			BigDecimal amount = data.getBigDecimal("amount");
			BigDecimal originalSubbillAmount = data.getBigDecimal("originalsubbillamount");

			// compareTo ignores scale, so 1000.00 and 1000 match. With an available amount of 800
			// and a face amount of 1000, the lock is refused. With all three amounts at 1000, it
			// passes.
			if(availableAmount.compareTo(amount) != 0 || amount.compareTo(originalSubbillAmount) != 0) {
				addErrorMessage(dataEntity,
						ResManager.loadKDString("需满足以下条件才能操作锁定：1：“票据可用金额”应等于“票面金额（子票包金额）”；2：“票面金额（子票包金额）”应等于“原始子票包金额”。", "CDM-E-375787", "tmc-cdm-business", new Object[0]));
			}
		}
	}

}
