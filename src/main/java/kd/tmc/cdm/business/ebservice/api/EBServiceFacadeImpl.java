/*
 * Sends draft-bill actions to the bank-enterprise service layer and gathers NoteResult entries
 * from each call. Each public method locks the records it works on, loads them, builds an
 * IEBService through EBServiceFactory and runs it with the executor from EBServiceExecutorFactory.
 * Electronic bill ids are locked and freed through batchLockRequest and batchReleaseRequest, and
 * bank accounts through batchBankAccountLock and batchBankAccountRelease. Release always happens
 * in a finally block, so a failed call leaves nothing locked. Records that cannot be locked are
 * not processed but come back as ERROR results with a mutex message. The grouping helpers split
 * bills so that each service call only gets bills sharing account, draft type and related fields.
 */
package kd.tmc.cdm.business.ebservice.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.business.ebservice.EBServiceExecutorFactory;
import kd.tmc.cdm.business.ebservice.EBServiceFactory;
import kd.tmc.cdm.business.service.MulThreadQueryHoldHelper;
import kd.tmc.cdm.business.service.allocation.EBDraftAllocarionService;
import kd.tmc.cdm.common.bean.EleBillDiscountCalDetail;
import kd.tmc.cdm.common.bean.EleDraftBillQueryInfo;
import kd.tmc.cdm.common.enums.ElcDraftBillOpEnum;
import kd.tmc.cdm.common.enums.EleDraftExistCatEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.helper.QueryRequestRecordHelper;
import kd.tmc.fbp.common.errorcode.TmcErrorCode;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.data.NoteResult;
import kd.tmc.fbp.service.ebservice.service.IEBService;
import kd.tmc.fbp.service.ebservice.service.IEBServiceExecutor;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 银企服务外观实现类
 *
 */
public class EBServiceFacadeImpl implements IEBServiceFacade {

	/**
	 * Mutex operation name for draft allocation; the lock and release in doDraftAllocationService
	 * must both use it on cdm_draftbillf7.
	 */
	private static final String OP_DODRAFTALLOCATIONSERVICE = "doDraftAllocationService";

	/**
	 * Shared mutex operation name for every electronic bill lock here, so sync, pay and op calls
	 * on the same bill exclude one another.
	 */
	private static final String ELE_DRAFT_BILL_OP_SYNC = "eleDraftBillOpSync";

	/**
	 * Mutex operation name for the bank account locks taken by the two account query methods.
	 */
	private static final String QUERY_ELE_DRAFT_BILL = "queryEleDraftBill";

	private static final Log logger = LogFactory.getLog(EBServiceFacadeImpl.class);

	private Set<String> replyOldInterfaceTypeSet = Stream.of("02", "03").collect(Collectors.toSet());

	/**
	 *  票据同步
	 *
	 * @param draftIdList  票据主键
	 * @return  回调结果
	 */
	@Override
	public List<NoteResult> draftBillSync(List<Long> draftIdList) {
		List<NoteResult> resultList = new ArrayList<>(8);
		try {
			// Each group is keyed by batchseqid, applicant account, trade type and draft type, and
			// is locked on its own, so one busy group does not block the others.
			Map<Object, List<DynamicObject>> groupMap = syncGroupingByFields(draftIdList);
			logger.info("EBServiceFacadeImpl.draftBillSync groupMap size = {}",groupMap.size());
			for (Map.Entry<Object,List<DynamicObject>> groupDynamicObject : groupMap.entrySet()){
				//同一组的batchseqid、交易类型、上收账号都是一样的,分组key也包含了这些
				String batchSeqId = groupDynamicObject.getValue().get(0).getString("batchseqid");
				String tradeType = groupDynamicObject.getValue().get(0).getString("tradetype");
				String applicantAccText = groupDynamicObject.getValue().get(0).getString("applicantacctext");
				String draftType = groupDynamicObject.getValue().get(0).getString("drafttype");
				//根据batchseqid查询所有的相关票据，一批单据同步需要一起去加锁
				QFilter eleRecFilter = new QFilter("batchseqid", "=",batchSeqId)
						.and(new QFilter("tradetype","=",tradeType)).and(new QFilter("applicantacctext","=",applicantAccText))
						.and(new QFilter("drafttype","=",draftType));
				// The lock set can be wider than draftIdList: every stored bill with the same four
				// field values is included, so a batch is never synced only in part.
				DynamicObjectCollection sameBatchSeqIdEleBills = QueryServiceHelper.query("cdm_electronicbill", "id", new QFilter[]{eleRecFilter});
				List<Long> sameBatchSeqIds = sameBatchSeqIdEleBills.stream().map(o->o.getLong("id")).collect(Collectors.toList());
				logger.info("EBServiceFacadeImpl.draftBillSync batchSeqId = {},sameBatchSeqIds = {},sameBatchSeqIdEleBills.size = {}",batchSeqId,sameBatchSeqIds.toString(),sameBatchSeqIdEleBills.size());
				// Bills that fail to lock are already added to resultList as ERROR results by
				// batchLockRequest.
				List<Long> lockSuccessIds = batchLockRequest(sameBatchSeqIds, resultList);
				try {
					// All or nothing: if even one bill of the batch is held elsewhere, the group
					// is only logged and skipped, and its acquired locks are still freed in
					// finally. Example: 5 bills found and 4 locked means no service call for this
					// batch.
					if (sameBatchSeqIds.size() == lockSuccessIds.size()) {
						// Loads the whole batch, not only the requested ids, so the query service
						// sees every bill of the batch.
						DynamicObject[] successLockEleBills = BusinessDataServiceHelper.load(sameBatchSeqIds.toArray(), EntityMetadataCache.getDataEntityType("cdm_electronicbill"));
						IEBServiceExecutor executor = EBServiceExecutorFactory.getEBServiceExecutor();
						IEBService<List<NoteResult>> service = EBServiceFactory.getQueryEleService(Arrays.asList(successLockEleBills));
						List<NoteResult> res = executor.execute(service);
						resultList.addAll(res);
					} else {
						logger.info("EBServiceFacadeImpl.draftBillSync batchLockRequest fail batchSeqId = {},lockSuccessIds.size = {},lockSuccessIds = {}",batchSeqId,lockSuccessIds.size(),lockSuccessIds.toString());
					}
				}catch (Exception e){
					logger.error("EBServiceFacadeImpl.draftBillSync executor.execute exception：", e);
					// Rethrowing ends the loop, so later groups are not synced; the outer catch
					// logs the exception a second time before it leaves.
					throw e;
				}
				finally {
					// Frees only what this group locked; locks are never held across groups.
					batchReleaseRequest(lockSuccessIds);
				}
			}
			logger.info("EBServiceFacadeImpl.draftBillSync executor.execute done");
			return resultList;
		} catch(Exception ex){
			logger.error("EBServiceFacadeImpl.draftBillSync exception：", ex);
			throw ex;
		}
	}


