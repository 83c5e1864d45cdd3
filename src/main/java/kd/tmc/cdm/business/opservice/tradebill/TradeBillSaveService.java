/*
 * Saves draft trade bills and keeps the draft amount locks and their log ids in step with each
 * bill's entries. In process, unless both the "autoallocation" and "isindrect" variables are set,
 * some bills get their logs re-added, reject-refund bills are re-locked, and the rest are locked
 * or transferred through the draft lock service, with the returned log ids written into each
 * entry's billlogid. Process then fills derived fields such as recbodyname, beendorsortext, bank,
 * bankcode, pledgee bank data and rptype. The bankAccAndDyMap field is loaded once per process
 * call and read by fillTradeInfo. beforeCommit pushes status onto the drafts when
 * "fromdraftschedule" is "Y", and afterProcess either runs the pay operation on the linked
 * cas_paybill or writes its pay status.
 */
package kd.tmc.cdm.business.opservice.tradebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.tmc.cdm.business.lock.DraftLockServiceFactory;
import kd.tmc.cdm.business.service.DraftAmountLockSubInfo;
import kd.tmc.cdm.business.service.DraftLockInfo;
import kd.tmc.cdm.business.service.LockDraftHelper;
import kd.tmc.cdm.business.service.LockResult;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.enums.LogBizStatusEnum;
import kd.tmc.cdm.common.enums.LogBizTypeEnum;
import kd.tmc.cdm.common.enums.OperateTypeEnum;
import kd.tmc.cdm.common.enums.PayBillStatusEnum;
import kd.tmc.cdm.common.enums.SourceEnum;
import kd.tmc.cdm.common.helper.BaseDataHelper;
import kd.tmc.cdm.common.helper.CasWriteBackHelper;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.cdm.common.helper.TradeBillAmountHelper;
import kd.tmc.cdm.common.helper.TradeBillHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

public class TradeBillSaveService extends AbstractTmcBizOppService {
	
	private static final Log logger = LogFactory.getLog(TradeBillSaveService.class);

	/**
	 * Maps a bank account number to its am_accountmaintenance row for fillTradeInfo. Process
	 * replaces the map only when its query returns rows; otherwise it keeps whatever an earlier
	 * call on this instance left in it.
	 */
	private Map<String, DynamicObject> bankAccAndDyMap = new HashMap<>(16);
	/**
	 * Caches beendorsor ids for which BaseDataHelper.getInternalOrg returned a record. Only
	 * positive results are stored, so a payee without an internal org is looked up again each
	 * time, and the set is never cleared.
	 */
	private Set<Long> internalOrgSet = new HashSet<>(16);
	@Override
	public List<String> getSelector() {
		// Extends the parent's field list with every field that process and its helpers read or
		// set on the bills, so the bills this service receives carry those fields.
		List<String> selector = super.getSelector();
		selector.add("entrys");
		selector.add("source");
		selector.add("tradetype");
		selector.add("draftbill");
		selector.add("oldstatus");
		
		selector.add("recbody");
		selector.add("recbodyname");
		selector.add("payeetypetext");
		selector.add("beendorsortext");
		selector.add("beendorsor");
		selector.add("sourcebillid");
		selector.add("sourcebilltype");
		selector.add("allocbillentryid");
		selector.add("pledgeebase");
		selector.add("bizdate");
		selector.add("bizfinishdate");
		selector.add("bankacct");
		selector.add("bank");
		selector.add("bankcode");
		selector.add("pledgeetype");
		
		selector.add("pledgeeaccount");
		selector.add("pledgeeopenbank");
		selector.add("pledgeeopenbanknumber");
		selector.add("payinteramount_bank");
		selector.add("owndiscountinterest");
		selector.add("payinterestamount");
		selector.add("discount_interest");
		selector.add("allbillsamount");
		selector.add("billlogid");
		selector.add("billamt");
		selector.add("isrepaygen");
		selector.add("isrejectrefundgen");
		selector.add("billno");
		selector.add("rptype");
		selector.add("sourcebillid");
		selector.add("source");
		selector.add("isdrawfail");

		return selector;
	}

