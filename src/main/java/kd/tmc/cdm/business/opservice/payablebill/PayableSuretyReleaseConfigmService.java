/*
 * Releases the guarantee deposits held by payable bills. For each bill it finds the deposit bills
 * whose entries reference it and pushes each one through BOTP into a release bill. It fills in the
 * release details and saves all release bills together in one save operation, throwing if that
 * save fails. When exactly one release bill results, its id is put into the operation result's
 * custom data for the caller.
 */
package kd.tmc.cdm.business.opservice.payablebill;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.ReleaseSourceEnum;
import kd.tmc.fbp.common.enums.SuretyReleaseTypeEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class PayableSuretyReleaseConfigmService extends AbstractTmcBizOppService {
	
	private static final Log logger = LogFactory.getLog(PayableSuretyReleaseConfigmService.class);
	@Override
	public List<String> getSelector() {
		// Extends the parent's selector list rather than replacing it.
		List<String> selector = super.getSelector();
		selector.add("billno");
		selector.add("bizdate");
		selector.add("entryentity");
		selector.add("suretyinput");
		selector.add("sourcebillid");
		selector.add("suretymoney");
		return selector;
	}
	
	@Override
	public void process(DynamicObject[] dataEntities) throws KDException {
		// Release bills from all payable bills are gathered first, so one failing bill stops the
		// batch before anything is saved.
		List<DynamicObject> allSuretyReleaseBills = new ArrayList<>(dataEntities.length);
		for (DynamicObject data : dataEntities) {
			List<DynamicObject> list = dealSuretyRepay(data);
			allSuretyReleaseBills.addAll(list);
		}
		if (EmptyUtil.isNoEmpty(allSuretyReleaseBills)) {
			// One save covers all release bills; an unsuccessful result is turned into a
			// KDBizException carrying its message.
			OperationResult operationResult =  TmcOperateServiceHelper.execOperate("save", "fbd_suretyreleasebill",
					allSuretyReleaseBills.toArray(new DynamicObject[0]),
					OperateOption.create());
			if (!operationResult.isSuccess()) {
				throw new KDBizException(operationResult.getMessage());
			}

		}
		// With zero or several release bills, no id is returned to the caller.
		if (allSuretyReleaseBills.size() == 1) {
			this.getOperationResult().getCustomData().put("suretyReleaseBillId", allSuretyReleaseBills.get(0).getString("id"));
		}
	}

	private List<DynamicObject> dealSuretyRepay(DynamicObject data) {
		logger.info("PayableSuretyReleaseConfigmService dealSuretyRepay start");
		List<DynamicObject> suretyReleaseBills = new ArrayList<>();
		// Matches deposit bills by entry, so a deposit bill covering several debts is found once
		// per payable bill that references it.
		QFilter idFilter = new QFilter("entry.debtbillid", "=", data.getPkValue());
		DynamicObjectCollection suretyBills = QueryServiceHelper.query("fbd_suretybill", "id,surplusamount,expiredate", new QFilter[] { idFilter });//查询当前应付票据占用的所有保证金
		if (!EmptyUtil.isEmpty(suretyBills)) {
			try {
				for (DynamicObject suretyBill : suretyBills) {
					// A new deposit object carrying only id and expiredate is pushed, not the
					// queried row itself.
					DynamicObject surety = BusinessDataServiceHelper.newDynamicObject("fbd_suretybill");
					surety.set("id",suretyBill.getLong("id"));
					surety.set("expiredate",suretyBill.getDate("expiredate"));
					DynamicObject[] targetBills = TmcBotpHelper.push(surety, "fbd_suretyreleasebill");
					// Only the first bill produced by the push is used.
					DynamicObject targetBill = targetBills[0];
					DynamicObjectCollection entryCol = targetBill.getDynamicObjectCollection(
							"entry");//释放保证金分录
					BigDecimal billDebtAmt = BigDecimal.ZERO;
					BigDecimal allDebtAmt = BigDecimal.ZERO;
					for (DynamicObject entry : entryCol) {
						String bizType = entry.getString("debttype");
						boolean isBillDebt = entry.getLong("debtbillid") == data.getLong("id");
						allDebtAmt = allDebtAmt.add(entry.getBigDecimal("debtamt"));
						if (isBillDebt) {
							billDebtAmt = billDebtAmt.add(entry.getBigDecimal("debtamt"));
						}
						// Only this bill's entries whose debt is a payable bill are marked repaid,
						// for their full debtamt; other debt entries are left as pushed.
						if ("cdm_payablebill".equals(bizType) && isBillDebt) {
							entry.set("repaydebt", true);
							entry.set("repaydebtamt", entry.getBigDecimal(
									"debtamt"));
						}
					}
					targetBill.set("isrevenue",false);
					targetBill.set("repaybillid", String.valueOf(data.getPkValue()));
					targetBill.set("repaybilltype",data.getDataEntityType().getName());
					targetBill.set("repaybillno",data.get("billno"));
					// The fund account is cleared rather than kept from the push.
					targetBill.set("finaccount", null);
					//默认释放完成日期为当前日期,按照释放完成日期与保证金到期日对比,生成释放类型
					Date releaseDate = DateUtils.getDataFormat(
							new Date(),
							true);
					targetBill.set("releasedate", releaseDate);
					// The release type depends on today's release date compared with the deposit's
					// expiry, as decided in getReleaseType.
					String releaseType = getReleaseType(releaseDate, suretyBill.getDate("expiredate"));
					targetBill.set("releasetype", releaseType);
					// Both amounts take this bill's share of the deposit's remaining surplusamount,
					// by its part of the debts; a deposit of this bill alone is released whole.
					BigDecimal releaseAmt = suretyBill.getBigDecimal("surplusamount");
					if (allDebtAmt.signum() > 0 && billDebtAmt.compareTo(allDebtAmt) < 0) {
						releaseAmt = releaseAmt.multiply(billDebtAmt).divide(allDebtAmt, 2, RoundingMode.HALF_UP);
					}
					targetBill.set("amount",releaseAmt);
					targetBill.set("totalamount",releaseAmt);
					targetBill.set("releasesource",
							ReleaseSourceEnum.SURETY.getValue());
					suretyReleaseBills.add(targetBill);
				}
			} catch (Exception e) {
				// Any failure while building release bills is logged, then rethrown as a
				// KDBizException with the original message, which aborts process.
				logger.error("PayableSuretyReleaseConfigmService generate fbd_suretyreleasebill error", e);
				throw new KDBizException(e.getMessage());
			}
			logger.info("PayableSuretyReleaseConfigmService dealSuretyRepay size：{} end",
					suretyReleaseBills.size());
		}
		return suretyReleaseBills;
	}

	/**
	 * Returns CURRENT when there is no expiry date. A release on day 10 against expiry on day 12
	 * is INADVANCE. On or after the expiry, before() is false, so the result is EXPIRE.
	 */
	private String getReleaseType(Date repayDate, Date expireDate) {
		if (EmptyUtil.isEmpty(expireDate)) {
			return SuretyReleaseTypeEnum.CURRENT.getValue();
		}
		return repayDate.before(expireDate) ? SuretyReleaseTypeEnum.INADVANCE.getValue()
				: SuretyReleaseTypeEnum.EXPIRE.getValue();
	}

}
