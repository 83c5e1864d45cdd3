/*
 * Checks trade bills for commercial drafts before they are saved. getSelector lists the properties
 * that validate and checkBillAmt read. validate walks each bill. It first runs checks shared by
 * all trade types: the failed flag, draft type, draft log flag, company and currency. It then
 * branches on tradetype for checks on deposit, refund, split, interest, redeem and fee amounts.
 * Most failures are recorded through addErrorMessage and checking goes on, but a missing draft
 * throws CdmException and aborts the whole batch. checkBillAmt is shared by the PAYINTEREST and
 * REDEEM branches to keep each entry's amount within what is left on its draft.
 */
package kd.tmc.cdm.business.validate.tradebill;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.errorcode.DraftBillErrorCode;
import kd.tmc.cdm.common.exception.CdmException;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.cdm.common.helper.TradeBillAmountHelper;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 业务处理单保存校验器
 */
public class TradeBillSaveValidator extends AbstractTmcBizOppValidator {

	@Override
	public List<String> getSelector() {
		List<String> selector = super.getSelector();
		selector.add("entrys");
		selector.add("draftbill");
		selector.add("source");
		selector.add("tradetype");
		selector.add("drafttype");
		selector.add("payeetypetext");
		selector.add("beendorsor");
		selector.add("tradetype");
		selector.add("bankacct");
		selector.add("deposit");
		selector.add("depositaccount");
		selector.add("depositamount");
		selector.add("pledgeenddate");
		selector.add("recbody");
		selector.add("bankaccount");
		selector.add("subentrys");
		selector.add("e_subbillamount");
		selector.add("depositdeduct");
		selector.add("deductamount");
		selector.add("amount");
		selector.add("amount");
		selector.add("payinteramount_bank");
		selector.add("owndiscountinterest");
		selector.add("payinterestamount");
		selector.add("discount_interest");
		selector.add("rptype");
		selector.add("poundage");
		selector.add("discamt");
		selector.add("bankacct");
		selector.add("isequalsplit");
		selector.add("billamt");
		selector.add("billlogid");
		selector.add("isdrawfail");
		selector.add("isrejectrefundgen");
		selector.add("depositentry.dpbillno");
		selector.add("depositentry.dpdeductamount");
		selector.add("depositentry.dpbillnos_tag");
		selector.add("depositentry.dpbillnos");
		selector.add("depositentry.revenueway");
		selector.add("deducttype");
		selector.add("depositentry.dinterestamount");
		return selector;
	}
	@Override
	public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
		DraftBillErrorCode draftBillErrorCode = new DraftBillErrorCode();
		CdmBizResource cdmBizResource = new CdmBizResource();
		for(ExtendedDataEntity data:dataEntity){
			DynamicObject tradeBill = data.getDataEntity();
			DynamicObjectCollection entrys = tradeBill.getDynamicObjectCollection("entrys");
			boolean isDrawFail = tradeBill.getBoolean("isdrawfail");
			// A bill already confirmed as failed is flagged here but still runs every later check.
			if (isDrawFail){
				addErrorMessage(data, ResManager.loadKDString("已经确认失败的业务处理单不允许操作“保存”。", "CdmBizResource_126_2","tmc-cdm-common" ));
			}
			String tradeType = tradeBill.getString("tradetype");
			String rpType = tradeBill.getString("rptype");
			// Any entry without a draftbill counts as missing a draft.
			if(EmptyUtil.isEmpty(entrys) || entrys.stream().anyMatch(e -> null == e.getDynamicObject("draftbill"))){
				throw new CdmException(draftBillErrorCode.ERRORMISSDRAFT());
			}
			// Rows without a draftbill are filtered out first. For example, two drafts with type
			// ids 10 and 11 give a set of size 2, and the bill is reported once and skips all
			// remaining checks.
			Set<Long> draftTypeIdSet = entrys.stream()
					.filter(e -> EmptyUtil.isNoEmpty(e.getDynamicObject("draftbill")))
					.map(e -> e.getDynamicObject("draftbill").getDynamicObject("draftbilltype").getLong("id"))
					.collect(Collectors.toSet());
			if (EmptyUtil.isNoEmpty(draftTypeIdSet) && draftTypeIdSet.size() > 1){
				addErrorMessage(data, ResManager
						.loadKDString("所选票据的“票据类型”不一致，请重新选择。", "CdmBizResource_123_1",
								"tmc-cdm-common"));
				continue;
			}

			// Collects the non-empty draft log ids referenced by the entries. The query then keeps
			// only logs whose specialflag is B, and any hit rejects the bill.
			Set<Long> draftBillLogIdSet = entrys.stream()
					.filter(e -> EmptyUtil.isNoEmpty(e.getLong("billlogid")))
					.map(e -> e.getLong("billlogid"))
					.collect(Collectors.toSet());
			if (EmptyUtil.isNoEmpty(draftBillLogIdSet)){
				DynamicObjectCollection hasDrawFailLogColl = QueryServiceHelper.query("cdm_draftbill_log","id,specialflag",
						new QFilter[]{new QFilter("id","in",draftBillLogIdSet),new QFilter("specialflag","=","B")});
				if (EmptyUtil.isNoEmpty(hasDrawFailLogColl)){
					addErrorMessage(data, ResManager.loadKDString("票据日志已经确认失败，不允许操作。", "CdmBizResource_126_3",
							"tmc-cdm-common"));
				}
			}

			//承兑人名称
			Set<String> accepterNameSet = entrys.stream().map(e -> e.getDynamicObject("draftbill").getString("acceptername")).collect(Collectors.toSet());
			// The set removes duplicates, so acceptor names {A, A} have size 1 and pass, while {A,
			// B} have size 2 and raise the message; this applies only to PAYOFF.
			if(Objects.equals(tradeType, DraftTradeTypeEnum.PAYOFF.getValue()) && accepterNameSet.size()>1){
				// 票据兑付，一次操作所选票据的“承兑人名称”必须一致
				addErrorMessage(data,cdmBizResource.getTipAccepterNameDiff());
			}
			//出票保证金
			if(tradeBill.getBoolean("deposit") && Objects.equals(tradeType, DraftTradeTypeEnum.PAYOFF.getValue())){
				// Same set-size test on the drawer account name, applied only when a PAYOFF bill
				// uses the issuing deposit.
				Set<String> draweracctSet = entrys.stream().map(e -> e.getDynamicObject("draftbill").getString("draweraccountname")).collect(Collectors.toSet());
				if(draweracctSet.size()>1){
					//选择使用出票保证金，票据出票人账户必须一致，请分批操作！
					addErrorMessage(data,cdmBizResource.getDrawerAcctDiff());
				}
			}
			// 校验所选票据是否同为一个法人主体,使用集合Set来存储,当集合中只有一个元素,说明相同, > 1就不相同
			Set<Object> companyIds = new HashSet<>();
			// lambda表达式表示集合中每循环一次就存储,该只有一个元素，如果有多个元素说明不相同
			entrys.stream().filter(o -> !EmptyUtil.isEmpty(o.getDynamicObject("draftbill")))
					.forEach(v -> companyIds.add(v.getDynamicObject("draftbill").getDynamicObject("company").getPkValue()));
			// Company primary keys come from each draft's company, skipping rows without a
			// draftbill.
			if (companyIds.size() > 1) {
				// 票据和业务往来多法人账户提醒
				addErrorMessage(data, cdmBizResource.getTipCompanyDiff());
			}
			// For PAYOFF with deposit, three independent checks can each add a message: the
			// deposit account must be set, the deposit amount must be positive, and it must not
			// exceed the bill total.
			if (DraftTradeTypeEnum.PAYOFF.getValue().equals(tradeType)){
				// 验证出票保证金
				if (tradeBill.getBoolean("deposit")) {
					Object depositAccount = tradeBill.get("depositaccount");
					if (Objects.isNull(depositAccount)) {
						//没有设置，不能执行兑付（出票保证金账户）
						addErrorMessage(data,cdmBizResource.getDepositAccountNonNull());
					}
					BigDecimal depositAmount = tradeBill.getBigDecimal("depositamount");
					if (depositAmount.compareTo(BigDecimal.ZERO) <= 0) {
						// 出票保证金金额必须大于0
						addErrorMessage(data,cdmBizResource.getDepositAmountGreaterThanZero());
					}
					// Example: depositamount 500 against amount 400 compares greater than 0, so
					// the exceed message is added.
					if(depositAmount.compareTo(tradeBill.getBigDecimal("amount"))>0){
						// 出票保证金金额不能超过合计金额
						addErrorMessage(data,cdmBizResource.getDepositAmountGreaterThanAmount());
					}
				}

				if(tradeBill.getBoolean("depositdeduct")){
				}

			}
			else if(DraftTradeTypeEnum.REFUND.getValue().equals(tradeType)){
				// Accumulates pay bill ids across all entries so that a multi-draft refund can be
				// tested for one shared pay bill.
				Set<Long> paybillIds =  new HashSet<>(0);
				// 先判断是否票据退款
				Set<Long> draftIdSet = entrys.stream().map(item -> item.getDynamicObject("draftbill").getLong("id")).collect(Collectors.toSet());
				// Only payable bills whose rptype is paybill come back. Each related entry yields
				// its own row, which is why the rows are grouped by draft id below.
				DynamicObjectCollection draftBillArr = QueryServiceHelper.query("cdm_payablebill",
						"id,releatedcasbillentrys,"
								+ "releatedcasbillentrys.rel_billtype,"
								+ "releatedcasbillentrys.rel_billno,"
								+ "releatedcasbillentrys.rel_billid,"
								+ "releatedcasbillentrys.rel_bizdate,"
								+ "releatedcasbillentrys.rel_billamount,"
								+ "releatedcasbillentrys.rel_isrefuse,"
								+ "releatedcasbillentrys.rel_modifytime,"
								+ "releatedcasbillentrys.rel_createtime",
						new QFilter[]{new QFilter("id", "in", draftIdSet),new QFilter("rptype","=","paybill")});

				Map<Long,List<DynamicObject>> idAndDyMap = draftBillArr.stream().collect(Collectors.groupingBy(e -> e.getLong("id")));

				entrys.stream().map(item ->item.getDynamicObject("draftbill").getLong("id")).forEach(draftBillId ->{
					// The ids returned for this draft and cas_paybill are added to paybillIds
					// whatever the rptype.
					List<Long> tBillIds = DraftHelper.getBillIds(draftBillId, true, "cas_paybill");
					if(EmptyUtil.isNoEmpty(rpType) && rpType.equals("paybill")){
						// 筛选关联的未拒付的付款单
						List<DynamicObject> casReleatedList = idAndDyMap.get(draftBillId);
						Set<Long> notRefuseCasIdSet = new HashSet<>(16);
						// The related-entry value is read from the first row only; the refusal
						// filter further down then scans every row of that draft.
						long releatedcasbillentrys = casReleatedList.get(0).getLong("releatedcasbillentrys");
						if(EmptyUtil.isNoEmpty(releatedcasbillentrys)){
						 // Keeps only related entries that are cas_paybill and not refused. For
						 // example, two related rows both marked rel_isrefuse leave this set
						 // empty.
						 notRefuseCasIdSet = casReleatedList.stream()
								.filter(e -> !e.getBoolean("releatedcasbillentrys.rel_isrefuse") &&
										"cas_paybill".equals(e.getString("releatedcasbillentrys.rel_billtype")))
								.map(e ->  e.getLong("releatedcasbillentrys.rel_billid")).collect(Collectors.toSet());
						}
						// Refund is refused when no pay bill ids were found, or when related
						// entries exist but none is an unrefused cas_paybill.
						if( (tBillIds.size() < 1) || (EmptyUtil.isNoEmpty(releatedcasbillentrys)
						&& EmptyUtil.isEmpty(notRefuseCasIdSet))){
							addErrorMessage(data, cdmBizResource.getNoReFund());
						}
					}
					paybillIds.addAll(tBillIds);
				});

				// Example: two entries whose drafts lead to pay bills p1 and p2 give size 2, so
				// the drafts must be refunded separately.
				if (entrys.size() > 1 && paybillIds.size() > 1){
					addErrorMessage(data, cdmBizResource.getSamePayBill());
				}
				// Refunds with rptype receivebill allow only one entry per bill.
				if (entrys.size() > 1 && "receivebill".equals(rpType)){
					addErrorMessage(data, cdmBizResource.getNobatchReFund());
				}
			}
			else if (DraftTradeTypeEnum.BILLSPLIT.getValue().equals(tradeType)){
				DynamicObjectCollection subentrys = tradeBill.getDynamicObjectCollection("subentrys");
				DynamicObjectCollection selectEntrys = tradeBill.getDynamicObjectCollection("entrys");
				// 上一级票据id
				DynamicObject draftDy = selectEntrys.get(0).getDynamicObject("draftbill");
				long draftId = draftDy.getLong("id");

				// The draft is re-read from cdm_draftbillf7 so that its amount comes from the
				// query rather than from the bill.
				DynamicObject draftBillDyDbNew = QueryServiceHelper.queryOne("cdm_draftbillf7", String.join(",","id","standardbillamount","subbillrange","amount","availableamount",
						"subbillendflag","subbillstartflag","subbillquantity","supperbillamount"), new QFilter[] { new QFilter("id", "=",draftId)});
				//票据金额跟票据分拆明细行金额总计相比较
				BigDecimal selectSubAmount = draftBillDyDbNew.getBigDecimal("amount");
				BigDecimal subAmountAll = new BigDecimal(BigInteger.ZERO);
				for(DynamicObject subEntry:subentrys){
					subAmountAll = subAmountAll.add(subEntry.getBigDecimal("e_subbillamount"));
				}
				// The sub-bill amounts must add up exactly. For example, amount 1000 with rows 600
				// and 400 passes, while 600 and 300 sum to 900 and fails.
				if(selectSubAmount.compareTo(subAmountAll) != 0){
					addErrorMessage(data, cdmBizResource.getDraftBillSubAmountWrong());
				}

				boolean isEqualSplit = tradeBill.getBoolean("isequalsplit");
				// 是否为等额拆分这个字段勾选时才会对等额拆分后的金额进行校验操作
				if(isEqualSplit){
					// An equal split needs exactly two sub-entries; any other count, including
					// none, is rejected without comparing amounts.
					if (EmptyUtil.isEmpty(subentrys) || subentrys.size() != 2){
						addErrorMessage(data, cdmBizResource.getEqualSplitEntrySizeWrong());
					} else {
						// Only the second sub-entry's amount is compared with the first entry's
						// billamt.
						BigDecimal splitAmount = subentrys.get(1).getBigDecimal("e_subbillamount");
						BigDecimal billAmount = selectEntrys.get(0).getBigDecimal("billamt");
						if(billAmount.compareTo(splitAmount) != 0){
							addErrorMessage(data, cdmBizResource.getEqualSplitAmountWrong());
						}
					}
				}
			}
			// 使用集合Set来存储,当集合中只有一个元素,说明相同, > 1就不相同
			Set<Object> currencyIds = new HashSet<>();
			// lambda表达式表示集合中每循环一次就存储,该只有一个元素，如果有多个元素说明不相同
			entrys.stream().filter(o -> !EmptyUtil.isEmpty(o.getDynamicObject("draftbill")))
					.forEach(v -> currencyIds.add(v.getDynamicObject("draftbill").getDynamicObject("currency").getPkValue()));
			// Same set-size approach as the company check, keyed on the drafts' currency primary
			// key.
			if (currencyIds.size() > 1) {
				// 票据币种不一致提醒
				addErrorMessage(data, cdmBizResource.getTipCurrencyDiff());
			}
			// 票据实付利息校验受理机构的联行号与银行账户开户行的联行号校验能否匹配
			if (tradeType.equals(DraftTradeTypeEnum.PAYINTEREST.getValue())){
				DynamicObject bankAccount =tradeBill.getDynamicObject("bankaccount");
				DynamicObject recbody = tradeBill.getDynamicObject("recbody");
				String recBodyUionNum = "";
				String bankAccUionNum = "";
				if(null == bankAccount){
					// 请填写银行账号
					addErrorMessage(data,
							ResManager.loadKDString("请填写银行账号！",
									"CdmBizResource_123",
									"tmc-cdm-common"));
					// Without a bank account the later lookups cannot run, so the rest of this
					// bill's checks are skipped.
					continue;
				}
				if(null == recbody){
					addErrorMessage(data, ResManager
							.loadKDString("请填写受理机构！", "CdmBizResource_124",
									"tmc-cdm-common"));
					continue;
				}
				DynamicObject bankAccBebank = bankAccount.getDynamicObject("bank");
				Set<Long> pkIds = new HashSet<>();
				pkIds.add(recbody.getLong("id"));
				pkIds.add(bankAccBebank.getLong("id"));

				List<Long> bebankIdList = new ArrayList<>(2);
				// Maps each finorginfo id to its bebank id so that the second lookup can be
				// matched back to the acceptance body or the account bank.
				Map<Long,Long> dataToBebankMap = new HashMap<>(2);

				DynamicObject[] dyArr =
						BusinessDataServiceHelper.load("bd_finorginfo", "id,bebank,union_number", new QFilter[]{new QFilter("id", "in", pkIds)});
				Map<Long,List<DynamicObject>>  map =
						Arrays.stream(dyArr).collect(Collectors.groupingBy(e -> e.getLong("id")));
				List<DynamicObject> recbodyList = map.get(recbody.getLong("id"));
				List<DynamicObject> bankAccList = map.get(bankAccBebank.getLong("id"));
				if(EmptyUtil.isNoEmpty(recbodyList)){
					DynamicObject recBebank = recbodyList.get(0).getDynamicObject("bebank");
					if(EmptyUtil.isEmpty(recBebank)){
						addErrorMessage(data, ResManager
								.loadKDString("受理机构的行名行号不能为空，请维护。", "CdmBizResource_104_1",
										"tmc-cdm-common"));
					}else{
						Long recbebankId = recBebank.getLong("id");
						bebankIdList.add(recbebankId);
						dataToBebankMap.put(recbody.getLong("id"),recbebankId);
					}
				}
				if(EmptyUtil.isNoEmpty(bankAccList)){
					DynamicObject accBebank = bankAccList.get(0).getDynamicObject("bebank");
					if(EmptyUtil.isEmpty(accBebank)){
						addErrorMessage(data, ResManager
								.loadKDString("银行账户开户行的行名行号不能为空，请维护。", "CdmBizResource_104_2",
										"tmc-cdm-common"));
					}else{
						Long bebankId = accBebank.getLong("id");
						bebankIdList.add(bebankId);
						dataToBebankMap.put(bankAccBebank.getLong("id"),bebankId);
					}
				}

				DynamicObject[] bebankArr =
						BusinessDataServiceHelper.load("bd_bebank", "id,union_number", new QFilter[]{new QFilter("id", "in", bebankIdList)});
				Map<Long,List<DynamicObject>>  bebankMap =
						Arrays.stream(bebankArr).collect(Collectors.groupingBy(e -> e.getLong("id")));
				Long bankAccBebankId = dataToBebankMap.get(bankAccBebank.getLong("id"));
				Long recBebankId = dataToBebankMap.get(recbody.getLong("id"));
				List<DynamicObject> accbakbebankList = bebankMap.get(bankAccBebankId);
				List<DynamicObject> recbebankList = bebankMap.get(recBebankId);

				if(EmptyUtil.isNoEmpty(accbakbebankList)){
					bankAccUionNum =  accbakbebankList.get(0).getString("union_number");
				}
				if(EmptyUtil.isNoEmpty(recbebankList)){
					recBodyUionNum =  recbebankList.get(0).getString("union_number");
				}
				// This only requires that both union numbers were found; a side whose bebank was
				// missing stays empty and triggers the message here as well.
				if(EmptyUtil.isEmpty(recBodyUionNum) || EmptyUtil.isEmpty(bankAccUionNum)){
					// 受理机构或者银行账户开户行的联行号为空。
	             addErrorMessage(data, ResManager
											.loadKDString("受理机构或者银行账户开户行的联行号为空。", "CdmBizResource_105",
													"tmc-cdm-common"));

				}
				// The paid discount interest must be strictly above zero; zero is rejected.
				BigDecimal discount_interest = tradeBill.getBigDecimal("discount_interest");
				if (discount_interest.compareTo(new BigDecimal(BigInteger.ZERO)) <= 0){
					addErrorMessage(data, ResManager
							.loadKDString("实付贴现利息金额只能大于零。", "CdmBizResource_168",
									"tmc-cdm-common"));
				}
				// The per-draft available amount is checked against trades already recorded for
				// this trade type.
				checkBillAmt(DraftTradeTypeEnum.PAYINTEREST.getValue(), entrys, tradeBill.getLong("id"), data);
			}
			// 兑付金额校验
			if(DraftTradeTypeEnum.REDEEM.getValue().equals(tradeType)){
				checkBillAmt(tradeType, entrys, tradeBill.getLong("id"), data);
			}
			// 手续费金额校验
			if (tradeType.equals(DraftTradeTypeEnum.DISCOUNT.getValue()) || tradeType.equals(DraftTradeTypeEnum.COLLECT.getValue())
					|| tradeType.equals(DraftTradeTypeEnum.PAYOFF.getValue())){
				BigDecimal poundage = tradeBill.getBigDecimal("poundage");
				BigDecimal amount = tradeBill.getBigDecimal("amount");
				// The comparison uses compareTo, and the check is skipped when either amount is
				// null.
				if(poundage != null && amount != null && poundage.compareTo(amount) > 0){
					addErrorMessage(data,ResManager.loadKDString("手续费金额不能超过合计金额。", "CdmBizResource_76", "tmc-cdm-common"));
				}
			}
			// 贴现收款金额必须大于0
			if (tradeType.equals(DraftTradeTypeEnum.DISCOUNT.getValue())){
				BigDecimal discamt = tradeBill.getBigDecimal("discamt");
				// A null discamt counts the same as a non-positive one.
				if(discamt == null || discamt.floatValue() <= 0){
					addErrorMessage(data,ResManager.loadKDString("贴现收款金额必须大于0。", "CdmBizResource_78", "tmc-cdm-common"));
				}
			}
			if(!"endorse".equals(tradeType)){
			}
		}
	}
	/**
	 * 金额校验方法
	 * @param tradeType	业务操作
	 * @param entrys	业务处理单分录
	 * @param tradeBillId 业务处理单id
	 * @param data 操作校验行数据
	 */
	private void checkBillAmt(String tradeType, DynamicObjectCollection entrys, Long tradeBillId, ExtendedDataEntity data) {
		// 获取相同票据的交易的引用金额
		Set<Long> draftBillIds = entrys.stream().map(s -> s.getDynamicObject("draftbill").getLong("id"))
				.collect(Collectors.toSet());
		Map<Long, BigDecimal> amountMap = TradeBillAmountHelper.getTradeAmountByTradeType(tradeType, draftBillIds, tradeBillId);
		for (DynamicObject entry : entrys){
			DynamicObject draftBill = entry.getDynamicObject("draftbill");
			long draftBillId = draftBill.getLong("id");
			BigDecimal draftBillAmount = draftBill.getBigDecimal("amount");
			BigDecimal billAmt = entry.getBigDecimal("billamt");
			// A draft missing from the helper's map counts as nothing used yet.
			BigDecimal dataBaseBillAmt = amountMap.getOrDefault(draftBillId, BigDecimal.ZERO);
			// Example: draft amount 1000 with 700 already used and billamt 400 gives 1100, which
			// is greater than 1000, so the message reports an available 300 for that seq. Trade
			// types other than PAYINTEREST and REDEEM add no message here.
			if (billAmt.add(dataBaseBillAmt).compareTo(draftBillAmount) > 0){
				if (DraftTradeTypeEnum.PAYINTEREST.getValue().equals(tradeType)){
					addErrorMessage(data, ResManager.loadKDString(
							"序号%1$s票据的买方付息可用金额为“%2$s”，转让金额须在可用金额范围内。", "CDM-E-477368", "tmc-cdm-business", entry.get("seq"), draftBillAmount.subtract(dataBaseBillAmt)));
				}else if(DraftTradeTypeEnum.REDEEM.getValue().equals(tradeType)){
					addErrorMessage(data, ResManager.loadKDString(
							"序号%1$s票据的票据兑付可用金额为“%2$s”，“转让金额”须在可用金额范围内。", "CDM-E-477369", "tmc-cdm-business", entry.get("seq"), draftBillAmount.subtract(dataBaseBillAmt)));
				}
			}
		}

	}
}
