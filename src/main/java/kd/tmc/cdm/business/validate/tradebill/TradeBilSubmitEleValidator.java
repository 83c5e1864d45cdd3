/*
 * Validates a batch of draft trade bills (cdm_drafttradebill) before they are submitted as
 * electronic drafts, adding a per-bill error message for each rule that fails. validate first
 * gathers the referenced receivable drafts, companies and draft types for the whole batch, and
 * throws if two bills share one draft. It then locks the bills through TradeBillHelper. Each bill
 * is then checked in turn: drafts already being handled, trade types that cannot go electronic,
 * the company parameter, bill and transaction status, the electronic origin of every draft,
 * direct-connect settings, and type-specific bank and payer data. Lock ids taken by the run are
 * handed back through successLockDraftIdList in a finally block.
 */
package kd.tmc.cdm.business.validate.tradebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.ksql.util.StringUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.helper.SystemParameterHelper;
import kd.tmc.cdm.common.helper.TradeBillHelper;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.BeBankHelper;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 提交电票操作校验
 */
public class TradeBilSubmitEleValidator extends AbstractTmcBizOppValidator {

	private static final Log logger = LogFactory.getLog(TradeBilSubmitEleValidator.class);

	/**
	 * Receives the trade bill ids that TradeBillHelper.lockByBillId reported as locked. With the
	 * one-argument constructor this is the caller's own list, so the caller can read the ids after
	 * validate returns, even when validate throws.
	 */
	private List<String> successLockDraftIdList = new ArrayList<>(8);

	/**
	 * Bill type key passed to TradeBillHelper.lockByBillId when the batch is locked.
	 */
	public static final String BILLTYPE = "draw";

	/**
	 * Keeps a reference to the caller's list rather than a copy, so ids added in validate are
	 * visible to the caller.
	 */
	public TradeBilSubmitEleValidator(List<String> lockDraftIdList) {
		this.successLockDraftIdList = lockDraftIdList;
	}

	/**
	 * Leaves successLockDraftIdList as this instance's own empty list, so lock ids collected by
	 * validate stay inside the validator.
	 */
	public TradeBilSubmitEleValidator() {
	}

	@Override
	public List<String> getSelector() {
		// Adds every bill, entry and draft field that validate reads to the parent's selector. A
		// field read by a rule but missing here would not be loaded on the data entities.
		List<String> selector = super.getSelector();
		selector.add("entrys");
		selector.add("entrys.draftbill");
		selector.add("entrys.changeflag");
		selector.add("billstatus"); // 单据状态
		selector.add("electag"); // 电票标识
		selector.add("draftbilltranstatus"); // 票据交易状态
		selector.add("company");
		selector.add("tradetype");
		selector.add("recbody"); // 受理机构输入框
		selector.add("bankaccount");// 银行账户
		selector.add("isrepay");
		selector.add("isrejectrefund");
		selector.add("isdrawfail");
		selector.add("ispaybyagree");
		selector.add("agreepayertype");
		selector.add("payerofinterest");
		selector.add("payerofinterestname");
		selector.add("payinterbankaccount");
		selector.add("payinteropenbank");
		selector.add("drafttype");
		selector.add("iseditdiscountentry");
		selector.add("discountentry");
		selector.add("changeflag");
		selector.add("rate");
		selector.add("entryisrejectrefund");
		selector.add("entryisrepay");
		selector.add("isrepaygen");
		selector.add("oppaccname");
		return selector;
	}