	public void process(DynamicObject[] dataEntities) throws KDException {
		Map<String, String> operationVariable = this.getOperationVariable();
		boolean skipLogDeal = false;
		// Only the presence of the two keys counts, not their values. Lock and log handling is
		// skipped only when both keys are present.
		if(EmptyUtil.isNoEmpty(operationVariable)){
			boolean autoallocation = operationVariable.containsKey("autoallocation");
			boolean isindrect = operationVariable.containsKey("isindrect");
			if(autoallocation && isindrect){
				skipLogDeal = true;
			}
		}
		// Reads billno from the first element, so the batch must contain at least one bill.
		logger.info("TradeBillSaveService is start:" +  dataEntities[0].getString("billno") +",skipLogDeal:"+skipLogDeal);
		
		if(!skipLogDeal){
			// Bills that get their log re-added here drop out of all later lock steps. Only the
			// returned remainder goes on to reject-refund handling and then to normal locking or
			// transfer.
			DynamicObject[] noReCallAddDataEntities = this.isNeedReCallAddLog(dataEntities);
			this.isRejectRefundAddLog(noReCallAddDataEntities);
			// These bills are locked from a comparison with their stored copy. Any failed result
			// that carries a source bill id makes checkResultAndFillLog throw, which aborts the
			// save before the derived fields are filled.
			List<DynamicObject> notChangeTradeBillS = LockDraftHelper.getNotChangeTradeBills(noReCallAddDataEntities);
			if (EmptyUtil.isNoEmpty(notChangeTradeBillS)) {
				List<DraftLockInfo> lockAndReleaseInfoList = getLockAndReleaseInfo(notChangeTradeBillS.toArray(new DynamicObject[0]));
				if (EmptyUtil.isNoEmpty(lockAndReleaseInfoList)) {
					List<LockResult> lockResultList = DraftLockServiceFactory.getService().lock(lockAndReleaseInfoList, true);
					this.checkResultAndFillLog(noReCallAddDataEntities, lockResultList,false);
				}
			}
			if (EmptyUtil.isNoEmpty(noReCallAddDataEntities)) {
				// Change bills use transfer rather than lock. Passing isChange true lets their
				// results be matched through sourcebillid when no result carries the bill's own
				// id.
				List<DraftLockInfo> changeLockInfoList = LockDraftHelper.getChangeLockInfo(noReCallAddDataEntities);
				if (EmptyUtil.isNoEmpty(changeLockInfoList)) {
					List<LockResult> changeLockResultList = DraftLockServiceFactory.getService().transfer(changeLockInfoList, true);
					this.checkResultAndFillLog(noReCallAddDataEntities, changeLockResultList,true);
				}
			}
		}
		
		// Collects the account numbers of endorse bills so that one query loads every needed
		// account maintenance row, instead of one query per bill.
		Set<String> bancAccSet = new HashSet<>(16); 
		
		for (DynamicObject data : dataEntities) {
			String tradeType = data.getString("tradetype");
			String bankAcc = data.getString("bankacct");
			if(tradeType.equals(DraftTradeTypeEnum.ENDORSE.getValue()) && EmptyUtil.isNoEmpty(bankAcc)){
				bancAccSet.add(bankAcc);
			}
		}
		if(EmptyUtil.isNoEmpty(bancAccSet)){
			QFilter accountNumberFilter = new QFilter("account.bankaccountnumber", "in", bancAccSet);
			DynamicObject[] accountmaintenances = TmcDataServiceHelper.load("am_accountmaintenance", "id,billbank,billbankname,account.bankaccountnumber", new QFilter[] {accountNumberFilter});
			if(EmptyUtil.isNoEmpty(accountmaintenances)){
				// When several rows share an account number, the merge function keeps the first
				// one returned.
				bankAccAndDyMap = Arrays.stream(accountmaintenances).collect(Collectors.toMap(e -> e.getString("account.bankaccountnumber"), e -> e,(a, b) -> a));
			}
		}
		
		for (DynamicObject data : dataEntities) {
			DynamicObject recBody = data.getDynamicObject("recbody");
			if (EmptyUtil.isNoEmpty(recBody)) {
				data.set("recbodyname", recBody.getString("name"));
			}
			String payeeTypeText = data.getString("payeetypetext");
			// For payee type "other" the beendorsortext already on the bill is left as entered.
			// For other types it is overwritten with the beendorsor's name.
			if (!"other".equals(payeeTypeText)) {
				DynamicObject beendorsor = data.getDynamicObject("beendorsor");
				if (EmptyUtil.isNoEmpty(beendorsor)) {
					data.set("beendorsortext", beendorsor.getString("name"));
				}
			}
			// setBeendorsorBankAndNo reads bankAccAndDyMap, so it has to run after the map is
			// loaded above.
			this.setBeendorsorBankAndNo(data);
			this.setPledgeeBankAndNo(data);
			TradeBillAmountHelper.setAllBillAmount(data);

			String rpType = data.getString("rptype");
			// An empty rptype is taken from the draft on the first entry only. If that draft is
			// empty, rptype stays empty.
			if (EmptyUtil.isEmpty(rpType)) {
				DynamicObjectCollection entrys = data.getDynamicObjectCollection("entrys");
				if(EmptyUtil.isNoEmpty(entrys)) {
					DynamicObject draftBill = entrys.get(0).getDynamicObject("draftbill");
					if (!EmptyUtil.isEmpty(draftBill)) {
						data.set("rptype", draftBill.getString("rptype"));
					}
				}
			}
			DraftHelper.fillBankNoForImport(operationVariable, data);
		}
	}

	/**
	 * First checks all results together: one failure with a source bill id throws before any entry
	 * is touched, so log ids are never written for only part of a batch. Then, for each bill and
	 * entry, it finds the result by the bill id, or by sourcebillid when isChange is true, and
	 * stores the log id mapped to the entry's draft id. Example: bill 100, sourcebillid 50,
	 * isChange true, a result keyed 50 with {7→900}; the entry for draft 7 gets billlogid 900.
	 */
	private void checkResultAndFillLog(DynamicObject[] noReCallAddDataEntities, List<LockResult> lockResultList,boolean isChange) {
		if (EmptyUtil.isNoEmpty(lockResultList)) {
			List<LockResult> failLockResultList = lockResultList.stream().filter(e -> (EmptyUtil.isNoEmpty(e.getSourceBillId())) && (!e.isSuccess())).collect(Collectors.toList());
			if (EmptyUtil.isNoEmpty(failLockResultList)) {
				throw new KDBizException(ResManager.loadKDString("占用更新日志失败。", "TradeBillSaveService_0", "tmc-cdm-business", new Object[0]));
			}

			// This toMap has no merge function, so two results with the same source bill id raise
			// IllegalStateException.
			Map<Long, LockResult> tradeIdAndDyMap = lockResultList.stream().collect(Collectors.toMap(LockResult::getSourceBillId, x -> x));
			for (DynamicObject data : noReCallAddDataEntities) {
				long payBillId = data.getLong("id");
				Long sourcebillId = data.getLong("sourcebillid");
				DynamicObjectCollection entrys = data.getDynamicObjectCollection("entrys");
				for (DynamicObject entry : entrys) {
					Long draftBillId = entry.getDynamicObject("draftbill").getLong("id");
					LockResult lockResult = tradeIdAndDyMap.get(payBillId);
					if(EmptyUtil.isEmpty(lockResult) && EmptyUtil.isNoEmpty(sourcebillId) && isChange) {
						lockResult = tradeIdAndDyMap.get(sourcebillId);
					}
					if (EmptyUtil.isNoEmpty(lockResult)) {
						Map<Long, Long> billIdLogIdMap = lockResult.getBillIdLogIdMap();
						boolean success = lockResult.isSuccess();
						Long billLogId = billIdLogIdMap.get(draftBillId);
						// The log id is written only for a successful result that holds an id for
						// this draft. Other entries keep their current billlogid.
						if (EmptyUtil.isNoEmpty(billLogId) && success) {
							entry.set("billlogid", billLogId);
						}
					}
				}
			}
		}
	}
	
	
	