	/***
	 * 查询付款请求单列表
	 * @param draftIdList
	 * @return
	 */
	@Override
	public List<NoteResult> draftPayBillSync(List<Long> draftIdList) {
		logger.info("draftPayBillSync ====  startTime : {}", System.currentTimeMillis());
		List<NoteResult> resultList = new ArrayList<>();
		// Unlike draftBillSync, locks exactly the given ids once, up front, and holds them for all
		// groups.
		List<Long> lockSuccessIds = batchLockRequest(draftIdList, resultList);
		try {
			// When nothing could be locked, only the lock-failure results are returned.
			if(EmptyUtil.isEmpty(lockSuccessIds)){
				return resultList;
			}
			// Groups only the locked bills by the same four-field key; each group gets one pay
			// query service call.
			Map<Object, List<DynamicObject>> objMap = syncGroupingByFields(lockSuccessIds);
			logger.info("EBServiceFacadeImpl.draftPayBillSync objMap size = {}",objMap.size());
			for (Map.Entry<Object,List<DynamicObject>> groupDynamicObject : objMap.entrySet()){
				IEBServiceExecutor executor = EBServiceExecutorFactory.getEBServiceExecutor();
				IEBService<List<NoteResult>> service = EBServiceFactory.getPayQueryEleService(groupDynamicObject.getValue());
				List<NoteResult> res = executor.execute(service);
				resultList.addAll(res);
			}
		} catch(Exception ex){
			logger.error("EBServiceFacadeImpl.draftPayBillSync exception：", ex);
			throw ex;
		}finally {
			// Also runs on the early return, with whatever list was locked, possibly empty.
			batchReleaseRequest(lockSuccessIds);
		}
		logger.info("draftPayBillSync ====  endTime : {}", System.currentTimeMillis());
		return resultList;
	}

