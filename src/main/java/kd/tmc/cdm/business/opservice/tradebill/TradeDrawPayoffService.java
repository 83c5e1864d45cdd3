/*
 * Takes signed payment trade bills and pushes payment bills for those of payoff type, and
 * separately pushes deposit-deduction payment bills for payoff bills flagged deposit. process
 * fills two id lists in one pass, then runs the ordinary push first and the deposit push second.
 * Both go through TradeBillHelper.pushCasBill to cas_paybill, with an option that names the payoff
 * trade type. Before the ordinary push, a payoff bill is dropped when it is a promissory draft
 * already tied to cas under a company whose ispushpay parameter is on. It is also dropped when its
 * deposit and deducted amounts together already equal the bill amount.
 */
package kd.tmc.cdm.business.opservice.tradebill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.cdm.business.service.LockDraftHelper;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.cdm.common.helper.TradeBillHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * 付款签收成功：推付款单
 */
public class TradeDrawPayoffService extends AbstractTmcBizOppService {
	private static final Log logger = LogFactory.getLog(TradeBillAuditService.class);
	/**
	 * Operation key for the ordinary payment-bill push.
	 */
	public static final String PUSHPAYBILL = "pushpaybill";
	/**
	 * Operation key for the deposit-deduction push; the same bill can go through both this push
	 * and the ordinary one.
	 */
	public static final String DEPOSITPUSH ="depositpush";
	
	@Override
	public List<String> getSelector() {
		// This class itself reads tradetype, company, drafttype, entrys with draftbill, deposit,
		// depositamount, deductamount and amount; the other fields are loaded with the bills but
		// not read here.
		List<String> seletorList = super.getSelector();
		seletorList.add("tradetype");
		seletorList.add("entrys");
		seletorList.add("draftbill");
		seletorList.add("recbody");
		seletorList.add("recbodyname");
		seletorList.add("payeetype");
		seletorList.add("beendorsor");
		seletorList.add("description");
		seletorList.add("oldstatus");
		seletorList.add("company");
		seletorList.add("drafttype");
		seletorList.add("payeetypetext");
		seletorList.add("beendorsortext");
		seletorList.add("currency");
		seletorList.add("bizdate");
		seletorList.add("amount");
		seletorList.add("exchangerate");
		seletorList.add("locamt");
		seletorList.add("billno");
		seletorList.add("createtime");
		seletorList.add("allocbillentryid");
		seletorList.add("source");
		seletorList.add("sourcebillid");
		seletorList.add("deposit");
		// depositamount is summed with deductamount and compared with amount to decide whether the
		// ordinary push skips a bill.
		seletorList.add("depositamount");
		//线上签收
		seletorList.add("transtatus");
		seletorList.add("electag");
		seletorList.add("draftbilltranstatus");
		seletorList.add("draftcount");
		seletorList.add("amount");


		//付息
		seletorList.add("discamt");
		seletorList.add("discount_interest");
		seletorList.add("roughly_interest");
		seletorList.add("collection");
		seletorList.add("electag");
		seletorList.add("transtatus");
		seletorList.add("currency");
		seletorList.add("bizdate");
		seletorList.add("interestday"); 
		seletorList.add("discount_days");
		seletorList.add("rate");
		seletorList.add("sourcebilltype");
		seletorList.add("isrepay");
		seletorList.add("isrejectrefundgen");
		seletorList.add("poundage");//承兑手续费
		seletorList.add("refunddesc");
		seletorList.add("pledgeenddate");
		seletorList.add("rptype");//汇票类型 

		//承兑
		seletorList.add("depositdeduct");//是否存款抵扣
		seletorList.add("deductamount");//抵扣金额
		seletorList.add("bizfinishdate");
		// entry
		seletorList.add("iseditdiscountentry");//付息清分是否可编辑
		seletorList.add("discountentry");//付息清分分录 
		seletorList.add("depositentry");// 存款信息分录
		seletorList.add("depositentry.dpbillno");
		seletorList.add("depositentry.dpdeductamount");
		seletorList.add("depositentry.dpbillnos_tag");
		seletorList.add("depositentry.dpbillnos");
		seletorList.add("depositentry.revenueway");
		seletorList.add("billno");
		//记录历史垫款
		seletorList.add("isrejectrefund");
		//垫款前不需要生成下游单据
		seletorList.add("bizdate");
		seletorList.add("isrepaygen");
		//垫款支付利息
		seletorList.add("billamt");
		seletorList.add("agreerate");
		seletorList.add("alldiscountinterest");
		seletorList.add("owndiscountinterest");
		seletorList.add("agreepayertype");
		seletorList.add("payerofinterest");
		seletorList.add("payerofinterestname");
		seletorList.add("payinterbankaccount");
		seletorList.add("payinteropenbank");
		seletorList.add("payinterestamount");
		seletorList.add("dis_payinterestamount");  
		seletorList.add("payinteramount_bank");
		seletorList.add("payerofinteresttype");
		seletorList.add("dis_owninterest_bank");
		seletorList.add("dis_payinterest_bank");
		seletorList.add("dis_subamount");
		
		//记录拆分票据所需要的字段
		seletorList.add("isgenbysplit");
		seletorList.add("euqaldifferetype"); //差额类型
		seletorList.add("isneedsplit");//是否需要拆分
		seletorList.add("billoldelestatus");//原票电票状态
		seletorList.add("equalamount"); //等额拆分段
		seletorList.add("ispaybyagree"); //按协议支付
		seletorList.add("billlogid");
		seletorList.add("pledgeetype");//保证金基础
		seletorList.add("pledgeetext");//质押金额百分比
		seletorList.add("pledgeebase");//保证金金额
		seletorList.add("isequalsplit"); //是否等标拆分
		seletorList.add("subentrys");
		seletorList.add("e_subbillamount");
		seletorList.add("isnotneedgen");
		seletorList.add("pledgeeaccounttext");//保证金账号
		seletorList.add("pledgeeaccount");
		seletorList.add("pledgeeopenbank");//保证金银行
		seletorList.add("pledgeetypebase");
		seletorList.add("isrejectrefundgen");
		//垫款形成后，反审核业务单据时，弹窗选择是否抵扣（增加选是选否的抵扣方式字段）
		seletorList.add("deducttype");
		//存款利息
		seletorList.add("depositentry.dinterestamount");
		//溢余款确认处理标记
		seletorList.add("entrys.entryisrejectrefund");
		seletorList.add("entrys.entryisrepay");
		//汇票原签收状态
		seletorList.add("entrys.draftbillstatus");

		return seletorList;
	}