	/**
	 * Picks bills with isrepaygen set or source "fromcollect", keeps only those whose entry logs
	 * include one with bizstatus "fail" and issplit "1", and calls reCallAddLog on each bill kept.
	 * It returns every other bill in input order. Example: A (repay, failed split log), B (repay,
	 * no such log), C (plain) gives reCallAddLog(A) and returns [B, C].
	 */
	private DynamicObject[] isNeedReCallAddLog(DynamicObject[] dataEntities) {
		List<Long> isRePayGenIds = new ArrayList<>();
		Arrays.stream(dataEntities).filter(v -> v.getBoolean("isrepaygen") || "fromcollect".equals(v.getString("source"))).forEach(v -> isRePayGenIds.add(v.getLong("id")));
		HashMap<Long, DynamicObject> rePayGentradeBillMap = Arrays.stream(dataEntities).filter(v -> isRePayGenIds.contains(v.getLong("id"))).collect(Collectors.toMap(v -> v.getLong("id"), (o1) -> o1, (o1,o2) -> o1, HashMap::new));
		
		// 只处理存在失败且已拆分日志的单据
		Set<Long> notNeedDealIdSet = new HashSet<>(8);
		for (Map.Entry<Long, DynamicObject> entry  : rePayGentradeBillMap.entrySet()) {
			DynamicObject data = entry.getValue();
			DynamicObjectCollection entrys = data.getDynamicObjectCollection("entrys");
			Set<Long> billLogIdSet = entrys.stream().map(e -> e.getLong("billlogid")).collect(Collectors.toSet());
			// Runs one query per candidate bill, using that bill's set of entry log ids.
			DynamicObject[] billLogIdArr = TmcDataServiceHelper.load("cdm_draftbill_log","id,bizstatus,issplit,draftid",
					new QFilter[]{
							new QFilter("id","in",billLogIdSet),
							new QFilter("bizstatus","=","fail"),
							new QFilter("issplit","=","1")
					});
			if(EmptyUtil.isEmpty(billLogIdArr)) {
				notNeedDealIdSet.add(entry.getKey());
			}
		}
		if(EmptyUtil.isNoEmpty(notNeedDealIdSet)) {
			for(Long needRemoveId : notNeedDealIdSet) {
				rePayGentradeBillMap.remove(needRemoveId);
				// The argument is a Long, so List.remove(Object) runs and removes the id by value,
				// not by index.
				isRePayGenIds.remove(needRemoveId);
			}
		}
		
		if (EmptyUtil.isNoEmpty(rePayGentradeBillMap) && rePayGentradeBillMap.size() > 0) {
			for(Map.Entry<Long, DynamicObject> entry  : rePayGentradeBillMap.entrySet()) {
				LockDraftHelper.reCallAddLog(entry.getValue());
			}
		}
		List<DynamicObject> isNoRePayGenList = Arrays.stream(dataEntities).filter(v -> !isRePayGenIds.contains(v.getLong("id"))).collect(Collectors.toList());
		DynamicObject[] noReCallAddDataEntities = isNoRePayGenList.toArray(new DynamicObject[0]);
		return noReCallAddDataEntities;
	}
	