	/**
	 *  查询电票信息（批量）
	 *
	 * @param draftTypeList  票据类别(银票电票)
	 * @param interfaceTypeMap  接口类型
	 * @param accountIdList  查询账户Id
	 * @param startDate 票据起始日期
	 * @param endDate 票据到期日期
	 * @param querySignal 票据存量类型
	 * @param taskId 任务Id
	 * @return  回调结果
	 */
	@Override
	public List<NoteResult> queryDraftBill(List<String> draftTypeList, Map<String, List<String>> interfaceTypeMap, List<Long> accountIdList,
										   Date startDate, Date endDate, String querySignal, Long taskId) {
		logger.info("EBServiceFacadeImpl.queryDraftBill param = {},taskId = {}",draftTypeList.toString()+"_"+interfaceTypeMap.toString()+"_"+accountIdList.toString(),taskId);
		List<NoteResult> resultList = new LinkedList<>();
		List<String> requestIds = new LinkedList<>();
		List<Long> requestFailIds = new LinkedList<>();
		// Locks the accounts, not the bills; accounts held by another query become ERROR results
		// below and are skipped.
		Map<String, Boolean> request =  batchBankAccountLock(accountIdList);
		try {
			for (Map.Entry<String, Boolean> entry : request.entrySet()) {
				String key = entry.getKey();
				if (entry.getValue()) {
					requestIds.add(key);
				} else {
					// Lock keys come back as strings, so failed ones are turned back into Long for
					// the id filter.
					requestFailIds.add(Long.valueOf(key));
				}
			}
			logger.info("EBServiceFacadeImpl.queryDraftBill batchBankAccountLock requestIds size = {}",requestIds.size());
			if (!requestFailIds.isEmpty()) {
				QFilter failIdQF = new QFilter("id", "in", requestFailIds);
				DynamicObjectCollection failDatas = QueryServiceHelper.query("bd_accountbanks", "id, number", failIdQF.toArray());
				TmcErrorCode tmcErrorCode = new TmcErrorCode();
				for (DynamicObject data : failDatas) {
					NoteResult result = new NoteResult();
					result.setStatusCode(EBResultStatusCode.ERROR);
					result.setErrMsg(tmcErrorCode.BILL_MUTEX_LOCK_WITH_NUMBER(data.getString("number")).getMessage());
					result.setBillId(data.getLong("id"));
					resultList.add(result);
				}
			}
			List<Long> requestDatas = requestIds.stream().map(Long::valueOf).collect(Collectors.toList());
			if(EmptyUtil.isEmpty(requestDatas)){
				return resultList;
			}
			DynamicObject[] objs = BusinessDataServiceHelper.load(requestDatas.toArray(), EntityMetadataCache.getDataEntityType("bd_accountbanks"));
			IEBService<List<NoteResult>> service = null;
			List<NoteResult> res = new ArrayList<>();
			// Holding and reply queries only run interface type "0" and only CNY currency; every
			// other query kind uses all currencies on the account.
			boolean isOnlyUseCNY = EleDraftExistCatEnum.HOLD.getValue().equals(querySignal) || EleDraftExistCatEnum.REPLY.getValue().equals(querySignal);
			for (Map.Entry<String, List<String>> interfaceType : interfaceTypeMap.entrySet()) {
				String isNewECDS = interfaceType.getKey();
				if (isOnlyUseCNY && !"0".equals(isNewECDS)) {
					continue;
				}
				List<String> statusList = interfaceType.getValue();
				// One paged query runs per interface type, status, account, currency and draft
				// type. Example: one interface type with 2 statuses, 3 accounts holding only CNY
				// and 2 draft types gives 2×3×1×2 = 12 queries.
				for (String status : statusList) {
					for (DynamicObject accountBank : objs) {
						Set<String> currencies = new HashSet<>(2);
						// currencyDy is only assigned in the CNY-only branch, so for other query
						// kinds the request record is built with a null currency; with several CNY
						// entries the last one wins.
						DynamicObject currencyDy = null;
						for (DynamicObject currency : accountBank.getDynamicObjectCollection("currency")) {
							DynamicObject curr = currency.getDynamicObject("fbasedataid");
							if (null != curr) {
								String currNum = curr.getString("number");
								if (isOnlyUseCNY) {
									if ("CNY".equalsIgnoreCase(currNum)) {
										currencies.add(currNum);
										currencyDy = curr;
									}
								}else{
									currencies.add(currNum);
								}

							}
						}
						logger.info("EBServiceFacadeImpl.queryDraftBill currencies{}",currencies.toString());
						for (String currencyNumber : currencies) {
							for (String draftType : draftTypeList) {
								String errorMsg = "";
								DynamicObject queryRequestRecord = null;
								// A request record is only built when a task id is given;
								// dealResult later saves it with the outcome.
								if (EmptyUtil.isNoEmpty(taskId)) {
									queryRequestRecord = QueryRequestRecordHelper.buildQueryRequestRecord(accountBank, currencyDy, startDate, endDate, taskId);
									queryRequestRecord.set("interfacetype", isNewECDS);
									queryRequestRecord.set("drafttype", draftType);
									queryRequestRecord.set("querydrafttype", querySignal);
									queryRequestRecord.set("trantype", status);
								}
								int resultStart = resultList.size();
								try {
									IEBServiceExecutor executor = EBServiceExecutorFactory.getEBServiceExecutor();
									EleDraftBillQueryInfo eleDraftBillQueryInfo = new EleDraftBillQueryInfo();
									eleDraftBillQueryInfo.setObj(accountBank);
									eleDraftBillQueryInfo.setStatus(status);
									eleDraftBillQueryInfo.setCurrencyNumber(currencyNumber);
									eleDraftBillQueryInfo.setDraftType(draftType);
									eleDraftBillQueryInfo.setStartDate(startDate);
									eleDraftBillQueryInfo.setEndDate(endDate);
									eleDraftBillQueryInfo.setAcct(accountBank.getString("number"));
									eleDraftBillQueryInfo.setBizSubType(querySignal);
									if (EleDraftExistCatEnum.HOLD.getValue().equals(querySignal)) {
										// Holding queries get a batch tag made of the account id
										// and the current millis, so the bills this run creates
										// can be found again by
										// deleteWrongEleDraftCaseQueryHoldError.
										eleDraftBillQueryInfo.setQueryBatchSeq(accountBank.getLong("id") + "_" + System.currentTimeMillis());
									}
									eleDraftBillQueryInfo.setIsNewECDS(isNewECDS);
									// The page cap is read from configuration once per
									// combination, before paging starts.
									int pageSize = getConfigPageSize();
									// Nothing in this loop changes keepFlag or pageNum; it ends
									// only when the service call moves them on
									// eleDraftBillQueryInfo, or when the page number passes the
									// configured cap.
									while ("0".equals(eleDraftBillQueryInfo.getKeepFlag()) && eleDraftBillQueryInfo.getPageNum() <= pageSize) {
										service = EBServiceFactory.getTicketInfoService(eleDraftBillQueryInfo);
										// res holds only the last page's results, and that is what
										// the hold-error cleanup below inspects.
										res = executor.execute(service);
										resultList.addAll(res);
									}
									logger.info("EBServiceFacadeImpl.queryDraftBill loop end：eleDraftBillQueryInfo.getKeepFlag() = {},eleDraftBillQueryInfo.acct = {}",eleDraftBillQueryInfo.getKeepFlag(),eleDraftBillQueryInfo.getAcct());
									deleteWrongEleDraftCaseQueryHoldError(querySignal,res,accountBank,eleDraftBillQueryInfo);
								} catch (Exception e) {
									logger.error("queryTransDetail Exception:", e);
									errorMsg = e.getMessage();
									if (e instanceof KDBizException) {
										throw e;
									}
								} finally {
									// Runs on success and on failure, so the request record is
									// saved even when the query threw.
									dealResult(resultList.subList(resultStart, resultList.size()), errorMsg, queryRequestRecord);
								}
							}
						}
					}
				}
			}
		} catch(Exception ex){
			logger.error("EBServiceFacadeImpl.queryDraftBill exception：", ex);
			throw ex;
		} finally {
			// Releases only the accounts this call locked; the failed ones were never held.
			batchBankAccountRelease(requestIds);
		}
		return resultList;
	}

