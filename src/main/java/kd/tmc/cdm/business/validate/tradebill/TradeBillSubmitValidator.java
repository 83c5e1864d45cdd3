/*
 * Checks trade bills before they are submitted. For each entity, it first confirms that drafts are
 * selected and that they share one draft type, one company and one currency. It then runs the
 * checks chosen by the trade type: endorse, payoff, refund, split, redeem, pay-interest, pledge,
 * discount and collect. Most failures go to addErrorMessage and checking continues, so one bill
 * can collect several messages. A missing draft throws and ends the whole batch, while mixed draft
 * types only stop the later checks for that bill. getSelector lists the properties that validate
 * and its two helpers read, and validateOtherBill and checkBillAmt each query stored drafts and
 * trade bills for the refund branch and for the pay-interest and redeem branches.
 */
package kd.tmc.cdm.business.validate.tradebill;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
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
import kd.tmc.cdm.business.helper.TradeBillHelper;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.errorcode.DraftBillErrorCode;
import kd.tmc.cdm.common.exception.CdmException;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.cdm.common.helper.TradeBillAmountHelper;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang.StringUtils;

/**
 * 业务处理单提交校验。
 */
public class TradeBillSubmitValidator extends AbstractTmcBizOppValidator {
	/**
	 * Builds on the parent's list by adding every trade-bill, entry-row, sub-entry and
	 * deposit-entry property that validate reads, so a new read in validate belongs in this list
	 * too. Adding a name twice only repeats it in the list.
	 */
	@Override
	public List<String> getSelector() {
		List<String> selector = super.getSelector();
		// Each "entrys" row carries a draftbill reference plus billamt and billlogid, which the
		// consistency, failed-log and amount checks read.
		selector.add("entrys");
		selector.add("draftbill");
		selector.add("source"); //单据来源
		selector.add("tradetype"); //交易类型
		selector.add("drafttype"); //票据类型
		
		selector.add("payeetypetext");
		selector.add("beendorsor"); //被背书人
		selector.add("tradetype"); //交易类型
		selector.add("bankacct");
		selector.add("deposit"); // 是否结算保证金
		selector.add("depositaccount"); //保证金账户
		selector.add("depositamount"); //保证金金额
		selector.add("pledgeenddate"); //质押到期日期
		selector.add("recbody"); // 受理机构
		selector.add("bankaccount"); // 银行账号
		// The sub-entry rows and their e_subbillamount feed the bill-split total check.
		selector.add("subentrys"); // 子分录
		selector.add("e_subbillamount"); // 子码金额
		selector.add("amount");
		selector.add("amount");
		selector.add("refunddesc"); // 退票原因
		
		selector.add("pledgeebase");
		selector.add("pledgeetype");
		selector.add("pledgeetext");
		selector.add("beendorsortext");
		//扣款保证金 
		selector.add("depositdeduct");
		//扣款金额
		selector.add("deductamount");
		selector.add("discount_interest");//实付贴现利息
		selector.add("payinteramount_bank");
		selector.add("owndiscountinterest");//贴现利息
		selector.add("payinterestamount");//协议付息时，承担金额
		selector.add("ispaybyagree");//协议付息
		selector.add("rptype");//收付类型
		selector.add("poundage");//手续费金额
		selector.add("discamt");//贴现收款金额
		selector.add("bankacct");
		selector.add("isequalsplit");
		selector.add("billamt");
		selector.add("billlogid"); // 票据日志
		selector.add("invctype"); // 发票类型
		selector.add("invcno"); // 发票号码
		selector.add("invccode"); // 发票代码
		selector.add("invcchkno"); // 发票校验码
		selector.add("invcdate"); // 开票日期
		selector.add("invcamt"); // 含税金额
		
		selector.add("isrejectrefundgen");
		
		// Dotted names select fields on the depositentry rows rather than on the trade bill
		// header.
		selector.add("depositentry.dpbillno");//保证金明细票号码
	    selector.add("depositentry.dpdeductamount");
        selector.add("depositentry.dpbillnos_tag");
        selector.add("depositentry.dpbillnos");//保证金明细票号码
        selector.add("depositentry.revenueway");//保证金明细，收益方式
	    selector.add("deducttype");//扣款方式
	    selector.add("depositentry.dinterestamount");//保证金明细  利息
	    
	    // 是否出票失败
	    selector.add("isdrawfail");
	    selector.add("amount");
	    
	    // 背书-上游付款单校验
	    selector.add("sourcebillid");
	    selector.add("oppaccname");
	    selector.add("isrepaygen");
		return selector;
		
	}

	/**
	 * Checks each entity in turn and records problems on that entity. Only the no-draft case
	 * throws, which aborts the loop for every entity after it as well.
	 */
	@Override
	public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
		// The error-code and resource helpers are created once and shared by every entity in the
		// array.
		DraftBillErrorCode draftBillErrorCode = new DraftBillErrorCode();
		CdmBizResource cdmBizResource = new CdmBizResource();
		