	/**
	 * Handles bills flagged isrejectrefundgen, or every bill when the "rejectRefund" variable
	 * parses as true. For each of these it may first release one draft from the source trade bill,
	 * then it locks the bill's own drafts and fills their log ids.
	 */
	private void isRejectRefundAddLog(DynamicObject[] dataEntities) {
		// 拒付发货电单 重新锁定占用日志 or 补发新背书单重新锁定占用日志
		boolean rejectRefund = Boolean.parseBoolean((String) operationVariable.getOrDefault("rejectRefund","false"));
		List<Long> isRejectRefundGenIds = new ArrayList<>();
		Arrays.stream(dataEntities).filter(v -> v.getBoolean("isrejectrefundgen")).forEach(v -> isRejectRefundGenIds.add(v.getLong("id")));
		// An id can be added twice when a flagged bill is also covered by rejectRefund. The merge
		// in the map below keeps one entry per id.
		if(rejectRefund) Arrays.stream(dataEntities).forEach(v -> isRejectRefundGenIds.add(v.getLong("id")));
		HashMap<Long, DynamicObject> refundGenTradeBillMap = Arrays.stream(dataEntities).filter(v -> isRejectRefundGenIds.contains(v.getLong("id"))).collect(Collectors.toMap(v -> v.getLong("id"), (o) -> o, (o1,o2) -> o1, HashMap::new));
		
		// 没有发货电单和发货背书则直接返回
		if(EmptyUtil.isEmpty(refundGenTradeBillMap) || refundGenTradeBillMap.size() == 0) {
			logger.info("need not to deal reject refund");
			return;
		}
		
		// Source trade bills are loaded once for all candidates and looked up by sourcebillid
		// inside the loop.
		Set<Long> sourceBillIdSet = Arrays.stream(dataEntities).filter(v -> isRejectRefundGenIds.contains(v.getLong("id"))).map(x -> x.getLong("sourcebillid")).collect(Collectors.toSet());
		DynamicObject[] draftTradeBills = TmcDataServiceHelper.load(sourceBillIdSet.toArray(), EntityMetadataCache.getDataEntityType("cdm_drafttradebill"));
		HashMap<Long, DynamicObject> draftTradeBillsMap = Arrays.stream(draftTradeBills).collect(Collectors.toMap(v -> v.getLong("id"), (o) -> o, (o1,o2) -> o1, HashMap::new));
		
		for (Map.Entry<Long, DynamicObject> entry  : refundGenTradeBillMap.entrySet()) {
			DynamicObject refundGenTradeBill = entry.getValue();
			Long sourceBillId = refundGenTradeBill.getLong("sourcebillid");
			DynamicObjectCollection entrys = refundGenTradeBill.getDynamicObjectCollection("entrys");
			Set<Long> draftIdSet = entrys.stream().map(e -> e.getDynamicObject("draftbill").getLong("id")).collect(Collectors.toSet());
			// Loads the drafts of this bill's entries so their equaltradebillid and supperbillid
			// can be compared with the source trade bill.
			DynamicObject[] drafts = TmcDataServiceHelper.load(draftIdSet.toArray(), EntityMetadataCache.getDataEntityType("cdm_draftbillf7"));
			for (DynamicObject draft : drafts) {
				Long equalTradeBillId = draft.getLong("equaltradebillid");
				Long supperBillId = draft.getLong("supperbillid");
				DynamicObject draftTradeBill = draftTradeBillsMap.get(sourceBillId);
				if (EmptyUtil.isNoEmpty(sourceBillId) && sourceBillId > 0 && EmptyUtil.isNoEmpty(draftTradeBill)) {
					Set<Long> supperDraftIdSet = draftTradeBill.getDynamicObjectCollection("entrys").stream().map(x -> x.getDynamicObject("draftbill").getLong("id")).collect(Collectors.toSet());
					// This toMap has no merge function, so a source bill with two entries for one
					// draft raises IllegalStateException.
					Map<Long, Long> draftIdAndBillLogIdMap = draftTradeBill.getDynamicObjectCollection("entrys").stream().collect(Collectors.toMap((o) -> o.getDynamicObject("draftbill").getLong("id"), (o) -> o.getLong("billlogid")));
					Long billLogId = draftIdAndBillLogIdMap.get(supperBillId);
					// Stays empty when no positive log id is found, and the release condition
					// below then fails.
					DynamicObject[] draftLogArr = new DynamicObject[0];
					if(EmptyUtil.isNoEmpty(billLogId) && billLogId > 0) {
						QFilter idQf = new QFilter("id","=",billLogId);
						QFilter newChildLogIdQf = new QFilter("newchildlogid","!=",0);
						// Returns the row only when its newchildlogid is not 0.
						draftLogArr = BusinessDataServiceHelper.load("cdm_draftbill_log","id,bizstatus,draftid,splitedsubbillid,newchildlogid" , new QFilter[] {idQf,newChildLogIdQf});
					}
					
					// Releases only when all of these hold: the draft points back to this source
					// bill, its supperbillid is among the source bill's drafts, a log with a child
					// log exists, and that log's bizstatus is not success. Example: source 50 with
					// entry for draft 7 (log 900, newchildlogid set, status "fail"), and a draft
					// whose equaltradebillid is 50 and supperbillid is 7, gives a release of draft
					// 7 on bill 50.
					if (sourceBillId.compareTo(equalTradeBillId) == 0 && supperDraftIdSet.contains(supperBillId) 
							&& EmptyUtil.isNoEmpty(draftLogArr) && !StringUtils.equals(draftLogArr[0].getString("bizstatus"),LogBizStatusEnum.SUCCESS.getValue())) {
						List<DraftLockInfo> releaseInfoList = this.getReleaseInfo(draftTradeBill, supperBillId);
						DraftLockServiceFactory.getService().lock(releaseInfoList, true);
					}
				}
			}
			// The refund-generated bill is then locked by itself, whether or not a release ran for
			// it.
			List<DraftLockInfo> lockAndReleaseInfoList = getLockAndReleaseInfo(new DynamicObject[]{refundGenTradeBill});
			if (EmptyUtil.isNoEmpty(lockAndReleaseInfoList)) {
				List<LockResult> lockResultList = DraftLockServiceFactory.getService().lock(lockAndReleaseInfoList, true);
				this.checkResultAndFillLog(new DynamicObject[] { refundGenTradeBill }, lockResultList,false);
			}
		}
	}