	/**
	 * Writes the outcome into a query request record and saves it, and does nothing when no record
	 * was built. A caught exception message takes priority; otherwise the status comes from the
	 * NoteResult entries in resultList.
	 */
	public void dealResult(List<NoteResult> resultList, String errorMsg, DynamicObject queryRequestRecord) {
		if (EmptyUtil.isNoEmpty(queryRequestRecord)) {
			if (EmptyUtil.isNoEmpty(errorMsg)) {
				queryRequestRecord.set("status", "fail");
				// Keeps at most 255 characters in exception and the full text in exception_tag.
				// Example: a 300-character message becomes its first 250 characters plus "...",
				// 253 in all, while a 255-character message is kept whole.
				queryRequestRecord.set("exception", errorMsg.length() > 255 ? errorMsg.substring(0, 250) + "..." : errorMsg);
				queryRequestRecord.set("exception_tag", errorMsg);
			} else {
				if (EmptyUtil.isNoEmpty(resultList)) {
					// resultList holds the results of the record's own query, and each note
					// overwrites status, so the last note in the list sets the final status.
					for (NoteResult note : resultList) {
						EBResultStatusCode statusCode = note.getStatusCode();
						if (EBResultStatusCode.ERROR.equals(statusCode) || EBResultStatusCode.ROLLBACK.equals(statusCode)) {
							String errMsg = note.getErrMsg();
							queryRequestRecord.set("status", "fail");
							if (EmptyUtil.isNoEmpty(errMsg)) {
								queryRequestRecord.set("exception", errMsg.length() > 255 ? errMsg.substring(0, 250) + "..." : errMsg);
								queryRequestRecord.set("exception_tag", errMsg);
							} else {
								queryRequestRecord.set("exception", "");
								queryRequestRecord.set("exception_tag", "");
							}
						} else {
							queryRequestRecord.set("status", "success");
						}
					}
				}else{
					// An empty result list counts as success.
					queryRequestRecord.set("status", "success");
				}
			}
			SaveServiceHelper.save(new DynamicObject[]{queryRequestRecord});
		}
	}


	/**
	 * Only holding queries set a batch tag, so every other query signal returns at once without
	 * touching stored bills.
	 */
	public void deleteWrongEleDraftCaseQueryHoldError(String querySignal,List<NoteResult> res,DynamicObject accountBank,EleDraftBillQueryInfo eleDraftBillQueryInfo) {
		if (EleDraftExistCatEnum.HOLD.getValue().equals(querySignal)) {
			//持有查询只返回一条错误结果时，删除本批次查询产生的未分类电票
			if(EmptyUtil.isNoEmpty(res) && res.size() == 1) {
				NoteResult noteResult = res.get(0);
				EBResultStatusCode statusCode = noteResult.getStatusCode();
				String errMsg = noteResult.getErrMsg();
				logger.info("EBServiceFacadeImpl.queryDraftBill loop end：statusCode {},errMsg = {}",statusCode,errMsg);
				if (EBResultStatusCode.ERROR.equals(statusCode)) {
					// Matches bills with sourceid 0, this run's querybatchseq, rptype receivebill
					// and conectno equal to the account number.
					DynamicObjectCollection eleDraftColl = QueryServiceHelper.query("cdm_electronicbill",
							"id,querydrafttype",
							new QFilter[]{
									new QFilter("sourceid", "=", 0L),
									new QFilter("querybatchseq", "=", eleDraftBillQueryInfo.getQueryBatchSeq()),
									new QFilter("rptype", "=", "receivebill"),
									new QFilter("conectno", "=", accountBank.getString("number"))
							});
					// Of those bills, only the ones whose querydrafttype is still empty are
					// deleted; classified bills are kept.
					Set<Long> needDeleteEleDraftSet = eleDraftColl.stream()
							.filter(e -> EmptyUtil.isEmpty(e.getString("querydrafttype")))
							.map(e -> e.getLong("id"))
							.collect(Collectors.toSet());
					if (EmptyUtil.isNoEmpty(needDeleteEleDraftSet)) {
						logger.info("EBServiceFacadeImpl.queryDraftBill loop error end：delete size {}",needDeleteEleDraftSet.size());
						DeleteServiceHelper.delete("cdm_electronicbill", new QFilter[]{new QFilter("id", "in", needDeleteEleDraftSet)});
					}
				}
			}
		}
	}