	/**
	 * Runs in two passes. The first only collects data and rejects drafts repeated across the
	 * batch by throwing. The second applies the rules per bill and records failures with
	 * addErrorMessage, using continue to stop checking a bill when a failure makes the later rules
	 * meaningless.
	 */
	public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {

		logger.info("TradeBilSubmitEleValidator is start");
		// Declared before the try so the finally block can read them even if loading or locking
		// throws.
		Set<String> succLockSet = new HashSet<>(8);
		Set<String> notNeedDealTradeBIllSet = new HashSet<>(8);
		CdmBizResource cdmBizResource=new CdmBizResource();
		try{
			// Primary keys of every draft referenced by any entry of any bill; entries without a
			// draft are dropped here.
			Object[] draftIdArr = Arrays.stream(dataEntities)
					.map(o -> o.getDataEntity().getDynamicObjectCollection("entrys"))
					.flatMap(Collection::stream)
					.map(o -> o.getDynamicObject("draftbill"))
					.filter(Objects::nonNull)
					.map(DataEntityBase::getPkValue)
					.toArray();

			Map<Object, DynamicObject> draftIdToReceivableBillMap = new HashMap<>();
			if(draftIdArr.length>0){
				// One batch load of the receivable drafts, keyed by primary key below, replaces a
				// query per entry. Later checks read each draft's current transaction status and
				// sourcebillid from this map, not from the entry's reference.
				DynamicObject[] receivableBillArr = TmcDataServiceHelper.load(draftIdArr,EntityMetadataCache.getDataEntityType("cdm_receivablebill"));
				for(DynamicObject receivableBill : receivableBillArr){
					draftIdToReceivableBillMap.put(receivableBill.getPkValue(),receivableBill);
				}
			}
			Set<Long> draftAllBillIdSet = new HashSet<>(8);
			List<DynamicObject> tradeBillDyList = new ArrayList<>(8);
			// companyIdSet and draftTypeIdSet feed the two batch lookups after this loop, so the
			// per-bill rules later need only a set lookup.
			Set<Long> companyIdSet = new HashSet<>(16);
			Set<Long> draftTypeIdSet = new HashSet<>(16);
			// 同一批次的业务处理单中存在相同的票据就需要进行拦截
			for (ExtendedDataEntity dataEntity : dataEntities) {
				DynamicObject data = dataEntity.getDataEntity();
				tradeBillDyList.add(data);
				String billno = data.getString("billno");
				DynamicObject company = data.getDynamicObject("company");
				companyIdSet.add(company.getLong("id"));
				logger.info("TradeBillDrawBillValidator validate billno is" + billno);
				DynamicObjectCollection entrys = data.getDynamicObjectCollection("entrys");
				for (DynamicObject entry : entrys) {
					DynamicObject draftbill = entry.getDynamicObject("draftbill");
					if (draftbill == null) {
						continue;
					}
					long draftTypeId = draftbill.getDynamicObject("draftbilltype").getLong("id");
					draftTypeIdSet.add(draftTypeId);
					long draftBillId = draftbill.getLong("id");
					String draftBillno = draftbill.getString("billno");
					// The same draft in two entries, whether of one bill or of two bills, throws
					// and stops the whole validation instead of adding a per-bill message. For
					// example, if bills A and B both hold draft 1001, the exception is raised at
					// B's entry.
					if (draftAllBillIdSet.contains(draftBillId)) {
						throw new KDBizException(
								String.format(
										ResManager.loadKDString("%1$s同一批次的业务处理单确认完成时不能包含同一张票据%2$s。",
												"TradeBillDrawBillValidator_4", "tmc-cdm-business", new Object[0]),
										billno, draftBillno));
					} else {
						draftAllBillIdSet.add(draftBillId);
					}
				}
			}
			// 获取 电票票据类型id
			Set<Long> eleDraftTypeIdSet = getEleDraftTypes(draftTypeIdSet);
			// 电票参数信息
			Set<Long> openParamIdSet = getParams(companyIdSet);
			// 锁定业务处理单
			Map<String, Set<String>> resultMap = TradeBillHelper.lockByBillId(
					(DynamicObject[]) tradeBillDyList.toArray(new DynamicObject[0]),
					BILLTYPE);
			// succLockSet holds the ids locked by this call and is published in finally.
			// notNeedDealTradeBIllSet holds ids the helper reported as not to be handled; those
			// bills get the try-later message below.
			succLockSet = (Set) resultMap.get("succLockSet");
			notNeedDealTradeBIllSet = (Set) resultMap.get("notNeedDealTradeBIllSet");
			// 需要跳过loop的tradebilllistid，需要提示票据正在电票处理中的情况下
			Set<String> needSkpiSet = new HashSet<>(8);
			for (ExtendedDataEntity dataEntity : dataEntities) {
				DynamicObject data = dataEntity.getDataEntity();

				String tradetype;
				boolean electag;

				// Read as a string so it can be matched against the string ids returned by the
				// lock helper.
				String draftTradeBillId = data.getString("id");
				if (notNeedDealTradeBIllSet.contains(draftTradeBillId)) {
					this.addErrorMessage(dataEntity, ResManager.loadKDString("业务处理单对应的票据正在确认完成或者提交电票，请稍后再试",
							"TradeBillDrawBillValidator_5", "tmc-cdm-business", new Object[0]));
					continue;
				}
				tradetype = data.getString("tradetype");
				DynamicObjectCollection entrys = data.getDynamicObjectCollection("entrys");

				// 存在变更单
				boolean haveChangeBill = false;
				Set<Long> draftBillIdSet = new HashSet<>(8);

				// A single entry with changeflag set marks the whole bill as carrying a change,
				// which relaxes the handling-status checks below.
				List<DynamicObject> hasChangeDraftEntry = entrys.stream()
						.filter(e -> e.getBoolean("changeflag"))
						.collect(Collectors.toList());
				// 存在变更单
				if (EmptyUtil.isNoEmpty(hasChangeDraftEntry)) {
					haveChangeBill = true;
				}
				for (DynamicObject entry : entrys) {
					// 获取票据
					DynamicObject draftbill = entry.getDynamicObject("draftbill");
					if (draftbill == null) {
						continue;
					}
					long draftBillId = draftbill.getLong("id");
					draftBillIdSet.add(draftBillId);
					// Uses the freshly loaded receivable draft, not the entry's copy, for the
					// current transaction status.
					DynamicObject draftBillDy = draftIdToReceivableBillMap.get(draftBillId);
					String draftBillTranstatus = draftBillDy.getString("draftbilltranstatus");

					boolean isHandling = DraftTranStatusEnum.HANDLEING.getValue().equals(draftBillTranstatus);
					// A draft already in the handling state blocks submission unless the bill has
					// a change entry. The bill id is recorded in needSkpiSet so that the later
					// rule block is skipped for this bill.
					if(isHandling&&!haveChangeBill) {
						String draftBillno = draftbill.getString("billno");
						this.addErrorMessage(dataEntity, String.format(
								ResManager.loadKDString("业务处理单对应的票据 %s 状态为电票处理中，不能提交电票", "TradeBillDrawBillValidator_0_1_1",
										"tmc-cdm-business", new Object[0]),
								draftBillno));
						needSkpiSet.add(draftTradeBillId);
					}
				}
				DynamicObject draftBillTypeDy = data.getDynamicObject("drafttype");
				String settleTypeStr = ((DynamicObject) draftBillTypeDy).getString("settlementtype");
				// 结算类型为5时，债权凭证类型的票据不支持提交电票
				if("5".equals(settleTypeStr)){
					// Reached only when the bill's draft type has settlement type "5". The
					// credit-voucher flag then adds a message, but the later checks still run.
					boolean isproofofCredit = draftBillTypeDy.getBoolean("isproofofcredit");
					if(isproofofCredit){
						this.addErrorMessage(dataEntity, ResManager.loadKDString("对应的票据类型为“债权凭证”，该类型票据不支持“提交电票”。",
								"TradeBillDrawBillValidator_0_1_11", "tmc-cdm-business", new Object[0]));
					}
				}
				if (EmptyUtil.isNoEmpty(draftBillIdSet)) {
					boolean isRepayGen = data.getBoolean("isrepaygen");
					// 来源业务处理单id集合
					Set<Long> supperTradeIdSet = new HashSet<>(16);
					// For a bill generated by repay, the source trade bills found through BOTP are
					// excluded from the conflict query below, so a handling source bill does not
					// block the bill generated from it.
					if (isRepayGen) {
						// 查询来源单据
						List<Long> draftTradeIdSet = new ArrayList<>(1);
						long drafttradeId = data.getLong("id");
						draftTradeIdSet.add(drafttradeId);
						// Looks up the source ids of this single bill. Only the cdm_drafttradebill
						// part of the returned map is used; an empty result leaves the set without
						// source ids.
						Map<Long, Map<String, Set<Long>>> botpMapById = TmcBotpHelper.getSourceBillIdMap(
								"cdm_drafttradebill",
								draftTradeIdSet, null, null, false);
						// 来源业务处理单id
						if (EmptyUtil.isNoEmpty(botpMapById) && botpMapById.size() > 0) {
							Map<String, Set<Long>> botpMap = botpMapById.get(drafttradeId);
							if (EmptyUtil.isNoEmpty(botpMap) && botpMap.size() > 0
									&& EmptyUtil.isNoEmpty(botpMap.get("cdm_drafttradebill"))) {
								supperTradeIdSet = botpMap.get("cdm_drafttradebill");
							}
						}
					}
					QFilter qFilterDraft = new QFilter("entrys.draftbill", "in", draftBillIdSet);
					QFilter qFilterStatus = new QFilter("draftbilltranstatus", "=", "handleing");
					long billId = data.getLong("id");
					// The bill itself is always excluded, so its own handling status never counts
					// as a conflict.
					supperTradeIdSet.add(billId);
					QFilter qFilterId = new QFilter("id", "not in", supperTradeIdSet);
					DynamicObjectCollection drafttrades = QueryServiceHelper.query("cdm_drafttradebill",
							"id,billno,draftbilltranstatus", new QFilter[] {qFilterDraft, qFilterStatus, qFilterId});
					// Only the first conflicting bill is named in the message, and this bill is
					// skipped for all later rules.
					if (EmptyUtil.isNoEmpty(drafttrades)) {
						logger.info("is handleing tradebill:" + drafttrades.get(0).getLong("id"));
						addErrorMessage(dataEntity,
								String.format(
										ResManager.loadKDString("业务处理单的票据已被其他“电票处理中”的业务处理单“%s”使用，不允许“提交电票”。",
												"TradeBillDrawBillValidator_0_1_5", "tmc-cdm-business", new Object[0]),
										drafttrades.get(0).getString("billno")));
						needSkpiSet.clear();
						continue;
					}

				}
				// At this point needSkpiSet holds at most the current bill's id, so it works as a
				// per-bill flag. When it is set, it is cleared for the next bill and every
				// remaining rule is skipped for this one.
				if (EmptyUtil.isNoEmpty(needSkpiSet)) {
					needSkpiSet.clear();
				} else {
					// Trade types that are not electronic operations are rejected one by one, and
					// each of these rejections ends the checks for the bill.
					if ("refund".equalsIgnoreCase(tradetype)) {
						this.addErrorMessage(dataEntity,
								ResManager.loadKDString("票据退票不是电票业务，不能提交电票", "TradeBilSubmitEleValidator_5_1", "tmc-cdm-business", new Object[0]));
						continue;
					}
					// A failed confirmation adds its message but does not skip the bill, so
					// further messages may follow.
					boolean isdrawfail = data.getBoolean("isdrawfail");
					if (isdrawfail) {
						this.addErrorMessage(dataEntity,
								ResManager.loadKDString("确认失败的业务处理单不能提交电票。", "TradeBilSubmitEleValidator_5_2", "tmc-cdm-business", new Object[0]));
					}

					if ("payinterest".equalsIgnoreCase(tradetype)) {
						this.addErrorMessage(dataEntity,
								ResManager.loadKDString("买方付息不属于电票业务，无法提交电票。",
										"TradeBilSubmitEleValidator_8", "tmc-cdm-business", new Object[0]));
						continue;
					}
					if (DraftTradeTypeEnum.BILLSPLIT.getValue().equalsIgnoreCase(tradetype)) {
						this.addErrorMessage(dataEntity,
								ResManager.loadKDString("票据拆分不支持提交电票。", "TradeBilSubmitEleValidator_16", "tmc-cdm-business", new Object[0]));
						continue;
					}

					if (DraftTradeTypeEnum.PAYOFF.getValue().equalsIgnoreCase(tradetype)) {
						this.addErrorMessage(dataEntity,
								ResManager.loadKDString("票据解付不支持提交电票。", "TradeBilSubmitEleValidator_17", "tmc-cdm-business", new Object[0]));
						continue;
					}

					if (DraftTradeTypeEnum.TRUSTEESHIP.getValue().equalsIgnoreCase(tradetype)) {
						this.addErrorMessage(dataEntity,
								ResManager.loadKDString("票据托管不支持提交电票。", "TradeBilSubmitEleValidator_18", "tmc-cdm-business", new Object[0]));
						continue;
					}

					if (DraftTradeTypeEnum.RETRIEVE.getValue().equalsIgnoreCase(tradetype)) {
						this.addErrorMessage(dataEntity,
								ResManager.loadKDString("托管取回不支持提交电票。", "TradeBilSubmitEleValidator_19", "tmc-cdm-business", new Object[0]));
						continue;
					}

					if (DraftTradeTypeEnum.RLSPLEDGE.getValue().equalsIgnoreCase(tradetype)) {
						this.addErrorMessage(dataEntity,
								ResManager.loadKDString("质押解除不支持提交电票。", "TradeBilSubmitEleValidator_20", "tmc-cdm-business", new Object[0]));
						continue;
					}
					// 电票参数是否启用
					DynamicObject company = data.getDynamicObject("company");
					// openParamIdSet holds the companies whose iselectronicbill parameter is on;
					// getParams builds it once for the batch.
					boolean isElectronicBill = openParamIdSet.contains(company.getLong("id"));
					if (!isElectronicBill) {
						this.addErrorMessage(dataEntity, ResManager.loadKDString("未启用提交电票参数，不能操作。",
								"TradeBilSubmitEleValidator_5", "tmc-cdm-business", new Object[0]));
					}

					// 单据状态不为有已审核不能提交
					String billStatus = data.getString("billstatus");
					// 电票标识
					electag = data.getBoolean("electag");
					// A bill already flagged electag gets only this message. All status, draft and
					// bank checks in the else branch run only for bills not yet submitted.
					if (electag) {
						this.addErrorMessage(dataEntity,
								ResManager.loadKDString("已经提交电票，不允许再次提交。", "TradeBilSubmitEleValidator_4", "tmc-cdm-business",
										new Object[0]));
					} else {
						// Only billstatus "C" passes; the message names this as the audited
						// status.
						if (!"C".equals(billStatus)) {
							this.addErrorMessage(dataEntity,
									ResManager.loadKDString("单据状态为已审核才允许提交电票。", "TradeBilSubmitEleValidator_0",
											"tmc-cdm-business", new Object[0]));
						}
						DynamicObjectCollection entryList = data.getDynamicObjectCollection("entrys");


						// 校验票据是否均为电票签收
						Set<Long> eleDraftIdSet = new HashSet<>(16);
						Set<Long> draftIdSet = new HashSet<>(16);
						// Collects, for each entry, the sourcebillid of its receivable draft that
						// EmptyUtil treats as non-empty, together with that draft's id, for the
						// count query below.
						entryList.stream()
								.map(o -> o.getDynamicObject("draftbill"))
								.filter(Objects::nonNull)
								.map(DataEntityBase::getPkValue)
								.map(draftIdToReceivableBillMap::get)
								.filter(Objects::nonNull)
								.forEach( row -> {
									long eleId = row.getLong("sourcebillid");
									if (EmptyUtil.isNoEmpty(eleId)) {
										eleDraftIdSet.add(eleId);
										draftIdSet.add(row.getLong("id"));
									}
								});

						// A two-step check. First, every entry must contribute a source id.
						// Second, cdm_electronicbill must hold exactly one matching record per
						// entry, with an id among the collected source ids and a sourceid among
						// the collected draft ids. For example, three entries with only two source
						// ids fail at 2 ≠ 3 without a query. Three ids with only two matching
						// records fail at the count. Two entries sharing one source id also fail,
						// because the set then holds fewer ids than there are entries.
						boolean isAllEleBill = eleDraftIdSet.size() == entryList.size();
						if (isAllEleBill) {
							int eleBillCnt = TmcDataServiceHelper.count("cdm_electronicbill",
									new QFilter[] { new QFilter("id", "in", eleDraftIdSet),
											new QFilter("sourceid", "in", draftIdSet) });
							isAllEleBill = eleBillCnt == entryList.size();
						}
						if(!isAllEleBill) {
							this.addErrorMessage(dataEntity, ResManager.loadKDString("存在非电票签收的应收票据，无法提交电票。",
									"TradeBilSubmitEleValidator_6", "tmc-cdm-business", new Object[0]));
						}

						// 判断交易状态
						String draftTranStatus = data.get("draftbilltranstatus") == null ? ""
								: data.getString("draftbilltranstatus");
						// With a change entry, the bill may be submitted from empty, failing,
						// partial-success or handling status; without one, only from empty or
						// failing. A missing value is read as the empty string and therefore
						// passes.
						if (haveChangeBill) {
							if (!StringUtils.isEmpty(draftTranStatus)
									&& !draftTranStatus.equals(DraftTranStatusEnum.FAILING.getValue())
									&& !draftTranStatus.equals(DraftTranStatusEnum.PORSUCCESS.getValue())
									&& !draftTranStatus.equals(DraftTranStatusEnum.HANDLEING.getValue())) {
								this.addErrorMessage(dataEntity,
										ResManager.loadKDString("只有票据交易状态为空、交易失败、部分成功或电票处理中才可以提交电票。",
												"TradeBilSubmitEleValidator_21", "tmc-cdm-business", new Object[0]));
							}
						} else {
							if (!StringUtils.isEmpty(draftTranStatus)
									&& !draftTranStatus.equals(DraftTranStatusEnum.FAILING.getValue())) {
								this.addErrorMessage(dataEntity,
										ResManager.loadKDString("只有票据交易状态为空或交易失败才可以提交电票。",
												"TradeBilSubmitEleValidator_1", "tmc-cdm-business", new Object[0]));
							}
						}

						DynamicObjectCollection tradeEntryCol = data.getDynamicObjectCollection("entrys");
						// Any entry with no draft yields only the select-draft message.
						// Otherwise each entry is checked for an electronic draft type and for a
						// direct-connect setting.
						if (tradeEntryCol.stream().anyMatch(e -> null == e.getDynamicObject("draftbill"))) {
							this.addErrorMessage(dataEntity,
									ResManager.loadKDString("请选择票据。", "TradeBilSubmitEleValidator_7", "tmc-cdm-business",
											new Object[0]));
						} else {
							for (DynamicObject tradeEntry : tradeEntryCol) {
								// 获取票据类型
								DynamicObject draftBill = (DynamicObject) (tradeEntry.get("draftbill"));
								DynamicObject draftBillType = (DynamicObject) (draftBill.get("draftbilltype"));
								// eleDraftTypeIdSet comes from getEleDraftTypes. A draft type
								// missing from it adds the paper-draft message once for each such
								// entry.
								if (!eleDraftTypeIdSet.contains(draftBillType.getLong("id"))) {
									this.addErrorMessage(dataEntity, ResManager.loadKDString(
											"业务处理的票据中存在纸票，不能提交电票。",
											"TradeBilSubmitEleValidator_2", "tmc-cdm-business", new Object[0]));
								}
								// 获取银行账户;
								DynamicObject bankAcct = draftBill.getDynamicObject("bankaccount");
								// A draft with no bank account puts id 0 into the filter below.
								// Otherwise the primary key is parsed as a long from its string
								// form.
								Long drawerAccountId = (bankAcct == null) ? Long.valueOf(0L) : (Long) Optional.ofNullable(bankAcct.getPkValue())
										.map(o -> Long.valueOf(o.toString())).orElseGet(() -> null);
								// 获取电票直连设置
								QFilter qFilter = new QFilter("defaultaccount.id", "=", drawerAccountId);
								// Queried once per entry. Each entry whose account is not the
								// default account of any cdm_electicdirconset record adds its own
								// message, so the same text can appear several times.
								DynamicObject[] eleConSet = BusinessDataServiceHelper.load("cdm_electicdirconset",
										"id", new QFilter[] {qFilter});
								if (ArrayUtils.isEmpty(eleConSet)) {
									this.addErrorMessage(dataEntity, ResManager.loadKDString("请在电票直连设置内维护默认票据账号。",
											"TradeBilSubmitEleValidator_3", "tmc-cdm-business", new Object[0]));
								}
							}
							// 贴现需要校验贴现率、受理机构及银行账户信息
							if ("discount".equalsIgnoreCase(tradetype)) {
								BigDecimal discountRate = data.getBigDecimal("rate");
								// compareTo ignores scale, so 0 and 0.00 both count as zero and
								// are rejected, while 0.01 passes.
								if (discountRate.compareTo(BigDecimal.ZERO) == 0) {
									this.addErrorMessage(dataEntity, ResManager.loadKDString(
											"贴现业务提交电票，贴现利率必须大于0。",
											"TradeBilSubmitEleValidator_22", "tmc-cdm-business", new Object[0]));
								}
								DynamicObject reBody = data.getDynamicObject("recbody");

								// 受理机构的行名行号校验
								if (!ObjectUtils.isEmpty(reBody)) {
									// The acceptance institution must have a bebank. The bank
									// category is optional and is used only for the BC-0030 rule.
									DynamicObject bank_cate = reBody.getDynamicObject("bank_cate");
									DynamicObject bebankDyn = reBody.getDynamicObject("bebank");

									Long beBankId;
									if (EmptyUtil.isEmpty(bebankDyn)) {
										this.addErrorMessage(dataEntity,
												ResManager.loadKDString("受理机构的银行类别或行名行号为空，请维护。",
														"TradeBilSubmitEleValidator_12", "tmc-cdm-business", new Object[0]));
									} else {
										beBankId = bebankDyn.getLong("id");
										// Loads the bebank with the country, province and city
										// fields that
										// BeBankHelper.isBeBankProvinceCityFromBankEmpty reads.
										DynamicObject beBank = QueryServiceHelper.queryOne("bd_bebank", "id,name,other_code,country,country.number,country.name,provincetxt,citytxt",
												new QFilter[]{new QFilter("id", "=", beBankId)});
										if (EmptyUtil.isNoEmpty(bank_cate)) {
											String number = bank_cate.getString("number");
											String otherCode = beBank.getString("other_code");
											// For bank category number BC-0030, the bebank's
											// other_code must be filled in, as the message
											// explains.
											if ("BC-0030".equals(number) && StringUtil.isEmpty(otherCode)) {
												this.addErrorMessage(dataEntity,
														ResManager.loadKDString("光大银行贴现需要在行名行号其他代码处维护银行账号开户行及受理机构的机构号，具体机构号请咨询贴现机构",
																"TradeBilSubmitEleValidator_11", "tmc-cdm-business", new Object[0]));
											}
										}
										// 校验行名行号的省份（银企）、城市（银企）是否为空
										if (BeBankHelper.isBeBankProvinceCityFromBankEmpty(beBank)) {
											this.addErrorMessage(dataEntity, ResManager.loadKDString("合作金融机构“%s”对应行名行号基础数据的省份（银企）、城市（银企）字段为空，请先前往“基础服务云>基础资料>公共数据>行名行号”维护。",
													"CDM-E-207783", "tmc-cdm-business", new Object[]{beBank.getString("name")}));
										}
									}
								}

								// Repeats the bebank and BC-0030 checks for the opening bank of
								// the bill's own bank account, reached through bd_finorginfo and
								// bd_bankcgsetting. A missing bank category only writes a log
								// line.
								DynamicObject bankAccount = data.getDynamicObject("bankaccount");
								if (!ObjectUtils.isEmpty(bankAccount)) {
									Long bankId = bankAccount.getDynamicObject("bank").getLong("id"); // 开户行
									DynamicObject bank = BusinessDataServiceHelper.loadSingle(bankId, "bd_finorginfo");
									DynamicObject bebankDynAcc = bank.getDynamicObject("bebank");

									Long beBankId;
									if (EmptyUtil.isEmpty(bebankDynAcc)) {
										this.addErrorMessage(dataEntity,
												ResManager.loadKDString("银行账户的开户行的“行名行号”为空，请维护。",
														"TradeBilSubmitEleValidator_13", "tmc-cdm-business", new Object[0]));
									} else {
										beBankId = bebankDynAcc.getLong("id");
										DynamicObject beBank = BusinessDataServiceHelper.loadSingle(beBankId,
												"bd_bebank");
										String otherCode = beBank.getString("other_code");
										DynamicObject bank_cate = bank.getDynamicObject("bank_cate");
										if (EmptyUtil.isNoEmpty(bank_cate)) {
											DynamicObject bankCat = BusinessDataServiceHelper
													.loadSingle(
															Long.valueOf(bank_cate.getLong("id")),
															"bd_bankcgsetting");
											String number = bankCat.getString("number");
											if ("BC-0030".equals(number) && StringUtil.isEmpty(otherCode)) {
												this.addErrorMessage(dataEntity,
														ResManager.loadKDString("光大银行贴现需要在行名行号其他代码处维护银行账号开户行及受理机构的机构号，具体机构号请咨询贴现机构",
																"TradeBilSubmitEleValidator_11", "tmc-cdm-business", new Object[0]));
											}
										} else {
											logger.info("bank_cate is null");
										}

									}
								}
								// When ispaybyagree is set, payer type "other" needs only
								// payerofinterestname. Any other non-empty type needs
								// payerofinterest, payinteropenbank and payinterbankaccount. An
								// empty type always fails, and all three cases share one message.
								boolean isPaybyAgree = data.getBoolean("ispaybyagree");
								if (isPaybyAgree) {
									String agreePayerType = data.getString("agreepayertype");
									if (EmptyUtil.isNoEmpty(agreePayerType)) {
										if ("other".equals(agreePayerType)) {
											String payerOfinterestName = data.getString("payerofinterestname");
											if (EmptyUtil.isEmpty(payerOfinterestName)) {
												this.addErrorMessage(dataEntity, ResManager
														.loadKDString("协议付息开启时，请完善协议付息人类型、付息人、付息人银行账号、付息人账号开户行等信息。",
																"TradeBilSubmitEleValidator_12_1", "tmc-cdm-business",
																new Object[0]));
											}
										} else {
											DynamicObject payerOfInterest = data.getDynamicObject("payerofinterest");
											DynamicObject payinterOpenbank = data.getDynamicObject("payinteropenbank");
											String payinterBankAccount = data.getString("payinterbankaccount");
											if (EmptyUtil.isEmpty(payerOfInterest) || EmptyUtil.isEmpty(payinterOpenbank)
													|| EmptyUtil.isEmpty(payinterBankAccount)) {
												this.addErrorMessage(dataEntity, ResManager
														.loadKDString("协议付息开启时，请完善协议付息人类型、付息人、付息人银行账号、付息人账号开户行等信息。",
																"TradeBilSubmitEleValidator_12_1", "tmc-cdm-business",
																new Object[0]));
											}
										}
									} else {
										this.addErrorMessage(dataEntity, ResManager
												.loadKDString("协议付息开启时，请完善协议付息人类型、付息人、付息人银行账号、付息人账号开户行等信息。",
														"TradeBilSubmitEleValidator_12_1", "tmc-cdm-business", new Object[0]));
									}

								}

							}
							//托收行名行号是否为空校验
							if("collect".equalsIgnoreCase(tradetype)){
								// Each collect entry's receiver bank must have province and city
								// text filled in; a missing receiver bank queries id 0.
								for (DynamicObject entry : entrys) {
									// 获取票据
									DynamicObject draftbill = entry.getDynamicObject("draftbill");
									DynamicObject receiverBank = draftbill.getDynamicObject("receiverbank");
									
									long receiverBankId = EmptyUtil.isEmpty(receiverBank)?0:receiverBank.getLong("id");
									DynamicObject beBank = QueryServiceHelper.queryOne("bd_bebank", "id,name,other_code,country,country.number,country.name,provincetxt,citytxt",
									   									new QFilter[]{new QFilter("id", "=", receiverBankId)});
									if (BeBankHelper.isBeBankProvinceCityFromBankEmpty(beBank)) {
										this.addErrorMessage(dataEntity, ResManager.loadKDString("合作金融机构“%s”对应行名行号基础数据的省份（银企）、城市（银企）字段为空，请先前往“基础服务云>基础资料>公共数据>行名行号”维护。",
												"CDM-E-207783", "tmc-cdm-business", new Object[]{beBank.getString("name")}));
									}	
								}	
							}
							
							if("endorse".equalsIgnoreCase(tradetype)){
								// The helper returns an error text, or an empty value when the
								// opposite account name passes its check.
								String msgErr=kd.tmc.cdm.business.helper.TradeBillHelper.checkOppAccName(cdmBizResource,data);
								if(EmptyUtil.isNoEmpty(msgErr)){
									this.addErrorMessage(dataEntity,msgErr);
								}
							}
							// Fails only when every entry is flagged as repaid or reject-refunded,
							// so one unflagged entry lets the bill through. An empty entry list
							// also matches, because allMatch on an empty stream returns true.
							boolean isRepayOrRejectRefund = entryList.stream()
									.allMatch(e -> e.getBoolean("entryisrepay") || e.getBoolean("entryisrejectrefund"));
							if (isRepayOrRejectRefund) {
								this.addErrorMessage(dataEntity, ResManager.loadKDString("已失败重付或拒收退票的票据不能提交电票。",
										"TradeBilSubmitEleValidator_14", "tmc-cdm-business", new Object[0]));
							}
						}
					}
				}
			}
		logger.info("提交电票校验执行完成。");
		} catch (Exception e) {
			// Logs and rethrows, so the caller still receives the original exception; the finally
			// block runs either way.
			logger.error("TradeBilSubmitEleValidator has error", e);
			throw e;
		}finally {
			// Publishes the locks taken even when validation failed or threw, so the holder of the
			// list learns of every lock acquired in this run.
			if(EmptyUtil.isNoEmpty(succLockSet)){
				logger.info("will add succLockSet");
				successLockDraftIdList.addAll(succLockSet);
			}
		}
	}