	/**
	 * Builds one COMPLETE request on the given trade bill under the ENDORSE trade, whatever the
	 * bill's own tradetype is. It holds a sub-entry only for the entry whose draft id equals
	 * draftBillId, with a log id of 0 and an amount of zero when missing. If no entry matches, the
	 * request is returned with an empty sub-list.
	 */
	private List<DraftLockInfo> getReleaseInfo(DynamicObject tradeBill, Long draftBillId) {
		String tradeBillType = tradeBill.getDataEntityType().getName();
		List<DraftLockInfo> releaseInfoList = new ArrayList<>(8);
		DraftLockInfo draftLockInfo = new DraftLockInfo();
		long tradeBillId = tradeBill.getLong("id");
		String billno = tradeBill.getString("billno");
		draftLockInfo.setBillTrade(LogBizTypeEnum.ENDORSE.getValue());
		draftLockInfo.setSourceBillType(tradeBillType);
		draftLockInfo.setSourceBillId(tradeBillId);
		draftLockInfo.setBizBillNo(billno);
		draftLockInfo.setOperateType(OperateTypeEnum.COMPLETE.getValue());
		DynamicObjectCollection entrys = tradeBill.getDynamicObjectCollection("entrys");
		List<Long> lockDraftIds = (List<Long>) entrys.stream().map(v -> v.getDynamicObject("draftbill").getLong("id")).collect(Collectors.toList());
		// Duplicate draft ids keep the first entry's amount, and the same applies to the log id
		// map below.
		HashMap<Long, BigDecimal> draftIdDealAmountMap = (HashMap<Long, BigDecimal>) entrys.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbill").getLong("id"), o -> o.getBigDecimal("billamt"), (o1,o2) -> o1, HashMap::new));
		HashMap<Long, Long> draftIdLogIdMap = (HashMap<Long, Long>) entrys.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbill").getLong("id"), o -> o.getLong("billlogid"), (o1,o2) -> o1, HashMap::new));
		List<DraftAmountLockSubInfo>  releaseSubInfoList = new ArrayList<>(8);
		for (Long lockDraftId : lockDraftIds) {
			if(draftBillId.compareTo(lockDraftId) == 0) {
				DraftAmountLockSubInfo draftAmountreleaseSubInfo = new DraftAmountLockSubInfo();
				draftAmountreleaseSubInfo.setBillId(lockDraftId);
				Long draftLogId = draftIdLogIdMap.get(lockDraftId) == null ? 0L : draftIdLogIdMap.get(lockDraftId);
				draftAmountreleaseSubInfo.setBillLogId(draftLogId);
				BigDecimal dealAmount = draftIdDealAmountMap.get(lockDraftId) == null ? BigDecimal.ZERO : draftIdDealAmountMap.get(lockDraftId);
				draftAmountreleaseSubInfo.setDealAmount(dealAmount);
				draftAmountreleaseSubInfo.setOperateType(OperateTypeEnum.COMPLETE.getValue());
				draftAmountreleaseSubInfo.setBillTrade(LogBizTypeEnum.ENDORSE.getValue());
				releaseSubInfoList.add(draftAmountreleaseSubInfo);
			}
		}
		draftLockInfo.setLockSubInfoList(releaseSubInfoList);
		releaseInfoList.add(draftLockInfo);
		return releaseInfoList;
	}



	