	/**
	 * 票据操作(交易，单张票据)
	 *
	 * @param op 票据交易类型
	 * @param draftIdList  票据主键
	 * @return  回调结果
	 */
	@Override
	public List<NoteResult> draftBillOp(String op, List<Long> draftIdList) {
		List<NoteResult> resultList = new ArrayList<>();
		// Lock failures go to a throwaway list, so no generic mutex message is returned;
		// fillCommitEbFail reports them instead, with the commitEBFail op.
		List<Long> lockSuccessIds = batchLockRequest(draftIdList,new ArrayList<>());
		try {
			if(EmptyUtil.isEmpty(lockSuccessIds)){
				// 操作票据类型：电，操作：提交 回填记录状态
				fillCommitEbFail(resultList,draftIdList);
				return resultList;
			}
			// 操作票据类型：电，操作：提交 回填记录状态
			if(draftIdList.size()>lockSuccessIds.size()){
				// Example: ids [1,2,3] with [1,3] locked gives failIds [2].
				List<Long> failIds = draftIdList.stream().filter(o -> !lockSuccessIds.contains(o)).collect(Collectors.toList());
				if(EmptyUtil.isNoEmpty(failIds)){
					fillCommitEbFail(resultList,failIds);
				}
			}
			List<NoteResult> res = new ArrayList<>();
			// The grouping key depends on op; sign-in and sign-in reject are also split by
			// trantype.
			Map<Object, List<DynamicObject>> objMap = opGroupingByFields(op,lockSuccessIds);
			logger.info("EBServiceFacadeImpl.draftBillOp objMap size = {}",objMap.size());
			for (Map.Entry<Object,List<DynamicObject>> groupDynamic : objMap.entrySet()){
				IEBServiceExecutor executor = EBServiceExecutorFactory.getEBServiceExecutor();
				IEBService<List<NoteResult>> service = EBServiceFactory.getNoteReceOpServie(ElcDraftBillOpEnum.getByValue(op).getSubBizType(), groupDynamic.getValue());
				res = executor.execute(service);
				for(NoteResult note : res){
					EBResultStatusCode statusCode = note.getStatusCode();
					// Any status whose name is not SUCCESS, ignoring case, marks the note as
					// failed and gives it a default message if it has none; a null status is left
					// unchanged.
					if(EmptyUtil.isNoEmpty(statusCode) && !"SUCCESS".equalsIgnoreCase(statusCode.name())){
						String errMsg = note.getErrMsg();
						if (EmptyUtil.isEmpty(errMsg)) {
							note.setErrMsg(ResManager.loadKDString("提交电票请求失败。", "EBServiceFacadeImpl_2", "tmc-cdm-business"));
						}
						// 操作票据类型：电，操作：提交 回填记录状态
						note.setOp("commitEBFail");
					}
				}
				resultList.addAll(res);
			}
		} catch(Exception ex){
			logger.error("EBServiceFacadeImpl.draftBillOp exception：", ex);
			throw ex;
		} finally {
			batchReleaseRequest(lockSuccessIds);
		}
		return resultList;
	}

	/**
	 * Builds one ERROR result per id, with the commitEBFail op and a message saying the lock
	 * before submission failed and the bill should be resubmitted later.
	 */
	private void fillCommitEbFail(List<NoteResult> resultList, List<Long> failIds) {
		failIds.forEach(id ->{
			NoteResult noteResult = new NoteResult();
			noteResult.setBillId(id);
			noteResult.setOp("commitEBFail");
			noteResult.setStatusCode(EBResultStatusCode.ERROR);
			noteResult.setErrMsg(ResManager.loadKDString("提交电票请求失败，原因：提交银企前加锁失败。请稍后通过“失败重付”操作重新提交。", "EBServiceFacadeImpl_1", "tmc-cdm-business"));
			resultList.add(noteResult);
		});
	}


	/***
	 * 票据号码页面查询
	 */
	@Override
	public List<NoteResult> queryDraftBillByIds(List<Long> ids){
		List<NoteResult> resultList = new ArrayList<>();
		// The ids are locked in the electronic bill mutex group but loaded below as
		// cdm_electronic_sign_deal records.
		List<Long> lockSuccessIds = batchLockRequest(ids,resultList);
		try {
			if(EmptyUtil.isEmpty(lockSuccessIds)){
				return resultList;
			}
			DynamicObject[] electDraftBills = BusinessDataServiceHelper.load(lockSuccessIds.toArray(), EntityMetadataCache.getDataEntityType("cdm_electronic_sign_deal"));
			// One service call per record, with no grouping; the account number comes from the
			// record's conectno and the sub-type is fixed to info.
			for(DynamicObject electDraftBill:electDraftBills){
				IEBServiceExecutor executor = EBServiceExecutorFactory.getEBServiceExecutor();
				String accountBank = electDraftBill.getString("conectno");
				EleDraftBillQueryInfo eleDraftBillQueryInfo = new EleDraftBillQueryInfo();
				eleDraftBillQueryInfo.setObj(electDraftBill);
				eleDraftBillQueryInfo.setAcct(accountBank);
				eleDraftBillQueryInfo.setBizSubType("info");
				IEBService<List<NoteResult>> service = EBServiceFactory.getTicketInfoByNoteNo(eleDraftBillQueryInfo);
				List<NoteResult> res = executor.execute(service);
				resultList.addAll(res);
			}
		} catch(Exception ex){
			logger.error("EBServiceFacadeImpl.queryDraftBillByIds exception：", ex);
			throw ex;
		} finally {
			batchReleaseRequest(lockSuccessIds);
		}

		return resultList;
	}

	/**
	 * 票据操作（付款交易，单张票据）
	 * @param op 票据交易类型
	 * @param draftIdList 票据主键
	 * @return 回调结果
	 */
	@Override
	public List<NoteResult> draftPayBillOp(String op, List<Long> draftIdList) {
		List<NoteResult> resultList = new ArrayList<>();
		// Lock failures are returned as mutex ERROR results here, unlike draftBillOp, which
		// rewrites them.
		List<Long> lockSuccessIds = batchLockRequest(draftIdList,resultList);

		try {
			if(EmptyUtil.isEmpty(lockSuccessIds)){
				return resultList;
			}
			// The sub-type is resolved once from op and reused for every group.
			String subBizType = ElcDraftBillOpEnum.getByValue(op).getSubBizType();
			List<NoteResult> res;
			Map<Object, List<DynamicObject>> objMap = opGroupingByFields(op,lockSuccessIds);
			logger.info("EBServiceFacadeImpl.draftPayBillOp objMap size = {}",objMap.size());
			for (Map.Entry<Object,List<DynamicObject>> groupDynamic : objMap.entrySet()){
				IEBServiceExecutor executor = EBServiceExecutorFactory.getEBServiceExecutor();
				IEBService<List<NoteResult>> service = EBServiceFactory.getPayNoteRecOpService(subBizType, groupDynamic.getValue());
				res = executor.execute(service);
				resultList.addAll(res);
			}
		} catch(Exception ex){
			logger.error("EBServiceFacadeImpl.draftPayBillOp exception：", ex);
			throw ex;
		} finally {
			batchReleaseRequest(lockSuccessIds);
		}

		return resultList;
	}
	