	@Override
	public void process(DynamicObject[] dataEntities) throws KDException {		
		logger.info("TradeDrawPayoffService is start :" + dataEntities[0].getString("billno"));
		// Built afresh on each call, so nothing collected in one run carries into the next.
		ArrayList<DynamicObject> pushdataEmtities = new ArrayList<DynamicObject>();

		// 缓存 需要做保证金抵扣的单据id
		List<Object> depositPushList = new ArrayList<>();

		// One pass feeds both lists. TradeBillHelper picks the ordinary push candidates, while the
		// deposit list takes every payoff bill with deposit true, whatever that pick was.
		for (DynamicObject data : dataEntities) {
			TradeBillHelper.fillPushData(pushdataEmtities, data);
			String tradeType = data.getString("tradetype");
			// 承兑 隐藏推存款列
			if(DraftTradeTypeEnum.PAYOFF.getValue().equals(tradeType) && data.getBoolean("deposit")){
				depositPushList.add(data.getPkValue());
			}
		}
		logger.info("pushdataEmtities size is:" + pushdataEmtities.size());
		// The ordinary payment-bill push runs before the deposit push and handles only the
		// payoff-type bills among those collected.
		pushCasBill(pushdataEmtities.toArray(new DynamicObject[] {}));

		// 进行保证金抵扣推单据处理
		if (!CollectionUtils.isEmpty(depositPushList)) {
			// 指定需要推送保证单据的id
			depositPushPayBill(depositPushList);
		}

		logger.info("TradeDrawPayoffService is end!");
	}

	/**
	 * 存款保证金抵扣
	 * @param depositPushList
	 */
	private void depositPushPayBill(List<Object> depositPushList) {
		// Starts from a new payoff-typed option and adds deposit=true, so the push operation can
		// tell this run from the ordinary one; the ordinary push's option is a separate object and
		// is left untouched.
		OperateOption operateOption = getOperateOption();
		operateOption.setVariableValue("deposit", String.valueOf(Boolean.TRUE));
		TradeBillHelper.pushCasBill(DEPOSITPUSH, depositPushList.toArray(), operateOption, "cas_paybill");
	}