		for ( ExtendedDataEntity data : dataEntity) {
			DynamicObject tradeBill = data.getDataEntity();

			// 出票失败的业务处理单不允许操作“提交”
		    boolean isDrawFail = tradeBill.getBoolean("isdrawfail");
		    if (isDrawFail) {
		        this.addErrorMessage(data,ResManager.loadKDString("已经确认失败的业务处理单不允许操作“提交”。", "CdmBizResource_126_1", "tmc-cdm-common"));
		    }
		    
			DynamicObjectCollection entrys = tradeBill.getDynamicObjectCollection("entrys");
			String tradeType = tradeBill.getString("tradetype");
			String rpType = tradeBill.getString("rptype");
			
			// An empty entry list, or any row without a draftbill, counts as "no draft
			// selected". This throws CdmException instead of adding a message, so the remaining
			// entities are never checked.
			if (EmptyUtil.isEmpty(entrys) || entrys.stream().anyMatch(e -> null == e.getDynamicObject("draftbill"))) {
				//请选择票据。
				throw new CdmException(draftBillErrorCode.ERRORMISSDRAFT());
			}

			//票据类型一致性
       Set<Long> draftTypeIdSet = entrys.stream().filter(e -> EmptyUtil.isNoEmpty(e.getDynamicObject("draftbill")))
       .map(e -> e.getDynamicObject("draftbill").getDynamicObject("draftbilltype").getLong("id"))
       .collect(Collectors.toSet());
       // Draft type ids come only from rows that have a draft. Two or more distinct ids add the
       // message, and continue then skips every later check for this bill, so it adds no further
       // messages.
       if (EmptyUtil.isNoEmpty(draftTypeIdSet) && draftTypeIdSet.size() > 1) {
           addErrorMessage(data, ResManager.loadKDString("所选票据的“票据类型”不一致，请重新选择。",
                   "CdmBizResource_123_1", "tmc-cdm-common", new Object[] {}));
           continue;
       }
       
       //判断票据日志是否已经确认失败，不能操作。
       Set<Long> draftBillLogIdSet = entrys.stream().filter(e -> EmptyUtil.isNoEmpty(e.getLong("billlogid")))
    		   .map(e -> e.getLong("billlogid"))
    		   .collect(Collectors.toSet());
       // The query runs only when at least one row carries a log id. Any of those logs with
       // specialflag "B" adds the failed-log message once, however many such logs are found.
       if (EmptyUtil.isNoEmpty(draftBillLogIdSet)) {
    	   DynamicObjectCollection hasDrawFailLogColl = QueryServiceHelper.query("cdm_draftbill_log", "id,specialflag",
				   new QFilter[] { new QFilter("id", "in", draftBillLogIdSet),new QFilter("specialflag", "=", "B")});
    	   if (EmptyUtil.isNoEmpty(hasDrawFailLogColl)) {
    		   addErrorMessage(data, ResManager.loadKDString("票据日志已经确认失败，不允许操作。",
                       "CdmBizResource_126_3", "tmc-cdm-common", new Object[] {}));
    	   }
       }
			
			//承兑人一致性
			Set<String> accepterNameSet = entrys.stream().map(e -> e.getDynamicObject("draftbill")
					.getString("acceptername")).collect(Collectors.toSet());
			// Accepter names are gathered for every row but compared only for a payoff. For
			// example, two drafts accepted by different names give a set of size 2 and one
			// message.
			if (Objects.equals(tradeType, DraftTradeTypeEnum.PAYOFF.getValue())) {
				// 兑付校验承兑人一致性
				if (accepterNameSet.size() > 1) {
					this.addErrorMessage(data, cdmBizResource.getTipAccepterNameDiff());
				}
				// 勾选了结算保证金校验出票人一致
				if (tradeBill.getBoolean("deposit")) {
					//兑付校验出票人（付款账户）一致性
					Set<String> draweracctSet = entrys.stream().map(e -> e.getDynamicObject("draftbill")
							.getString("draweraccountname")).collect(Collectors.toSet());
					// The drawer account name must also match across rows, but only when a payoff
					// settles the deposit.
					if (draweracctSet.size() > 1) {
						this.addErrorMessage(data, cdmBizResource.getDrawerAcctDiff());
					}
				}
			}
			//公司一致性
			Set<Object> companyIds = new HashSet<>();
			// Company primary keys are taken from rows that have a draft; more than one distinct
			// key adds the company message.
			entrys.stream().filter(o->!EmptyUtil.isEmpty(o.getDynamicObject("draftbill"))).forEach(v->{
				Object pkValue = v.getDynamicObject("draftbill")
						.getDynamicObject("company").getPkValue();
				companyIds.add(pkValue);
			});
			if (companyIds.size() > 1) {
				this.addErrorMessage(data, cdmBizResource.getTipCompanyDiff());
			}
			
			// payeetypetext decides where the endorsee is read from: free text when it is "other",
			// otherwise the beendorsor reference. The redeem branch below uses the same switch.
			String payeeType = tradeBill.getString("payeetypetext");
			
			// 背书校验
                if ("endorse".equals(tradeType)) {
                    // Both a missing text endorsee and a missing referenced endorsee produce the
                    // same "payer short" message.
                    if ("other".equals(payeeType)) {
                        if (StringUtils.isEmpty(tradeBill.getString("beendorsortext")))
                            this.addErrorMessage(data, cdmBizResource.getTipPayerShortEd());
                    } else if (StringUtils.isEmpty(tradeBill.getString("beendorsor")))
                    	this.addErrorMessage(data, cdmBizResource.getTipPayerShortEd());
                   // TradeBillHelper.checkOppAccName returns a message to report; an empty result
                   // means the counterparty account name passed.
                   String msgErr = TradeBillHelper.checkOppAccName(cdmBizResource, tradeBill);
                   if (EmptyUtil.isNoEmpty(msgErr)) {
                	   this.addErrorMessage(data, msgErr);
                   }
                } else if (DraftTradeTypeEnum.PAYOFF.getValue().equals(tradeType)) {// 兑付时，校验保证金
				// When the deposit is settled, the deposit account must be set and depositamount
				// must lie in (0, amount]. For example, amount 100 with deposit 120 adds the
				// exceeds-amount message, and deposit 0 adds the greater-than-zero message.
				if (tradeBill.getBoolean("deposit")) {
					if (Objects.isNull(tradeBill.get("depositaccount")))
						this.addErrorMessage(data, cdmBizResource.getDepositAccountNonNull());
					BigDecimal depositAmount = tradeBill.getBigDecimal("depositamount");
					if (depositAmount.compareTo(BigDecimal.ZERO) <= 0)
						this.addErrorMessage(data, cdmBizResource.getDepositAmountGreaterThanZero());
					if (depositAmount.compareTo(tradeBill.getBigDecimal("amount")) > 0)
						this.addErrorMessage(data, cdmBizResource.getDepositAmountGreaterThanAmount());
				}
				//勾选保证金转兑付，保证金扣款金额必须大于0
				boolean deposit=tradeBill.getBoolean("depositdeduct");
				if(deposit) {
					BigDecimal deductamount = tradeBill.getBigDecimal("deductamount");
					if(deductamount.compareTo(BigDecimal.ZERO) <= 0) {
						this.addErrorMessage(data, cdmBizResource.getDeductAmountThanZero());
					}
				}
			}else if (DraftTradeTypeEnum.REFUND.getValue().equals(tradeType)) {
				//退票校验
				String refunddesc = tradeBill.getString("refunddesc");
				// A refund needs a reason; an empty refunddesc adds the message but the other
				// refund checks still run.
				if (EmptyUtil.isEmpty(refunddesc)) {
					this.addErrorMessage(data, ResManager.loadKDString("请填写退票原因。", "CdmBizResource_126", "tmc-cdm-common"));
				}
				// validateOtherBill returns true when a receivable draft record mirrors one of the
				// drafts being refunded; such a draft cannot be refunded.
				boolean ishaveSameBill = validateOtherBill(tradeBill);
				if(ishaveSameBill) {
					this.addErrorMessage(data, ResManager.loadKDString("退票的票据存在对应的应收票据，不能退票。", "CdmBizResource_169", "tmc-cdm-common"));
				}
				// Collects, across all rows, the cas_paybill ids linked to each draft. These are
				// used below to require that a batch refund comes from a single payment bill.
				Set<Long> paybillIds =new HashSet<>(0);
				Set<Long> draftIdSet = entrys.stream().map(item -> item.getDynamicObject("draftbill").getLong("id")).collect(Collectors.toSet());
				// Loads the selected drafts that are payable with rptype paybill, together with
				// their related cas entry fields. Rows are grouped into lists by draft id because
				// one draft can appear on several rows, one per related entry.
				DynamicObjectCollection draftBillArr = QueryServiceHelper.query("cdm_payablebill","id,releatedcasbillentrys,releatedcasbillentrys.rel_billtype,releatedcasbillentrys.rel_billno,releatedcasbillentrys.rel_billid,"
						+ "releatedcasbillentrys.rel_bizdate,releatedcasbillentrys.rel_billamount,releatedcasbillentrys.rel_isrefuse,releatedcasbillentrys.rel_modifytime,releatedcasbillentrys.rel_createtime",
						new QFilter[]{new QFilter("id", "in",draftIdSet),new QFilter("rptype", "=", "paybill")});
				Map<Long, List<DynamicObject>> idAndDyMap = draftBillArr.stream().collect(Collectors.groupingBy(e -> e.getLong("id")));
				entrys.stream().map(item -> item
						.getDynamicObject("draftbill").getLong("id")).forEach(draftBillId -> {
							// DraftHelper.getBillIds gives the cas_paybill ids tied to this draft.
							// They are collected for every row, whatever the rptype.
							List<Long> tBillIds = DraftHelper.getBillIds(draftBillId, true, "cas_paybill");
							// Refundability is checked per draft only when the trade bill itself
							// is on the paying side (rptype paybill).
							if (EmptyUtil.isNoEmpty(rpType) && rpType.equals("paybill")) {
								List<DynamicObject> casReleatedList = idAndDyMap.get(draftBillId);
								Set<Long> notRefuseCasIdSet = new HashSet<>(16);
								// Reads the related-entry id from the first grouped row; a
								// non-zero value means related entries exist. Those rows are then
								// narrowed to ones that are not refused and whose type is
								// cas_paybill.
								long releatedcasbillentrys = casReleatedList.get(0).getLong("releatedcasbillentrys");
								if (EmptyUtil.isNoEmpty(releatedcasbillentrys)) {
									// 排除rel_isrefuse(是否退票)为是的数据
									notRefuseCasIdSet = casReleatedList.stream()
											.filter(e -> !e.getBoolean("releatedcasbillentrys.rel_isrefuse") && "cas_paybill".equals(e.getString("releatedcasbillentrys.rel_billtype")))
											.map(e -> e.getLong("releatedcasbillentrys.rel_billid"))
											.collect(Collectors.toSet());
								}
								// 不允许退票
								if (tBillIds.size() < 1 || (EmptyUtil.isNoEmpty(releatedcasbillentrys)
										&& EmptyUtil.isEmpty(notRefuseCasIdSet))) {
									// Refund is blocked when no cas_paybill is linked, or when
									// related entries exist but none survives the filter. For
									// example, a single related row with rel_isrefuse true leaves
									// the set empty and adds getNoReFund.
									this.addErrorMessage(data,cdmBizResource.getNoReFund());
								}
							}
							// Ids from every draft are merged, so two drafts paid by the same
							// payment bill contribute only one id.
							paybillIds.addAll(tBillIds);
						});
				// 批量退票时，票据须属于同一个付款单
                if (entrys.size() > 1 && paybillIds.size() > 1) {
                    // For example, two drafts linked to payment bills 11 and 12 give paybillIds of
                    // size 2 and the same-payment-bill message. A single-row refund never triggers
                    // it.
                    this.addErrorMessage(data, cdmBizResource.getSamePayBill());
                }
                if (entrys.size() > 1 && "receivebill".equals(rpType)) {
                    // On the receiving side, a refund may hold only one draft.
                    this.addErrorMessage(data, cdmBizResource.getNobatchReFund());
                }
			} else if (DraftTradeTypeEnum.BILLSPLIT.getValue().equals(tradeType)) {
				// A split works on the first selected row only. Its draft is reloaded from
				// cdm_draftbillf7 by id, so the comparison uses the stored amount and not the
				// values cached on the row.
				DynamicObjectCollection subentrys = tradeBill.getDynamicObjectCollection("subentrys");
				DynamicObjectCollection selectEntrys = tradeBill.getDynamicObjectCollection("entrys");
				DynamicObject draftDy = selectEntrys.get(0).getDynamicObject("draftbill");
				long draftId = draftDy.getLong("id");
				DynamicObject draftBillDyDbNew = QueryServiceHelper
						.queryOne("cdm_draftbillf7",
								String.join(",", "id", "standardbillamount", "subbillrange", "amount",
										"availableamount", "subbillendflag", "subbillstartflag", "subbillquantity",
										"supperbillamount"),
						new QFilter[] { new QFilter("id", "=", draftId) });
				BigDecimal selectSubAmount = draftBillDyDbNew.getBigDecimal("amount");
				// The sum starts at zero, so an empty sub-entry list totals 0 and fails against
				// any non-zero draft amount.
				BigDecimal subAmountAll = new BigDecimal(BigInteger.ZERO);
				// 子码总金额校验
				for (DynamicObject subEntry : subentrys) {
					// For example, a draft of 1000 split into sub rows of 600 and 300 totals 900,
					// which differs from 1000 and adds getDraftBillSubAmountWrong.
					subAmountAll = subAmountAll.add(subEntry.getBigDecimal("e_subbillamount"));
				}
				// 子码总金额和票据金额不相等
				if(selectSubAmount.compareTo(subAmountAll)!=0){
					// The amounts are compared with compareTo, so 1000.00 and 1000 count as equal.
					this.addErrorMessage(data, cdmBizResource.getDraftBillSubAmountWrong());
				}
				// 等额拆分时，子码必须为2条
				boolean isEqualSplit=tradeBill.getBoolean("isequalsplit");
				if(isEqualSplit) {
					// 子码条数
					if(EmptyUtil.isEmpty(subentrys) || subentrys.size()!=2) {
						this.addErrorMessage(data, cdmBizResource.getEqualSplitEntrySizeWrong());
					}
					// With at least two rows, the second sub amount must equal the first selected
					// row's billamt. For example, billamt 500 with a second sub row of 500 passes,
					// while 400 adds getEqualSplitAmountWrong.
					if (subentrys.size() > 1) {
						DynamicObject selectEntry = (DynamicObject) selectEntrys.get(0);
						DynamicObject subEntry= (DynamicObject) subentrys.get(1);
						// 子码金额
						BigDecimal splitAmount=subEntry.getBigDecimal("e_subbillamount");
						// 选择票据-票据金额
						BigDecimal billAmount=selectEntry.getBigDecimal("billamt");
						// 比较与第二条子码的金额大小
						if(billAmount.compareTo(splitAmount)!=0) {
							this.addErrorMessage(data, cdmBizResource.getEqualSplitAmountWrong());
						}
					}
				}
			} else if (DraftTradeTypeEnum.REDEEM.getValue().equals(tradeType)) {
				// For a redemption to a non-"other" payee, both the beendorsor reference and the
				// bankacct text are required, each with its own message. An "other" payee skips
				// both.
				if (!"other".equals(payeeType)) {
					if (EmptyUtil.isEmpty(tradeBill.getDynamicObject("beendorsor"))) {
						this.addErrorMessage(data, cdmBizResource.getTipPayerShortEd());
					}
					if (EmptyUtil.isEmpty(tradeBill.getString("bankacct"))) {
						this.addErrorMessage(data, ResManager.loadKDString("请填写被背书人银行账号。", "TradeBillSubmitValidator_0", "tmc-cdm-business"));
					}
				}
			}
				
			//币种一致性
		    Set<Object> currencyIds = new HashSet<>();
			// Currency keys are taken from rows that have a draft, the same way as the company
			// check; two or more currencies add the message.
			entrys.stream().filter(o->!EmptyUtil.isEmpty(o.getDynamicObject("draftbill"))).forEach(v->{
					currencyIds.add(v.getDynamicObject("draftbill").getDynamicObject("currency").getPkValue());
				});
			if (currencyIds.size() > 1) {
				this.addErrorMessage(data, cdmBizResource.getTipCurrencyDiff());
			}
                    
                //实付贴现利息必须大于零
                if(tradeType.equals(DraftTradeTypeEnum.PAYINTEREST.getValue())) {
                   // Pay-interest requires discount_interest above zero. After that, checkBillAmt
                   // keeps each row's transfer amount within what is still available on its draft.
                   BigDecimal discountInterest=tradeBill.getBigDecimal("discount_interest");
                    if (discountInterest.compareTo(new BigDecimal(BigInteger.ZERO)) <= 0) {
                        this.addErrorMessage(data, ResManager.loadKDString("实付贴现利息金额只能大于零。", "CdmBizResource_168", "tmc-cdm-common", new Object[0]));
                    }
                    // 贴现付息，子分录的转让金额不能大于票据可用金额
                    checkBillAmt(DraftTradeTypeEnum.PAYINTEREST.getValue(), entrys, tradeBill.getLong("id"), data);
                }
             // 赎回，子分录的转让金额不能大于票据可用金额
                if(DraftTradeTypeEnum.REDEEM.getValue().equals(tradeType)) {
                    // Redemption reuses checkBillAmt with the redeem trade type, so the redeem
                    // wording of its message is chosen.
                    checkBillAmt(tradeType, entrys, tradeBill.getLong("id"), data);
                }
                
                //质押日期校验
                if(tradeType.equals(DraftTradeTypeEnum.PLEDGE.getValue())) {
                	// Reads through data.getValue rather than tradeBill. Each draft issued after
                	// the pledge end date adds its own message naming that draft number. For
                	// example, a draft issued on the 10th with a pledge end on the 5th is
                	// reported.
                	Object pledgeenddate = data.getValue("pledgeenddate");
                    if(EmptyUtil.isEmpty(pledgeenddate)) {
                    	this.addErrorMessage(data, ResManager.loadKDString("请选择质押到期日期。", "BankAgentErrorCode_3_1", "tmc-cdm-common"));
                    }else {
                    	Date pledgeend=(Date)pledgeenddate;
                    	for(DynamicObject entry:entrys) {
                    		 String entryBillName = entry.getDynamicObject("draftbill").getString("draftbillno");
                    		 if (entry.getDynamicObject("draftbill").getDate("issuedate")
                                     .compareTo(pledgeend) > 0) {
                             addErrorMessage(data, String
                                     .format(ResManager.loadKDString("%s票据出票日期不能晚于质押到期日期，请重新选择票据质押到期日期。",
                                             "CdmBizResource_102", "tmc-cdm-common", new Object[0]), entryBillName));
                         }
                    	}
                    }
                    // 质权人必填校验
                    Object pledgeType = data.getValue("pledgeetype");
                    // The pledgee is checked only when pledgeetype is set; an empty type adds no
                    // message. "other" needs the free-text pledgeetext, and any other value needs
                    // the pledgeebase reference.
                    if(EmptyUtil.isNoEmpty(pledgeType)) {
                    	if("other".equals(pledgeType)) {
                    		Object pledgeTypeText = data.getValue("pledgeetext");
                    		if(EmptyUtil.isEmpty(pledgeTypeText)) {
                    			this.addErrorMessage(data,ResManager.loadKDString("请选择质权人。", "CdmBizResource_106", "tmc-cdm-common"));
                    		}
                    	}else {
                    		Object pledgeTypeBase = data.getValue("pledgeebase");
                    		if(EmptyUtil.isEmpty(pledgeTypeBase)) {
                    			this.addErrorMessage(data,ResManager.loadKDString("请选择质权人。", "CdmBizResource_106", "tmc-cdm-common"));
                    		}
                    	}
                    }
                }
                //手续费全额校验
                if (tradeType.equals(DraftTradeTypeEnum.DISCOUNT.getValue())||
                		tradeType.equals(DraftTradeTypeEnum.COLLECT.getValue())||
                tradeType.equals(DraftTradeTypeEnum.PAYOFF.getValue())) {
                	// For discount, collect and payoff, the fee may not exceed the total. Both
                	// values are compared with compareTo, and the check is skipped when either is null.
                	// For example, a poundage of 5 against an amount of 100 passes.
                	BigDecimal poundage = tradeBill.getBigDecimal("poundage");
                	BigDecimal amount = tradeBill.getBigDecimal("amount");
                	if (poundage != null&& amount!=null) {
                		if (poundage.compareTo(amount) > 0) {
                			this.addErrorMessage(data, ResManager.loadKDString("手续费金额不能超过合计金额。", "CdmBizResource_76", "tmc-cdm-common"));
                		}
                	}
                }
         	   //贴现收票校验银行账户、受理机构不能为空
        	   if (tradeType.equals(DraftTradeTypeEnum.DISCOUNT.getValue())||tradeType.equals(DraftTradeTypeEnum.COLLECT.getValue())) {
        		   // Discount and collect need both a bank account and an accepting institution,
        		   // and each missing one adds its own message.
        		   DynamicObject bankAccount = tradeBill.getDynamicObject("bankaccount");
        		   DynamicObject recbody = tradeBill.getDynamicObject("recbody");
        		   //银行账号
        		   if (EmptyUtil.isEmpty(bankAccount)) {
        			   this.addErrorMessage(data, ResManager.loadKDString("请填写银行账号！", "CdmBizResource_123", "tmc-cdm-common"));
        		   }
        		   //受理机构
        		   if (EmptyUtil.isEmpty(recbody)) {
        			   this.addErrorMessage(data, ResManager.loadKDString("请填写受理机构！", "CdmBizResource_124", "tmc-cdm-common"));
        		   }
        		   
        		   // Union numbers are checked only when both references are present. The
        		   // accepting institution and the bank account's bank are loaded from
        		   // bd_finorginfo in one query and grouped by id so each can be found. If both
        		   // ids are the same, the single row serves both lookups.
        		   if (EmptyUtil.isNoEmpty(bankAccount) && EmptyUtil.isNoEmpty(recbody)){//联行号的校验
        			   // Both start empty, so a missing bd_finorginfo row leaves its value empty
        			   // and adds the union-number message, as an empty union_number does.
        			   String recBodyUionNum = "";
        			   String bankAccUionNum = "";
        			   DynamicObject bankAccBebank = bankAccount.getDynamicObject("bank");
        			   Set<Long> pkIds = new HashSet<>();
        			   pkIds.add(recbody.getLong("id"));
        			   pkIds.add(bankAccBebank.getLong("id"));
        			   DynamicObject[] dyArr = BusinessDataServiceHelper.load("bd_finorginfo","id,union_number", new QFilter[] {new QFilter("id", "in", pkIds)});
					Map<Long, List<DynamicObject>> map = Arrays.stream(dyArr)
        					.collect(Collectors.groupingBy(e->e.getLong("id")));
                       List<DynamicObject> recbodyList = map.get(recbody.getLong("id"));
                       List<DynamicObject> bankAccList = map.get(bankAccBebank.getLong("id"));
                       if (EmptyUtil.isNoEmpty(recbodyList)) {
                    	   recBodyUionNum = recbodyList.get(0).getString("union_number");
                       }
                       if (EmptyUtil.isNoEmpty(bankAccList)) {
                    	   bankAccUionNum = bankAccList.get(0).getString("union_number");
                       }
                       if (EmptyUtil.isEmpty(recBodyUionNum) || EmptyUtil.isEmpty(bankAccUionNum)) {
                    	   this.addErrorMessage(data,ResManager.loadKDString("受理机构或者银行账户开户行的联行号为空。", "CdmBizResource_105", "tmc-cdm-common"));
                       }
        		   }
        	   }
        	   
        	 //贴现收款金额必须大于零
               if(tradeType.equals(DraftTradeTypeEnum.DISCOUNT.getValue())) {
                  // A discount needs a received amount above zero; a null or non-positive discamt
                  // adds the message.
                  BigDecimal discamt=tradeBill.getBigDecimal("discamt");
                   if (discamt==null||discamt.floatValue() <= 0) {
                       this.addErrorMessage(data, ResManager.loadKDString("贴现收款金额必须大于0。", "CdmBizResource_78", "tmc-cdm-common", new Object[0]));
                   }
                   // With agreed interest payment, the interest borne by the payer
                   // (payinterestamount) must be present and not zero.
                   boolean ispayByAgree =tradeBill.getBoolean("ispaybyagree");
                   if(ispayByAgree) {
                	   BigDecimal payInterestAmount =tradeBill.getBigDecimal("payinterestamount");
                	   if((EmptyUtil.isEmpty(payInterestAmount))||(BigDecimal.ZERO.compareTo(payInterestAmount)==0)) {
                          this.addErrorMessage(data, ResManager.loadKDString("协议付息时，请填写付息人承担贴现利息。", "CdmBizResource_78_2", "tmc-cdm-common", new Object[0]));
                	   }
                   }
               }
                
               // 上游付款单生成的背书：合计金额和票据张数须与付款单中的应收票据一致
               String source = tradeBill.getString("source");
               // The comparison below applies only to an endorsement whose source is "cas"
               // (matched without regard to case) and whose isrepaygen flag is false.
               boolean isrepaygen = tradeBill.getBoolean("isrepaygen");
               if ("endorse".equals(tradeType) && "cas".equalsIgnoreCase(source) && !isrepaygen) {
                   long sourceBillId = tradeBill.getLong("sourcebillid");
                   // A zero source bill id skips the comparison entirely.
                   if (EmptyUtil.isNoEmpty(sourceBillId)) {
                       // billcount and billPayAmountSum describe the receivable drafts that the
                       // upstream payment bill pays with.
                       int billcount = 0;
                       BigDecimal billPayAmountSum = BigDecimal.ZERO;
                       // Loads the payment bill with its cas_draftinfo rows. Only rows whose draft
                       // has rptype receivebill count, and their transamount values are summed.
                       // For example, three rows of which two are receivable at 300 and 200 give a
                       // count of 2 and a sum of 500.
                       DynamicObject[] casPayBillArr = BusinessDataServiceHelper.load("cas_paybill",
                               "id,cas_draftinfo,cas_draftinfo.draftbillinfo,cas_draftinfo.transamount",
                               new QFilter[] { new QFilter("id", "=", sourceBillId) });
                       // When the payment bill is not found, count and sum stay 0. A bill with
                       // entries and a non-zero amount then adds both mismatch messages.
                       if (EmptyUtil.isNoEmpty(casPayBillArr)) {
                           DynamicObject casPayBill = casPayBillArr[0];
                           DynamicObjectCollection casDraftInfos = casPayBill.getDynamicObjectCollection("cas_draftinfo");
                           if (EmptyUtil.isNoEmpty(casDraftInfos)) {
                               for (DynamicObject casDraftInfo : casDraftInfos) {
                                   DynamicObject draftbillinfo = casDraftInfo.getDynamicObject("draftbillinfo");
                                   String rptype = draftbillinfo.getString("rptype");
                                   if ("receivebill".equalsIgnoreCase(rptype)) {
                                       billcount++;
                                       BigDecimal transamount = casDraftInfo.getBigDecimal("transamount");
                                       billPayAmountSum = billPayAmountSum.add(transamount);
                                   }
                               }
                           }
                       }
                       // The total must equal the upstream sum (compareTo ignores scale, so 500.00
                       // equals 500), and the number of entry rows must equal the receivable
                       // count. In the example above, that means amount 500 and exactly 2 rows.
                       BigDecimal sumAmount = tradeBill.getBigDecimal("amount");
                       int draftCount = entrys.size();
                       if (sumAmount.compareTo(billPayAmountSum) != 0) {
                           this.addErrorMessage(data, ResManager.loadKDString("背书单据的合计金额和上游付款单的付款金额不匹配，请检查。", "CdmBizResource_78_3", "tmc-cdm-common", new Object[0]));
                       }
                       if (draftCount != billcount) {
                           this.addErrorMessage(data, ResManager.loadKDString("背书单据的已选票据张数和上游付款单进行付款的应收票据张数不一致，请检查。", "CdmBizResource_78_4", "tmc-cdm-common", new Object[0]));
                       }
                   }
               }
			}

	}
	/**
	 * Reports whether another receivable record mirrors one of the selected drafts. The selected
	 * drafts are loaded as payable or receivable according to rptype, and then receivable records
	 * with the same draft numbers but other ids are loaded. Keys made of draft number, sub range,
	 * counterparty name and company name are built for the selected side. It returns true as soon
	 * as an other record's key of draft number, sub range, company name and deliverer name matches
	 * one of them. It returns false for a null bill, no entries, no loaded drafts, no match, or an
	 * rptype that is neither side.
	 */
	private boolean validateOtherBill(DynamicObject tradeBill) {
		 if(EmptyUtil.isEmpty(tradeBill)){
			 return false;
		 }
		// Only the keys of these maps are used for matching; the stored draft objects are never
		// read back.
		Map<String,DynamicObject> orgPaybill = new HashMap<>();
		Map<String,DynamicObject> orgRecbill = new HashMap<>();
		String rptype = tradeBill.getString("rptype");
		DynamicObjectCollection entrys = tradeBill.getDynamicObjectCollection("entrys");
		// Holds payable or receivable drafts depending on rptype, despite the variable name.
		DynamicObject[] paybills = null;
		if( EmptyUtil.isEmpty(entrys) || entrys.size() ==0)
			return false;
		Set<Long> draftIds = entrys.stream().map(e -> e.getDynamicObject("draftbill")
		.getLong("id")).collect(Collectors.toSet());
		QFilter qFilter = new QFilter("id", "in", draftIds.toArray(new Long[0]));
		if (ReceivePayTypeEnum.PAYBILL.getValue().equals(rptype)) {
			paybills = TmcDataServiceHelper.load("cdm_payablebill",
					"id,payeetype,draftbillno,subbillrange,receiver,receivername,company",
					qFilter.toArray());
		} else {
			paybills = TmcDataServiceHelper.load("cdm_receivablebill",
					"id,payeetype,draftbillno,subbillrange,receiver,receivername,company",qFilter.toArray());
		}
		
		if(paybills== null  || paybills.length<1)
			return false;
		// The lookup matches by draft number and excludes the selected ids, so a draft never
		// matches itself.
		Set<String> draftbillnos = Arrays.stream(paybills).map(o -> o.getString("draftbillno")).collect(Collectors.toSet());
		QFilter otherqFilter = new QFilter("draftbillno", "in", draftbillnos.toArray(new String[0]));
		otherqFilter.and("rptype", "=", ReceivePayTypeEnum.RECEIVEBILL.getValue());
		otherqFilter.and("id","not in",draftIds.toArray(new Long[0]));
		DynamicObject[] otherPaybills=TmcDataServiceHelper.load("cdm_receivablebill",
				"id,payeetype,draftbillno,subbillrange,receiver,company,delivername",
				otherqFilter.toArray());
		
		if(ReceivePayTypeEnum.PAYBILL.getValue().equals(rptype)) {
			if(EmptyUtil.isEmpty(paybills)|| paybills.length<1) {
				return false;
			}
			for(DynamicObject paybill:paybills) {
				String payeetype =paybill.getString("payeetype");
				String draftbillno =paybill.getString("draftbillno");
				String subbillrange =paybill.getString("subbillrange");
				String receivername =paybill.getString("receivername");
				String companyname =paybill.getDynamicObject("company").getString("name");
				DynamicObject receiver = paybill.getDynamicObject("receiver");
				// For an organisation payee, receivername goes straight into the key. For a
				// customer or supplier, the key uses its internal_company name, so a counterparty
				// with no internal company adds no key. Each customer or supplier costs one extra
				// loadSingle.
				if("bos_org".equals(payeetype)) {
					String orgkey = draftbillno+subbillrange+receivername+companyname;
					orgPaybill.put(orgkey,paybill);
				}else if(("bd_customer".equals(payeetype) || "bd_supplier".equals(payeetype)) && !EmptyUtil.isEmpty(receiver) ) {
					long receiverid = receiver.getLong("id");
					DynamicObject innerOrg;
					if("bd_customer".equals(payeetype)) {
						DynamicObject customer = BusinessDataServiceHelper.loadSingle(receiverid, "bd_customer");
						innerOrg = customer.getDynamicObject("internal_company");
					}else {
						DynamicObject supplier = BusinessDataServiceHelper.loadSingle(receiverid, "bd_supplier");
						innerOrg = supplier.getDynamicObject("internal_company");
					}
					if(!EmptyUtil.isEmpty(innerOrg)) {
						String innerOrgname = innerOrg.getString("name");
						String supplierKey = draftbillno+subbillrange+innerOrgname+companyname;
						orgPaybill.put(supplierKey,paybill);
						
					}
				}
				
			}
			// The other record's key puts its company before its deliverer, mirroring the selected
			// key's receiver-then-company order. For example, a payable draft "D1", range "1-10",
			// paid to "X" by company "Y" gives "D11-10XY". A receivable record held by "X" and
			// delivered by "Y" builds the same string, so the method returns true.
			if(otherPaybills!= null && otherPaybills.length>0) {
				for(int k=0;k<otherPaybills.length;k++) {
					String otherDraftbillno = otherPaybills[k].getString("draftbillno");
					String otherSubbillrange = otherPaybills[k].getString("subbillrange");
					String otherDelivername = otherPaybills[k].getString("delivername");
					String otherCompanyname = otherPaybills[k].getDynamicObject("company").getString("name");
					String orgKey = otherDraftbillno+otherSubbillrange+otherCompanyname+otherDelivername;
					if(orgPaybill.containsKey(orgKey)) {
						return true;
					}
				}
			}
			
		}else if(ReceivePayTypeEnum.RECEIVEBILL.getValue().equals(rptype)) {
			// The receiving side looks up endorsement trade bills to find whom each draft was
			// endorsed to, and builds its keys from that endorsee instead of a receiver field on
			// the draft.
			Map<DynamicObject,List<DynamicObject>> allDraftBills = new HashMap<>();
			Set<Long> allTradBills = new HashSet<>();
			Set<Long> sonIds = new HashSet<>();
			if(EmptyUtil.isEmpty(paybills)|| paybills.length<1) {
				return false;
			}
			// Selects endorse trade bills whose entry rows reference any selected draft.
			QFilter tradFilter = new QFilter("entrys.draftbill", "in", draftIds.toArray(new Long[0]));
			tradFilter.and("tradetype", "=", DraftTradeTypeEnum.ENDORSE.getValue());
			DynamicObject[] draftBills=TmcDataServiceHelper.load("cdm_drafttradebill",
					"id,beendorsor,payeetypetext,beendorsortext,entrys,entrys.draftbill",
					tradFilter.toArray());
			
			// When no endorse bill is found, each selected draft's equaltradebillid becomes the
			// candidate instead, and 0 is skipped as "none". allDraftBills stays empty, so the
			// grouping loop below adds nothing more.
			if(draftBills == null || draftBills.length <1) {
				for(DynamicObject entry:entrys) {
					Long dratId =entry.getDynamicObject("draftbill").getLong("equaltradebillid");
					if(dratId != 0) {
						allTradBills.add(dratId);
					}
				}
			}else {
				
				// Otherwise it maps every draft on those bills' entries, not only the selected
				// ones, to the list of endorse bills whose entries include it.
				for(DynamicObject draftBill:draftBills) {
					DynamicObjectCollection dynamicObjectCollection = draftBill.getDynamicObjectCollection("entrys");
					if(EmptyUtil.isEmpty(dynamicObjectCollection)) {
						continue;
					}else {
						for(DynamicObject dynamicObject:dynamicObjectCollection) {
							DynamicObject receBill = dynamicObject.getDynamicObject("draftbill");
							if(allDraftBills.containsKey(receBill)) {
								List<DynamicObject> list = allDraftBills.get(receBill);
								list.add(draftBill);
								allDraftBills.put(receBill, list);
							}else {
								List<DynamicObject> list=new ArrayList<>();
								list.add(draftBill);
								allDraftBills.put(receBill, list);
							}
						}
					}
				}
			}
			
			
			// A draft on one endorse bill contributes that bill's id. A draft on several bills
			// contributes every bill id and is also recorded in sonIds for the pruning step below.
			for(Map.Entry<DynamicObject,List<DynamicObject>> entry:allDraftBills.entrySet()) {
				List<DynamicObject> list = entry.getValue();
				if(list.size() ==0) {
					long equaltradebillid = entry.getKey().getLong("equaltradebillid");
					allTradBills.add(equaltradebillid);
				}
				if(list.size() ==1) {
					Long id = list.get(0).getLong("id");
					allTradBills.add(id);
				}
				if(list.size()>1) {
					Long recid = entry.getKey().getLong("id");
					sonIds.add(recid);			
					for(DynamicObject bill:list) {
						allTradBills.add(bill.getLong("id"));
					}
				}
			}
			
			// For drafts that appear on several endorse bills, it loads child receivables
			// (supperbillid in sonIds) that have a non-zero equaltradebillid and removes those
			// trade bill ids from the candidates. For example, draft 7 on bills 100 and 101 with a
			// child whose equaltradebillid is 101 leaves only 100.
			if(EmptyUtil.isNoEmpty(sonIds)) {
				QFilter recFilter = new QFilter("supperbillid", "in", sonIds.toArray(new Long[0]));
				recFilter.and("equaltradebillid", "!=", 0L);
				DynamicObject[] receivableBills = TmcDataServiceHelper.load("cdm_receivablebill",
						"id,equaltradebillid", recFilter.toArray());
				if(EmptyUtil.isNoEmpty(receivableBills)) {
					Set<Long> receivableIds = Arrays.stream(receivableBills).parallel().map(o -> o.getLong("equaltradebillid")).collect(Collectors.toSet());
					if(EmptyUtil.isNoEmpty(receivableIds)) {
						for(Long receivableId:receivableIds) {
							allTradBills.remove(receivableId);
						}
					}
				}
			}
			// The remaining candidates are reloaded by id, keeping only endorse trade bills.
			QFilter filter3 = new QFilter("id", "in", allTradBills.toArray(new Long[0]));
			filter3.and("tradetype", "=", DraftTradeTypeEnum.ENDORSE.getValue());
			 draftBills = TmcDataServiceHelper.load("cdm_drafttradebill",
					"id,beendorsor,payeetypetext,beendorsortext,entrys,entrys.draftbill",
					filter3.toArray());

	        // With no candidate bills, or any candidate without entry rows, the method returns
	        // false without matching.
	        if (EmptyUtil.isEmpty(draftBills)) {
				return false;
			} else{
				for (DynamicObject draftBill : draftBills) {
					DynamicObjectCollection draftsentrys = draftBill.getDynamicObjectCollection("entrys");
					if(draftsentrys ==null ||draftsentrys.size()<1) {
						return false;
					}
				}
			}
			// Keys are built for every pairing of a selected draft with a candidate bill, not only
			// for bills that list that draft. The bill supplies the endorsee: beendorsortext for
			// an organisation, or the internal company name of a customer or supplier. The draft
			// supplies the number, range and company name.
			for (DynamicObject paybill : paybills) {
				for(DynamicObject endroseTradBill:draftBills) {			
					String payeetypetext = endroseTradBill.getString("payeetypetext");
					String beendorsortext = endroseTradBill.getString("beendorsortext");
					DynamicObject beendorsor = endroseTradBill.getDynamicObject("beendorsor");

					String draftbillno = paybill.getString("draftbillno");
					String subbillrange = paybill.getString("subbillrange");
					String companyname = paybill.getDynamicObject("company").getString("name");
                   if("bos_org".equals(payeetypetext)) {
					String orgkey = draftbillno+subbillrange+beendorsortext+companyname;
					orgRecbill.put(orgkey,paybill);
				    }else if(("bd_customer".equals(payeetypetext) || "bd_supplier".equals(payeetypetext)) && !EmptyUtil.isEmpty(beendorsor) ) {
					long receiverid = beendorsor.getLong("id");
					DynamicObject innerOrg;
					if("bd_customer".equals(payeetypetext)) {
						DynamicObject customer = BusinessDataServiceHelper.loadSingle(receiverid, "bd_customer");
						innerOrg = customer.getDynamicObject("internal_company");
					}else {
						DynamicObject supplier = BusinessDataServiceHelper.loadSingle(receiverid, "bd_supplier");
						innerOrg = supplier.getDynamicObject("internal_company");
					}
					if(!EmptyUtil.isEmpty(innerOrg)) {
						String innerOrgname = innerOrg.getString("name");
						String supplierKey = draftbillno+subbillrange+innerOrgname+companyname;
						orgRecbill.put(supplierKey,paybill);
						
					}
				}
					
				}
				
			}
			// Uses the same mirrored company-then-deliverer key as the paying side, so a
			// receivable held by the endorsee and delivered by the draft's company returns true.
			if(otherPaybills!= null && otherPaybills.length>0) {
				for(int k=0;k<otherPaybills.length;k++) {
					String otherDraftbillno = otherPaybills[k].getString("draftbillno");
					String otherSubbillrange = otherPaybills[k].getString("subbillrange");
					String otherDelivername = otherPaybills[k].getString("delivername");
					String otherCompanyname = otherPaybills[k].getDynamicObject("company").getString("name"); 
					
					String orgKey = otherDraftbillno+otherSubbillrange+otherCompanyname+otherDelivername;
					if(orgRecbill.containsKey(orgKey)) {
						return true;
					}
				}
			}
		}
		
		// Reached when no key matched, or when rptype is neither the paying nor the receiving
		// side.
		return false;
	}

	/**
	 * Compares each row's billamt plus the amount already used on the same draft, which
	 * TradeBillAmountHelper.getTradeAmountByTradeType returns per draft id for this trade type and
	 * bill id, with the draft's amount. A draft missing from that map counts as 0 already used. A
	 * row that exceeds the limit adds one message naming its seq and the available remainder.
	 */
	private void checkBillAmt( String tradeType, DynamicObjectCollection entrys, Long tradeBillId, ExtendedDataEntity data){
        Set<Long> draftBillIds = entrys.stream().map(s -> s.getDynamicObject("draftbill").getLong("id")).collect(Collectors.toSet());
        Map<Long,BigDecimal> amountMap=TradeBillAmountHelper.getTradeAmountByTradeType(tradeType,draftBillIds,tradeBillId);
        for(DynamicObject entry:entrys) {
	            DynamicObject draftBill = entry.getDynamicObject("draftbill");
	            long draftBillId = draftBill.getLong("id");
	            BigDecimal draftBillAmount = draftBill.getBigDecimal("amount");
	            BigDecimal billAmt = entry.getBigDecimal("billamt");
	            BigDecimal dataBaseBillAmt = amountMap.getOrDefault(draftBillId, BigDecimal.ZERO);
	            // For example, a draft amount of 1000 with 600 already used and a row of 500 gives
	            // 1100 > 1000, so the message shows an available amount of 400. A row of exactly
	            // 400 passes, because only a result strictly greater than the draft amount fails.
	            if (billAmt.add(dataBaseBillAmt).compareTo(draftBillAmount) > 0) {
                    // Only the pay-interest and redeem types have a message here; for any other
                    // trade type an excess adds nothing.
                    if (DraftTradeTypeEnum.PAYINTEREST.getValue().equals(tradeType)) {
                    	this.addErrorMessage(data,ResManager.loadKDString(
                                "序号%1$s票据的买方付息可用金额为“%2$s”，转让金额须在可用金额范围内。",
                                "CDM-E-477368", "tmc-cdm-business", entry.get("seq"), draftBillAmount.subtract(dataBaseBillAmt)));
                    } else if (DraftTradeTypeEnum.REDEEM.getValue().equals(tradeType)) {
                    	
                    	this.addErrorMessage(data,ResManager.loadKDString(
                                "序号%1$s票据的票据兑付可用金额为“%2$s”，“转让金额”须在可用金额范围内。",
                                "CDM-E-477369", "tmc-cdm-business", entry.get("seq"), draftBillAmount.subtract(dataBaseBillAmt)));
                    }
	            }
        }
	    }
}