	/**
	 * 计算贴现信息（批量）
	 * @param eleBills 电子票据信息
	 * @return 回调结果
	 */
	@Override
	public List<EleBillDiscountCalDetail> getDraftBillDiscountCalResult(List<DynamicObject> eleBills) {
		try {
			// Takes no locks and loads nothing: the given bills go straight to the discount
			// calculation service, and its result is returned as is.
			IEBServiceExecutor executor = EBServiceExecutorFactory.getEBServiceExecutor();
			IEBService<List<EleBillDiscountCalDetail>> service = EBServiceFactory.getDraftBillDiscountCalResult(eleBills);
			return executor.execute(service);
		} catch(Exception ex){
			logger.error("EBServiceFacadeImpl.getDraftBillDiscountCalResult exception：", ex);
			throw ex;
		}
	}


	/**
	 * 执行票据分配。
	 *
	 * @param paybill 付款单
	 * @return 分配结果
	 */
	@Override
	public Pair<Boolean,List<NoteResult>> doDraftAllocationService(DynamicObject paybill) {

		// The default result is FALSE with only lock-failure results; it is returned when no draft
		// could be locked.
		List<NoteResult> resultList = new ArrayList<>(0);
		Pair<Boolean, List<NoteResult>> result = Pair.of(Boolean.FALSE, resultList);
		List<String> requestIds = new ArrayList<>();
		List<String> requestFailIds = new ArrayList<>();
		// Only entries that have a draft whose rptype equals the receive-bill value are allocated;
		// their ids are kept as strings for the mutex call.
		List<String> draftIdList = paybill.getDynamicObjectCollection("draftbill").stream()
				.filter(draftbill -> null != draftbill.getDynamicObject("fbasedataid"))
				.filter(draft -> StringUtils.equals(ReceivePayTypeEnum.RECEIVEBILL.getValue(),
						draft.getDynamicObject("fbasedataid").getString("rptype")))
				.map(draftbill -> draftbill.getDynamicObject("fbasedataid").getString("id"))
				.collect(Collectors.toList());

		// These locks use cdm_draftbillf7 with their own op name, so they are separate from the
		// electronic bill locks.
		Map<String, Boolean> request = MutexServiceHelper.batchRequestWithLostTime(draftIdList, "cdm_draftbillf7",
				OP_DODRAFTALLOCATIONSERVICE);
		try {
			for (Map.Entry<String, Boolean> entry : request.entrySet()) {
				if (entry.getValue()) {
					requestIds.add(entry.getKey());
				} else {
					requestFailIds.add(entry.getKey());
				}
			}
			if (requestFailIds.size() > 0) {
				// Drafts that failed to lock are reported by their billno.
				DynamicObject[] failDataArr = BusinessDataServiceHelper.load(requestFailIds.toArray(),
						EntityMetadataCache.getDataEntityType("cdm_draftbillf7"));
				NoteResult ebResult = null;
				TmcErrorCode tmcErrorCode = new TmcErrorCode();
				for (DynamicObject data : failDataArr) {
					ebResult = new NoteResult();
					ebResult.setStatusCode(EBResultStatusCode.ERROR);
					ebResult.setErrMsg(
							tmcErrorCode.BILL_MUTEX_LOCK_WITH_NUMBER(data.getString("billno")).getMessage());
					ebResult.setBillId(data.getLong("id"));
					resultList.add(ebResult);
				}
			}
			// Long.valueOf needs the locked ids to be numeric strings.
			List<Long> requestDatas = requestIds.stream().map(Long::valueOf).collect(Collectors.toList());
			if (EmptyUtil.isEmpty(requestDatas)) {
				return result;
			}
			Pair<Boolean, List<NoteResult>> serviceResult = EBDraftAllocarionService.getInstance().autoService(paybill, requestDatas);
			// Lock failures are appended after the service's own entries in its result list, so
			// that list must accept additions.
			serviceResult.getRight().addAll(resultList);
			result = serviceResult;
		} finally {
			// There is no catch here: exceptions propagate without being logged, but the locks are
			// still released.
			MutexServiceHelper.batchRelease(requestIds, "cdm_draftbillf7", OP_DODRAFTALLOCATIONSERVICE);
		}
		return result;
	}

