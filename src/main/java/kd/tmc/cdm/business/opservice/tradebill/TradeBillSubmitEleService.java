/*
 * Submits trade bills to the electronic draft channel and undoes that submission when the channel
 * rejects it. process marks each bill, its entries and their linked draft bills as being handled,
 * decides per entry whether the draft must be split, re-arms linked electronic drafts, and saves
 * everything in batches. afterProcess then sends each bill through ElcManagerImpl. It rolls back a
 * bill whose entries all failed, records commit failures on entries, and finally resets the drafts
 * behind every failed electronic bill. onReturnOperation releases the mutex locks whose ids the
 * constructor received, and it must run last so those locks outlive the whole operation.
 */
package kd.tmc.cdm.business.opservice.tradebill;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.business.ebservice.draftbill.impl.ElcManagerImpl;
import kd.tmc.cdm.business.service.LockDraftHelper;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.helper.TradeBillChangeHelper;
import kd.tmc.cdm.common.helper.TradeBillHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.data.NoteResult;

/**
 * @Description:处理单-提交电票
 */
public class TradeBillSubmitEleService extends AbstractTmcBizOppService {

	private static Log logger = LogFactory.getLog(TradeBillSubmitEleService.class);
	/**
	 * Holds the draft ids locked by the caller; the constructor replaces this initial list, and
	 * onReturnOperation releases and clears it.
	 */
	private List<String> successLockDraftIdList= new ArrayList<>(8);
	/**
	 * Passed to MutexServiceHelper.batchRelease as the lock's operation key together with the
	 * cdm_draftbillf7 entity.
	 */
	public final static String BILLTYPE = "draw";

	/**
	 * Lists the fields loaded onto the trade bills before process runs; any field this class reads
	 * or sets on a bill or entry has to appear here, while repeated names add nothing.
	 */
	@Override
	public List<String> getSelector() {
		List<String> selector = super.getSelector();
		selector.add("draftbilltranstatus");
		selector.add("electag");
		selector.add("entrys");
		selector.add("billno");
		selector.add("tradetype");
		selector.add("electag");
		selector.add("draftbilltranstatus");
		selector.add("beendorsortext");
		selector.add("beendorsor");
		selector.add("transtatus");
		selector.add("bizdate");
		selector.add("beendorsortext");
		selector.add("beendorsor");
		selector.add("bankacct");
		selector.add("bankcode");
		selector.add("bank");
		selector.add("rate");
		selector.add("discount_days");
		selector.add("interestday");
		selector.add("pledgeetype");
		selector.add("pledgeeaccounttext");
		selector.add("pledgeeaccount");
		selector.add("pledgeeopenbank");
		selector.add("pledgeeopenbanknumber");
		selector.add("pledgeenddate");
		selector.add("pledgeetypebase");
		selector.add("pledgeetype");
		selector.add("pledgeetext");
		selector.add("pledgeebase");
		selector.add("description");
		selector.add("busicontractno");
		selector.add("remarks");
		selector.add("ispaybyagree");
		selector.add("agreerate");
		selector.add("isonlinecalc");
		selector.add("billamt");
		selector.add("currency");
		selector.add("draftbill");
		selector.add("isneedsplit");
		selector.add("isrepaygen");
		selector.add("billlogid");
		selector.add("discountentry");
		selector.add("recbody");
		selector.add("bankaccount");
		selector.add("recbodyname");

		selector.add("dis_selectbillid");
		selector.add("discountentry.dis_interest");
		selector.add("discountentry.dis_owninterest_bank");
		selector.add("discountentry.dis_discamt");
		selector.add("discountentry.invctype");
		selector.add("discountentry.invcno");
		selector.add("discountentry.invccode");
		selector.add("discountentry.invcchkno");
		selector.add("discountentry.invcamt");
		selector.add("discountentry.invcdate");
		selector.add("discountentry.dis_roughlyinterest");
		selector.add("discount_interest");
		selector.add("owndiscountinterest");

		selector.add("entrys.transtatus");
		selector.add("settleway");
		selector.add("cleartype");
		selector.add("discamt");
		selector.add("payeetypetext");
		selector.add("oppaccname");
		selector.add("roughly_interest");
		selector.add("e_bankmsg");

		return selector;
	}