	/**
	 * Returns the subset of the given draft type ids whose cdm_billtype record has billmedium "2",
	 * which is the set the paper-draft check treats as electronic. An empty query result gives an
	 * empty set.
	 */
	private Set<Long> getEleDraftTypes(Set<Long> draftTypeIdSet) {
		// 获取 电票票据类型id
		Set<Long> eleDraftTypeIdSet = new HashSet<>(16);
		DynamicObjectCollection draftBillTypeColl = QueryServiceHelper.query("cdm_billtype",
				"id", new QFilter[] { new QFilter("id", "in", draftTypeIdSet),
						new QFilter("billmedium", "=", "2") }); // 2 电子
		if (EmptyUtil.isNoEmpty(draftBillTypeColl)) {
			eleDraftTypeIdSet = draftBillTypeColl.stream().map(e -> e.getLong("id"))
					.collect(Collectors.toSet());

		}
		return eleDraftTypeIdSet;
	}

	/**
	 * Builds the set of company ids whose iselectronicbill system parameter is on. The parameter
	 * map is keyed by company id as a string. The value counts as on only when it is Boolean true
	 * or the exact string "true", so "TRUE" or a missing value leaves the company out.
	 */
	private Set<Long> getParams(Set<Long> companyIdSet) {
		Set<Long> openParamIdSet = new HashSet<>(16);
		Map<String, Map<String, Object>> paraMaps = SystemParameterHelper.getSysParamMap(companyIdSet);
		for (Map.Entry<String, Map<String, Object>> paraMap : paraMaps.entrySet()) {
			String keyId = paraMap.getKey();
			Map<String, Object> valueMap = (Map) paraMap.getValue();
			Object iselectronicbill = valueMap.get("iselectronicbill");
			if (null != iselectronicbill) {
				boolean isTrue = false;
				if (iselectronicbill instanceof Boolean) {
					isTrue = (boolean) iselectronicbill;
				} else {
					isTrue = "true".equals(iselectronicbill) ? true : false;
				}
				if (isTrue) {
					// Long.parseLong throws NumberFormatException if a key is not a decimal
					// number.
					openParamIdSet.add(Long.parseLong(keyId));
				}
			}
		}
		return openParamIdSet;

	}
}