	/**
	 * 处理销货承付
	 * 
	 * @param dataEntities 付款业务单据
	 */
	private void pushCasBill(DynamicObject[] dataEntities) {
		// 如果是来源于cas的商业承兑业务单据，不用自动推付款单
		List<DynamicObject> pushPayingBillList = Arrays.stream(dataEntities).filter(dy -> DraftTradeTypeEnum.PAYOFF.getValue().equals(dy.getString("tradetype"))).collect(Collectors.toList());
		// Drops a payoff bill only when all three hold: the company is present with ispushpay on,
		// checkFromCas is true, and the draft type settles as PROMISSORY. For example, a bill
		// whose single draft came from cas, under a company with ispushpay off, is still pushed.
		if(!CollectionUtils.isEmpty(pushPayingBillList)){
			Iterator<DynamicObject> iterators = pushPayingBillList.iterator();
			while (iterators.hasNext()) {
				DynamicObject ite = iterators.next();
				DynamicObject company = ite.getDynamicObject("company");
				if(company != null && DraftHelper.getCdmParameterBoolean(company.getLong("id"),"ispushpay") && checkFromCas(ite)){
					String settlementtype = ite.getDynamicObject("drafttype").getString("settlementtype");
					if(StringUtils.equals(SettleMentTypeEnum.PROMISSORY.getValue(),settlementtype)){
						// Removing through the iterator keeps the traversal valid while the list
						// shrinks.
						iterators.remove();
					}
				}
			}

		}
		// 存在本币已抵扣=票面金额的单据不用推送
		pushPayingBillList.removeIf(bill -> Objects.equals(bill.getString("tradetype"), DraftTradeTypeEnum.PAYOFF.getValue()) && bill.getBigDecimal("depositamount").add(bill.getBigDecimal("deductamount")).compareTo(bill.getBigDecimal("amount")) == 0);
		// Only bills that survive both removals are pushed. The removal above uses compareTo,
		// which ignores scale, so a deposit of 600.00 plus a deduction of 400 against an amount of
		// 1000.0 counts as equal and the bill is dropped. A deposit of 600 plus a deduction of 300
		// leaves it in.
		if (!CollectionUtils.isEmpty(pushPayingBillList)) {
			// Only the primary keys are handed to the push.
			TradeBillHelper.pushCasBill(PUSHPAYBILL, pushPayingBillList.stream().map(DataEntityBase::getPkValue).toArray(), getOperateOption(), "cas_paybill");
		}
	}

	/**
	 * 处理操作参数，指定推送单据的来源业务单据类型，用于后续根据不同业务单据类型，过滤出不同推送前的处理
	 * @return
	 */
	private OperateOption getOperateOption() {
		// Each call returns a new option, so variables set by one caller never reach another.
		OperateOption operateOption = OperateOption.create();
		operateOption.setVariableValue("tradetype", DraftTradeTypeEnum.PAYOFF.getValue());
		return operateOption;
	}

	/**
	 * 仅有一张票据时，判断该汇票是否来源于cas或者已被cas引用过
	 * @param info
	 * @return
	 */
	private boolean checkFromCas(DynamicObject info) {
		// Only single-entry bills can count as linked to cas. A bill with no entries or with
		// several entries returns false and so stays in the payment push.
		DynamicObjectCollection entrys = info.getDynamicObjectCollection("entrys");
		if(entrys != null && entrys.size() == 1){
			DynamicObject entry = entrys.get(0);
			DynamicObject draftBill = entry.getDynamicObject("draftbill");
			if(draftBill != null){
				Long draftId = draftBill.getLong("id");
				// Counts the draft as linked when its own source is cas or when LockDraftHelper
				// reports it already referenced by cas; that lookup runs only when the source
				// check fails.
				if("cas".equals(draftBill.getString("source")) || LockDraftHelper.draftIsQuoteCas(draftId)){
					return Boolean.TRUE;
				}
			}
		}
		return Boolean.FALSE;
	}
}