	/**
	 * The list is stored as given, not copied, so the clear() in onReturnOperation also empties
	 * the caller's list.
	 */
	public TradeBillSubmitEleService(List<String> lockDraftIdList) {
		this.successLockDraftIdList = lockDraftIdList;
	}

	@Override
	public void process(DynamicObject[] dataEntities) throws KDException {
		Map<String, String> operationVariable = this.getOperationVariable();
		boolean skipLogDeal = false;
		// Only the presence of both keys matters, not their values; when both autoallocation and
		// isindrect are set, the reCallAddLog step is skipped for every bill.
		if(EmptyUtil.isNoEmpty(operationVariable)){
			boolean autoallocation = operationVariable.containsKey("autoallocation") ? true : false;
			boolean isindrect = operationVariable.containsKey("isindrect") ? true : false;
			if(autoallocation && isindrect){
				skipLogDeal = true;
			}
		}
		logger.info("TradeBillSubmitEleService.process dataEntities billNos that:"+ Arrays.toString(Arrays.stream(dataEntities).map(o->o.getString("billno")).toArray()));
		final Map<Long, DynamicObject> idAndDraftMap = new HashMap<>(16);
		// The code below looks up draft bills in idAndDraftMap by an entry's draftbill id, and
		// electronic drafts in the returned map by a draft's sourcebillid.
		final Map<Long, DynamicObject> sourceIdByeleDraft = TradeBillHelper.getSourceIdByeleDraft(dataEntities,idAndDraftMap);
		final List<DynamicObject> needSaveEleDyList = new ArrayList<>(16);
		final List<DynamicObject> needSaveRecDyList = new ArrayList<>(16);
		for (DynamicObject data : dataEntities) {
			if(!skipLogDeal){
				LockDraftHelper.reCallAddLog(data);
			}
			final DynamicObjectCollection entrys = data.getDynamicObjectCollection("entrys");
			//将分录对应的票据放到列表中
			List<DynamicObject> receivableBillArr = new ArrayList<>(16);
			for (DynamicObject entry : entrys) {
				long draftId = entry.getDynamicObject("draftbill").getLong("id");
				DynamicObject draftDy = idAndDraftMap.get(draftId);
				receivableBillArr.add(draftDy);
			}
			// Keyed by draft bill primary key; if two entries point at the same draft, the first
			// entry wins.
			final Map<Object, DynamicObject> billIdToBillDyMap = data.getDynamicObjectCollection("entrys").stream().collect(Collectors.toMap(e ->e.getDynamicObject("draftbill").getPkValue(), dy -> dy, (m1, m2) -> m1));
			//处理票据的状态和是否拆分字段
			for (DynamicObject receivableBill : receivableBillArr) {
				final DynamicObject entry = billIdToBillDyMap.get(receivableBill.getPkValue());
				// Entries rejected by notSubmitEleBill are left untouched: their draft is neither
				// marked as handling nor saved.
				if(EmptyUtil.isNoEmpty(entry) && TradeBillChangeHelper.notSubmitEleBill(entry)){
					continue;
				}
				receivableBill.set("draftbilltranstatus", DraftTranStatusEnum.HANDLEING.getValue());
				receivableBill.set("electag", "1");
				entry.set("transtatus", DraftTranStatusEnum.HANDLEING.getValue());
				// 已用金额，用于计算是否存在剩余金额
				final BigDecimal usedAmount = receivableBill.getBigDecimal("usedamount");
				final BigDecimal originalsubbillamount = receivableBill.getBigDecimal("originalsubbillamount");
				final BigDecimal billamt = entry.getBigDecimal("billamt");
				// compareTo ignores scale, so 1000.00 equals 1000; e.g. original 1000, used 300,
				// entry amount 700 gives 1000 and no split, while entry amount 500 gives 800 and
				// isneedsplit becomes true.
				boolean isRemainBill = originalsubbillamount.compareTo(billamt.add(usedAmount)) == 0;
				if (isRemainBill) {
					entry.set("isneedsplit", false);
				} else {
					entry.set("isneedsplit", true);
				}
				needSaveRecDyList.add(receivableBill);
			}
			logger.info("TradeBillSubmitEleService.process receivableBillArr length:"+receivableBillArr.size());
			//处理电票
			final List<Long> electBillIds = receivableBillArr.stream().filter(e->! ObjectUtils.isEmpty(e.get("sourcebillid")) && e.getLong("sourcebillid")>0).map(e -> e.getLong("sourcebillid")).collect(Collectors.toList());
			if(electBillIds.size()>0){
				for (Long electBillId : electBillIds) {
					DynamicObject eleDy = sourceIdByeleDraft.get(electBillId);
					if(EmptyUtil.isNoEmpty(eleDy)){
						// Clears the electronic draft's backflag so it takes part in this
						// submission.
						eleDy.set("backflag", "0");
						needSaveEleDyList.add(eleDy);
					}
				}
				logger.info("TradeBillSubmitEleService.process clean empty electBillIds:"+ SerializationUtils.toJsonString(electBillIds));
			}
			data.set("draftbilltranstatus", DraftTranStatusEnum.HANDLEING.getValue());
			data.set("electag", "1");
		}
		// Saves are batched after the loop: electronic drafts first, then draft bills, then the
		// trade bills themselves.
		if(EmptyUtil.isNoEmpty(needSaveEleDyList)){
			SaveServiceHelper.save(needSaveEleDyList.toArray(new DynamicObject[0]));
		}
		if(EmptyUtil.isNoEmpty(needSaveRecDyList)){
			SaveServiceHelper.save(needSaveRecDyList.toArray(new DynamicObject[0]));
		}
		SaveServiceHelper.save(dataEntities);
	}

