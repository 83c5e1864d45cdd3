/*
 * Reads each trade bill's write-off entries to learn which cash-bill directions, cas_paybill or
 * cas_recbill, were written off. It then groups bill ids by trade type and direction and reruns
 * the matching push operation on those bills with isfromwriteoff set. Only four pairs are pushed:
 * collect and discount to receipts, payoff and redeem to payments; other pairs are grouped but
 * never pushed. After the pushes, DraftHelper.callMatchByCasBill runs for both directions over
 * every bill passed in. That matching happens only when at least one bill had a cas direction.
 */
package kd.tmc.cdm.business.opservice.tradebill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.cdm.common.helper.TradeBillHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 根据核销方向补推收款单、付款单，并反写商业化票据ID
 */
public class TradeSuppleCasBillService extends AbstractTmcBizOppService {
	private static final Log logger = LogFactory.getLog(TradeBillAuditService.class);

	@Override
	public List<String> getSelector() {

		// Starts from an empty list rather than the base selector, so only these fields are
		// loaded; tradetype and writeoffentry.e_direction drive the grouping.
		List<String> sic = new ArrayList<>(28);
		sic.add("billstatus");
		sic.add("company");
		sic.add("currency");
		sic.add("bankaccount");
		sic.add("tradetype");
		sic.add("draftbilltranstatus");
		sic.add("writeoffstatus");
		sic.add("billstatus");
		sic.add("billno");
		sic.add("writeoffedpayamountsum");
		sic.add("writeoffedrecamountsum");
		sic.add("writeoffedrecamountsum");
		sic.add("unwriteoffedrecamountsum");
		sic.add("unwriteoffpayamountsum");
		sic.add("writeoffentry.e_writeofftime");
		sic.add("writeoffentry.e_writeoffamount");
		sic.add("writeoffentry.e_batchid");
		sic.add("writeoffentry.e_direction");
		sic.add("writeoffentry.e_batchno");
		sic.add("writeoffentry.e_writeoffbatchno");
		sic.add("writeoffentry");

		return sic;
	}

	@Override
	public void process(DynamicObject[] dataEntities) throws KDException {

		logger.info("TradeDrawPayoffService is start :" + dataEntities[0].getString("billno"));
		Map<String, Set<Long>> tradeNeedPushCasMap = new HashMap<>(16);
		// Holds every input bill, not just the grouped ones, for the later matching calls.
		Map<Long, DynamicObject> tradeIdAndDyMap = new HashMap<>(16);
        for (DynamicObject tradeBill : dataEntities) {
			String tradeTypeStr = tradeBill.getString("tradetype");
			long tradeBillId = tradeBill.getLong("id");
			tradeIdAndDyMap.put(tradeBillId,tradeBill);
			DynamicObjectCollection writeOffEntrys = tradeBill.getDynamicObjectCollection("writeoffentry");
			//记录核销方向
			Set<String> directionsSet = new HashSet<>(16);

			// The set collapses repeated directions, so a bill with several payment entries is
			// added only once for that direction.
			for (DynamicObject writeOffEntry : writeOffEntrys) {
				String direction = writeOffEntry.getString("e_direction");
				directionsSet.add(direction);
			}
			if (directionsSet.contains("cas_paybill")) {
				// For example, a bill whose trade type value is T and which has a payment
				// write-off is filed under T_cas_paybill; pushCasBill rebuilds the same string to
				// find it.
				String keyStr = tradeTypeStr + "_" + "cas_paybill";
				fillMap(tradeNeedPushCasMap, tradeBillId, keyStr);
			}

			if (directionsSet.contains("cas_recbill")) {
				String keyStr = tradeTypeStr + "_" + "cas_recbill";
				fillMap(tradeNeedPushCasMap, tradeBillId, keyStr);
			}

		}

		// Both checks require a non-empty map; when it is empty, neither the pushes nor the
		// matching run.
		if (EmptyUtil.isNoEmpty(tradeNeedPushCasMap) && tradeNeedPushCasMap.size() > 0) {
			// Fixed order: receipts for collect and discount first, then payments for payoff and
			// redeem. Keys such as a collect bill's T_cas_paybill are never looked up.
			pushCasBill(tradeNeedPushCasMap, DraftTradeTypeEnum.COLLECT.getValue(), "cas_recbill");
			pushCasBill(tradeNeedPushCasMap, DraftTradeTypeEnum.DISCOUNT.getValue(), "cas_recbill");
			pushCasBill(tradeNeedPushCasMap, DraftTradeTypeEnum.PAYOFF.getValue(), "cas_paybill");
			pushCasBill(tradeNeedPushCasMap, DraftTradeTypeEnum.REDEEM.getValue(), "cas_paybill");
			//调用业务票据反写商业化票据ID
			DraftHelper.callMatchByCasBill(tradeIdAndDyMap, "cas_paybill");
			// Matching runs for both directions over all input bills, only after every push has
			// finished.
			DraftHelper.callMatchByCasBill(tradeIdAndDyMap, "cas_recbill");
		}
		logger.info("TradeDrawPayoffService is end!");
	}

	private void pushCasBill(Map<String, Set<Long>> tradeNeedPushCasMap, String tradeType,String dirction) {
		// Must build the key exactly as process does: the trade type, then an underscore, then the
		// direction.
		String keyStr = tradeType + "_" +dirction;
		Set<Long> collecctPushTradeIdSet = tradeNeedPushCasMap.get(keyStr);
		if(EmptyUtil.isNoEmpty(collecctPushTradeIdSet)){
			// TradeBillHelper maps the trade type to its push operation; an empty result skips the
			// whole group.
			String opStr = TradeBillHelper.getPushCasOp(tradeType);
			if(EmptyUtil.isNoEmpty(opStr)){
				OperateOption operateOption = OperateOption.create();
				// isfromwriteoff=y travels to the push operation run on cdm_drafttradebill for
				// these ids.
				operateOption.setVariableValue("isfromwriteoff", "y");
				TmcOperateServiceHelper.execOperate(opStr, "cdm_drafttradebill", collecctPushTradeIdSet.toArray(), operateOption, true);
			}
		}

	}

	private void fillMap(Map<String, Set<Long>> tradeNeedPushCasMap, long tradeBillId, String keyStr) {
		// Works as get-or-create: the first id for a key starts a new set and later ids join it,
		// and a HashSet ignores a bill id that is already present.
		Set<Long> tradeIdSet = tradeNeedPushCasMap.get(keyStr);
		if (EmptyUtil.isNoEmpty(tradeIdSet)) {
			tradeIdSet.add(tradeBillId);
		} else {
			Set<Long> idSet = new HashSet<>(1);
			idSet.add(tradeBillId);
			tradeNeedPushCasMap.put(keyStr, idSet);
		}
	}
}