	/**
	 * Bank-import variant of queryDraftBill, with the same account locking and failure reporting.
	 * It always runs a holding query on interface type "0" for CNY only, with no date range, and
	 * passes on the import date, org and business type. It has no per-query catch and no request
	 * record, so any exception stops every remaining query.
	 */
	@Override
	public List<NoteResult> queryDraftBillByImportBankData(List<String> draftTypeList, Map<String, List<String>> interfaceTypeMap, List<Long> accountIdList,
										   boolean isFromImportBankData, Date dataDate, String bizTypeStr, long orgId) {
		logger.info("EBServiceFacadeImpl.queryDraftBillByImportBankData param = {}",draftTypeList.toString()+"_"+interfaceTypeMap.toString()+"_"+accountIdList.toString());
		List<NoteResult> resultList = new LinkedList<>();
		List<String> requestIds = new LinkedList<>();
		List<Long> requestFailIds = new LinkedList<>();
		Map<String, Boolean> request =  batchBankAccountLock(accountIdList);
		try {
			for (Map.Entry<String, Boolean> entry : request.entrySet()) {
				String key = entry.getKey();
				if (entry.getValue()) {
					requestIds.add(key);
				} else {
					requestFailIds.add(Long.valueOf(key));
				}
			}
			logger.info("EBServiceFacadeImpl.queryDraftBillByImportBankData batchBankAccountLock requestIds size = {}",requestIds.size());
			if (!requestFailIds.isEmpty()) {
				QFilter failIdQF = new QFilter("id", "in", requestFailIds);
				DynamicObjectCollection failDatas = QueryServiceHelper.query("bd_accountbanks", "id, number", failIdQF.toArray());
				TmcErrorCode tmcErrorCode = new TmcErrorCode();
				for (DynamicObject data : failDatas) {
					NoteResult result = new NoteResult();
					result.setStatusCode(EBResultStatusCode.ERROR);
					result.setErrMsg(tmcErrorCode.BILL_MUTEX_LOCK_WITH_NUMBER(data.getString("number")).getMessage());
					result.setBillId(data.getLong("id"));
					resultList.add(result);
				}
			}
			List<Long> requestDatas = requestIds.stream().map(Long::valueOf).collect(Collectors.toList());
			if(EmptyUtil.isEmpty(requestDatas)){
				return resultList;
			}
			DynamicObject[] objs = BusinessDataServiceHelper.load(requestDatas.toArray(), EntityMetadataCache.getDataEntityType("bd_accountbanks"));
			IEBService<List<NoteResult>> service = null;
			for (Map.Entry<String, List<String>> interfaceType : interfaceTypeMap.entrySet()) {
				String isNewECDS = interfaceType.getKey();
				//只处理接口类型为0的
				if (!"0".equals(isNewECDS)) {
					continue;
				}
				List<String> statusList = interfaceType.getValue();
				for (String status : statusList) {
					for (DynamicObject accountBank : objs) {
						Set<String> currencies = new HashSet<>(2);
						// Loops over CNY currency ids, so an account with two CNY currency entries
						// is queried twice with the same currency number.
						Set<Long> currenyIdSet = new HashSet<>(2);
						for (DynamicObject currency : accountBank.getDynamicObjectCollection("currency")) {
							DynamicObject curr = currency.getDynamicObject("fbasedataid");
							//只查人民币
							if (null != curr && "CNY".equalsIgnoreCase(curr.getString("number"))) {
								currencies.add(curr.getString("number"));
								currenyIdSet.add(curr.getLong("id"));
							}
						}
						logger.info("EBServiceFacadeImpl.queryDraftBillByImportBankData currencies{}",currencies.toString());
						for (Long currencyId : currenyIdSet) {
							for (String draftType : draftTypeList) {
								IEBServiceExecutor executor = EBServiceExecutorFactory.getEBServiceExecutor();
								EleDraftBillQueryInfo eleDraftBillQueryInfo = new EleDraftBillQueryInfo();
								eleDraftBillQueryInfo.setObj(accountBank);
								eleDraftBillQueryInfo.setStatus(status);
								eleDraftBillQueryInfo.setCurrencyNumber("CNY");
								eleDraftBillQueryInfo.setDraftType(draftType);
								eleDraftBillQueryInfo.setStartDate(null);
								eleDraftBillQueryInfo.setEndDate(null);
								eleDraftBillQueryInfo.setFromBankImport(isFromImportBankData);
								eleDraftBillQueryInfo.setDraftBillType(bizTypeStr);
								eleDraftBillQueryInfo.setBizDate(dataDate);
								eleDraftBillQueryInfo.setOrgId(orgId);
								eleDraftBillQueryInfo.setAccountId(accountBank.getLong("id"));
								eleDraftBillQueryInfo.setCurrencyId(currencyId);
								eleDraftBillQueryInfo.setAcct(accountBank.getString("number"));
								eleDraftBillQueryInfo.setBizSubType(EleDraftExistCatEnum.HOLD.getValue());
								eleDraftBillQueryInfo.setQueryBatchSeq(accountBank.getLong("id") + "_" + System.currentTimeMillis());
								eleDraftBillQueryInfo.setIsNewECDS(isNewECDS);

								// The first page is always fetched here, and its totalPage and
								// concurrent values decide how the rest is read.
								service = EBServiceFactory.getTicketInfoService(eleDraftBillQueryInfo);
								List<NoteResult> res = executor.execute(service);
								resultList.addAll(res);
								int totalPage = eleDraftBillQueryInfo.getTotalPage();
								int concurrent = eleDraftBillQueryInfo.getConcurrent();
								// Example: totalPage 5 with concurrent 3 hands the remaining pages
								// to MulThreadQueryHoldHelper; totalPage 5 with concurrent 1 falls
								// back to the serial loop capped by configuration.
								if (totalPage > 1 && concurrent > 1) {//并发查询
									MulThreadQueryHoldHelper.batchRunQuerySchedule(eleDraftBillQueryInfo, executor, service, resultList);
								} else {
									int pageSize = getConfigPageSize();
									// As in queryDraftBill, only the service call can move
									// keepFlag and pageNum on.
									while ("0".equals(eleDraftBillQueryInfo.getKeepFlag()) && eleDraftBillQueryInfo.getPageNum() <= pageSize) {
										service = EBServiceFactory.getTicketInfoService(eleDraftBillQueryInfo);
										res = executor.execute(service);
										resultList.addAll(res);
									}
								}
								logger.info("EBServiceFacadeImpl.queryDraftBillByImportBankData loop end：eleDraftBillQueryInfo.getKeepFlag() = {},eleDraftBillQueryInfo.acct = {}",eleDraftBillQueryInfo.getKeepFlag(),eleDraftBillQueryInfo.getAcct());
							}
						}
					}
				}
			}
		} catch(Exception ex){
			logger.error("EBServiceFacadeImpl.queryDraftBillByImportBankData exception：", ex);
			throw ex;
		} finally {
			batchBankAccountRelease(requestIds);
		}

		return resultList;
	}