	@Override
	public void afterProcess(DynamicObject[] dataEntities) throws KDException {
		logger.info("提交电票afterProcess执行。");
		super.afterProcess(dataEntities);
		// Collects every non-successful result across all bills, so the drafts behind them can be
		// reset in one pass after the loop.
		List<NoteResult> rollbackNotes = new ArrayList<>(4);
		for (DynamicObject data : dataEntities) {
			DynamicObjectCollection dynamicObjects = data.getDynamicObjectCollection("entrys");
			try {
				ElcManagerImpl elcManager = new ElcManagerImpl();
				// An exception here is caught below, and the thrown KDException then stops the
				// loop, so bills after this one are not sent and the post-loop draft reset does
				// not run.
				List<NoteResult> noteResults = elcManager.draftTradeBillToEleRecBill(data);
				// 未成功的结果
				List<NoteResult> rollbackList = noteResults.stream().filter(o -> !o.getStatusCode().name().equals("SUCCESS")).collect(Collectors.toList());
				// 提交失败数据
				List<NoteResult> commitFailList = rollbackList.stream().filter(result -> "commitEBFail".equals(result.getOp())).collect(Collectors.toList());
				// Treated as a full failure only when the count of non-successful results equals
				// the entry count, e.g. 3 entries with 3 failed results; with 2 failures the head
				// keeps its handling status.
				if (dynamicObjects.size() == rollbackList.size()) {
					//全部失败，则回滚
					logger.info("is start to rollbackHead");
					// The head gets status "failing" only when every entry failed at the commit
					// step; otherwise its status is simply cleared.
					rollbackHead(data, commitFailList.size() == dynamicObjects.size());
					// 移除该单据的成功主键，防止进入交易后处理
					List<Object> successPkIds = new ArrayList<>(this.operationResult.getSuccessPkIds());
					successPkIds.remove(data.getPkValue());
					this.operationResult.setSuccessPkIds(successPkIds);
					// Marks the whole operation failed and appends to its error list one
					// "billId:errMsg" line per failed result.
					operationResult.setSuccess(false);
					//如果全部失败
					List<OperateErrorInfo> operateErrorInfoList = new ArrayList<>(rollbackList.size());
					for (NoteResult noteResult : rollbackList) {
						OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
						operateErrorInfo.setLevel(ErrorLevel.Error);
						operateErrorInfo.setMessage(noteResult.getBillId() + ":" + noteResult.getErrMsg());
						operateErrorInfoList.add(operateErrorInfo);
					}
					operateErrorInfoList.forEach(this.operationResult::addErrorInfo);
				}
				// Commit failures are recorded on their entries even when other entries of the
				// same bill succeeded.
				if (!commitFailList.isEmpty()) {
					dealCommitFail(commitFailList, data);
				}
				rollbackNotes.addAll(rollbackList);
			} catch (Exception e) {
				// On an exception the head is cleared without the failing status, and the drafts
				// of all its entries are reset by primary key before the error is rethrown.
				rollbackHead(data, false);
				Object[] pkValues = dynamicObjects.stream().map(o -> o.getDynamicObject("draftbill").getPkValue()).toArray();
				rollbackEntity(pkValues);
				logger.error("TradeBillSubmitEleService.afterProcess exception ", e);
				throw new KDException(e, new ErrorCode("TradeBillSubmitEleServiceException", ResManager.loadKDString("业务处理单【提交电票】时，数据处理异常。", "TradeBillSubmitEleService_2", "tmc-cdm-business", new Object[0])), new Object[0]);
			}
		}
		// Electronic bills of the failed results are loaded so that their sourceid leads back to
		// the draft bill to reset.
		QFilter qFilter = new QFilter("id", "in", rollbackNotes.stream().map(NoteResult::getBillId).collect(Collectors.toList()));
		DynamicObject[] electBills = TmcDataServiceHelper.load("cdm_electronicbill", "id,sourceid", new QFilter[]{qFilter});
		List<Long> draftBillIds = Arrays.stream(electBills).filter(o -> !ObjectUtils.isEmpty(o.getLong("sourceid"))).map(o -> o.getLong("sourceid")).collect(Collectors.toList());
		if (!draftBillIds.isEmpty()) {
			List<NoteResult> commitFailList = rollbackNotes.stream().filter(result -> "commitEBFail".equals(result.getOp())).collect(Collectors.toList());
			// Maps each draft id to the id of the first electronic bill whose sourceid matches it,
			// or 0 if none does.
			Map<Long, Long> draft2eleBillIds = draftBillIds.stream().collect(Collectors.toMap(draftId -> draftId, draftId -> Arrays.stream(electBills).filter(ele -> ele.getLong("sourceid") == draftId).map(ele -> ele.getLong("id")).findFirst().orElse(0L)));
			rollbackEntity(draft2eleBillIds, commitFailList);
		}
		logger.info("提交电票afterProcess执行完成。");
	}