	/**
	 * Compares each in-memory bill with its stored copy. Stored drafts that are no longer on the
	 * bill become DELETE sub-entries with their stored amount and log id. Current drafts become
	 * PROCESS lock sub-entries unless they are unchanged. Example: stored {d1:100 log 11, d2:50
	 * log 12}, current {d2:50, d3:30}: d1 is released for 100 with log 11, d2 is skipped, and d3
	 * is locked for 30.
	 */
	private List<DraftLockInfo> getLockAndReleaseInfo(DynamicObject[] dataEntities) {
		List<DraftLockInfo> lockAndReleaseInfoList = new ArrayList<>(8);
		// Uses the first bill's type for all bills, so the array must be non-empty and hold one
		// entity type.
		DynamicObjectType dynamicObjectType = dataEntities[0].getDynamicObjectType();
		String sourceBillTypeStr = dynamicObjectType.getName();

		Set<Long> tradeBillIdSet = Arrays.stream(dataEntities).map(e -> e.getLong("id")).collect(Collectors.toSet());
		// Stored copies are reloaded by id. A bill with no stored copy gets no releases and locks
		// all its drafts.
		DynamicObject[] tradeBillDyArr = TmcDataServiceHelper.load(tradeBillIdSet.toArray(), dynamicObjectType);
		Map<Long, DynamicObject> tradeBillIdAndDyMap = new HashMap<>(8);
		if (EmptyUtil.isNoEmpty(tradeBillDyArr)) {
			// No merge function here: duplicate ids among the loaded bills raise
			// IllegalStateException.
			tradeBillIdAndDyMap = Arrays.stream(tradeBillDyArr).collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
		}

		for (DynamicObject data : dataEntities) {
			Long sourcebillId = data.getLong("sourcebillid");
			String source = data.getString("source");
			List<Long> casDraftIdList = new ArrayList<>(8);
			boolean isFromCas = false;
			// For bills sourced from CAS, the drafts already on the source cas_paybill are
			// collected so that they are not locked again below.
			if(SourceEnum.CAS.getValue().equals(source) && EmptyUtil.isNoEmpty(sourcebillId)){
				isFromCas = true;
				DynamicObject[] paybills = BusinessDataServiceHelper.load("cas_paybill", "id,draftbill",
						new QFilter[] {new QFilter("id", "=", sourcebillId)});
				if(EmptyUtil.isNoEmpty(paybills)){
					// Rows with no fbasedataid are dropped before their ids are read.
					casDraftIdList = paybills[0].getDynamicObjectCollection("draftbill")
							.stream()
							.filter(draftbill -> draftbill.getDynamicObject("fbasedataid") != null)
							.map(draftbill -> draftbill.getDynamicObject("fbasedataid").getLong("id"))
							.collect(Collectors.toList());
				}
			}
			
			DraftLockInfo draftLockInfo = new DraftLockInfo();
			long tradeBillId = data.getLong("id");
			String tradeType = data.getString("tradetype");
			String billNoStr = data.getString("billno");
			draftLockInfo.setBillTrade(tradeType);
			draftLockInfo.setSourceBillId(tradeBillId);
			draftLockInfo.setSourceBillType(sourceBillTypeStr);
			draftLockInfo.setBizBillNo(billNoStr);
			DynamicObjectCollection entrys = data.getDynamicObjectCollection("entrys");
			List<Long> lockDraftIds = (List<Long>) entrys.stream().map(v -> v.getDynamicObject("draftbill").getLong("id")).collect(Collectors.toList());
			HashMap<Long, BigDecimal> draftIdDealAmountMap = (HashMap<Long, BigDecimal>) entrys.stream()
					.collect(Collectors.toMap(v -> v.getDynamicObject("draftbill").getLong("id"),
							o -> o.getBigDecimal("billamt"), (o1, o2) -> o1, HashMap::new));
			HashMap<Long, Long> draftIdLogIdMap = (HashMap<Long, Long>) entrys.stream()
					.collect(Collectors.toMap(v -> v.getDynamicObject("draftbill").getLong("id"),
							o -> o.getLong("billlogid"), (o1, o2) -> o1, HashMap::new));
			
			HashMap<Long, BigDecimal> draftIdDealAmountMapDB = new HashMap<>(8);
			HashMap<Long, Long> draftIdLogIdMapDB = new HashMap<>(8);
			DynamicObject tradeBillDB = tradeBillIdAndDyMap.get(tradeBillId);
			if (EmptyUtil.isNoEmpty(tradeBillDB)) {
				DynamicObjectCollection entrysDB = tradeBillDB.getDynamicObjectCollection("entrys");
				List<Long> lockDraftIdsDB = (List<Long>) entrysDB.stream()
						.map(v -> v.getDynamicObject("draftbill").getLong("id")).collect(Collectors.toList());
				 draftIdDealAmountMapDB = (HashMap<Long, BigDecimal>) entrysDB.stream()
						.collect(Collectors.toMap(v -> v.getDynamicObject("draftbill").getLong("id"),
								o -> o.getBigDecimal("billamt"), (o1, o2) -> o1, HashMap::new));
				 draftIdLogIdMapDB = (HashMap<Long, Long>) entrysDB.stream()
						.collect(Collectors.toMap(v -> v.getDynamicObject("draftbill").getLong("id"),
								o -> o.getLong("billlogid"), (o1, o2) -> o1, HashMap::new));

				List<DraftAmountLockSubInfo> releaseSubInfoList = new ArrayList<>(8);
				for (Long lockDraftIdDB : lockDraftIdsDB) {
					// A stored draft that is missing from the current entries is released with the
					// stored amount and log id.
					if (!lockDraftIds.contains(lockDraftIdDB)) {
						DraftAmountLockSubInfo draftAmountreleaseSubInfo = new DraftAmountLockSubInfo();
						draftAmountreleaseSubInfo.setBillId(lockDraftIdDB);
						Long draftLogId = draftIdLogIdMapDB.get(lockDraftIdDB) == null ? 0L : draftIdLogIdMapDB.get(lockDraftIdDB);
						draftAmountreleaseSubInfo.setBillLogId(draftLogId);
						BigDecimal dealAmount = draftIdDealAmountMapDB.get(lockDraftIdDB) == null ? BigDecimal.ZERO : draftIdDealAmountMapDB.get(lockDraftIdDB);
						draftAmountreleaseSubInfo.setDealAmount(dealAmount);
						draftAmountreleaseSubInfo.setOperateType(OperateTypeEnum.DELETE.getValue());
						draftAmountreleaseSubInfo.setBillTrade(tradeType);
						releaseSubInfoList.add(draftAmountreleaseSubInfo);
					}
				}
				// Release sub-entries are added before lock sub-entries, so each request lists its
				// releases first.
				draftLockInfo.getLockSubInfoList().addAll(releaseSubInfoList);
			}

			List<DraftAmountLockSubInfo> lockSubInfoList = new ArrayList<>(8);
			for (Long lockDraftId : lockDraftIds) {
				if(isFromCas && casDraftIdList.contains(lockDraftId)) {
					continue;
				}
				DraftAmountLockSubInfo draftAmountLockSubInfo = new DraftAmountLockSubInfo();
				draftAmountLockSubInfo.setBillId(lockDraftId);
				Long billLogId = draftIdLogIdMap.get(lockDraftId) == null ? 0L : draftIdLogIdMap.get(lockDraftId);
				draftAmountLockSubInfo.setBillLogId(billLogId);
				BigDecimal dealAmount = draftIdDealAmountMap.get(lockDraftId) == null ? BigDecimal.ZERO : draftIdDealAmountMap.get(lockDraftId);
				draftAmountLockSubInfo.setDealAmount(dealAmount);
				
				BigDecimal transAmountDb = draftIdDealAmountMapDB.get(lockDraftId);
				// A draft counts as unchanged only if the stored copy has the same amount, by
				// compareTo so that a different scale still matches, and holds a log id.
				boolean isTransAmountEquals = EmptyUtil.isNoEmpty(transAmountDb) && dealAmount.compareTo(transAmountDb) == 0;
				
				Long billLogIdDb = draftIdLogIdMapDB.get(lockDraftId);
				boolean hasBillLogId = EmptyUtil.isNoEmpty(billLogIdDb);
				// 重算未发生变化不需要锁定
				if(isTransAmountEquals && hasBillLogId) {
					continue;
				}
				draftAmountLockSubInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());
				draftAmountLockSubInfo.setBillTrade(tradeType);
				lockSubInfoList.add(draftAmountLockSubInfo);
			}
			draftLockInfo.getLockSubInfoList().addAll(lockSubInfoList);
			// Bills with nothing to release or lock are left out, so the caller may receive an
			// empty list.
			if (!CollectionUtils.isEmpty(draftLockInfo.getLockSubInfoList())) {
				lockAndReleaseInfoList.add(draftLockInfo);
			}
		}
		return lockAndReleaseInfoList;
	}


	// 根据被背书人的值 , 赋值  背书银行、背书银行行号...
	private void setBeendorsorBankAndNo(DynamicObject data) {
		String payeeTypeText = data.getString("payeetypetext");
		String tradeType = data.getString("tradetype");
		DynamicObject obj = data.getDynamicObject("beendorsor");
		String bankAcct = data.getString("bankacct");
		// Only endorse bills that have both a beendorsor and a bank account are handled. Supplier
		// or customer payees must resolve to an internal org, while a bos_org payee always
		// qualifies; any other payee type changes nothing.
		if (tradeType.equals(DraftTradeTypeEnum.ENDORSE.getValue()) && !EmptyUtil.isEmpty(obj) && !EmptyUtil.isEmpty(bankAcct)) {
			if (payeeTypeText.equals("bd_supplier") || payeeTypeText.equals("bd_customer")) {
				long beendorsorId = obj.getLong("id");
				// A cache hit skips the getInternalOrg lookup. A miss queries it and caches the id
				// only when an org is found.
				if(internalOrgSet.contains(beendorsorId)){
					fillTradeInfo(data);
				}else{
					DynamicObject internalOrg = BaseDataHelper.getInternalOrg(obj);
					if(internalOrg != null){
						internalOrgSet.add(beendorsorId);
						fillTradeInfo(data);
					}
				}
			} else if (payeeTypeText.equals("bos_org")) {
				fillTradeInfo(data);
			}
		}
	}

	/**
	 * Looks up the bill's bank account in bankAccAndDyMap and does nothing if it is absent.
	 * Otherwise it sets bank from billbank's bebank and sets bankcode from billbankname.
	 */
	private void fillTradeInfo(DynamicObject data) {
		Map<String, String> variablesMap = this.getOperationVariable();
		boolean isImport = EmptyUtil.isNoEmpty(variablesMap) && variablesMap.containsKey("importtag_of_datasource");
		String bankAcct = data.getString("bankacct");
		if(EmptyUtil.isNoEmpty(bankAccAndDyMap) && EmptyUtil.isNoEmpty(bankAccAndDyMap.get(bankAcct))){
			DynamicObject amAccountDy = bankAccAndDyMap.get(bankAcct);
			if (!EmptyUtil.isEmpty(amAccountDy.getDynamicObject("billbank"))) {
				data.set("bank", amAccountDy.getDynamicObject("billbank").getDynamicObject("bebank"));
			}
			// Comes after bank is set, so an import that already has a bankcode keeps its code
			// while bank is still overwritten.
			if (EmptyUtil.isNoEmpty(data.getString("bankcode")) && isImport) {
				return;
			}
			data.set("bankcode", amAccountDy.getString("billbankname"));
			logger.info("TradeBillSaveService tradeType == endorse,accountmaintenances not empty,billbankname is :"+amAccountDy.getString("billbankname"));
		}
	}

	// 根据质押人的类型和值 , 赋值  质押开户行、质押开户行行号...
	private void setPledgeeBankAndNo(DynamicObject data) {
		Object pledgeeType = data.getString("pledgeetype");
		String tradeType = data.getString("tradetype");
		DynamicObject pledgeeBase = data.getDynamicObject("pledgeebase");
		// Only pledge bills with a pledgeebase are handled, and only the bos_org pledgee type
		// fills anything. The first bank account of the pledgee company and the first maintenance
		// row for it are used, in whatever order the queries return them.
		if (tradeType.equals(DraftTradeTypeEnum.PLEDGE.getValue()) && !EmptyUtil.isEmpty(pledgeeBase)) {
			Map<String, String> variablesMap = this.getOperationVariable();
			boolean isImport = EmptyUtil.isNoEmpty(variablesMap) && variablesMap.containsKey("importtag_of_datasource");

			if (pledgeeType.equals("bos_org")) {
				DynamicObject[] bankAccts = TmcDataServiceHelper.load("bd_accountbanks", "bankaccountnumber,bank",
						new QFilter[] {new QFilter("company", "in", pledgeeBase.getPkValue())});
				if (!EmptyUtil.isEmpty(bankAccts)) {
					QFilter accountNumberFilter = new QFilter("account.bankaccountnumber", "=", bankAccts[0].getString("bankaccountnumber"));
					DynamicObject[] accountmaintenances = TmcDataServiceHelper.load("am_accountmaintenance", "id,bank,billbank,billbankname", new QFilter[] {accountNumberFilter});
					if (!EmptyUtil.isEmpty(accountmaintenances)) {
						if (!EmptyUtil.isEmpty(accountmaintenances[0].getDynamicObject("billbank"))) {
							DynamicObject bebankDy = accountmaintenances[0].getDynamicObject("billbank").getDynamicObject("bebank");
							// pledgeeopenbank is always overwritten, even when bebank is empty.
							data.set("pledgeeopenbank", bebankDy);
							// An import that already carries pledgeeopenbanknumber keeps it.
							// Otherwise the number is taken from the bebank's union_number.
							boolean isImportAndHasValue = isImport && EmptyUtil.isNoEmpty(data.getString("pledgeeopenbanknumber"));
							if (EmptyUtil.isNoEmpty(bebankDy) && !isImportAndHasValue) {
								DynamicObject[] bd_bebankArr = TmcDataServiceHelper.load("bd_bebank","id,number,union_number",new QFilter[]{new QFilter("id","=",bebankDy.getLong("id"))});
								if(EmptyUtil.isNoEmpty(bd_bebankArr)){
									String union_number = bd_bebankArr[0].getString("union_number");
									data.set("pledgeeopenbanknumber", union_number);
								}
							}
						}
						logger.info("TradeBillSaveService tradeType == pledge,accountmaintenances not empty,bebank is ："+accountmaintenances[0].getDynamicObject("billbank")+",billbankname is :"+accountmaintenances[0].getString("billbankname"));
					}
				}
			}
		}
	}
	

	@Override
	public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
		super.beforeCommit(dataEntities);
		Map<String, String> variables = this.getOperationVariable();
		// Runs only when the "fromdraftschedule" variable is exactly "Y". Each draft on the bills
		// gets a status derived from its trade bill's tradetype, and all drafts are saved in one
		// batch.
		if ("Y".equals(variables.get("fromdraftschedule"))) {
			Map<Object, DynamicObject> draftId2TradeBillMap = TradeBillHelper.getDraftId2TradeBillMap(dataEntities);
			DynamicObject[] draftArr = TradeBillHelper.getDraftArrByTradeBillArr(dataEntities);
			for (DynamicObject draft : draftArr) {
				DynamicObject tradeBill = draftId2TradeBillMap.get(draft.getPkValue());
				String tradeType = tradeBill.getString("tradetype");
				String draftStatus = DraftBillStatusEnum.getValue(tradeType);
				draft.set("draftbillstatus", draftStatus);
				String beendorsor = tradeBill.getString("beendorsortext");
				// beendorsor and recbody are copied only when the trade bill holds text, while use
				// is always overwritten with the bill's description, even if that is empty.
				if (!EmptyUtil.isEmpty(beendorsor)) {
					draft.set("beendorsor", beendorsor);
				}
				String recBodyName = tradeBill.getString("recbodyname");
				if (EmptyUtil.isNotBlank(recBodyName)) {
					draft.set("recbody", recBodyName);
				}
				draft.set("use", tradeBill.get("description"));
			}
			TmcDataServiceHelper.save(draftArr);
		}
	}

	@Override
	public void afterProcess(DynamicObject[] dataEntities) throws KDException {
		super.afterProcess(dataEntities);

		// Caches the parameter per company, so bills of one company read it once per call.
		Map<Long,Boolean> writebackCompanIdMap = new HashMap<>(16);
		for (DynamicObject data : dataEntities) {
			String src = data.getString("source");
			// 分摊生成的背书单，不需要触发付款单
			boolean isFromAlloc = "cdm-draftallocate".equalsIgnoreCase(src);
			if (!isFromAlloc) {
				Set<Long> draftBillSet = data.getDynamicObjectCollection("entrys").stream()
						.map(e -> e.getDynamicObject("draftbill").getLong("id")).collect(Collectors.toSet());

				// Collects this bill's draft ids for the pay-bill entry update below.
				long companyId = data.getLong("company.id");
				boolean isSucWriteBack = false;
				if (EmptyUtil.isNoEmpty(writebackCompanIdMap.get(companyId))){
					isSucWriteBack = writebackCompanIdMap.get(companyId);
				}else {
					String appId = AppMetadataCache.getAppInfo("cdm").getId();
					isSucWriteBack = (Boolean) SystemParamServiceHelper.getAppParameter(appId, "08", companyId, "issucwriteback");
					writebackCompanIdMap.put(companyId,isSucWriteBack);
				}
				// The pay bill to act on is sourcebillid when source is "cas", otherwise the id
				// returned by checkReleatedByPayBillSelectEndorseBill. Example: source "cas" with
				// sourcebillid "88" uses 88 even if a related pay bill is found.
				String sourcePayBillId = DraftHelper.checkReleatedByPayBillSelectEndorseBill(data);
				boolean isNeedCallPay =  !EmptyUtil.isEmpty(data.getString("sourcebillid")) && "cas".equals(src);
				if(isNeedCallPay || EmptyUtil.isNoEmpty(sourcePayBillId)) {
					String sourcebillid = data.getString("sourcebillid");
					if(!isNeedCallPay && EmptyUtil.isNoEmpty(sourcePayBillId)) sourcebillid = sourcePayBillId;
					logger.info("sourcebillid is:"+ sourcebillid +",sourcePayBillId :"+sourcePayBillId);
					// With the parameter off the pay operation is run on the pay bill; with it on,
					// only the pay status is set to drafting.
					if (!isSucWriteBack) {
						this.genPurPay(sourcebillid, data.getString("id"), data.getDate("bizdate"));
					} else {
						CasWriteBackHelper.writePayStatus(sourcebillid, PayBillStatusEnum.DRAFTING.getValue());
					}

					// The id must be a numeric string, or Long.parseLong throws
					// NumberFormatException.
					long sourCasBillId = Long.parseLong(sourcebillid);
					Set<DynamicObject> payBillDatas = DraftHelper.getPayBillDatas(draftBillSet, sourCasBillId, true, false);
					Set<DynamicObject> needUpdatePayBillDySet = DraftHelper.updateDratBillCasEntry(payBillDatas, "cas_paybill", "add", sourCasBillId);
					// The pay bills are saved only when updateDratBillCasEntry reports changed
					// rows.
					if (EmptyUtil.isNoEmpty(needUpdatePayBillDySet)) {
						SaveServiceHelper.save(needUpdatePayBillDySet.toArray(new DynamicObject[0]));
					}
				}
			}
		}
	}

	/**
	 * Loads the given cas_paybill inside a new transaction and, if its status is not PAYED, runs
	 * the "pay" operation on it. afterProcess passes the trade bill's id as draftbillno; that
	 * value goes into both the "draftbillno" and "endorse" variables, with "fromdraw" set to "y"
	 * and the business date formatted as yyyy-MM-dd.
	 */
	public void genPurPay(String sourceBillId, String draftbillno, Date bizOverDate) {
		logger.info("genPurPay is sourceBillId:" + sourceBillId +",draftbillno:"+ draftbillno + ",bizOverDate:"+ bizOverDate);
		try (TXHandle tx = TX.requiresNew()){
			DynamicObject[] payBills = TmcDataServiceHelper.load("cas_paybill", "id,billstatus,billno,bizdate,draftbill,draftbill.fbasedataid",
					new QFilter[]{new QFilter("id", "=", Long.valueOf(sourceBillId))});
			// If the id matches no pay bill, nothing is run.
			if (payBills.length > 0) {
				List<Long> ids = new ArrayList<>(payBills.length);
				for (DynamicObject payBill : payBills) {
					if (!BillStatusEnum.PAYED.getValue().equals(payBill.getString("billstatus"))) {
						ids.add(payBill.getLong("id"));
					}
				}
				if (ids.size() > 0) {
					logger.info("genPurPay is start to call pay:");
					OperateOption create = OperateOption.create();
					create.setVariableValue("draftbillno", draftbillno);
					create.setVariableValue("endorse", draftbillno);
					create.setVariableValue("fromdraw", "y");
					create.setVariableValue("bizFinishDate", DateUtils.formatString(bizOverDate, "yyyy-MM-dd"));
					TmcOperateServiceHelper.execOperate("pay", "cas_paybill", ids.toArray(), create);
				}
			}
		}
	}

}