	/**
	 * Requests electronic bill locks for all ids in one call. Ids that fail are loaded to get
	 * their billno and added to resultList as ERROR results.
	 */
	private List<Long> batchLockRequest(List<Long> draftIdList, List<NoteResult> resultList) {
		List<Long> requestFailIds = new ArrayList<>();
		List<String> requestIds = new ArrayList<>();
		List<String> idLists = draftIdList.stream().map(String::valueOf).collect(Collectors.toList());
		Map<String, Boolean> request = MutexServiceHelper.batchRequestWithLostTime(idLists, "cdm_electronicbill", ELE_DRAFT_BILL_OP_SYNC);
		for (Map.Entry<String, Boolean> entry : request.entrySet()) {
			String key = entry.getKey();
			if (entry.getValue()) {
				requestIds.add(key);
			} else {
				requestFailIds.add(Long.valueOf(key));
			}
		}
		if (requestFailIds.size() > 0) {
			DynamicObject[] failDataArr = BusinessDataServiceHelper.load(requestFailIds.toArray(), EntityMetadataCache.getDataEntityType("cdm_electronicbill"));
			TmcErrorCode tmcErrorCode = new TmcErrorCode();
			for (DynamicObject data : failDataArr) {
				NoteResult result = new NoteResult();
				result.setStatusCode(EBResultStatusCode.ERROR);
				String billno = data.getString("billno");
				result.setErrMsg(tmcErrorCode.BILL_MUTEX_LOCK_WITH_NUMBER(billno).getMessage());
				result.setBillId(data.getLong("id"));
				resultList.add(result);
			}
		}
		// Filtering draftIdList instead of reading the map keys keeps the caller's order and the
		// Long type; duplicate ids in the input stay duplicated.
		return draftIdList.stream().filter(draft -> requestIds.contains(String.valueOf(draft))).collect(Collectors.toList());
	}

	/**
	 * Must use the same entity and op name as batchLockRequest, or the locks taken there would not
	 * be freed.
	 */
	private void batchReleaseRequest(List<Long> requestIds) {
		List<String> idLists = requestIds.stream().map(String::valueOf).collect(Collectors.toList());
		MutexServiceHelper.batchRelease(idLists, "cdm_electronicbill", ELE_DRAFT_BILL_OP_SYNC);
	}

	/**
	 * Takes bank account ids despite the parameter name; the returned map holds true for each
	 * account id that was locked.
	 */
	private Map<String, Boolean> batchBankAccountLock(List<Long> draftIdList) {
		List<String> idLists = draftIdList.stream().map(String::valueOf).collect(Collectors.toList());
		return MutexServiceHelper.batchRequestWithLostTime(idLists, "bd_accountbanks", QUERY_ELE_DRAFT_BILL);
	}

	private void batchBankAccountRelease(List<String> requestIds) {
		MutexServiceHelper.batchRelease(requestIds, "bd_accountbanks", QUERY_ELE_DRAFT_BILL);
	}

	/**
	 * Loads the bills and groups them by applicant account and draft type. Example: two bills on
	 * account A1 with type X and one on A1 with type Y give keys A1_X and A1_Y, so two service
	 * calls.
	 */
	private Map<Object, List<DynamicObject>> opGroupingByFields(String op,List<Long> requestDatas){
		DynamicObject[] objs = BusinessDataServiceHelper.load(requestDatas.toArray(), EntityMetadataCache.getDataEntityType("cdm_electronicbill"));
		if (ElcDraftBillOpEnum.NOTESIGNIN.getValue().equals(op) || ElcDraftBillOpEnum.NOTESIGNINREJECT.getValue().equals(op)){
			return Arrays.stream(objs).collect(Collectors.groupingBy(o -> o.getString("applicantacctext")+"_"+o.getString("drafttype")+"_"+o.getString("trantype")));
		}
		return Arrays.stream(objs).collect(Collectors.groupingBy(o -> o.getString("applicantacctext")+"_"+o.getString("drafttype")));
	}

	/**
	 * Sorts by createtime before grouping, so each group's list is oldest first, but groupingBy
	 * yields a HashMap, so the groups themselves come in no sorted order. Every bill needs a
	 * createtime, because the comparator does not accept null.
	 */
	private Map<Object, List<DynamicObject>> syncGroupingByFields(List<Long> requestDatas){
		DynamicObject[] objs = BusinessDataServiceHelper.load(requestDatas.toArray(), EntityMetadataCache.getDataEntityType("cdm_electronicbill"));
		return Arrays.stream(objs).sorted(Comparator.comparing(e -> e.getDate("createtime")))
				.collect(Collectors.groupingBy(o -> o.getString("batchseqid")+"_"+o.getString("applicantacctext")+"_"+o.getString("tradetype")+"_"+o.getString("drafttype")));
	}

	/**
	 *	查询配置表cas_extend_config中tmc.cdm.elecbill.pagesize的值,同步查询电票页数默认200页
	 *	@return 页数上限
	 */
	private int getConfigPageSize() {
		QFilter payWriteNumber = new QFilter("number", "=", "tmc.cdm.elecbill.pagesize");
		QFilter enable = new QFilter("enable", "=", "1");
		DynamicObject conFig = BusinessDataServiceHelper.loadSingleFromCache("cas_extend_config", "configvalue", new QFilter[]{payWriteNumber,enable});
		// A missing config row or an empty value falls back to 200 pages; a value that is not
		// numeric makes Integer.parseInt throw NumberFormatException.
		if (conFig == null || "".equals(conFig.getString("configvalue"))) {
			return 200;
		}
		return Integer.parseInt(conFig.getString("configvalue"));
	}

}