	/**
	 * Clears the head's trade status, electag and every entry's transtatus, then restores
	 * "failing" on the head only for a commit failure, and saves the head right away.
	 */
	private static void rollbackHead(DynamicObject data, Boolean isCommitFail) {
		if (ObjectUtils.isEmpty(data)) {
			return;
		}
		data.set("draftbilltranstatus", "");
		data.set("electag", "0");
		DynamicObjectCollection entryList = data.getDynamicObjectCollection("entrys");
		for (DynamicObject entry : entryList) {
			entry.set("transtatus", "");
		}
		if (isCommitFail) {
			data.set("draftbilltranstatus", "failing");
		}
		SaveServiceHelper.save(new DynamicObject[]{data});
	}


	/**
	 * Resets the given drafts' status, ebstatus and electag in one load and save; an empty array
	 * does nothing.
	 */
	private static void rollbackEntity(Object[] recPkValues) {
		if (ArrayUtils.isEmpty(recPkValues)) {
			return;
		}
		DynamicObject[] draftArr = TmcDataServiceHelper.load("cdm_draftbillf7", "id,draftbilltranstatus,ebstatus,electag", new QFilter[]{new QFilter("id", "in", recPkValues)});
		for (DynamicObject dynamicObject : draftArr) {
			dynamicObject.set("draftbilltranstatus", "");
			dynamicObject.set("ebstatus", "");
			dynamicObject.set("electag","0");
		}
		SaveServiceHelper.save(draftArr);
	}

	/**
	 * A draft whose mapped electronic bill id appears in a commitEBFail result is set to "failing"
	 * and BANK_FAIL, e.g. draft 10 mapped to electronic bill 55 with a failed result for 55; every
	 * other draft has both fields cleared, and all get electag "0".
	 */
	private static void rollbackEntity(Map<Long, Long> draft2eleBillIds, List<NoteResult> commitFailList) {
		if (EmptyUtil.isEmpty(draft2eleBillIds)) {
			return;
		}
		DynamicObject[] draftArr = TmcDataServiceHelper.load("cdm_draftbillf7", "id,draftbilltranstatus,ebstatus,electag", new QFilter[]{new QFilter("id", "in", draft2eleBillIds.keySet())});
		for (DynamicObject draft : draftArr) {
			draft.set("electag", "0");
			if (EmptyUtil.isNoEmpty(commitFailList) && commitFailList.stream().anyMatch(result -> Objects.equals(result.getBillId(), draft2eleBillIds.get(draft.getLong("id"))))) {
				draft.set("draftbilltranstatus", "failing");
				draft.set("ebstatus", "BANK_FAIL");
			} else {
				draft.set("draftbilltranstatus", "");
				draft.set("ebstatus", "");
			}
		}
		SaveServiceHelper.save(draftArr);
	}

	@Override
	public void onReturnOperation(IOperationResult e) throws KDException {
		super.onReturnOperation(e);
		logger.info("TradeBillSubmitEleService onReturnOperation start");
		if (EmptyUtil.isEmpty(successLockDraftIdList)) {
			logger.info("TradeBillSubmitEleService successLockDraftIdList is null");
			return;
		}
		try {
			//批量释放当前加锁成功的互斥锁
			logger.info("release lock：" + JSON.toJSONString(successLockDraftIdList));
			Map<String, Boolean> releaseResultMap = MutexServiceHelper.batchRelease(successLockDraftIdList, "cdm_draftbillf7", BILLTYPE);
			logger.info("releaseResultMap is:{}", SerializationUtils.toJsonString(releaseResultMap));
		} catch (Exception e1) {
			logger.error("release lock error is:", e1);
			throw new KDBizException(ResManager.loadKDString("释放互斥锁失败", "ReceivErrorCode_31", "tmc-cdm-business", new Object[0]));
		} finally {
			this.successLockDraftIdList.clear();
		}
	}

	/**
	 * Uses the failed electronic bill ids to find their source draft ids, then marks each entry
	 * whose draft matches as "failing" with the result's error message, and saves the head;
	 * sourceidSet is only logged.
	 */
	private void dealCommitFail(List<NoteResult> commitFailList, DynamicObject data) {
		if (EmptyUtil.isNoEmpty(data)) {
			logger.info("is start to dealCommitFail");
			List<Long> eleDraftIDList = commitFailList.stream().map(NoteResult::getBillId).collect(Collectors.toList());
			DynamicObjectCollection eleBills = QueryServiceHelper.query("cdm_electronicbill", "id,sourceid", new QFilter[]{new QFilter("id", "in", eleDraftIDList)});
			if (EmptyUtil.isNoEmpty(eleBills)) {
				Set<Long> sourceidSet = eleBills.stream().map(e -> e.getLong("sourceid")).collect(Collectors.toSet());
				logger.info("dealCommitFail sourceidSet is{}", sourceidSet);
			}
			DynamicObjectCollection entryList = data.getDynamicObjectCollection("entrys");
			for (DynamicObject entry : entryList) {
				DynamicObject draftBill = entry.getDynamicObject("draftbill");
				if (EmptyUtil.isNoEmpty(draftBill) && EmptyUtil.isNoEmpty(eleBills) && eleBills.stream().anyMatch(bill -> bill.getLong("sourceid") == draftBill.getLong("id"))) {
					// For a matched entry, the first electronic bill with that source and the
					// first commit result for that bill are used.
					DynamicObject eleBill = eleBills.stream().filter(bill -> bill.getLong("sourceid") == draftBill.getLong("id")).findFirst().orElse(null);
					NoteResult noteResult = commitFailList.stream().filter(result -> eleBill != null && result.getBillId() == eleBill.getLong("id")).findFirst().orElse(null);
					if (noteResult != null) {
						entry.set("transtatus", "failing");
						entry.set("e_bankmsg", noteResult.getErrMsg());
					}
				}
			}
			SaveServiceHelper.save(new DynamicObject[]{data});
		}
	}
}
