/*
 * Keeps the amount bookkeeping of draft bills consistent: the locked, available, used and face
 * amounts and the sub-bill range on each draft row, plus one cdm_draftbill_log record per source
 * bill and draft that snapshots those amounts. The public lockBills and updateBills entry points
 * take DraftLockInfo batches and follow the same path for each batch. They take a mutex on every
 * draft id, reload the drafts, validate the amounts, and then run guarded SQL updates and log
 * saves inside one transaction; updateBills picks its handler from operateType. Every SQL update
 * repeats the values read earlier in its WHERE clause, so a concurrent change makes it match zero
 * rows, which is then logged or turned into a KDBizException. The other public helpers build
 * DraftLockInfo or DraftOperateInfo inputs from trade, allocation and pool documents, and query
 * whether drafts are referenced by payment-side documents.
 */
package kd.tmc.cdm.business.service;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.sdk.annotation.SdkDeprecated;
import kd.tmc.cdm.business.lock.DraftLockServiceFactory;
import kd.tmc.cdm.business.lock.DraftOperateInfo;
import kd.tmc.cdm.business.lock.DraftOperateSubInfo;
import kd.tmc.cdm.business.lock.IDraftLockService;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.enums.LogBizStatusEnum;
import kd.tmc.cdm.common.enums.OperateTypeEnum;
import kd.tmc.cdm.common.enums.SourceEnum;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Stateless helper: every member is static and the only shared state is the logger and the
 * constant lists and SQL below, so callers never create an instance.
 */
public class LockDraftHelper {

    private static Log logger = LogFactory.getLog(LockDraftHelper.class);


    /**
     * Moves an amount from available to locked. The parameters are the locked increment, the
     * available decrement, fid, the expected current available, the expected current locked, and
     * the minimum available. The row changes only if available and locked still equal the values
     * read earlier and available is at least the amount. Example: available 100, locked 0, amount
     * 30 gives available 70 and locked 30. If another process has already changed available to 90,
     * zero rows match. A negative amount (a reduced lock) passes the last check whenever available
     * is non-negative.
     */
    private static final String SQL_UPDATE_AMOUNT = "update t_cdm_draftbill set flockedamount = flockedamount + ? , favailableamount = favailableamount - ? where fid = ? and favailableamount >= 0 and favailableamount = ? and flockedamount = ? and favailableamount >= ?";

    /**
     * Finishing update. The parameters are the locked decrement, the available increment, the used
     * increment, the face-amount decrement, the new sub-bill range, quantity and start flag, then
     * fid, the expected usedamount, the expected amount and the minimum locked. The row changes
     * only if used and amount are unchanged since they were read and locked covers the decrement.
     * Callers choose between consuming the lock (used up, amount down) and returning it to
     * available (locked down, available up) by which parameters they set to zero.
     */
    private static final String SQL_FINISH_UPDATE_AMOUNT = "update t_cdm_draftbill set flockedamount = flockedamount - ? , favailableamount = favailableamount + ? , fusedamount = fusedamount + ? , famount = famount - ? , fsubbillrange = ? , fsubbillquantity = ? , fsubbillstartflag = ? where fid = ? and fusedamount = ? and famount >= 0 and famount = ? and flockedamount >= ?";

    /**
     * Reverse of the finishing update. It adds to locked, takes from available, subtracts from
     * used, adds back to amount and rewrites the sub-bill fields. The guard needs used and amount
     * unchanged since they were read and available to be at least the amount moved back into
     * locked. It is used only by updateCancelDraftBill.
     */
    private static final String SQL_CANCEL_UPDATE_AMOUNT = "update t_cdm_draftbill set  flockedamount = flockedamount + ? , favailableamount = favailableamount - ? , fusedamount = fusedamount - ? , famount = famount + ? , fsubbillrange = ? , fsubbillquantity = ? , fsubbillstartflag = ? where fid = ? and fusedamount = ? and fusedamount >= 0 and famount = ? and favailableamount >= ?";

    /**
     * Releases an amount from locked back to available. The row changes only if locked and
     * available still equal the values read earlier and locked is at least the amount, so locked
     * cannot go negative. Example: locked 30, available 70, amount 30 gives locked 0 and available
     * 100. Used by both the delete and the complete handlers.
     */
    private static final String SQL_DELETE_UPDATE_AMOUNT = "update t_cdm_draftbill set flockedamount = flockedamount - ? , favailableamount = favailableamount + ? where fid = ? and flockedamount = ? and favailableamount = ? and flockedamount >= ? ";

    /**
     * Trade types whose finish returns the locked amount to available instead of consuming it, in
     * both updateFinishDraftBill and updateFinishDraftBillLog. isWholeBillTrade declares its own
     * local list under the same name with only four of these values, and that local list is the
     * one it uses.
     */
    private static final List<String> specialTradeType = Arrays.asList(DraftTradeTypeEnum.REFUND.getValue(),
            DraftTradeTypeEnum.RLSPLEDGE.getValue(), DraftTradeTypeEnum.PAYINTEREST.getValue(),
              DraftTradeTypeEnum.RETRIEVE.getValue(), DraftTradeTypeEnum.REDEEM.getValue());

    /**
     * Trade types that allow an entry to be split; fillOperateInfo and
     * fillOperateInfoForRejectRefund set isNeedSplit only when the entry's own isneedsplit flag is
     * also on.
     */
    private static final List<String> splitTradeType = Arrays.asList(DraftTradeTypeEnum.PLEDGE.getValue(),
            DraftTradeTypeEnum.ENDORSE.getValue(), DraftTradeTypeEnum.DISCOUNT.getValue(), DraftTradeTypeEnum.BILLSPLIT.getValue());

    /**
     * Trade types checkDealAmount treats as all-or-nothing. For these, a draft that already has a
     * nonzero locked amount must be transferred so that used plus deal equals the original
     * sub-bill amount.
     */
    private static final List<String> noSupportPartTransferTradeType = Arrays.asList(DraftTradeTypeEnum.TRUSTEESHIP.getValue(),
            DraftTradeTypeEnum.RETRIEVE.getValue(), DraftTradeTypeEnum.COLLECT.getValue(),
            DraftTradeTypeEnum.RLSPLEDGE.getValue());


    /**
     * Every trade type this helper recognises. isFromAllocAndNotInType treats a trade type outside
     * this list, on a document sourced from allocation, as a special case.
     */
    private static final List<String> allTradeType = Arrays.asList(DraftTradeTypeEnum.TRUSTEESHIP.getValue(),
            DraftTradeTypeEnum.RETRIEVE.getValue(), DraftTradeTypeEnum.COLLECT.getValue(),
            DraftTradeTypeEnum.REFUND.getValue(), DraftTradeTypeEnum.PLEDGE.getValue(),
            DraftTradeTypeEnum.ENDORSE.getValue(), DraftTradeTypeEnum.DISCOUNT.getValue(),
            DraftTradeTypeEnum.BILLSPLIT.getValue(), DraftTradeTypeEnum.RLSPLEDGE.getValue(),
            DraftTradeTypeEnum.PAYINTEREST.getValue(), DraftTradeTypeEnum.REDEEM.getValue(),
            DraftTradeTypeEnum.PAYOFF.getValue());


    // 更新占用操作

    private static final String FINISH = "finish";

    /**
     * Together with FINISH above, these are the operateType values that updateBills switches on;
     * any other non-null value falls to the default branch and returns an empty LockResult.
     */
    private static final String CANCEL = "cancel";

    private static final String DELETE = "delete";

    private static final String COMPLETE = "complete";

    private static final String CANCELCOMPLETE = "cancelcomplete";

    private static final String ROLLBACKDELETE = "rollbackdelete";


    /**
     * Older entry point. It gathers the ids to lock and the ids to release from every
     * DraftLockInfo and takes one mutex batch over both. If any id is denied it throws for the
     * whole batch; otherwise it hands the complete input list to the lock service whenever at
     * least one lock id was given. The finally block releases every requested id whatever the
     * outcome.
     */
    @SdkDeprecated
    public static void releaseOrLockDrafts(List<DraftLockInfo> draftLockInfos) {
        logger.info("releaseOrLockDrafts is start" + JSON.toJSONString(draftLockInfos));
        // Plain lists are kept, so an id named by two infos appears twice in the mutex request.
        List<Long> lockDraftIds = new ArrayList<>(10);
        List<Long> releaseDraftIds = new ArrayList<>(10);
        Map<Long, DraftLockInfo> lockInfoMap = new HashMap<>(16);
        Map<Long, DraftLockInfo> releaseInfoMap = new HashMap<>(16);
        IDraftLockService service = DraftLockServiceFactory.getService();
        for (DraftLockInfo draftLockInfo : draftLockInfos) {
            // 将要产生占用
            List<Long> lockBillIdList = draftLockInfo.getLockBillIdList();
            if (!CollectionUtils.isEmpty(lockBillIdList)) {
                lockDraftIds.addAll(lockBillIdList);
                lockBillIdList.stream().forEach(v -> {
                    DraftLockInfo info = lockInfoMap.put(v, draftLockInfo);
                });
            }

            // 需要取消占用的
            List<Long> releaseBillIdList = draftLockInfo.getReleaseBillIdList();
            if (!CollectionUtils.isEmpty(releaseBillIdList)) {
                releaseDraftIds.addAll(releaseBillIdList);
                releaseBillIdList.stream().forEach(v -> {
                    DraftLockInfo info = releaseInfoMap.put(v, draftLockInfo);
                });
            }
        }
        logger.info("releaseOrLockDrafts lockDraftIds size is:" + lockDraftIds.size() + ",releaseDraftIds size is:" + releaseDraftIds.size());
        List<Long> sumDraftIds = new ArrayList<>(10);
        sumDraftIds.addAll(lockDraftIds);
        sumDraftIds.addAll(releaseDraftIds);
        // 对占用单据进行加锁
        if (!CollectionUtils.isEmpty(sumDraftIds)) {
            // The mutex works on string keys under the cdm_draftbillf7 entity and an operation
            // name; the same entity name is used by lockBills and updateBills, so these calls
            // exclude one another on the same draft.
            List<String> idList = sumDraftIds.stream().map(a -> String.valueOf(a)).collect(Collectors.toList());
            Map<String, Boolean> request = MutexServiceHelper.batchRequestWithLostTime(idList, "cdm_draftbillf7", "releaseOrLockDrafts");
            try {
                // One denied id fails every info in the batch, because the lock service is only
                // reached when every id was granted.
                if (request.containsValue(Boolean.FALSE)) {
                    throw new KDBizException(ResManager.loadKDString("票据已被其他操作锁定","releaseOrLockDrafts_0", "tmc-cdm-business", new Object[0]));
                } else {
                    if (EmptyUtil.isNoEmpty(lockDraftIds)) {
                        // The true flag and the full list are passed through unchanged; what they
                        // mean is decided inside the lock service.
                        service.lock(draftLockInfos, true);
                    }
                    if (EmptyUtil.isNoEmpty(releaseDraftIds)) {
                    }

                }
            } finally {
                MutexServiceHelper.batchRelease(idList, "cdm_draftbillf7", "releaseOrLockDrafts");
            }
        }
    }

    /**
     * 锁定票据
     * 票据锁定，最后占用。
     * @param draftAmountLockInfos
     * @return
     */
    public static List<LockResult> lockBills(List<DraftLockInfo> draftAmountLockInfos, boolean strictMode) {
        // The whole input is serialised to JSON for the log before any work starts, which can be
        // large for big batches.
        logger.info("lockBills is start," + JSON.toJSONString(draftAmountLockInfos));
        List<LockResult> lockResults = new ArrayList<>(10);

        // Each info goes through the single-info overload, which takes its own mutex and
        // TX.required scope, so one info's failure does not undo the work of infos handled before
        // it.
        for (DraftLockInfo draftAmountLockNewInfo : draftAmountLockInfos) {
            try {
                LockResult lockResult = LockDraftHelper.lockBills(draftAmountLockNewInfo, strictMode);
                lockResults.add(lockResult);
            } catch (Exception ex) {
                // In non-strict mode the exception is swallowed and that info gets no entry, so
                // the returned list can be shorter than the input and cannot be matched to it by
                // position.
                if (strictMode) { // 严格模式下抛出异常，非严格模式调用处可以不需要处理，方法内有处理好。
                    logger.error("lockBills is error,strictMode is true," + ex.getMessage());
                    throw ex;
                }
            }
        }
        logger.info("lockBills is end,lockResults," + JSON.toJSONString(lockResults));

        return lockResults;
    }

    /**
     * Locks one info's drafts. It builds the id list from the sub infos and requests a mutex on
     * each id. If only some ids are granted, it releases the granted ones and returns a failure
     * result without touching data. Otherwise it loads the drafts, keys them by id and runs the
     * core lockBills with isFromUpdateFlag false, so amount conflicts throw. An info with no sub
     * infos returns a fresh LockResult with nothing set. strictMode has no effect inside this
     * overload.
     */
    public static LockResult lockBills(DraftLockInfo draftAmountLockNewInfo, boolean strictMode) {

        LockResult lockResult = new LockResult();
        List<DraftAmountLockSubInfo> lockSubInfoList = draftAmountLockNewInfo.getLockSubInfoList();
        List<Long> lockDraftIds = lockSubInfoList.stream().map(item -> item.getBillId()).collect(Collectors.toList());
        logger.info("lockBills lockDraftIds size is:" + lockDraftIds.size());
        if (!CollectionUtils.isEmpty(lockDraftIds)) {
            List<String> idList = lockDraftIds.stream().map(a -> String.valueOf(a)).collect(Collectors.toList());
            Map<String, Boolean> request = MutexServiceHelper.batchRequestWithLostTime(idList, "cdm_draftbillf7", "lockBills");
            try {
                if (request.containsValue(Boolean.FALSE)) {
                    // Only the ids actually granted are released here; the finally block below
                    // then releases the full id list as well.
                    List<String> lockSuccessIdList = getLockSuccessBillId(request);
                    MutexServiceHelper.batchRelease(lockSuccessIdList, "cdm_draftbillf7", "lockBills");
                    // The failure result carries the source id and success false, which makes
                    // checkHasFail throw when the caller checks the results.
                    return getFailResult(draftAmountLockNewInfo);
                } else {
                    DynamicObject[] drafts =
                            TmcDataServiceHelper.load(lockDraftIds.toArray(), EntityMetadataCache.getDataEntityType("cdm_draftbillf7"));
                    // When an id repeats, the merge function keeps the first loaded object.
                    // HashMap::new is given because the core overload's parameter is typed as
                    // HashMap.
                    HashMap<Long, DynamicObject> draftBillMap = Arrays.stream(drafts).collect(Collectors.toMap(v -> v.getLong("id"), o -> o, (o1, o2) -> o1, HashMap::new));

                    lockResult = lockBills(draftBillMap, draftAmountLockNewInfo, false);
                }
            } finally {
                MutexServiceHelper.batchRelease(idList, "cdm_draftbillf7", "lockBills");
            }
        }
        logger.info("lockBills is end," + JSON.toJSONString(lockResult));
        return lockResult;
    }

    /**
     * Keeps the keys whose mutex request returned true. The order follows the map's iteration, not
     * the request order.
     */
    private static List<String> getLockSuccessBillId(Map<String, Boolean> request) {
        List<String> lockSuccessIdList = new ArrayList<>();
        for (Map.Entry<String, Boolean> entry : request.entrySet()) {
            if (entry.getValue()) {
                lockSuccessIdList.add(entry.getKey());
            }
        }
        return lockSuccessIdList;
    }

    /**
     * Failure result: success false, an empty bill-to-log map, and the source id, so callers can
     * tell which info failed.
     */
    private static LockResult getFailResult(DraftLockInfo draftAmountLockNewInfo) {
        LockResult failLockResult = new LockResult();
        failLockResult.setSourceBillId(draftAmountLockNewInfo.getSourceBillId());
        failLockResult.setSuccess(false);
        failLockResult.setBillIdLogIdMap(new HashMap<>());
        return failLockResult;
    }

    /**
     * Core lock step, shared by lockBills and by the finish handler's regeneration
     * (isFromUpdateFlag true). The two checks run first because both can change the input.
     * checkBillLogIds can rewrite the source fields, drop sub infos or zero log ids;
     * checkDealAmount can throw or clear reGenerate. Then one transaction adjusts the amounts,
     * writes or updates the logs, and repeats the lock with a new log for entries still flagged
     * reGenerate. The result returned is the one from saveDraftBillLog; reGenerateLog's own result
     * is discarded.
     */
    public static LockResult lockBills(HashMap<Long, DynamicObject> draftBillMap,
                                       DraftLockInfo draftAmountLockNewInfo, boolean isFromUpdateFlag) {
        LockResult lockResult = new LockResult();

        checkBillLogIds(draftAmountLockNewInfo);
        checkDealAmount(draftBillMap, draftAmountLockNewInfo, isFromUpdateFlag);

        // TX.required joins an outer transaction when one is active. markRollback before the
        // rethrow makes sure none of the three steps persists after a failure partway through.
        try (TXHandle tx = TX.required()) {
            try {
                // 1.更新金额
                updateDraftBillAmount(draftBillMap, draftAmountLockNewInfo, isFromUpdateFlag);

                // 2.生成日志数据
                lockResult = saveDraftBillLog(draftBillMap, draftAmountLockNewInfo);

                // 3.保存重新生成的日志数据
                reGenerateLog(draftBillMap, draftAmountLockNewInfo, isFromUpdateFlag);

            } catch (Exception e) {
                tx.markRollback();
                logger.error("lockBills tx-> has error:" + ExceptionUtils.getExceptionStackTraceMessage(e));
                throw e;
            }
        }
        return lockResult;
    }

    /**
     * Runs only for sub infos still flagged reGenerate after checkDealAmount. The amount is locked
     * again and a new log is created that points back to the old one.
     */
    private static LockResult reGenerateLog(HashMap<Long, DynamicObject> draftBillMap,
                                            DraftLockInfo draftAmountLockNewInfo, boolean isFromUpdateFlag) {
        reUpdateDraftBillAmount(draftBillMap, draftAmountLockNewInfo, isFromUpdateFlag);
        return reSaveDraftBillLog(draftBillMap, draftAmountLockNewInfo);
    }

    /**
     * Locks dealAmount again for each regenerated entry. It reads locked and available from the
     * in-memory draft, which updateDraftBillAmount has already set to the values it wrote, so the
     * guard compares against the current row. Example: after the first step the draft holds
     * available 70 and locked 30; a regenerated deal of 30 expects 70 and 30 and writes 40 and 60.
     * A draft missing from draftBillMap would throw a NullPointerException here.
     */
    private static void reUpdateDraftBillAmount(HashMap<Long, DynamicObject> draftBillMap,
                                                DraftLockInfo draftAmountLockNewInfo, boolean isFromUpdateFlag) {
        List<DraftAmountLockSubInfo> lockSubInfoList = draftAmountLockNewInfo.getLockSubInfoList();
        // 调整可用额、占用额
        for (DraftAmountLockSubInfo draftAmountLockSubInfo : lockSubInfoList) {
            boolean isReGenerate = draftAmountLockSubInfo.isReGenerate();
            if (isReGenerate) {
                Long billId = draftAmountLockSubInfo.getBillId();
                BigDecimal dealAmount = draftAmountLockSubInfo.getDealAmount();
                DynamicObject draftBill = draftBillMap.get(billId);
                BigDecimal lockedAmountDB =
                        draftBill.getBigDecimal("lockedamount") == null ? BigDecimal.ZERO : draftBill.getBigDecimal(
                                "lockedamount");
                BigDecimal availableAmountDB =
                        draftBill.getBigDecimal("availableamount") == null ? BigDecimal.ZERO : draftBill.getBigDecimal(
                                "availableamount");
                BigDecimal updateLockedAmount = lockedAmountDB.add(dealAmount);
                BigDecimal udpateAvailableAmount = availableAmountDB.subtract(dealAmount);
                // Parameter order follows SQL_UPDATE_AMOUNT: the two deltas, fid, then the
                // expected available, the expected locked and the minimum available.
                int result = DB.update(DBRouteConst.TMC, SQL_UPDATE_AMOUNT,new Object[] {
                        dealAmount, dealAmount, // 更新占用和可用
                        billId, availableAmountDB, lockedAmountDB, dealAmount});
                // The new values are copied into the in-memory draft so that reSaveDraftBillLog
                // snapshots the amounts as they are after this update.
                if (result > 0) {
                    // 需要更新
                    draftBill.set("lockedamount", updateLockedAmount);
                    draftBill.set("availableamount", udpateAvailableAmount);
                } else {
                    // When the finish handler is regenerating (isFromUpdateFlag true), a guard
                    // miss is only logged and the loop continues. From lockBills it throws, so the
                    // enclosing transaction rolls back.
                    if (isFromUpdateFlag) {
                        logger.error("isFromUpdateFlag is true,reUpdateDraftBillAmount update sql fail,billId:" + billId + ",dealAmount:" + dealAmount);
                    } else {
                        logger.error("isFromUpdateFlag is false,reUpdateDraftBillAmount update sql fail,billId:" + billId + ",dealAmount:" + dealAmount);
                        throw new KDBizException(String.format(ResManager.loadKDString("票据“%s”更新相关金额不成功，可能存在其他单据占用，请重试。",
                                "LockDraftHelper_7_1", "tmc-cdm-business", new Object[0]),
                                draftBill.getString("draftbillno")));
                    }
                }
            }
        }
    }

    /**
     * Creates a replacement log for each regenerated entry. The new log's oldlogid points at the
     * previous log and its status starts as FAIL. If the old log still exists, its issplit and
     * splitedsubbillid move to the new log and are reset on the old one; the old log goes back to
     * PROCESS and gets newchildlogid set to the new id. The result maps each bill to its new log
     * id. New logs are inserted and old ones updated in two batch calls after the loop.
     */
    private static LockResult reSaveDraftBillLog(HashMap<Long, DynamicObject> draftBillMap,
                                                 DraftLockInfo draftAmountLockNewInfo) {
        LockResult lockResult = new LockResult();
        List<DynamicObject> saveDraftBillLogList = new ArrayList<>(10);
        List<DynamicObject> updateOldDraftBillLogList = new ArrayList<>(10);
        List<DraftAmountLockSubInfo> lockSubInfoList = draftAmountLockNewInfo.getLockSubInfoList();
        Long sourceBillId = draftAmountLockNewInfo.getSourceBillId();
        for (DraftAmountLockSubInfo draftAmountLockSubInfo : lockSubInfoList) {
            boolean isReGenerate = draftAmountLockSubInfo.isReGenerate();

            if (isReGenerate) {
                Long oldBillLogId = draftAmountLockSubInfo.getBillLogId();
                Long billId = draftAmountLockSubInfo.getBillId();
                DynamicObject draftBill = draftBillMap.get(billId);
                DynamicObject saveDraftBillLog =
                        generateDraftBillLog(draftBill, draftAmountLockSubInfo, draftAmountLockNewInfo);
                saveDraftBillLog.set("oldlogid", oldBillLogId);
                saveDraftBillLog.set("bizstatus", LogBizStatusEnum.FAIL.getValue());
                // The existence check comes first so that a missing or zeroed old log id (see
                // checkBillLogIds) just skips the linking and still produces the new log.
                boolean isExists = TmcDataServiceHelper.exists(oldBillLogId, "cdm_draftbill_log");
                if (isExists) {
                    DynamicObject oldDraftBillLog = TmcDataServiceHelper.loadSingle(oldBillLogId, "cdm_draftbill_log");
                    if (EmptyUtil.isNoEmpty(oldDraftBillLog)) {
                        saveDraftBillLog.set("issplit", oldDraftBillLog.getBoolean("issplit"));
                        saveDraftBillLog.set("splitedsubbillid", oldDraftBillLog.getString("splitedsubbillid"));
                        oldDraftBillLog.set("splitedsubbillid", "0");
                        oldDraftBillLog.set("issplit", false);
                        oldDraftBillLog.set("bizstatus", LogBizStatusEnum.PROCESS.getValue());
                        // The new log already has its id because generateDraftBillLog assigns it
                        // with DB.genLongId before anything is saved, so the link can be set
                        // before either record is written.
                        oldDraftBillLog.set("newchildlogid", saveDraftBillLog.getLong("id"));
                        updateOldDraftBillLogList.add(oldDraftBillLog);
                    }
                }
                saveDraftBillLogList.add(saveDraftBillLog);
                //票据锁定操作成功
                getSuccessResult(lockResult, sourceBillId, billId, saveDraftBillLog.getLong("id"));
            }
        }
        if (!EmptyUtil.isEmpty(saveDraftBillLogList)) {
            TmcDataServiceHelper.save(saveDraftBillLogList.toArray(new DynamicObject[] {}));
        }
        if (!EmptyUtil.isEmpty(updateOldDraftBillLogList)) {
            SaveServiceHelper.update(updateOldDraftBillLogList.toArray(new DynamicObject[] {}));
        }
        return lockResult;
    }

    /**
     * Validates each sub info against the draft's current amounts before anything is written.
     * Three conditions count as a conflict: the deal exceeds available; the original sub-bill
     * amount differs from locked plus available; locked is below used. Called from lockBills, any
     * conflict throws. Called from the finish path, a conflicting regenerated entry loses its
     * reGenerate flag and its old log's newchildlogid is cleared. A non-regenerated entry from the
     * finish path is never rejected here. All-or-nothing trade types are checked separately at the
     * end.
     */
    private static void checkDealAmount(HashMap<Long, DynamicObject> draftBillMap,
                                        DraftLockInfo draftAmountLockNewInfo, boolean isFromUpdateFlag) {
        logger.info("checkDealAmount start,isFromUpdateFlag:" + isFromUpdateFlag);
        List<DraftAmountLockSubInfo> lockSubInfoList = draftAmountLockNewInfo.getLockSubInfoList();
        for (DraftAmountLockSubInfo draftAmountLockSubInfo : lockSubInfoList) {
            Long billId = draftAmountLockSubInfo.getBillId();
            Long sourceBillId = draftAmountLockNewInfo.getSourceBillId();
            DynamicObject draftBill = draftBillMap.get(billId);
            BigDecimal dealAmount = draftAmountLockSubInfo.getDealAmount();
            boolean isReGenerate = draftAmountLockSubInfo.isReGenerate();
            String billTrade = draftAmountLockSubInfo.getBillTrade();
            BigDecimal originalSubbillAmount =
                    draftBill.getBigDecimal("originalsubbillamount") == null ? BigDecimal.ZERO : draftBill.getBigDecimal(
                            "originalsubbillamount");
            BigDecimal lockedAmount =
                    draftBill.getBigDecimal("lockedamount") == null ? BigDecimal.ZERO : draftBill.getBigDecimal(
                            "lockedamount");
            BigDecimal usedAmount = draftBill.getBigDecimal("usedamount") == null ? BigDecimal.ZERO : draftBill.getBigDecimal("usedamount");
            BigDecimal availableAmount =
                    draftBill.getBigDecimal("availableamount") == null ? BigDecimal.ZERO : draftBill.getBigDecimal(
                            "availableamount");
            // Example: available 50 and deal 60 give true.
            boolean dealAmountFlag = dealAmount.compareTo(availableAmount) > 0;
            // Example: original 100, locked 30, available 70 gives false; if available were 60 it
            // would give true.
            boolean originalSubbillAmountFlag = originalSubbillAmount.compareTo(lockedAmount.add(availableAmount)) != 0;
            // Example: locked 20 with used 30 gives true.
            boolean lockedAmountFlag = lockedAmount.compareTo(usedAmount) < 0;
            //正常锁定
            if (dealAmountFlag && !isReGenerate) {
                logger.info("dealAmountFlag:" + dealAmountFlag + ",isReGenerate:" + isReGenerate);
                QFilter qFilter = new QFilter("sourcebillid", "=", sourceBillId);
                qFilter.and("draftid", "=", billId);
                qFilter.and("deleteflag", "=", '0');
                DynamicObject[] draftBillLogs =
                        TmcDataServiceHelper.load("cdm_draftbill_log", "id,dealamount,availableamount", qFilter.toArray());
                if (!EmptyUtil.isEmpty(draftBillLogs)) {
                    BigDecimal dealAmountDB = draftBillLogs[0].getBigDecimal("dealamount") == null ? BigDecimal.ZERO :
                            draftBillLogs[0].getBigDecimal("dealamount");
                    BigDecimal availableAmountDB =
                            draftBillLogs[0].getBigDecimal("availableamount") == null ? BigDecimal.ZERO : draftBillLogs[0]
                                    .getBigDecimal("availableamount");
                    // Example: draft available 20, existing log deal 50 and log available 20, new
                    // deal 60; 60 > 70 is false, so the lock passes even though 60 exceeds the
                    // draft's current available.
                    dealAmountFlag = dealAmount.compareTo(dealAmountDB.add(availableAmountDB)) > 0;
                }
            }
            // With isFromUpdateFlag true, regeneration is dropped for a conflicting entry and
            // processing continues. With it false, any conflict throws, after both amount lines
            // are logged at error level. The message loaded on the throw takes the draft number as
            // a format argument.
            if (isFromUpdateFlag && isReGenerate && (dealAmountFlag || originalSubbillAmountFlag || lockedAmountFlag)) {
                draftAmountLockSubInfo.setReGenerate(false);
                clearOldLogNewChildLogid(draftAmountLockSubInfo);
                logger.info("isFromUpdateFlag、isReGenerate is true,dealAmountFlag:" + dealAmountFlag + ",originalSubbillAmountFlag:" +
                        originalSubbillAmountFlag + ",lockedAmountFlag:" + lockedAmountFlag + ",draftbillno:" + draftBill.getString(
                        "draftbillno"));
            } else if (!isFromUpdateFlag && (dealAmountFlag || originalSubbillAmountFlag || lockedAmountFlag)) {
                logger.error("dealAmountFlag:" + dealAmountFlag + ",originalSubbillAmountFlag:" + originalSubbillAmountFlag +
                        ",lockedAmountFlag:" + lockedAmountFlag + ",draftbillno:" + draftBill.getString("draftbillno"));
                logger.error("lockedAmount:" + lockedAmount + ",usedAmount:" + usedAmount + ",dealAmount:" +
                        dealAmount + ",originalSubbillAmount:" + originalSubbillAmount);

                throw new KDBizException(ResManager.loadKDString("票据“%s”转让金额必须小于等于可用金额。",
                        "LockDraftHelper_5", "tmc-cdm-business", new Object[] {draftBill.getString("draftbillno")}));
            }
            // 校验不支持部分转让的
            boolean isLockAmountNotZero = false;
            boolean isNotEqualFlag = false;
            // Only all-or-nothing trade types get these two flags; for every other type both stay
            // false and the check below never fires.
            if (noSupportPartTransferTradeType.contains(billTrade)) {
                isLockAmountNotZero = lockedAmount.compareTo(BigDecimal.ZERO) != 0;
                isNotEqualFlag = originalSubbillAmount.compareTo(usedAmount.add(dealAmount)) != 0;
            }
            // Example: original 100, used 0, locked 30, deal 60: locked is nonzero and 0 + 60 ≠
            // 100, so it throws. With deal 100 it would pass.
            if (isLockAmountNotZero && isNotEqualFlag) {
                logger.error("billTrade:" + billTrade + ",不支持部分转让的业务类型，锁定金额必须为0，或转让金额=原始子票据金额-已用金额,draftbillno:" + draftBill.getString("draftbillno"));
                logger.error("lockedAmount:" + lockedAmount + ",usedAmount:" + usedAmount + ",dealAmount:" +
                        dealAmount + ",originalSubbillAmount:" + originalSubbillAmount);
                throw new KDBizException(String.format(ResManager.loadKDString("“%1$s”不支持部分转让，请确保票据全部金额转让。",
                        "LockDraftHelper_8", "tmc-cdm-business", new Object[0]),
                        DraftTradeTypeEnum.getName(billTrade)));
            }
        }
        logger.info("checkDealAmount end");
    }

    /**
     * Unlinks the old log from a regeneration that checkDealAmount has just cancelled. Null or
     * non-positive ids are skipped, which includes ids that checkBillLogIds set to 0. The change
     * is saved at once with SaveServiceHelper.update, so it belongs to whatever transaction is
     * active when this runs.
     */
    private static void clearOldLogNewChildLogid(DraftAmountLockSubInfo draftAmountLockSubInfo) {
        Long oldBillLogId = draftAmountLockSubInfo.getBillLogId();
        if (EmptyUtil.isNoEmpty(oldBillLogId) && oldBillLogId > 0) {
            DynamicObject oldDraftBillLog = TmcDataServiceHelper.loadSingle(oldBillLogId, "cdm_draftbill_log");
            if (EmptyUtil.isNoEmpty(oldDraftBillLog)) {
                oldDraftBillLog.set("newchildlogid", 0L);
                SaveServiceHelper.update(oldDraftBillLog);
            }
        }
    }

    /**
     * Changes the caller's DraftLockInfo using the logs its sub infos reference (positive ids
     * only). For each non-deleted log, the source bill id, source type and biz bill number are
     * overwritten from the log, so the lock attaches to the source recorded there; with several
     * logs the last match wins. Logs flagged "B" are then handled, deleted ones included.
     * Delete-type sub infos pointing at them are removed from the list, and process-status sub
     * infos pointing at them get log id 0.
     */
    private static void checkBillLogIds(DraftLockInfo draftAmountLockNewInfo) {
        DynamicObject[] draftBillLogs = null;
        List<DraftAmountLockSubInfo> lockSubInfoList = draftAmountLockNewInfo.getLockSubInfoList();
        Set<Long> billLogIdSet = lockSubInfoList.stream().filter(e -> !EmptyUtil.isEmpty(e.getBillLogId()) && e.getBillLogId() > 0L)
                .map(o -> o.getBillLogId()).collect(Collectors.toSet());
        if (!EmptyUtil.isEmpty(billLogIdSet)) {
            QFilter qFilter = new QFilter("id", "in", billLogIdSet);
            draftBillLogs = TmcDataServiceHelper.load("cdm_draftbill_log",
                    "id,sourcebilltype,bizbillno,sourcebillid,specialflag,deleteflag", qFilter.toArray());
        }
        if (!EmptyUtil.isEmpty(draftBillLogs)) {
            // The deleteflag filter applies only to the source override; the "B" handling below
            // works on the full loaded array.
            List<DynamicObject> draftBillLogList = Arrays.stream(draftBillLogs).filter(e -> !e.getBoolean("deleteflag")).collect(Collectors.toList());
            if (EmptyUtil.isNoEmpty(draftBillLogList)) {
                for (Long billLogId : billLogIdSet) {
                    for (DynamicObject draftBillLog : draftBillLogList) {
                        // getLong returns a primitive, so == unboxes billLogId and compares
                        // values, not references.
                        if (draftBillLog.getLong("id") == billLogId) {
                            draftAmountLockNewInfo.setSourceBillId(draftBillLog.getLong("sourcebillid"));
                            draftAmountLockNewInfo.setSourceBillType(draftBillLog.getString("sourcebilltype"));
                            draftAmountLockNewInfo.setBizBillNo(draftBillLog.getString("bizbillno"));
                            break;
                        }
                    }
                }
            }
            // "B" is the specialflag that updateFinishDraftBillLog writes when the trade is marked
            // draw-fail.
            Set<Long> hasDrawFailLogIdSet =
                    Arrays.stream(draftBillLogs).filter(e -> "B".equalsIgnoreCase(e.getString("specialflag"))).map(e -> e.getLong("id"))
                            .collect(Collectors.toSet());
            if (EmptyUtil.isNoEmpty(hasDrawFailLogIdSet)) {
                // 处理不能新生成的删除业务账单
                lockSubInfoList.removeIf(e -> EmptyUtil.isNoEmpty(e.getBillLogId()) && hasDrawFailLogIdSet.contains(e.getBillLogId()) && EmptyUtil.isNoEmpty(e.getOperateType()) && "delete".equals(e.getOperateType()));
                for (DraftAmountLockSubInfo draftLockSubInfo : lockSubInfoList) {
                    Long billLogId = draftLockSubInfo.getBillLogId();
                    if (EmptyUtil.isNoEmpty(billLogId) && hasDrawFailLogIdSet.contains(billLogId)) {
                        String billTradeStatus = draftLockSubInfo.getBillTradeStatus();
                        if ("process".equalsIgnoreCase(billTradeStatus)) {
                            // With log id 0, later steps in this call do not link to the flagged
                            // log: reSaveDraftBillLog records 0 as oldlogid and
                            // clearOldLogNewChildLogid skips it.
                            draftLockSubInfo.setBillLogId(0L);
                        }
                    }
                }

            }
            logger.info("draftAmountLockNewInfo is:" + JSON.toJSONString(draftAmountLockNewInfo));
        }
    }


    /**
     * 调整票据可用额、占用额
     */
    private static void updateDraftBillAmount(HashMap<Long, DynamicObject> draftBillMap,
                                              DraftLockInfo draftAmountLockNewInfo, boolean isFromUpdateFlag) {
        // Each entry first looks for a live log for this source and draft. Without one, the whole
        // dealAmount is locked. With one, only the difference from that log's dealamount is
        // applied. Example: the log holds 50 and the new deal is 80, so the difference of 30 moves
        // from available to locked. With a new deal of 40 the difference is −10, so 10 goes back
        // to available. An unchanged amount writes nothing.
        List<DraftAmountLockSubInfo> lockSubInfoList = draftAmountLockNewInfo.getLockSubInfoList();

        // 调整可用额、占用额
        for (DraftAmountLockSubInfo draftAmountLockSubInfo : lockSubInfoList) {
            Long billId = draftAmountLockSubInfo.getBillId();
            Long sourceBillId = draftAmountLockNewInfo.getSourceBillId();
            BigDecimal dealAmount = draftAmountLockSubInfo.getDealAmount();
            DynamicObject draftBill = draftBillMap.get(billId);
            BigDecimal lockedAmountDB =
                    draftBill.getBigDecimal("lockedamount") == null ? BigDecimal.ZERO : draftBill.getBigDecimal("lockedamount");
            BigDecimal availableAmountDB =
                    draftBill.getBigDecimal("availableamount") == null ? BigDecimal.ZERO : draftBill.getBigDecimal(
                            "availableamount");
            QFilter qFilter = new QFilter("sourcebillid", "=", sourceBillId);
            qFilter.and("draftid", "=", billId);
            qFilter.and("deleteflag", "=", '0');
            // Only the first matching log is used; deleteflag '0' leaves out logs that were
            // soft-deleted by the delete path.
            DynamicObject[] draftBillLogs = TmcDataServiceHelper.load("cdm_draftbill_log", "id,dealamount", qFilter.toArray());

            if (EmptyUtil.isEmpty(draftBillLogs)) {
                BigDecimal updateLockedAmount = lockedAmountDB.add(dealAmount);
                BigDecimal udpateAvailableAmount = availableAmountDB.subtract(dealAmount);
                int result = DB.update(DBRouteConst.TMC, SQL_UPDATE_AMOUNT,
                        new Object[] {
                                dealAmount, dealAmount, // 更新占用和可用
                                billId, availableAmountDB, lockedAmountDB, dealAmount});
                // The new values are copied into the in-memory draft because saveDraftBillLog and
                // reUpdateDraftBillAmount read them later in the same transaction.
                if (result > 0) {
                    // 需要更新
                    draftBill.set("lockedamount", updateLockedAmount);
                    draftBill.set("availableamount", udpateAvailableAmount);
                } else {
                    // From the finish path's regeneration a guard miss is only logged; from
                    // lockBills it throws so the transaction rolls back.
                    if (isFromUpdateFlag) {
                        logger.error("isFromUpdateFlag is true,updateDraftBillAmount update sql fail,billId:" + billId + ",dealAmount:" + dealAmount);
                    } else {
                        logger.error("isFromUpdateFlag is false,updateDraftBillAmount update sql fail,billId:" + billId + ",dealAmount:" + dealAmount);
                        throw new KDBizException(String.format(ResManager.loadKDString("票据“%s”更新相关金额不成功，可能存在其他单据占用，请重试。",
                                "LockDraftHelper_7_1", "tmc-cdm-business", new Object[0]),
                                draftBill.getString("draftbillno")));
                    }

                }

            } else {
                // 只有此单据产生了释放过的日志才可能存在锁定前后金额不相同的情况 处理后不能再次过来
                BigDecimal dealAmountDB =
                        draftBillLogs[0].getBigDecimal("dealamount") == null ? BigDecimal.ZERO : draftBillLogs[0].getBigDecimal(
                                "dealamount");
                boolean isChangedFlag = dealAmountDB.compareTo(dealAmount) != 0;
                // 若锁定金额有变化，更新日志、占用、可用金额
                if (isChangedFlag) {
                    // Signed difference. A negative value still satisfies the available check in
                    // SQL_UPDATE_AMOUNT, because the check compares available with the negative
                    // amount.
                    BigDecimal diffDealAmount = dealAmount.subtract(dealAmountDB);
                    BigDecimal updateDiffLockedAmount = lockedAmountDB.add(diffDealAmount);
                    BigDecimal udpateDiffAvailableAmount = availableAmountDB.subtract(diffDealAmount);
                    int result = DB.update(DBRouteConst.TMC, SQL_UPDATE_AMOUNT, new Object[] {
                            diffDealAmount, diffDealAmount, // 更新占用和可用
                            billId, availableAmountDB, lockedAmountDB, diffDealAmount});

                    if (result > 0) {
                        // 需要更新
                        draftBill.set("lockedamount", updateDiffLockedAmount);
                        draftBill.set("availableamount", udpateDiffAvailableAmount);
                    } else {
                        // Same rule as the full lock above: log only when isFromUpdateFlag is
                        // true, otherwise throw.
                        if (isFromUpdateFlag) {
                            logger.error("isFromUpdateFlag is true,updateDraftBillAmount update sql fail,billId:" + billId + ",dealAmount:" + dealAmount);
                        } else {
                            logger.error("isFromUpdateFlag is false,updateDraftBillAmount update sql fail,billId:" + billId + ",diffDealAmount:" + diffDealAmount);
                            throw new KDBizException(String.format(ResManager.loadKDString("票据“%s”更新相关金额不成功，可能存在其他单据占用，请重试。",
                                    "LockDraftHelper_7_1", "tmc-cdm-business", new Object[0]),
                                    draftBill.getString("draftbillno")));
                        }

                    }
                }
            }
        }
    }

    /**
     * 保存日志
     */
    private static LockResult saveDraftBillLog(HashMap<Long, DynamicObject> draftBillMap,
                                               DraftLockInfo draftAmountLockNewInfo) {
        // Mirrors updateDraftBillAmount's lookup, so each entry either gets a new log or has its
        // existing log's amounts refreshed when the deal changed. The result maps each bill to its
        // log id, new or existing. BillIdDiffAmountMap gets 0 for new logs and the previous
        // dealamount for changed ones; unchanged entries get no entry there.
        LockResult lockResult = new LockResult();
        List<DynamicObject> saveDraftBillLogList = new ArrayList<>(10);
        List<DynamicObject> updateDraftBillLogList = new ArrayList<>(10);
        List<DraftAmountLockSubInfo> lockSubInfoList = draftAmountLockNewInfo.getLockSubInfoList();
        Long sourceBillId = draftAmountLockNewInfo.getSourceBillId();
        for (DraftAmountLockSubInfo draftAmountLockSubInfo : lockSubInfoList) {
            Long billId = draftAmountLockSubInfo.getBillId();
            DynamicObject draftBill = draftBillMap.get(billId);
            BigDecimal dealAmount = draftAmountLockSubInfo.getDealAmount();
            QFilter qFilter = new QFilter("sourcebillid", "=", sourceBillId);
            qFilter.and("draftid", "=", billId);
            qFilter.and("deleteflag", "=", '0');

            // The log snapshot is built from the in-memory draft, which updateDraftBillAmount has
            // already updated, so the log records the amounts after this lock.
            DynamicObject[] draftBillLogs =
                    TmcDataServiceHelper.load("cdm_draftbill_log", "id,dealamount,lockedamount,availableamount,",
                            qFilter.toArray());

            if (EmptyUtil.isEmpty(draftBillLogs)) {
                // 要新增的日志
                DynamicObject saveDraftBillLog =
                        generateDraftBillLog(draftBill, draftAmountLockSubInfo, draftAmountLockNewInfo);
                saveDraftBillLogList.add(saveDraftBillLog);
                //票据锁定操作成功
                getSuccessResult(lockResult, sourceBillId, billId, saveDraftBillLog.getLong("id"));
                // Zero marks a draft that had no earlier lock for this source bill.
                lockResult.getBillIdDiffAmountMap().put(billId, BigDecimal.ZERO);
                continue;
            }
            // 只有此单据产生了释放过的日志才可能存在锁定前后金额不相同的情况 处理后不能再次过来
            BigDecimal dealAmountDB =
                    draftBillLogs[0].getBigDecimal("dealamount") == null ? BigDecimal.ZERO : draftBillLogs[0].getBigDecimal(
                            "dealamount");
            boolean isChangedFlag = dealAmountDB.compareTo(dealAmount) != 0;
            // 若锁定金额有变化，更新日志、占用、可用金额
            if (isChangedFlag) {
                // Copies the draft's current locked and available, already adjusted by the
                // difference, into the existing log.
                draftBillLogs[0].set("lockedamount", draftBill.getBigDecimal("lockedamount"));
                draftBillLogs[0].set("availableamount", draftBill.getBigDecimal("availableamount"));
                draftBillLogs[0].set("dealamount", draftAmountLockSubInfo.getDealAmount());
                updateDraftBillLogList.add(draftBillLogs[0]);
                // Stores the earlier deal amount read from the log, which callers can compare with
                // the new dealAmount to get the change.
                lockResult.getBillIdDiffAmountMap().put(billId, dealAmountDB);
            }
            //票据锁定操作成功
            getSuccessResult(lockResult, sourceBillId, billId, draftBillLogs[0].getLong("id"));
        }
        if (!EmptyUtil.isEmpty(saveDraftBillLogList)) {
            TmcDataServiceHelper.save(saveDraftBillLogList.toArray(new DynamicObject[] {}));
        }
        if (!EmptyUtil.isEmpty(updateDraftBillLogList)) {
            SaveServiceHelper.update(updateDraftBillLogList.toArray(new DynamicObject[] {}));
        }
        return lockResult;
    }

    /**
     * Fills a LockResult one bill at a time. The first call sets the source id, success true and a
     * new map; later calls only add bill-to-log pairs, and a repeated bill keeps the last log id.
     * The first call is recognised by a positive source id already being present. If sourceBillId
     * is null or not positive, that test never passes and each call replaces the map, so only the
     * last pair survives.
     */
    private static void getSuccessResult(LockResult lockResult, Long sourceBillId, Long billId, Long logId) {
        Long existSourceBillId = lockResult.getSourceBillId();
        if (EmptyUtil.isNoEmpty(existSourceBillId) && existSourceBillId > 0L) {
            Map<Long, Long> billIdLogIdMap = lockResult.getBillIdLogIdMap();
            billIdLogIdMap.put(billId, logId);
        } else {
            lockResult.setSourceBillId(sourceBillId);
            lockResult.setSuccess(true);
            Map<Long, Long> billIdLogIdMap = new HashMap<>();
            billIdLogIdMap.put(billId, logId);
            lockResult.setBillIdLogIdMap(billIdLogIdMap);
        }
    }

    /**
     * 生成票据日志
     */
    private static DynamicObject generateDraftBillLog(DynamicObject draftBill,
                                                      DraftAmountLockSubInfo draftAmountLockSubInfo, DraftLockInfo draftAmountLockNewInfo) {
        // 要新增的日志
        MainEntityType draftBillLogType = EntityMetadataCache.getDataEntityType("cdm_draftbill_log");
        // The primary key is taken up front so callers can report and link the log id before the
        // batch save.
        long pkId = DB.genLongId(draftBillLogType.getAlias());
        DynamicObject draftBillLog = new DynamicObject(draftBillLogType, pkId);
        draftBillLog.set("sourcebilltype", draftAmountLockNewInfo.getSourceBillType());
        draftBillLog.set("bizbillno", draftAmountLockNewInfo.getBizBillNo());
        // The draft's company reference must be loaded; a missing company throws a
        // NullPointerException here.
        draftBillLog.set("org", draftBill.getDynamicObject("company").getLong("id"));
        draftBillLog.set("draftbillnumber", draftBill.getString("billno"));
        draftBillLog.set("draftbillno", draftBill.getString("draftbillno"));
        draftBillLog.set("billidentitycode", draftBill.getString("billidentitycode"));
        draftBillLog.set("originalsubbillrang", draftBill.getString("originalsubbillrang"));
        draftBillLog.set("originalsubbillamount", draftBill.getBigDecimal("originalsubbillamount"));
        draftBillLog.set("subbillrange", draftBill.getString("subbillrange"));
        draftBillLog.set("amount", draftBill.getBigDecimal("amount"));
        draftBillLog.set("lockedamount", draftBill.getBigDecimal("lockedamount"));
        draftBillLog.set("availableamount", draftBill.getBigDecimal("availableamount"));
        draftBillLog.set("usedamount", draftBill.getBigDecimal("usedamount"));
        // The log records this sub info's deal amount, while the other amount fields are snapshots
        // of the draft at this point.
        draftBillLog.set("dealamount", draftAmountLockSubInfo.getDealAmount());// 实际占用的额度
        draftBillLog.set("currency", draftBill.getDynamicObject("currency"));
        draftBillLog.set("biztype", draftAmountLockSubInfo.getBillTrade());
        // New logs start in PROCESS status and SAVE bill status; the finish and complete handlers
        // later change bizstatus.
        draftBillLog.set("bizstatus", LogBizStatusEnum.PROCESS.getValue());
        draftBillLog.set("deleteflag", false);
        draftBillLog.set("sourcebillid", draftAmountLockNewInfo.getSourceBillId());
        draftBillLog.set("draftid", draftBill.getLong("id"));
        draftBillLog.set("rptype", draftBill.getString("rptype"));
        draftBillLog.set("billstatus", BillStatusEnum.SAVE.getValue());
        // Pre-locks are marked with specialflag "A", while "B" is written later by the finish path
        // for draw-fail trades.
        if (draftAmountLockSubInfo.isPreLock()) {
            draftBillLog.set("specialflag", "A");
        }
        return draftBillLog;
    }

    /**
     * Runs updateBills for each info in order and always rethrows the first failure, whatever
     * strictMode is. Infos already handled stay handled and later ones are not attempted. The
     * error message always says strictMode is true.
     */
    public static List<LockResult> updateBills(List<DraftLockInfo> draftAmountLockInfos, boolean strictMode) {
        logger.info("updateBills is start," + JSON.toJSONString(draftAmountLockInfos));
        List<LockResult> lockResults = new ArrayList<>(10);

        for (DraftLockInfo draftAmountLockNewInfo : draftAmountLockInfos) {
            try {
                LockResult lockResult = LockDraftHelper.updateBills(draftAmountLockNewInfo, strictMode);
                lockResults.add(lockResult);
            } catch (Exception ex) {
                logger.error("updateBills is error,strictMode is true," + ex.getMessage());
                throw ex;
            }
        }
        logger.info("updateBills is end,lockResults," + JSON.toJSONString(lockResults));

        return lockResults;
    }

    /**
     * Applies a follow-up operation to the drafts an info already holds. It takes the same per-id
     * mutex as lockBills, with an early failure result when only some ids are granted. It then
     * reloads the drafts, runs checkAmount, and dispatches on operateType. Each handler opens its
     * own transaction and returns a LockResult mapping bills to log ids. A null operateType makes
     * the switch throw a NullPointerException, which the finally block still follows with the
     * mutex release.
     */
    public static LockResult updateBills(DraftLockInfo draftAmountLockNewInfo, boolean strictMode) {

        LockResult lockResult = new LockResult();
        List<DraftAmountLockSubInfo> lockSubInfoList = draftAmountLockNewInfo.getLockSubInfoList();
        List<Long> lockDraftIds = lockSubInfoList.stream().map(item -> item.getBillId()).collect(Collectors.toList());
        logger.info("updateBills lockDraftIds size is:" + lockDraftIds.size());
        if (!CollectionUtils.isEmpty(lockDraftIds)) {
            List<String> idList = lockDraftIds.stream().map(a -> String.valueOf(a)).collect(Collectors.toList());
            Map<String, Boolean> request = MutexServiceHelper.batchRequestWithLostTime(idList, "cdm_draftbillf7", "updateBills");
            try {
                if (request.containsValue(Boolean.FALSE)) {
                    List<String> lockSuccessIdList = getLockSuccessBillId(request);
                    MutexServiceHelper.batchRelease(lockSuccessIdList, "cdm_draftbillf7", "updateBills");
                    return getFailResult(draftAmountLockNewInfo);
                } else {
                    // 获取候选单据
                    DynamicObject[] drafts =
                            TmcDataServiceHelper.load(lockDraftIds.toArray(), EntityMetadataCache.getDataEntityType("cdm_draftbillf7"));
                    HashMap<Long, DynamicObject> draftBillMap = Arrays.stream(drafts).collect(Collectors.toMap(v -> v.getLong("id"), o -> o, (o1, o2) -> o1, HashMap::new));

                    //  检查金额
                    checkAmount(draftBillMap, draftAmountLockNewInfo);


                    // 更新单据
                    String operateType = draftAmountLockNewInfo.getOperateType();
                    logger.info("operateType == " + operateType);
                    switch (operateType) {
                        case FINISH:
                            lockResult = handleFinishBizBills(draftBillMap, draftAmountLockNewInfo); // 完成=更新日志和可用额占用额
                            break;
                        case CANCEL:
                            lockResult = handleCancelBizBills(draftBillMap, draftAmountLockNewInfo); // 取消完成=更新日志和可用额占用额
                            break;
                        case DELETE:
                            // 单据删除 删除占用
                            lockResult = handleDeleteBizBills(draftBillMap, draftAmountLockNewInfo);
                            break;
                        case COMPLETE:
                            lockResult = handleCompleteBizBills(draftBillMap, draftAmountLockNewInfo); // 完成
                            break;
                        case CANCELCOMPLETE:
                            lockResult = handleCancelCompleteBizBills(draftBillMap, draftAmountLockNewInfo); // 取消完成
                            break;
                        case ROLLBACKDELETE:
                            lockResult = handleRollBackDeleteBizBills(draftBillMap, draftAmountLockNewInfo); // 回滚删除
                            break;
                        default:
                            break;
                    }
                }
            } finally {
                MutexServiceHelper.batchRelease(idList, "cdm_draftbillf7", "updateBills");
            }
        }
        logger.info("updateBills is end," + JSON.toJSONString(lockResult));
        return lockResult;
    }

    /**
     * Enforces two rules on each draft: original sub-bill amount = locked + available, and locked
     * >= used. Example: original 100, locked 30, available 70, used 0 passes. Available 60 breaks
     * the first rule, and used 40 breaks the second. Entries flagged reGenerate are only logged,
     * because the finish path will recompute their amounts; any other entry throws with the draft
     * number.
     */
    private static void checkAmount(HashMap<Long, DynamicObject> draftBillMap, DraftLockInfo draftAmountLockNewInfo) {
        List<DraftAmountLockSubInfo> lockSubInfoList = draftAmountLockNewInfo.getLockSubInfoList();
        for (DraftAmountLockSubInfo draftAmountLockSubInfo : lockSubInfoList) {
            Long billId = draftAmountLockSubInfo.getBillId();
            boolean isReGenerate = draftAmountLockSubInfo.isReGenerate();
            DynamicObject draftBill = draftBillMap.get(billId);
            BigDecimal originalSubbillAmount =
                    draftBill.getBigDecimal("originalsubbillamount") == null ? BigDecimal.ZERO : draftBill.getBigDecimal(
                            "originalsubbillamount");
            BigDecimal lockedAmount =
                    draftBill.getBigDecimal("lockedamount") == null ? BigDecimal.ZERO : draftBill.getBigDecimal(
                            "lockedamount");
            BigDecimal usedAmount = draftBill.getBigDecimal("usedamount") == null ? BigDecimal.ZERO : draftBill.getBigDecimal("usedamount");
            BigDecimal availableAmount =
                    draftBill.getBigDecimal("availableamount") == null ? BigDecimal.ZERO : draftBill.getBigDecimal(
                            "availableamount");
            boolean originalSubbillAmountFlag = originalSubbillAmount.compareTo(lockedAmount.add(availableAmount)) != 0;
            boolean lockedAmountFlag = lockedAmount.compareTo(usedAmount) < 0;
            if (isReGenerate && (originalSubbillAmountFlag || lockedAmountFlag)) {
                logger.error("isReGenerate is true,originalSubbillAmountFlag:" + originalSubbillAmountFlag + ",lockedAmountFlag:" +
                        lockedAmountFlag + ",draftbillno:" + draftBill.getString("draftbillno"));
                // 此种情况重新生成金额占用和额度，不抛出异常
            } else if (!isReGenerate && (originalSubbillAmountFlag || lockedAmountFlag)) {
                logger.error("originalSubbillAmountFlag:" + originalSubbillAmountFlag + ",lockedAmountFlag:" +
                        lockedAmountFlag + ",draftbillno:" + draftBill.getString("draftbillno"));

                throw new KDBizException(String.format(ResManager.loadKDString("票据“%1$s”必须同时满足：原始子票包金额=锁定金额+可用金额且锁定金额>=使用金额。",
                        "LockDraftHelper_6", "tmc-cdm-business", new Object[0]), draftBill.getString("draftbillno")));
            }
         }
    }


    /**
     * Finish runs three steps in one transaction: move amounts on the drafts, mark the logs, then
     * relock regenerated entries through the core lockBills with isFromUpdateFlag true. The order
     * matters because regeneration reads the draft values this transaction has already changed.
     * The result comes from the regeneration step, not from the log step.
     */
    private static LockResult handleFinishBizBills(HashMap<Long, DynamicObject> draftBillMap,
                                                   DraftLockInfo draftAmountLockNewInfo) {
        try (TXHandle tx = TX.required()) {
            try {
                updateFinishDraftBill(draftBillMap, draftAmountLockNewInfo);
                updateFinishDraftBillLog(draftBillMap, draftAmountLockNewInfo);
                return isReGenerate(draftBillMap, draftAmountLockNewInfo);
            } catch (Exception e) {
                tx.markRollback();
                logger.error("handleFinishBizBills tx-> has error:" + ExceptionUtils.getExceptionStackTraceMessage(e));
                throw e;
            }
        }
    }

    /**
     * Narrows draftBillMap to the regenerated drafts by removing the others from the shared map,
     * then calls the core lockBills in update mode. The info's sub-info list is narrowed to the
     * regenerated entries as well. When nothing is flagged for regeneration, it instead reports success with each sub
     * info's existing log id.
     */
    private static LockResult isReGenerate(HashMap<Long, DynamicObject> draftBillMap,
                                           DraftLockInfo draftAmountLockNewInfo) {
        LockResult lockResult = new LockResult();
        List<DraftAmountLockSubInfo> lockSubInfoList = draftAmountLockNewInfo.getLockSubInfoList();
        List<Long> allDraftIds = lockSubInfoList.stream().map(item -> item.getBillId()).collect(Collectors.toList());
        List<Long> reGenerateDraftIds =
                lockSubInfoList.stream().filter(v -> v.isReGenerate()).map(item -> item.getBillId()).collect(Collectors.toList());
        allDraftIds.removeAll(reGenerateDraftIds);
        for (Long noReGeneratedraft : allDraftIds) {
            draftBillMap.remove(noReGeneratedraft);
        }
        if (!EmptyUtil.isEmpty(reGenerateDraftIds)) {
            lockSubInfoList.removeIf(v -> !v.isReGenerate());
            logger.info("isReGenerate lockBills is start" + JSON.toJSONString(draftAmountLockNewInfo));
            lockResult = lockBills(draftBillMap, draftAmountLockNewInfo, true);
            logger.info("isReGenerate lockBills is end" + JSON.toJSONString(lockResult));
        } else {
            Long sourceBillId = draftAmountLockNewInfo.getSourceBillId();
            for (DraftAmountLockSubInfo draftAmountLockSubInfo : lockSubInfoList) {
                getSuccessResult(lockResult, sourceBillId, draftAmountLockSubInfo.getBillId(),
                        draftAmountLockSubInfo.getBillLogId());
            }
        }

        return lockResult;
    }

    private static void updateFinishDraftBill(HashMap<Long, DynamicObject> draftBillMap,
                                              DraftLockInfo draftAmountLockNewInfo) {
        // 调整台账数据
        String billTrade = draftAmountLockNewInfo.getBillTrade();
        List<DraftAmountLockSubInfo> lockSubInfoList = draftAmountLockNewInfo.getLockSubInfoList();
        for (DraftAmountLockSubInfo draftAmountLockSubInfo : lockSubInfoList) {
            Long billId = draftAmountLockSubInfo.getBillId();
            DynamicObject draftBill = draftBillMap.get(billId);
            BigDecimal dealAmount = draftAmountLockSubInfo.getDealAmount();
            boolean isReGenerate = draftAmountLockSubInfo.isReGenerate();
            BigDecimal usedAmount = draftBill.getBigDecimal("usedamount") == null ? BigDecimal.ZERO :
                    draftBill.getBigDecimal("usedamount");
            BigDecimal amount = draftBill.getBigDecimal("amount") == null ? BigDecimal.ZERO :
                    draftBill.getBigDecimal("amount");
            String originalSubBillRange = draftBill.getString("subbillrange") == null ? "" :
                    draftBill.getString("subbillrange");
            // These two totals are not written themselves; the SQL adds and subtracts its own
            // parameters.
            BigDecimal updateUsedAmount = usedAmount.add(dealAmount);
            BigDecimal updateAmount = amount.subtract(dealAmount);
            BigDecimal newDealAmount = dealAmount;
            // Example: range "1-10000" and deal 30 give "3001-10000", from which the start flag
            // becomes 3001 and the quantity 7000.
            String updateOriginalSubBillRange = calculateOriginalSubBillRange(originalSubBillRange, dealAmount);
            long subBillStartFlag = 0L;
            long subBillQuantity = 0L;
            if (EmptyUtil.isNoEmpty(updateOriginalSubBillRange) && updateOriginalSubBillRange.contains("-")) {
                // 子票区间更新
                subBillStartFlag = Long.parseLong(updateOriginalSubBillRange.split("-")[0]);
                subBillQuantity = calculateSubBillQuantity(updateOriginalSubBillRange);
            }
            // 标准的占用释放日志金额更新  只有部分金额的单据才需要更新日志
            BigDecimal udpateLockedAmount = BigDecimal.ZERO;
            BigDecimal udpateAvailableAmount = BigDecimal.ZERO;
            BigDecimal udpateUsedAmount =dealAmount;
            // Special trade types return the lock to available: locked −deal, available +deal,
            // used and amount unchanged, and the sub-bill fields rewritten with their current
            // values.
            if (specialTradeType.contains(billTrade)) {
                long newQuantity = draftBill.getLong("subbillquantity");
                long newStartflag = draftBill.getLong("subbillstartflag");
                updateOriginalSubBillRange = originalSubBillRange;
                subBillStartFlag = newStartflag;
                subBillQuantity = newQuantity;
                udpateLockedAmount = dealAmount;
                udpateAvailableAmount = dealAmount;
                udpateUsedAmount = BigDecimal.ZERO;
                newDealAmount = BigDecimal.ZERO;
            }
            // 若票面金额与占用金额一致或者是贴现失败，则恢复子票包信息和已用额
            if (amount.compareTo(dealAmount) == 0 || draftAmountLockSubInfo.isIsfromdiscountfail()) {
                long newQuantity = draftBill.getLong("subbillquantity");
                long newStartflag = draftBill.getLong("subbillstartflag");
                updateOriginalSubBillRange = originalSubBillRange;
                subBillStartFlag = newStartflag;
                subBillQuantity = newQuantity;
                newDealAmount = BigDecimal.ZERO;
                udpateLockedAmount = dealAmount;
                udpateAvailableAmount = dealAmount;
                udpateUsedAmount = BigDecimal.ZERO;
            }
            BigDecimal lockedAmount = draftBill.getBigDecimal("lockedamount");
            logger.error("updateFinishDraftBill update sql fail,billId:" + billId + ",lockedAmount:" + lockedAmount);
            // The update runs only when the draft still has a positive locked amount. Otherwise
            // the entry is skipped with no error and the in-memory usedamount is left as it was.
            if( null !=lockedAmount && lockedAmount.compareTo(BigDecimal.ZERO)>0){
                // In the consume case locked and available get 0 and used and amount move by the
                // deal. Example: amount 100, used 0, deal 30 gives amount 70 and used 30, with
                // locked staying 30. The minimum-locked guard then compares against 0.
                int result = DB.update(DBRouteConst.TMC, SQL_FINISH_UPDATE_AMOUNT,
                        new Object[] { // 更新
                                udpateLockedAmount, udpateAvailableAmount, udpateUsedAmount, newDealAmount, updateOriginalSubBillRange,
                                subBillQuantity, subBillStartFlag, // 子票包信息更新
                                billId, usedAmount, amount, udpateLockedAmount});

                if (result > 0) {
                    // 需要更新
                    draftBill.set("usedamount", usedAmount.add(udpateUsedAmount));
                } else {
                    // Regenerated entries only log a guard miss, since they are relocked
                    // afterwards; other entries throw and the finish transaction rolls back.
                    if (isReGenerate) {
                        logger.error("isReGenerate is true,updateFinishDraftBill update sql fail,billId:" + billId + ",dealAmount:" + dealAmount);
                    } else {
                        logger.error("isReGenerate is false,updateFinishDraftBill update sql fail,billId:" + billId + ",dealAmount:" + dealAmount);

                        throw new KDBizException(String.format(ResManager.loadKDString("票据“%1$s”更新相关金额不成功，请重试。",
                                "LockDraftHelper_7", "tmc-cdm-business", new Object[0]),
                                draftBill.getString("draftbillno")));
                    }
                }
            }

        }
    }

    /**
     * Moves the start of a "start-end" range by amount × 100 and keeps the end. Example: "1-10000"
     * with 30 gives "3001-10000"; with −30 it moves "3001-10000" back to "1-10000". longValue()
     * drops any fraction. Input without "-" returns an empty string, which callers treat as no
     * range change.
     */
    private static String calculateOriginalSubBillRange(String originalSubBillRange, BigDecimal updateUsedAmount) {
        String range = "";
        if (EmptyUtil.isNoEmpty(originalSubBillRange) && originalSubBillRange.contains("-")) {
            String[] ranges = originalSubBillRange.split("-");
            long startRange =
                    updateUsedAmount.multiply(new BigDecimal("100")).add(BigDecimal.valueOf(Long.parseLong(ranges[0]))).longValue();
            range = startRange + "-" + ranges[1];
        }
        return range;
    }

    /**
     * Counts the range inclusively: "3001-10000" gives 10000 − 3001 + 1 = 7000. A range without
     * "-" gives 0.
     */
    private static long calculateSubBillQuantity(String updateSubbillRange) {
        long subbillRange = 0L;
        if (EmptyUtil.isNoEmpty(updateSubbillRange) && updateSubbillRange.contains("-")) {
            String[] ranges = updateSubbillRange.split("-");
            long subBillEndFlag = Long.parseLong(ranges[1]);
            long subBillStartFlag = Long.parseLong(ranges[0]);
            subbillRange =  (subBillEndFlag - subBillStartFlag + 1L);
        }
        return subbillRange;
    }

    /**
     * Marks the logs of a finish and updates their amount snapshots. Logs are loaded once by id.
     * Each log gets SUCCESS, or FAIL with specialflag "B" and the delete flag when the trade is
     * draw-fail; the "B" flag is what later makes checkBillLogIds and getReleaseInfo leave it out.
     * Locked and available in the snapshot move by the deal only in the return-to-available cases.
     * The result maps each bill to its original log id, even when the log was not found.
     */
    private static LockResult updateFinishDraftBillLog(HashMap<Long, DynamicObject> draftBillMap,
                                                       DraftLockInfo draftAmountLockNewInfo) {
        LockResult lockResult = new LockResult();
        List<DynamicObject> updateDraftBillLogList = new ArrayList<>(10);
        String billTrade = draftAmountLockNewInfo.getBillTrade();
        List<DraftAmountLockSubInfo> lockSubInfoList = draftAmountLockNewInfo.getLockSubInfoList();
        Map<Long, DynamicObject> logIdAndLogDyMap = new HashMap<>(16);
        if (EmptyUtil.isNoEmpty(lockSubInfoList)) {
            Set<Long> draftLogSet =
                    lockSubInfoList.stream().filter(e -> EmptyUtil.isNoEmpty(e.getBillLogId())).map(DraftAmountLockSubInfo::getBillLogId).collect(Collectors.toSet());
            DynamicObject[] draftBillLogArr =
                    TmcDataServiceHelper.load(draftLogSet.toArray(new Long[] {}), EntityMetadataCache.getDataEntityType("cdm_draftbill_log"));
            if (EmptyUtil.isNoEmpty(draftBillLogArr)) {
                // Ids coming from load are unique, so the toMap without a merge function does not
                // meet duplicate keys.
                logIdAndLogDyMap = Arrays.stream(draftBillLogArr).collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
            }
        }
        Long sourceBillId = draftAmountLockNewInfo.getSourceBillId();
        boolean isDrawfail = draftAmountLockNewInfo.isDrawfail();
        for (DraftAmountLockSubInfo draftAmountLockSubInfo : lockSubInfoList) {
            Long billId = draftAmountLockSubInfo.getBillId();
            DynamicObject draftBill = draftBillMap.get(billId);
            Long billLogId = draftAmountLockSubInfo.getBillLogId(); // 之前生成的日志
            BigDecimal dealAmount = draftAmountLockSubInfo.getDealAmount();
            // usedamount here has already been increased by updateFinishDraftBill, while locked
            // and available are still the values from before the finish.
            BigDecimal usedAmount = draftBill.getBigDecimal("usedamount") == null ? BigDecimal.ZERO :
                    draftBill.getBigDecimal("usedamount");
            BigDecimal amount = draftBill.getBigDecimal("amount") == null ? BigDecimal.ZERO :
                    draftBill.getBigDecimal("amount");
            BigDecimal availableAmount =
                    draftBill.getBigDecimal("availableamount") == null ? BigDecimal.ZERO :
                            draftBill.getBigDecimal(
                            "availableamount");
            BigDecimal lockedAmount =
                    draftBill.getBigDecimal("lockedamount") == null ? BigDecimal.ZERO :
                            draftBill.getBigDecimal("lockedamount");
            DynamicObject draftBillLog = logIdAndLogDyMap.get(billLogId);
            if (EmptyUtil.isNoEmpty(draftBillLog)) {
                BigDecimal updateLockedAmount = lockedAmount;
                BigDecimal updateAvailableAmount = availableAmount;
                BigDecimal updateUsedAmount = usedAmount;

                if (specialTradeType.contains(billTrade)) {
                    // 特殊交易类型 更新可用和占用
                    updateLockedAmount = lockedAmount.subtract(dealAmount);
                    updateAvailableAmount = availableAmount.add(dealAmount);
                }

                // Example: amount 100, deal 100, locked 100, available 0 makes the log show locked
                // 0 and available 100, matching what the SQL wrote to the draft.
                if (amount.compareTo(dealAmount) == 0) {
                    updateLockedAmount = lockedAmount.subtract(dealAmount);
                    updateAvailableAmount = availableAmount.add(dealAmount);
                    updateUsedAmount = usedAmount;
                }
                if (draftAmountLockNewInfo.isDrawfail()) {
                    draftBillLog.set("bizstatus", LogBizStatusEnum.FAIL.getValue());
                } else {
                    draftBillLog.set("bizstatus", LogBizStatusEnum.SUCCESS.getValue());
                }
                draftBillLog.set("lockedamount", updateLockedAmount);
                draftBillLog.set("availableamount", updateAvailableAmount);
                draftBillLog.set("usedamount", updateUsedAmount);
                if (isDrawfail) {
                    draftBillLog.set("specialflag", "B");
                    draftBillLog.set("deleteflag", "1");
                }
                updateDraftBillLogList.add(draftBillLog);
            }
            //票据锁定操作成功
            getSuccessResult(lockResult, sourceBillId, billId, billLogId);
        }
        if (!EmptyUtil.isEmpty(updateDraftBillLogList)) {
            SaveServiceHelper.update(updateDraftBillLogList.toArray(new DynamicObject[] {}));
        }
        return lockResult;
    }


    /**
     * Undoes a finish in one transaction: first the draft amounts, then the logs. The logs step
     * reads the in-memory draft, which the amount step leaves unchanged, so the logs are computed
     * from the values before the cancel.
     */
    private static LockResult handleCancelBizBills(HashMap<Long, DynamicObject> draftBillMap,
                                                   DraftLockInfo draftAmountLockNewInfo) {
        LockResult result;

        try (TXHandle tx = TX.required()) {
            try {
                updateCancelDraftBill(draftBillMap, draftAmountLockNewInfo);
                result = updateCancelDraftBillLog(draftBillMap, draftAmountLockNewInfo);
            } catch (Exception e) {
                tx.markRollback();
                logger.error("handleCancelBizBills tx-> has error:" + ExceptionUtils.getExceptionStackTraceMessage(e));
                throw e;
            }
        }
        return result;
    }

    /**
     * Reverses updateFinishDraftBill for each entry. By default the consumed amount is returned:
     * used −deal, amount +deal, and the range start moved back by deal × 100. Example:
     * "3001-10000" with deal 30 gives "1-10000" and quantity 10000. For whole-bill trades, locked
     * +deal and available −deal instead, leaving used, amount and range as they are. Unlike
     * finish, the update always runs, and a guard miss always throws.
     */
    private static void updateCancelDraftBill(HashMap<Long, DynamicObject> draftBillMap,
                                              DraftLockInfo draftAmountLockNewInfo) {
        List<DraftAmountLockSubInfo> lockSubInfoList = draftAmountLockNewInfo.getLockSubInfoList();

        // 调整台账数据
        for (DraftAmountLockSubInfo draftAmountLockSubInfo : lockSubInfoList) {
            Long billId = draftAmountLockSubInfo.getBillId();
            DynamicObject draftBill = draftBillMap.get(billId);
            BigDecimal dealAmount = draftAmountLockSubInfo.getDealAmount();
            BigDecimal usedAmount = draftBill.getBigDecimal("usedamount") == null ? BigDecimal.ZERO :
                    draftBill.getBigDecimal("usedamount");
            BigDecimal originalsubbillamount =
                    draftBill.getBigDecimal("originalsubbillamount") == null ? BigDecimal.ZERO :
                            draftBill.getBigDecimal("originalsubbillamount");
            BigDecimal amount = draftBill.getBigDecimal("amount") == null ? BigDecimal.ZERO :
                    draftBill.getBigDecimal("amount");
            String originalSubBillRange = draftBill.getString("subbillrange") == null ? "" :
                    draftBill.getString("subbillrange");
            // This is the negated deal; it only feeds the range calculation so the start flag
            // moves backwards.
            BigDecimal updateUsedAmount = BigDecimal.ZERO.subtract(dealAmount);
            BigDecimal updateAmount = amount.add(dealAmount);
            BigDecimal newDealAmount = dealAmount;
            String updateOriginalSubBillRange = calculateOriginalSubBillRange(originalSubBillRange, updateUsedAmount);
            long subBillStartFlag = 0L;
            long subBillQuantity = 0L;
            String draftBillStatusStr = draftBill.getString("draftbillstatus");
            String billTrade = draftAmountLockNewInfo.getBillTrade();
            boolean isDrawfail = draftAmountLockNewInfo.isDrawfail();
            Long billLogId = draftAmountLockSubInfo.getBillLogId(); // 之前生成的日志
            // 如果是整票（初始票或者子票包勾上）交易，直接恢复整票到可用额
            if (EmptyUtil.isNoEmpty(updateOriginalSubBillRange) && updateOriginalSubBillRange.contains("-") && !isWholeBillTrade(
                    amount, dealAmount, draftBillStatusStr, billTrade, isDrawfail, billLogId)) {
                // 子票区间更新
                subBillStartFlag = Long.parseLong(updateOriginalSubBillRange.split("-")[0]);
                subBillQuantity = calculateSubBillQuantity(updateOriginalSubBillRange);
            }
            // 标准的占用释放日志金额更新  只有部分金额的单据才需要更新日志
            BigDecimal udpateLockedAmount = BigDecimal.ZERO;
            BigDecimal udpateAvailableAmount = BigDecimal.ZERO;
            BigDecimal udpateUsedAmount = dealAmount;

            if (isWholeBillTrade(amount, dealAmount, draftBillStatusStr, billTrade, isDrawfail, billLogId)) {
                long newQuantity = draftBill.getLong("subbillquantity");
                long newStartflag = draftBill.getLong("subbillstartflag");
                updateOriginalSubBillRange = originalSubBillRange;
                subBillStartFlag = newStartflag;
                subBillQuantity = newQuantity;
                newDealAmount = BigDecimal.ZERO;
                udpateLockedAmount = dealAmount;
                udpateAvailableAmount = dealAmount;
                udpateUsedAmount = BigDecimal.ZERO;
            }

            // Parameters follow SQL_CANCEL_UPDATE_AMOUNT. The last value is the minimum available,
            // which is 0 in the default case and the deal in the whole-bill case.
            int result = DB.update(DBRouteConst.TMC, SQL_CANCEL_UPDATE_AMOUNT,
                    new Object[] { // 更新
                            udpateLockedAmount, udpateAvailableAmount, udpateUsedAmount, newDealAmount, updateOriginalSubBillRange,
                            subBillQuantity, subBillStartFlag, // 子票包信息更新
                            billId, usedAmount, amount, udpateAvailableAmount});

            if (result > 0) {
            } else {
                logger.info("updateCancelDraftBill update sql fail,billId:" + billId + ",dealAmount:" + dealAmount);

                throw new KDBizException(String.format(ResManager.loadKDString("票据“%s”更新相关金额不成功，可能存在其他单据占用，请重试。",
                        "LockDraftHelper_7_1", "tmc-cdm-business", new Object[0]),
                        draftBill.getString("draftbillno")));
            }
        }
    }
    /**
     * Decides whether a cancel restores the whole bill to locked rather than giving back a
     * consumed part. For a draw-fail trade with a log id, or any refund, the answer is whether
     * that log was not split. Otherwise it is true when the deal equals the face amount and either
     * the draft status is not "registered" or the trade is in the local special list; it is also
     * true for the two trade types in wholeTradeType. Example: amount 100, deal 40, pay-interest
     * trade gives true.
     */
    private static boolean isWholeBillTrade(BigDecimal amount, BigDecimal dealAmount,
                                            String draftBillStatusStr, String billTrade, boolean isDrawFail, Long billlogid){

        List<String> specialTradeType = Arrays.asList(DraftTradeTypeEnum.REFUND.getValue(),
                DraftTradeTypeEnum.RLSPLEDGE.getValue(), DraftTradeTypeEnum.PAYINTEREST.getValue(),
                DraftTradeTypeEnum.RETRIEVE.getValue());
        // && binds tighter than ||, so a refund reaches the log query even when isDrawFail is
        // false.
        if (isDrawFail && EmptyUtil.isNoEmpty(billlogid) || billTrade.equals(DraftTradeTypeEnum.REFUND.getValue())) {
            // 贴现失败的单据按日志是否拆分来处理可用额和占用额
            DynamicObject draftBillLog = QueryServiceHelper.queryOne("cdm_draftbill_log", "id,issplit",
                    new QFilter[]{new QFilter("id", "=", billlogid)});
            boolean issplit = draftBillLog.getBoolean("issplit");
            return !issplit;
        } else {
            List<String> wholeTradeType = Arrays.asList(DraftTradeTypeEnum.PAYINTEREST.getValue(), DraftTradeTypeEnum.REDEEM.getValue());
            return amount.compareTo(dealAmount) == 0 && (!"registered".equals(draftBillStatusStr) || "registered".equals(draftBillStatusStr) && specialTradeType.contains(billTrade)) || wholeTradeType.contains(billTrade);
        }

    }

    /**
     * Resets each log a finish had settled. Each log goes back to PROCESS, not split, with
     * splitedsubbillid 0, and gets an amount snapshot computed from the in-memory draft before the
     * cancel. By default used becomes used − deal and amount becomes amount + deal, with the range
     * derived from originalsubbillrang. For whole-bill trades used and available are set to 0,
     * locked to locked + deal, and the range and amount stay unchanged. A draw-fail cancel also
     * clears specialflag and the delete flag that finish set.
     */
    private static LockResult updateCancelDraftBillLog(HashMap<Long, DynamicObject> draftBillMap,
                                                       DraftLockInfo draftAmountLockNewInfo) {
        LockResult lockResult = new LockResult();
        List<DynamicObject> updateDraftBillLogList = new ArrayList<>(10);
        List<DraftAmountLockSubInfo> lockSubInfoList = draftAmountLockNewInfo.getLockSubInfoList();
        Map<Long, DynamicObject> logIdAndLogDyMap = new HashMap<>(16);
        if (EmptyUtil.isNoEmpty(lockSubInfoList)) {
            Set<Long> draftLogSet =
                    lockSubInfoList.stream().filter(e -> EmptyUtil.isNoEmpty(e.getBillLogId())).map(DraftAmountLockSubInfo::getBillLogId).collect(Collectors.toSet());
            DynamicObject[] draftBillLogArr =
                    TmcDataServiceHelper.load(draftLogSet.toArray(new Long[] {}), EntityMetadataCache.getDataEntityType("cdm_draftbill_log"));
            if (EmptyUtil.isNoEmpty(draftBillLogArr)) {
                logIdAndLogDyMap = Arrays.stream(draftBillLogArr).collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
            }
        }
        Long sourceBillId = draftAmountLockNewInfo.getSourceBillId();
        boolean isDrawFail = draftAmountLockNewInfo.isDrawfail();
        for (DraftAmountLockSubInfo draftAmountLockSubInfo : lockSubInfoList) {
            Long billId = draftAmountLockSubInfo.getBillId();
            DynamicObject draftBill = draftBillMap.get(billId);
            BigDecimal dealAmount = draftAmountLockSubInfo.getDealAmount();
            Long billLogId = draftAmountLockSubInfo.getBillLogId(); // 之前生成的日志
            DynamicObject draftBillLog = logIdAndLogDyMap.get(billLogId);
            if (EmptyUtil.isNoEmpty(draftBillLog)) {
                BigDecimal usedAmount = draftBill.getBigDecimal("usedamount") == null ? BigDecimal.ZERO :
                        draftBill.getBigDecimal("usedamount");
                BigDecimal originalsubbillamount =
                        draftBill.getBigDecimal("originalsubbillamount") == null ? BigDecimal.ZERO :
                                draftBill.getBigDecimal("originalsubbillamount");
                BigDecimal amount = draftBill.getBigDecimal("amount") == null ? BigDecimal.ZERO :
                        draftBill.getBigDecimal("amount");
                String originalSubBillRange = draftBill.getString("originalsubbillrang") == null ? "" :
                        draftBill.getString("originalsubbillrang");
                BigDecimal lockedAmount =
                        draftBill.getBigDecimal("lockedamount") == null ? BigDecimal.ZERO :
                                draftBill.getBigDecimal(
                                "lockedamount");
                BigDecimal availableAmount = draftBill.getBigDecimal(
                        "availableamount") == null ? BigDecimal.ZERO : draftBill.getBigDecimal(
                        "availableamount");
                BigDecimal updateUsedAmount = usedAmount.subtract(dealAmount);
                BigDecimal newDealAmount = dealAmount;
                // The range is moved by used − deal rather than by the deal itself, starting from
                // the original range stored on the draft.
                String updateSubbillRange = calculateOriginalSubBillRange(originalSubBillRange, updateUsedAmount);
                String draftBillStatusStr = draftBill.getString("draftbillstatus");

                BigDecimal updateLockedAmount = lockedAmount;
                BigDecimal updateAvailableAmount = availableAmount;
                String billTrade = draftAmountLockNewInfo.getBillTrade();

                if (isWholeBillTrade(amount, dealAmount, draftBillStatusStr, billTrade, isDrawFail, billLogId)) {
                    updateSubbillRange = originalSubBillRange;
                    newDealAmount = BigDecimal.ZERO;
                    updateUsedAmount = BigDecimal.ZERO;
                    updateLockedAmount = lockedAmount.add(dealAmount);
                    updateAvailableAmount = BigDecimal.ZERO;
                }

                BigDecimal updateAmount = amount.add(newDealAmount);
                draftBillLog.set("bizstatus", LogBizStatusEnum.PROCESS.getValue());
                draftBillLog.set("issplit", false);
                draftBillLog.set("splitedsubbillid", 0L);
                draftBillLog.set("usedamount", updateUsedAmount);
                draftBillLog.set("amount", updateAmount);
                draftBillLog.set("lockedamount", updateLockedAmount);
                draftBillLog.set("availableamount", updateAvailableAmount);
                draftBillLog.set("subbillrange", updateSubbillRange);
                if (isDrawFail) {
                    draftBillLog.set("specialflag", null);
                    draftBillLog.set("deleteflag", "0");
                }
                updateDraftBillLogList.add(draftBillLog);
            }
            //票据锁定操作成功
            getSuccessResult(lockResult, sourceBillId, billId, billLogId);
        }
        if (!EmptyUtil.isEmpty(updateDraftBillLogList)) {
            SaveServiceHelper.update(updateDraftBillLogList.toArray(new DynamicObject[] {}));
        }
        return lockResult;
    }

    /**
     * 处理单据删除时的占用释放
     */
    private static LockResult handleDeleteBizBills(HashMap<Long, DynamicObject> draftBillMap,
                                                   DraftLockInfo draftAmountLockNewInfo) {
        // Releases a deleted document's locks in one transaction: the amounts first, then the
        // soft-delete of the logs. Both steps repeat their own log lookup for each entry.
        LockResult result;
        try (TXHandle tx = TX.required()) {
            try {
                updateDeleteDraftBill(draftBillMap, draftAmountLockNewInfo);
                result = updateDeleteDraftBillLog(draftAmountLockNewInfo);
            } catch (Exception e) {
                tx.markRollback();
                logger.error("handleDeleteBizBills tx-> has error:" + ExceptionUtils.getExceptionStackTraceMessage(e));
                throw e;
            }
        }
        return result;
    }

    /**
     * Complete: releases still-locked amounts and marks the logs SUCCESS. The amount step checks
     * each log's bizstatus before the log step overwrites it, so swapping the two calls would make
     * the amount step skip every entry.
     */
    private static LockResult handleCompleteBizBills(HashMap<Long, DynamicObject> draftBillMap,
                                                     DraftLockInfo draftAmountLockNewInfo) {
        LockResult result;
        try (TXHandle tx = TX.required()) {
            try {
                updateCompleteDraftBill(draftBillMap, draftAmountLockNewInfo);
                result = updateCompleteDraftBillLog(draftBillMap, draftAmountLockNewInfo);
            } catch (Exception e) {
                tx.markRollback();
                logger.error(
                        "handleCompleteBizBills tx-> has error:" + ExceptionUtils.getExceptionStackTraceMessage(e));
                throw e;
            }
        }
        return result;
    }

    /**
     * Cancel-complete: locks the amounts again and sets the logs back to PROCESS, in one
     * transaction.
     */
    private static LockResult handleCancelCompleteBizBills(HashMap<Long, DynamicObject> draftBillMap,
                                                           DraftLockInfo draftAmountLockNewInfo) {
        LockResult result;
        try (TXHandle tx = TX.required()) {
            try {
                updateCancelCompleteDraftBill(draftBillMap, draftAmountLockNewInfo);
                result = updateCancelCompleteDraftBillLog(draftBillMap, draftAmountLockNewInfo);
            } catch (Exception e) {
                tx.markRollback();
                logger.error(
                        "handleCancelCompleteBizBills tx-> has error:" + ExceptionUtils.getExceptionStackTraceMessage(e));
                throw e;
            }
        }
        return result;
    }


    /**
     * Rollback of a delete: locks the amounts again and restores the logs (PROCESS, not deleted),
     * in one transaction.
     */
    private static LockResult handleRollBackDeleteBizBills(HashMap<Long, DynamicObject> draftBillMap,
                                                           DraftLockInfo draftAmountLockNewInfo) {
        LockResult result;
        try (TXHandle tx = TX.required()) {
            try {
                updateRollBackDeleteDraftBill(draftBillMap, draftAmountLockNewInfo);
                result = updateRollBackDeleteDraftBillLog(draftBillMap, draftAmountLockNewInfo);
            } catch (Exception e) {
                tx.markRollback();
                logger.error(
                        "handleRollBackDeleteBizBills tx-> has error:" + ExceptionUtils.getExceptionStackTraceMessage(e));
                throw e;
            }
        }
        return result;
    }


    /**
     * For each entry with both a bill id and a source id, a live, unsplit log for that source and
     * draft must exist. For changed entries (changeRelease), any live log on the draft is accepted
     * instead. The deal then moves from locked back to available, but only while locked is
     * positive. Example: locked 30, available 70, deal 30 gives locked 0 and available 100. With
     * locked 20 the guard fails and the call throws.
     */
    private static void updateDeleteDraftBill(HashMap<Long, DynamicObject> draftBillMap,
                                              DraftLockInfo draftAmountLockNewInfo) {
        List<DraftAmountLockSubInfo> lockSubInfoList = draftAmountLockNewInfo.getLockSubInfoList();
        Long sourceBillId = draftAmountLockNewInfo.getSourceBillId();
        // 调整可用额、占用额
        for (DraftAmountLockSubInfo draftAmountLockSubInfo : lockSubInfoList) {
            Long billId = draftAmountLockSubInfo.getBillId();
            boolean changeRelease = draftAmountLockSubInfo.isChangeRelease();
            if (EmptyUtil.isNoEmpty(billId) && EmptyUtil.isNoEmpty(sourceBillId)) {
                QFilter qFilter = new QFilter("sourcebillid", "=", sourceBillId);
                qFilter.and("draftid", "=", billId);
                qFilter.and("deleteflag", "=", '0');
                qFilter.and("issplit", "=", '0'); // 因为分拆时会同时生成两条日志，导致查询重复
                DynamicObjectCollection draftBillLogs = QueryServiceHelper.query("cdm_draftbill_log", "id", qFilter.toArray());
                if (EmptyUtil.isEmpty(draftBillLogs) && changeRelease) {
                    QFilter qFilterNew = new QFilter("draftid", "=", billId);
                    qFilterNew.and("deleteflag", "=", '0');
                    draftBillLogs = QueryServiceHelper.query("cdm_draftbill_log", "id", qFilterNew.toArray());
                }
                if (!EmptyUtil.isEmpty(draftBillLogs)) {
                    // 只调整可用额、占用额
                    DynamicObject draftBill = draftBillMap.get(billId);
                    BigDecimal dealAmount = draftAmountLockSubInfo.getDealAmount();
                    BigDecimal availableAmount = draftBill.getBigDecimal("availableamount") == null ? BigDecimal.ZERO :
                            draftBill.getBigDecimal(
                            "availableamount");
                    BigDecimal lockedAmount = draftBill.getBigDecimal("lockedamount") == null ? BigDecimal.ZERO :
                            draftBill.getBigDecimal(
                            "lockedamount");
                    BigDecimal updateAvailableAmount = availableAmount.add(dealAmount);
                    BigDecimal updateLockedAmount = lockedAmount.subtract(dealAmount);
                    logger.error("updateFinishDraftBill update sql fail,billId:" + billId + ",lockedAmount:" + lockedAmount);
                    // A draft with nothing locked is skipped quietly, so deleting twice does not
                    // throw.
                    if (lockedAmount.compareTo(BigDecimal.ZERO)>0) {
                        int result = DB.update(DBRouteConst.TMC, SQL_DELETE_UPDATE_AMOUNT,
                                new Object[] { // 更新
                                        dealAmount, dealAmount, // 更新占用和可用
                                        billId, lockedAmount, availableAmount, dealAmount});
                        if (result <= 0) {
                            logger.info("updateDeleteDraftBill update sql fail,billId:" + billId + ",dealAmount:" + dealAmount);
                            throw new KDBizException(String.format(ResManager.loadKDString("票据“%1$s”更新相关金额不成功，请重试。",
                                    "LockDraftHelper_7", "tmc-cdm-business", new Object[0]),
                                    draftBill.getString("draftbillno")));
                        }
                    }
                }
            }
        }
    }

    /**
     * Uses the same source-then-draft lookup as updateDeleteDraftBill, without the issplit filter,
     * only to decide whether to act. The log soft-deleted is the one named by the sub info's
     * billLogId. Entries that fail the lookup are left out of the result entirely.
     */
    private static LockResult updateDeleteDraftBillLog(DraftLockInfo draftAmountLockNewInfo) {
        LockResult lockResult = new LockResult();
        List<DynamicObject> updateDraftBillLogList = new ArrayList<>(10);
        List<DraftAmountLockSubInfo> lockSubInfoList = draftAmountLockNewInfo.getLockSubInfoList();
        Long sourceBillId = draftAmountLockNewInfo.getSourceBillId();
        // 删除占用日志
        for (DraftAmountLockSubInfo draftAmountLockSubInfo : lockSubInfoList) {
            Long billId = draftAmountLockSubInfo.getBillId();
            Long billLogId = draftAmountLockSubInfo.getBillLogId();
            boolean changeRelease = draftAmountLockSubInfo.isChangeRelease();
            if (EmptyUtil.isNoEmpty(billId) && EmptyUtil.isNoEmpty(sourceBillId)) {
                QFilter qFilter = new QFilter("sourcebillid", "=", sourceBillId);
                qFilter.and("draftid", "=", billId);
                qFilter.and("deleteflag", "=", '0');
                DynamicObject[] draftBillLogs =
                        TmcDataServiceHelper.load("cdm_draftbill_log", "id", qFilter.toArray());
                // A changed entry falls back to any live log on the draft when none is tied to
                // this source bill.
                if (EmptyUtil.isEmpty(draftBillLogs) && changeRelease) {
                    QFilter qFilterNew = new QFilter("draftid", "=", billId);
                    qFilterNew.and("deleteflag", "=", '0');
                    draftBillLogs =
                            TmcDataServiceHelper.load("cdm_draftbill_log", "id", qFilterNew.toArray());
                }
                if (!EmptyUtil.isEmpty(draftBillLogs)) {

                    DynamicObject draftBillLog =
                            TmcDataServiceHelper.loadSingle(billLogId, "cdm_draftbill_log");

                    if (EmptyUtil.isNoEmpty(draftBillLog)) {
                        // Soft delete only: the row stays; the other lookups in this helper filter
                        // it out with deleteflag '0', the rollback of a delete finds it by '1'.
                        draftBillLog.set("deleteflag", true);
                        updateDraftBillLogList.add(draftBillLog);
                    }
                    //票据锁定操作成功
                    getSuccessResult(lockResult, sourceBillId, billId, billLogId);
                }
            }
        }
        if (!EmptyUtil.isEmpty(updateDraftBillLogList)) {
            SaveServiceHelper.update(updateDraftBillLogList.toArray(new DynamicObject[] {}));
        }
        return lockResult;
    }


    /**
     * Releases the lock for every referenced live log not yet SUCCESS, using
     * SQL_DELETE_UPDATE_AMOUNT. Logs already at SUCCESS are skipped, so completing twice does not
     * release twice. The method returns early when none of the log ids resolve to a live log.
     */
    private static void updateCompleteDraftBill(HashMap<Long, DynamicObject> draftBillMap,
                                                DraftLockInfo draftAmountLockNewInfo) {
        List<DraftAmountLockSubInfo> lockSubInfoList = draftAmountLockNewInfo.getLockSubInfoList();
        Long sourceBillId = draftAmountLockNewInfo.getSourceBillId();
        List<Long> billLogIds =
                lockSubInfoList.stream().map(item -> item.getBillLogId()).collect(Collectors.toList());
        QFilter qFilter = new QFilter("id", "in", billLogIds);
        qFilter.and("deleteflag", "=", '0');
        DynamicObjectCollection draftBillLogs =
                QueryServiceHelper.query("cdm_draftbill_log", "id,bizstatus", qFilter.toArray());

        Map<Long, DynamicObject> draftBillLogsMap =
                draftBillLogs.stream().collect(Collectors.toMap(v -> v.getLong("id"), o -> o, (o1, o2) -> o1,
                        HashMap::new));
        if (EmptyUtil.isEmpty(draftBillLogsMap) || draftBillLogsMap.size() <= 0) {
            return;
        }
        // 调整可用额、占用额
        for (DraftAmountLockSubInfo draftAmountLockSubInfo : lockSubInfoList) {
            Long billId = draftAmountLockSubInfo.getBillId();
            Long billLogId = draftAmountLockSubInfo.getBillLogId();
            DynamicObject draftBillLog = draftBillLogsMap.get(billLogId);
            if (!EmptyUtil.isEmpty(draftBillLog)) {
                String bizstatus = draftBillLog.getString("bizstatus");
                // 不是成功的都需要更改金额
                if (!(StringUtils.equals(bizstatus, LogBizStatusEnum.SUCCESS.getValue()))) {
                    DynamicObject draftBill = draftBillMap.get(billId);
                    BigDecimal dealAmount = draftAmountLockSubInfo.getDealAmount();
                    BigDecimal availableAmount = draftBill.getBigDecimal("availableamount") == null ? BigDecimal.ZERO :
                            draftBill.getBigDecimal(
                            "availableamount");
                    BigDecimal lockedAmount = draftBill.getBigDecimal("lockedamount") == null ? BigDecimal.ZERO :
                            draftBill.getBigDecimal(
                            "lockedamount");
                    BigDecimal updateAvailableAmount = availableAmount.add(dealAmount);
                    BigDecimal updateLockedAmount = lockedAmount.subtract(dealAmount);

                    logger.error("updateFinishDraftBill update sql fail,billId:" + billId + ",lockedAmount:" + lockedAmount);
                    // As with delete, a draft with nothing locked is skipped without an error.
                    if (lockedAmount.compareTo(BigDecimal.ZERO)>0) {

                        int result = DB.update(DBRouteConst.TMC, SQL_DELETE_UPDATE_AMOUNT,
                                new Object[] { // 更新
                                        dealAmount, dealAmount, // 更新占用和可用
                                        billId, lockedAmount, availableAmount, dealAmount});
                        if (result <= 0) {
                            logger.info("updateCompleteDraftBill update sql fail,billId:" + billId + ",dealAmount:" + dealAmount);
                            throw new KDBizException(String.format(ResManager.loadKDString("票据“%1$s”更新相关金额不成功，请重试。",
                                    "LockDraftHelper_7", "tmc-cdm-business", new Object[0]),
                                    draftBill.getString("draftbillno")));
                        }
                    }

                }
            }
        }
    }

    /**
     * Sets each referenced log that is not yet SUCCESS to SUCCESS and updates its snapshot: locked
     * − deal and available + deal. The values come from the in-memory draft, which the amount step
     * did not update, so they match what the SQL wrote. Example: locked 30, available 70, deal 30
     * gives a log showing 0 and 100. Every sub info goes into the result, whether its log was
     * changed or not.
     */
    private static LockResult updateCompleteDraftBillLog(HashMap<Long, DynamicObject> draftBillMap,
                                                         DraftLockInfo draftAmountLockNewInfo) {
        LockResult lockResult = new LockResult();
        List<DynamicObject> updateDraftBillLogList = new ArrayList<>(10);
        List<DraftAmountLockSubInfo> lockSubInfoList = draftAmountLockNewInfo.getLockSubInfoList();
        Long sourceBillId = draftAmountLockNewInfo.getSourceBillId();
        List<Long> billLogIds =
                lockSubInfoList.stream().map(item -> item.getBillLogId()).collect(Collectors.toList());
        QFilter qFilter = new QFilter("id", "in", billLogIds);
        qFilter.and("deleteflag", "=", '0');
        DynamicObject[] draftBillLogs =
                TmcDataServiceHelper.load("cdm_draftbill_log", "id,bizstatus,lockedamount,availableamount",
                        qFilter.toArray());

        Map<Long, DynamicObject> draftBillLogsMap =
                Arrays.stream(draftBillLogs).collect(Collectors.toMap(v -> v.getLong("id"), o -> o, (o1, o2) -> o1,
                        HashMap::new));
        if (EmptyUtil.isEmpty(draftBillLogsMap) || draftBillLogsMap.size() <= 0) {
            return lockResult;
        }
        // 调整可用额、占用额
        for (DraftAmountLockSubInfo draftAmountLockSubInfo : lockSubInfoList) {
            Long billId = draftAmountLockSubInfo.getBillId();
            Long billLogId = draftAmountLockSubInfo.getBillLogId();
            DynamicObject draftBillLog = draftBillLogsMap.get(billLogId);
            if (EmptyUtil.isNoEmpty(draftBillLog)) {
                String bizstatus = draftBillLog.getString("bizstatus");
                // 不是成功的都需要更改金额
                if (!(StringUtils.equals(bizstatus, LogBizStatusEnum.SUCCESS.getValue()))) {
                    DynamicObject draftBill = draftBillMap.get(billId);
                    BigDecimal dealAmount = draftAmountLockSubInfo.getDealAmount();
                    BigDecimal availableAmount = draftBill.getBigDecimal("availableamount") == null ? BigDecimal.ZERO :
                            draftBill.getBigDecimal(
                            "availableamount");
                    BigDecimal lockedAmount = draftBill.getBigDecimal("lockedamount") == null ? BigDecimal.ZERO :
                            draftBill.getBigDecimal(
                            "lockedamount");
                    BigDecimal updateAvailableAmount = availableAmount.add(dealAmount);
                    BigDecimal updateLockedAmount = lockedAmount.subtract(dealAmount);
                    draftBillLog.set("lockedamount", updateLockedAmount);
                    draftBillLog.set("availableamount", updateAvailableAmount);
                    draftBillLog.set("bizstatus", LogBizStatusEnum.SUCCESS.getValue());
                    updateDraftBillLogList.add(draftBillLog);
                }
            }
            //票据锁定操作成功
            getSuccessResult(lockResult, sourceBillId, billId, billLogId);
        }
        if (!EmptyUtil.isEmpty(updateDraftBillLogList)) {
            SaveServiceHelper.update(updateDraftBillLogList.toArray(new DynamicObject[] {}));
        }
        return lockResult;
    }


    /**
     * Locks the deal again on every draft whose referenced log is live, with no bizstatus check,
     * so it also relocks logs that complete never released. Example: available 100, locked 0, deal
     * 30 gives 70 and 30; a guard miss throws.
     */
    private static void updateCancelCompleteDraftBill(HashMap<Long, DynamicObject> draftBillMap,
                                                      DraftLockInfo draftAmountLockNewInfo) {
        List<DraftAmountLockSubInfo> lockSubInfoList = draftAmountLockNewInfo.getLockSubInfoList();
        Long sourceBillId = draftAmountLockNewInfo.getSourceBillId();
        List<Long> billLogIds =
                lockSubInfoList.stream().map(item -> item.getBillLogId()).collect(Collectors.toList());
        QFilter qFilter = new QFilter("id", "in", billLogIds);
        qFilter.and("deleteflag", "=", '0');
        DynamicObjectCollection draftBillLogs =
                QueryServiceHelper.query("cdm_draftbill_log", "id", qFilter.toArray());

        Map<Long, DynamicObject> draftBillLogsMap =
                draftBillLogs.stream().collect(Collectors.toMap(v -> v.getLong("id"), o -> o, (o1, o2) -> o1,
                        HashMap::new));
        if (EmptyUtil.isEmpty(draftBillLogsMap) || draftBillLogsMap.size() <= 0) {
            return;
        }
        // 调整可用额、占用额
        for (DraftAmountLockSubInfo draftAmountLockSubInfo : lockSubInfoList) {
            Long billId = draftAmountLockSubInfo.getBillId();
            Long billLogId = draftAmountLockSubInfo.getBillLogId();
            DynamicObject draftBillLog = draftBillLogsMap.get(billLogId);
            if (!EmptyUtil.isEmpty(draftBillLog)) {
                // 调整可用额占用额
                DynamicObject draftBill = draftBillMap.get(billId);
                BigDecimal dealAmount = draftAmountLockSubInfo.getDealAmount();
                BigDecimal availableAmount = draftBill.getBigDecimal("availableamount") == null ? BigDecimal.ZERO :
                        draftBill.getBigDecimal(
                        "availableamount");
                BigDecimal lockedAmount = draftBill.getBigDecimal("lockedamount") == null ? BigDecimal.ZERO :
                        draftBill.getBigDecimal(
                        "lockedamount");
                BigDecimal updateAvailableAmount = availableAmount.subtract(dealAmount);
                BigDecimal updateLockedAmount = lockedAmount.add(dealAmount);
                int result = DB.update(DBRouteConst.TMC, SQL_UPDATE_AMOUNT,
                        new Object[] { dealAmount, dealAmount, // 更新占用和可用
                                billId, availableAmount, lockedAmount, dealAmount});
                if (result > 0) {
                } else {
                    logger.info("updateCancelCompleteDraftBill update sql fail,billId:" + billId + ",dealAmount:" + dealAmount);
                    throw new KDBizException(String.format(ResManager.loadKDString("票据“%s”更新相关金额不成功，可能存在其他单据占用，请重试。",
                            "LockDraftHelper_7_1", "tmc-cdm-business", new Object[0]),
                            draftBill.getString("draftbillno")));
                }
            }
        }
    }

    /**
     * Sets the referenced logs back to PROCESS and updates the snapshot the other way (locked +
     * deal, available − deal), from the draft values read before the relock.
     */
    private static LockResult updateCancelCompleteDraftBillLog(HashMap<Long, DynamicObject> draftBillMap,
                                                               DraftLockInfo draftAmountLockNewInfo) {
        LockResult lockResult = new LockResult();
        List<DynamicObject> updateDraftBillLogList = new ArrayList<>(10);
        List<DraftAmountLockSubInfo> lockSubInfoList = draftAmountLockNewInfo.getLockSubInfoList();
        Long sourceBillId = draftAmountLockNewInfo.getSourceBillId();
        List<Long> billLogIds =
                lockSubInfoList.stream().map(item -> item.getBillLogId()).collect(Collectors.toList());
        QFilter qFilter = new QFilter("id", "in", billLogIds);
        qFilter.and("deleteflag", "=", '0');
        DynamicObject[] draftBillLogs =
                TmcDataServiceHelper.load("cdm_draftbill_log", "id,bizstatus,lockedamount,availableamount",
                        qFilter.toArray());

        Map<Long, DynamicObject> draftBillLogsMap =
                Arrays.stream(draftBillLogs).collect(Collectors.toMap(v -> v.getLong("id"), o -> o, (o1, o2) -> o1,
                        HashMap::new));
        if (EmptyUtil.isEmpty(draftBillLogsMap) || draftBillLogsMap.size() <= 0) {
            return lockResult;
        }
        // 调整可用额、占用额
        for (DraftAmountLockSubInfo draftAmountLockSubInfo : lockSubInfoList) {
            Long billId = draftAmountLockSubInfo.getBillId();
            Long billLogId = draftAmountLockSubInfo.getBillLogId();
            DynamicObject draftBillLog = draftBillLogsMap.get(billLogId);
            if (EmptyUtil.isNoEmpty(draftBillLog)) {
                DynamicObject draftBill = draftBillMap.get(billId);
                BigDecimal dealAmount = draftAmountLockSubInfo.getDealAmount();
                BigDecimal availableAmount = draftBill.getBigDecimal("availableamount") == null ? BigDecimal.ZERO :
                        draftBill.getBigDecimal(
                        "availableamount");
                BigDecimal lockedAmount = draftBill.getBigDecimal("lockedamount") == null ? BigDecimal.ZERO :
                        draftBill.getBigDecimal(
                        "lockedamount");
                BigDecimal updateAvailableAmount = availableAmount.subtract(dealAmount);
                BigDecimal updateLockedAmount = lockedAmount.add(dealAmount);
                draftBillLog.set("lockedamount", updateLockedAmount);
                draftBillLog.set("availableamount", updateAvailableAmount);
                draftBillLog.set("bizstatus", LogBizStatusEnum.PROCESS.getValue());
                updateDraftBillLogList.add(draftBillLog);
            }
            //票据锁定操作成功
            getSuccessResult(lockResult, sourceBillId, billId, billLogId);
        }

        if (!EmptyUtil.isEmpty(updateDraftBillLogList)) {
            SaveServiceHelper.update(updateDraftBillLogList.toArray(new DynamicObject[] {}));
        }
        return lockResult;
    }


    /**
     * Finds soft-deleted logs by source bill and drafts rather than by log id, then relocks only the
     * entries whose own billLogId appears among them. A guard miss throws and rolls back the
     * rollback-delete transaction.
     */
    private static void updateRollBackDeleteDraftBill(HashMap<Long, DynamicObject> draftBillMap,
                                                      DraftLockInfo draftAmountLockNewInfo) {
        List<DraftAmountLockSubInfo> lockSubInfoList = draftAmountLockNewInfo.getLockSubInfoList();
        Long sourceBillId = draftAmountLockNewInfo.getSourceBillId();
        List<Long> billIds = lockSubInfoList.stream().map(item -> item.getBillId()).collect(Collectors.toList());
        QFilter qFilter = new QFilter("sourcebillid", "=", sourceBillId);
        qFilter.and("draftid", "in", billIds);
        qFilter.and("deleteflag", "=", '1');
        DynamicObjectCollection draftBillLogs =
                QueryServiceHelper.query("cdm_draftbill_log", "id", qFilter.toArray());

        Map<Long, DynamicObject> draftBillLogsMap =
                draftBillLogs.stream().collect(Collectors.toMap(v -> v.getLong("id"), o -> o, (o1, o2) -> o1,
                        HashMap::new));
        if (EmptyUtil.isEmpty(draftBillLogsMap) || draftBillLogsMap.size() <= 0) {
            return;
        }
        // 调整可用额、占用额
        for (DraftAmountLockSubInfo draftAmountLockSubInfo : lockSubInfoList) {
            Long billId = draftAmountLockSubInfo.getBillId();
            Long billLogId = draftAmountLockSubInfo.getBillLogId();
            DynamicObject draftBillLog = draftBillLogsMap.get(billLogId);
            if (!EmptyUtil.isEmpty(draftBillLog)) {
                // 调整可用额占用额
                DynamicObject draftBill = draftBillMap.get(billId);
                BigDecimal dealAmount = draftAmountLockSubInfo.getDealAmount();
                BigDecimal availableAmount = draftBill.getBigDecimal("availableamount") == null ? BigDecimal.ZERO :
                        draftBill.getBigDecimal(
                        "availableamount");
                BigDecimal lockedAmount = draftBill.getBigDecimal("lockedamount") == null ? BigDecimal.ZERO :
                        draftBill.getBigDecimal(
                        "lockedamount");
                int result = DB.update(DBRouteConst.TMC, SQL_UPDATE_AMOUNT,
                        new Object[] { dealAmount, dealAmount, // 更新占用和可用
                                billId, availableAmount, lockedAmount, dealAmount});
                if (result > 0) {
                } else {
                    logger.info("updateRollBackDeleteDraftBill update sql fail,billId:" + billId + ",dealAmount:" + dealAmount);
                    throw new KDBizException(String.format(ResManager.loadKDString("票据“%s”更新相关金额不成功，可能存在其他单据占用，请重试。",
                            "LockDraftHelper_7_1", "tmc-cdm-business", new Object[0]),
                            draftBill.getString("draftbillno")));
                }
            }
        }
    }

    /**
     * Restores each matched log to PROCESS with the delete flag cleared and a locked + deal,
     * available − deal snapshot, using the same source-and-draft lookup as the amount step.
     */
    private static LockResult updateRollBackDeleteDraftBillLog(HashMap<Long, DynamicObject> draftBillMap,
                                                               DraftLockInfo draftAmountLockNewInfo) {
        LockResult lockResult = new LockResult();
        List<DynamicObject> updateDraftBillLogList = new ArrayList<>(10);
        List<DraftAmountLockSubInfo> lockSubInfoList = draftAmountLockNewInfo.getLockSubInfoList();
        Long sourceBillId = draftAmountLockNewInfo.getSourceBillId();
        List<Long> billIds = lockSubInfoList.stream().map(item -> item.getBillId()).collect(Collectors.toList());
        QFilter qFilter = new QFilter("sourcebillid", "=", sourceBillId);
        qFilter.and("draftid", "in", billIds);
        qFilter.and("deleteflag", "=", '1');
        DynamicObject[] draftBillLogs =
                TmcDataServiceHelper.load("cdm_draftbill_log", "id,bizstatus,lockedamount,availableamount,deleteflag",
                        qFilter.toArray());

        Map<Long, DynamicObject> draftBillLogsMap =
                Arrays.stream(draftBillLogs).collect(Collectors.toMap(v -> v.getLong("id"), o -> o, (o1, o2) -> o1,
                        HashMap::new));
        if (EmptyUtil.isEmpty(draftBillLogsMap) || draftBillLogsMap.size() <= 0) {
            return lockResult;
        }
        // 调整可用额、占用额
        for (DraftAmountLockSubInfo draftAmountLockSubInfo : lockSubInfoList) {
            Long billId = draftAmountLockSubInfo.getBillId();
            Long billLogId = draftAmountLockSubInfo.getBillLogId();
            DynamicObject draftBillLog = draftBillLogsMap.get(billLogId);
            if (EmptyUtil.isNoEmpty(draftBillLog)) {
                // 调整可用额
                DynamicObject draftBill = draftBillMap.get(billId);
                BigDecimal dealAmount = draftAmountLockSubInfo.getDealAmount();
                BigDecimal availableAmount = draftBill.getBigDecimal("availableamount") == null ? BigDecimal.ZERO :
                        draftBill.getBigDecimal(
                        "availableamount");
                BigDecimal lockedAmount = draftBill.getBigDecimal("lockedamount") == null ? BigDecimal.ZERO :
                        draftBill.getBigDecimal(
                        "lockedamount");
                BigDecimal updateAvailableAmount = availableAmount.subtract(dealAmount);
                BigDecimal updateLockedAmount = lockedAmount.add(dealAmount);
                draftBillLog.set("lockedamount", updateLockedAmount);
                draftBillLog.set("availableamount", updateAvailableAmount);
                draftBillLog.set("bizstatus", LogBizStatusEnum.PROCESS.getValue());
                draftBillLog.set("deleteflag", false);
                updateDraftBillLogList.add(draftBillLog);
            }
            //票据锁定操作成功
            getSuccessResult(lockResult, sourceBillId, billId, billLogId);
        }
        if (!EmptyUtil.isEmpty(updateDraftBillLogList)) {
            SaveServiceHelper.update(updateDraftBillLogList.toArray(new DynamicObject[] {}));
        }
        return lockResult;
    }


    /*
     * @description 票据是否被已付款的付款单引用
     * @return
     */
    @SdkDeprecated
    public static Boolean draftIsQuoteCas(Long draftId) {

        // An "in" filter given a single id, which matches payment bills in PAYED status whose
        // draft collection holds this draft.
        QFilter filter = new QFilter("draftbill.fbasedataid", "in", draftId);
        QFilter filter1 = new QFilter("billstatus", "=", BillStatusEnum.PAYED.getValue());

        DynamicObject[] objs = BusinessDataServiceHelper.load("cas_paybill", "id",
                new QFilter[] {filter, filter1});

        if (EmptyUtil.isNoEmpty(objs) && objs.length > 0) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * True when a receipt bill not yet in PAYED status lists this draft.
     */
    public static Boolean draftIsQuoteRec(Long draftId) {
        QFilter filter = new QFilter("draftbill.fbasedataid.id", "=", draftId);
        filter.and("billstatus", "!=", BillStatusEnum.PAYED.getValue());
        // reference 收款单引用
        return TmcDataServiceHelper.exists("cas_recbill", new QFilter[] {filter});
    }

    /**
     * 票据是否被付款单、收款单、资金支付申请单、付款排程单引用，返回引用的单据名称
     *
     * @return
     */
    public static String draftIsQuoteCasBill(List<Long> draftId, long companyid, long drafttradeId) {
        // Checks in order: payment bill, receipt bill of the company, pay-apply bill, then payment
        // schedule bill of the company. It returns the localized name of the first kind found, or
        // an empty string when none is found. Only the payment and receipt checks leave out
        // documents sourced from a draft trade bill and documents whose source id is drafttradeId.
        logger.info("draftIsQuoteCasBill companyid:" + companyid + ",drafttradeId:" + drafttradeId);
        QFilter filter = new QFilter("draftbill.fbasedataid.id", "in", draftId);
        filter.and("sourcebilltype", "!=", "cdm_drafttradebill");
        filter.and("sourcebillid", "!=", drafttradeId);

        if (QueryServiceHelper.exists("cas_paybill", new QFilter[] {filter})) {
            return ResManager.loadKDString("付款单", "LockDraftHelper_10", "tmc-cdm-business", new Object[0]);
        } else if (QueryServiceHelper.exists("cas_recbill", new QFilter[] {filter, new QFilter("org", "=",
                companyid)})) {
            return ResManager.loadKDString("收款单", "LockDraftHelper_11", "tmc-cdm-business", new Object[0]);
        }
        QFilter filterPayApply = new QFilter("cas_payinfo.entry_draftbill.fbasedataid.id", "in", draftId);

        if (QueryServiceHelper.exists("cas_payapplybill", new QFilter[] {filterPayApply})) {
            return ResManager.loadKDString("资金支付申请单", "LockDraftHelper_12", "tmc-cdm-business", new Object[0]);
        }
        //校验付款排程单据
        QFilter filterPsd = new QFilter("draftno.fbasedataid.id", "in", draftId);
        filterPsd.and("company", "=", companyid);
        if (QueryServiceHelper.exists("psd_schedulebill", new QFilter[] {filterPsd})) {
            return ResManager.loadKDString("付款排程单", "LockDraftHelper_13", "tmc-cdm-business", new Object[0]);
        }
        return "";
    }

    /**
     * description: 批量查询被收款单引用的票据
     */
    @SdkDeprecated
    public static Set<Long> draftIsQuoteRecs(Set<Long> draftIds) {
        // Finds drafts in draftIds referenced by unpaid receipt bills not generated from draft
        // trade bills. The set is filled from every draft entry on the matching receipts, so it
        // can hold ids that were not asked for.
        QFilter filter = new QFilter("draftbill.fbasedataid.id", "in", draftIds);
        filter.and("billstatus", "!=", BillStatusEnum.PAYED.getValue());
        filter.and("sourcebilltype", "!=", "cdm_drafttradebill");
        DynamicObject[] payBills =
                TmcDataServiceHelper.load("cas_recbill", "draftbill.fbasedataid.id", new QFilter[] {filter});
        Set<Long> exsitPaySet = new HashSet<>(8);
        if (EmptyUtil.isNoEmpty(payBills)) {
            for (DynamicObject payBill : payBills) {
                DynamicObjectCollection draftbills = payBill.getDynamicObjectCollection("draftbill");
                for (DynamicObject draftbill : draftbills) {
                    exsitPaySet.add(draftbill.getLong("fbasedataid.id"));
                }
            }
        }
        return exsitPaySet;
    }

    /**
     * description: 获取当前业务单据的参数
     */
    public static Map<String, String> getParamType(String dataTypeStr) {
        // Maps a document entity name to the field names holding its entry collection, its draft
        // reference and its log id. Pledge, discount and trade bills share one layout through case
        // fall-through, and allocation and pool bills share the other. Unknown names get an empty
        // map.
        Map<String, String> billParamMap = new HashMap<>();
        switch (dataTypeStr) {
            case "cdm_pledge_apply":
                // 质押
            case "cdm_discount_apply":
                // 贴现
            case "cdm_drafttradebill":
                // 票据交易单
                billParamMap.put("entry", "entrys");
                billParamMap.put("draftbill", "draftbill");
                billParamMap.put("billlog", "billlogid");
                break;
            case "cdm_draftallocation":
                // 票据分配
            case "cdm_billpoolbiz": // 入池
                billParamMap.put("entry", "entryentity");
                billParamMap.put("draftbill", "e_draftbill");
                billParamMap.put("billlog", "draftbilllogid");
                break;
            default:
                break;
        }
        return billParamMap;
    }


    /*
     * @description 重新调用接口生成日志
     * @return
     */
    public static void reCallAddLog(DynamicObject data) {
        // Rebuilds the locks for a trade document's split logs that ended in FAIL. The guard lets
        // failing, repay-generated or flagged documents through, but sub infos are made only for
        // drafts that have such a failed split log. A document without one therefore does nothing
        // even when failing. The locks are rebuilt through lockBills in strict mode with
        // reGenerate on, so each gets a new log chained to the old one.
        String draftBillTranstatus = data.getString("draftbilltranstatus");
        Boolean isRepayGen = data.getBoolean("isrepaygen");
        DynamicObjectCollection entrys = data.getDynamicObjectCollection("entrys");
        Set<Long> billLogIdSet =
                entrys.stream().map(e -> e.getLong("billlogid")).collect(Collectors.toSet());

        // 若有不能成功的 性质为分拆的日志
        DynamicObject[] billLogIdArr = TmcDataServiceHelper.load("cdm_draftbill_log", "id,bizstatus,issplit,draftid",
                new QFilter[] {new QFilter("id", "in", billLogIdSet), new QFilter("bizstatus", "=", "fail"),
                        new QFilter("issplit",
                        "=","1")});
        Set<Long> needRegenBIllLogBillSet = new HashSet<>();
        if (EmptyUtil.isNoEmpty(billLogIdArr)) {
            Set<Long> draftidSet = Arrays.stream(billLogIdArr).map(e -> e.getLong("draftid")).collect(Collectors.toSet());
            needRegenBIllLogBillSet.addAll(draftidSet);
        }
        if ("failing".equals(draftBillTranstatus) || isRepayGen || EmptyUtil.isNoEmpty(needRegenBIllLogBillSet)) {
            String tradeType = data.getString("tradetype");
            List<DraftLockInfo> saveDraftAmountLockInfos = new ArrayList<>(10);
            DraftLockInfo draftLockInfo = new DraftLockInfo();
            draftLockInfo.setSourceBillType(data.getDataEntityType().getName());
            draftLockInfo.setBizBillNo(data.getString("billno"));
            draftLockInfo.setSourceBillId(data.getLong("id"));
            List<DraftAmountLockSubInfo> draftAmountLockInfolist = new ArrayList<>(8);
            for (DynamicObject entry : entrys) {
                long draftBillId = entry.getDynamicObject("draftbill").getLong("id");
                if (needRegenBIllLogBillSet.contains(draftBillId)){
                    DraftAmountLockSubInfo draftAmountLockInfo = new DraftAmountLockSubInfo();
                    draftAmountLockInfo.setBillId(draftBillId);
                    BigDecimal dealAmount = entry.getBigDecimal("billamt");
                    draftAmountLockInfo.setDealAmount(dealAmount);
                    long billLogId = entry.getLong("billlogid");// 之前生成的日志
                    draftAmountLockInfo.setBillLogId(billLogId);
                    draftAmountLockInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());
                    draftAmountLockInfo.setBillTrade(tradeType);
                    draftAmountLockInfo.setReGenerate(true);
                    draftAmountLockInfolist.add(draftAmountLockInfo);
                }
            }
            if (EmptyUtil.isNoEmpty(draftAmountLockInfolist)) {
                draftLockInfo.getLockSubInfoList().addAll(draftAmountLockInfolist);
                saveDraftAmountLockInfos.add(draftLockInfo);
                logger.info("PledgeApplySaveService lockBillsByLog is start,"
                        + JSON.toJSONString(saveDraftAmountLockInfos));
                LockDraftHelper.lockBills(saveDraftAmountLockInfos, true);
                logger.info("PledgeApplySaveService lockBillsByLog is end,");
            }

        }
    }


    /*
     * @description 处理锁定失败的情况
     * @return
     */
    public static void checkHasFail(List<LockResult> lockResultList) {

        // Throws if any result has a source id and success false. Results without a source id,
        // such as the empty result of an info with no sub infos, are ignored.
        if (EmptyUtil.isNoEmpty(lockResultList)) {
            List<LockResult> failLockResultList = lockResultList.stream()
                    .filter(e -> EmptyUtil.isNoEmpty(e.getSourceBillId()) && !e.isSuccess()).collect(Collectors.toList());
            if (EmptyUtil.isNoEmpty(failLockResultList)) {
                throw new KDBizException(ResManager.loadKDString("占用更新日志失败。", "LockDraftHelper_9", "tmc-cdm-business", new Object[0]));
            }

        }
    }


    /**
     * Builds one DraftLockInfo per allocation document. Lock sub infos come from the current
     * entries, with e_subbillamt as the deal and draftbilllogid as the log. Release sub infos with
     * the delete operate type are added for drafts found in the stored copy loaded from the
     * database but missing from the current entries, using the stored amount and log id. Example:
     * stored drafts {A, B} and current {B, C} lock B and C and release A. The array must not be
     * empty, and an info is added even when it has no sub infos.
     */
    public static List<DraftLockInfo> getAllocateLockAndReleaseInfo(DynamicObject[] dataEntities) {

        List<DraftLockInfo> lockAndReleaseInfoList = new ArrayList<>(8);


        DynamicObjectType dynamicObjectType = dataEntities[0].getDynamicObjectType();
        String sourceBillTypeStr = dynamicObjectType.getName();

        Set<Long> tradeBillIdSet = Arrays.stream(dataEntities).map(e -> e.getLong("id")).collect(Collectors.toSet());
        DynamicObject[] tradeBillDyArr = TmcDataServiceHelper.load(tradeBillIdSet.toArray(), dynamicObjectType);
        Map<Long, DynamicObject> tradeBillIdAndDyMap = new HashMap<>(8);
        if (EmptyUtil.isNoEmpty(tradeBillDyArr)) {
            tradeBillIdAndDyMap = Arrays.stream(tradeBillDyArr).collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
        }

        for (DynamicObject data : dataEntities) {
            DraftLockInfo draftLockInfo = new DraftLockInfo();
            String bizType = data.getString("biztype");
            // 获取当前交易单子分录数据
            long tradeBillId = data.getLong("id");
            String billNoStr = data.getString("billno");
            draftLockInfo.setBillTrade(bizType);
            draftLockInfo.setSourceBillId(tradeBillId);
            draftLockInfo.setSourceBillType(sourceBillTypeStr);
            draftLockInfo.setBizBillNo(billNoStr);

            DynamicObjectCollection entrys = data.getDynamicObjectCollection("entryentity");
            // The list keeps duplicate draft ids, while the maps below keep the first entry's
            // amount and log for each, so a repeated draft produces identical sub infos.
            List<Long> lockDraftIds = entrys.stream().map(v -> v.getDynamicObject("e_draftbill").getLong("id")).collect(Collectors.toList());

            HashMap<Long, BigDecimal> draftIdDealAmountMap = entrys.stream().collect(Collectors.toMap(v -> v.getDynamicObject("e_draftbill").getLong("id"), o -> o.getBigDecimal("e_subbillamt"), (o1, o2) -> o1, HashMap::new));
            HashMap<Long, Long> draftIdLogIdMap = entrys.stream().collect(Collectors.toMap(v -> v.getDynamicObject("e_draftbill").getLong("id"), o -> o.getLong("draftbilllogid"), (o1, o2) -> o1, HashMap::new));

            List<DraftAmountLockSubInfo> lockSubInfoList = new ArrayList<>(8);
            for (Long lockDraftId : lockDraftIds) {
                DraftAmountLockSubInfo draftAmountLockSubInfo = new DraftAmountLockSubInfo();
                draftAmountLockSubInfo.setBillId(lockDraftId);

                // An entry without a log gets id 0, and without an amount gets 0, so downstream
                // code never sees nulls here.
                Long billLogId = draftIdLogIdMap.get(lockDraftId) == null ? 0L : draftIdLogIdMap.get(lockDraftId);
                draftAmountLockSubInfo.setBillLogId(billLogId);

                BigDecimal dealAmount = draftIdDealAmountMap.get(lockDraftId) == null ? BigDecimal.ZERO : draftIdDealAmountMap.get(lockDraftId);
                draftAmountLockSubInfo.setDealAmount(dealAmount);
                draftAmountLockSubInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());
                draftAmountLockSubInfo.setBillTrade(bizType);
                lockSubInfoList.add(draftAmountLockSubInfo);
            }
            draftLockInfo.getLockSubInfoList().addAll(lockSubInfoList);
            // 库中已有、本次被移除的分录需要释放
            DynamicObject tradeBillDB = tradeBillIdAndDyMap.get(tradeBillId);
            if (EmptyUtil.isNoEmpty(tradeBillDB)) {
                DynamicObjectCollection entrysDB = tradeBillDB.getDynamicObjectCollection("entryentity");
                List<Long> lockDraftIdsDB = entrysDB.stream().map(v -> v.getDynamicObject("e_draftbill").getLong("id")).collect(Collectors.toList());
                HashMap<Long, BigDecimal> draftIdDealAmountMapDB = entrysDB.stream().collect(Collectors.toMap(v -> v.getDynamicObject("e_draftbill").getLong("id"), o -> o.getBigDecimal("e_subbillamt"), (o1, o2) -> o1, HashMap::new));
                HashMap<Long, Long> draftIdLogIdMapDB = entrysDB.stream().collect(Collectors.toMap(v -> v.getDynamicObject("e_draftbill").getLong("id"), o -> o.getLong("draftbilllogid"), (o1, o2) -> o1, HashMap::new));

                List<DraftAmountLockSubInfo> releaseSubInfoList = new ArrayList<>(8);
                for (Long lockDraftIdDB : lockDraftIdsDB) {
                    // A draft is released only when it is no longer in the current entries; drafts
                    // whose amount changed are relocked through the lock list instead.
                    if (!lockDraftIds.contains(lockDraftIdDB)) {
                        DraftAmountLockSubInfo draftAmountreleaseSubInfo = new DraftAmountLockSubInfo();
                        draftAmountreleaseSubInfo.setBillId(lockDraftIdDB);

                        Long draftLogId = draftIdLogIdMapDB.get(lockDraftIdDB) == null ? 0L : draftIdLogIdMapDB.get(lockDraftIdDB);
                        draftAmountreleaseSubInfo.setBillLogId(draftLogId);

                        BigDecimal dealAmount = draftIdDealAmountMapDB.get(lockDraftIdDB) == null ? BigDecimal.ZERO : draftIdDealAmountMapDB.get(lockDraftIdDB);
                        draftAmountreleaseSubInfo.setDealAmount(dealAmount);
                        draftAmountreleaseSubInfo.setOperateType(OperateTypeEnum.DELETE.getValue());
                        draftAmountreleaseSubInfo.setBillTrade(bizType);
                        releaseSubInfoList.add(draftAmountreleaseSubInfo);
                    }
                }
                draftLockInfo.getLockSubInfoList().addAll(releaseSubInfoList);
            }
            lockAndReleaseInfoList.add(draftLockInfo);
        }
        return lockAndReleaseInfoList;
    }


    /**
     * Builds pool-in or pool-out lock infos from pool documents: "join" becomes intopool and any
     * other business type outpool. It works like getAllocateLockAndReleaseInfo, but uses e_billamt
     * and leaves out two groups of drafts: drafts covered by auto-allocation entries when
     * autoAllocation is on, and receivable bills marked isfromalloc that carry an inner-endorse
     * payment id. Only infos with at least one sub info are returned.
     */
    public static List<DraftLockInfo> getPoolLockAndReleaseInfo(DynamicObject[] dataEntities,
                                                                boolean autoAllocation, Map<Long, DynamicObject> draftIdAndEntryMap) {

        List<DraftLockInfo> lockAndReleaseInfoList = new ArrayList<>(8);

        DynamicObjectType dynamicObjectType = dataEntities[0].getDynamicObjectType();
        String sourceBillTypeStr = dynamicObjectType.getName();

        Set<Long> tradeBillIdSet = Arrays.stream(dataEntities).map(e -> e.getLong("id")).collect(Collectors.toSet());
        DynamicObject[] tradeBillDyArr = TmcDataServiceHelper.load(tradeBillIdSet.toArray(), dynamicObjectType);
        Map<Long, DynamicObject> tradeBillIdAndDyMap = new HashMap<>(8);
        if (EmptyUtil.isNoEmpty(tradeBillDyArr)) {
            tradeBillIdAndDyMap = Arrays.stream(tradeBillDyArr).collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
        }

        for (DynamicObject data : dataEntities) {
            DraftLockInfo draftLockInfo = new DraftLockInfo();

            // 获取当前交易单子分录数据
            long tradeBillId = data.getLong("id");
            String billNoStr = data.getString("billno");

            String bussinessType = data.getString("businesstype");
            if ("join".equals(bussinessType)) {
                bussinessType = "intopool";
            } else {
                bussinessType = "outpool";
            }
            draftLockInfo.setBillTrade(bussinessType);
            draftLockInfo.setSourceBillId(tradeBillId);
            draftLockInfo.setSourceBillType(sourceBillTypeStr);
            draftLockInfo.setBizBillNo(billNoStr);

            DynamicObjectCollection entrys = data.getDynamicObjectCollection("entryentity");
            List<Long> lockDraftIds = entrys.stream().map(v -> v.getDynamicObject("e_draftbill").getLong("id")).collect(Collectors.toList());
            // 内部背书以后第一个背书单不需要释放 所以这里过滤一下
            DynamicObjectCollection isAllocForCas =
                    QueryServiceHelper.query("cdm_receivablebill", "id,isfromalloc,innerendorsecaspayid",
                            new QFilter[] {new QFilter("id", "in", lockDraftIds)});

            Set<Long> needNotLock = new HashSet<>(16);
            if (EmptyUtil.isNoEmpty(isAllocForCas)) {
                for (DynamicObject entry : isAllocForCas) {
                    boolean isfromalloc = entry.getBoolean("isfromalloc");
                    long innerendorseCaspayid = entry.getLong("innerendorsecaspayid");
                    if (isfromalloc && EmptyUtil.isNoEmpty(innerendorseCaspayid)) {
                        needNotLock.add(entry.getLong("id"));
                    }
                }
            }

            HashMap<Long, BigDecimal> draftIdDealAmountMap = entrys.stream().collect(Collectors.toMap(v -> v.getDynamicObject("e_draftbill").getLong("id"), o -> o.getBigDecimal("e_billamt"), (o1, o2) -> o1, HashMap::new));
            HashMap<Long, Long> draftIdLogIdMap = entrys.stream().collect(Collectors.toMap(v -> v.getDynamicObject("e_draftbill").getLong("id"), o -> o.getLong("draftbilllogid"), (o1, o2) -> o1, HashMap::new));

            List<DraftAmountLockSubInfo> lockSubInfoList = new ArrayList<>(8);
            for (Long lockDraftId : lockDraftIds) {

                // 如果是自动拆分生成的入池占用就不走单据体的占用
                if (autoAllocation) {
                    // When autoAllocation is on, any draft that has an entry in draftIdAndEntryMap
                    // is left out of this lock list.
                    DynamicObject allocBillEntry = draftIdAndEntryMap.get(lockDraftId);
                    if (EmptyUtil.isNoEmpty(allocBillEntry)) {
                        continue;
                    }
                }
                // 如果是内部背书生成的入池被第一个背书单引用 则需要跳过
                if (EmptyUtil.isNoEmpty(needNotLock) && needNotLock.contains(lockDraftId)) {
                    continue;
                }
                DraftAmountLockSubInfo draftAmountLockSubInfo = new DraftAmountLockSubInfo();
                draftAmountLockSubInfo.setBillId(lockDraftId);
                Long billLogId = draftIdLogIdMap.get(lockDraftId) == null ? 0L : draftIdLogIdMap.get(lockDraftId);
                draftAmountLockSubInfo.setBillLogId(billLogId);
                BigDecimal dealAmount = draftIdDealAmountMap.get(lockDraftId) == null ? BigDecimal.ZERO : draftIdDealAmountMap.get(lockDraftId);
                draftAmountLockSubInfo.setDealAmount(dealAmount);
                draftAmountLockSubInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());
                draftAmountLockSubInfo.setBillTrade(bussinessType);
                lockSubInfoList.add(draftAmountLockSubInfo);
            }
            if(EmptyUtil.isNoEmpty(lockSubInfoList)) {
                draftLockInfo.getLockSubInfoList().addAll(lockSubInfoList);
            }
            // 库中已有、本次被移除的分录需要释放
            DynamicObject tradeBillDB = tradeBillIdAndDyMap.get(tradeBillId);
            if (EmptyUtil.isNoEmpty(tradeBillDB)) {
                DynamicObjectCollection entrysDB = tradeBillDB.getDynamicObjectCollection("entryentity");
                List<Long> lockDraftIdsDB = entrysDB.stream().map(v -> v.getDynamicObject("e_draftbill").getLong("id")).collect(Collectors.toList());
                HashMap<Long, BigDecimal> draftIdDealAmountMapDB = entrysDB.stream().collect(Collectors.toMap(v -> v.getDynamicObject("e_draftbill").getLong("id"), o -> o.getBigDecimal("e_billamt"), (o1, o2) -> o1, HashMap::new));
                HashMap<Long, Long> draftIdLogIdMapDB = entrysDB.stream().collect(Collectors.toMap(v -> v.getDynamicObject("e_draftbill").getLong("id"), o -> o.getLong("draftbilllogid"), (o1, o2) -> o1, HashMap::new));

                List<DraftAmountLockSubInfo> releaseSubInfoList = new ArrayList<>(8);
                for (Long lockDraftIdDB : lockDraftIdsDB) {
                    // The release check compares against every current draft, including the ones
                    // skipped above, so a skipped draft still on the document is not released
                    // either.
                    if (!lockDraftIds.contains(lockDraftIdDB)) {
                        DraftAmountLockSubInfo draftAmountreleaseSubInfo = new DraftAmountLockSubInfo();
                        draftAmountreleaseSubInfo.setBillId(lockDraftIdDB);

                        Long draftLogId = draftIdLogIdMapDB.get(lockDraftIdDB) == null ? 0L : draftIdLogIdMapDB.get(lockDraftIdDB);
                        draftAmountreleaseSubInfo.setBillLogId(draftLogId);

                        BigDecimal dealAmount = draftIdDealAmountMapDB.get(lockDraftIdDB) == null ? BigDecimal.ZERO : draftIdDealAmountMapDB.get(lockDraftIdDB);
                        draftAmountreleaseSubInfo.setDealAmount(dealAmount);
                        draftAmountreleaseSubInfo.setOperateType(OperateTypeEnum.DELETE.getValue());
                        draftAmountreleaseSubInfo.setBillTrade(bussinessType);
                        releaseSubInfoList.add(draftAmountreleaseSubInfo);
                    }
                }
                if (EmptyUtil.isNoEmpty(releaseSubInfoList)) {
                    draftLockInfo.getLockSubInfoList().addAll(releaseSubInfoList);
                }
            }
            if (EmptyUtil.isNoEmpty(draftLockInfo.getLockSubInfoList())) {
                lockAndReleaseInfoList.add(draftLockInfo);
            }
        }
        return lockAndReleaseInfoList;
    }


    /**
     * Builds a DraftOperateInfo for a rejected refund. It keeps only entries with a draft, a
     * "success" transaction status and a draft in endorsed status. draftBillIdFromEle is fixed at
     * 0. Split is needed only when the entry asks for it and the trade type is splittable or the
     * document is allocation-sourced with an unrecognised trade type.
     */
    public static DraftOperateInfo fillOperateInfoForRejectRefund(boolean formEleUpdate, DynamicObject data) {
        DynamicObjectCollection entries = data.getDynamicObjectCollection("entrys");
        //定义返回的结果信息
        DraftOperateInfo draftOperateInfo = new DraftOperateInfo();
        draftOperateInfo.setDraftBillIdFromEle(0L);
        draftOperateInfo.setTradeBillId(data.getLong("id"));//单据ID
        draftOperateInfo.setFormEleUpdate(formEleUpdate); // 是否前端更新

        draftOperateInfo.setNumber(data.getString("billno"));
        draftOperateInfo.setDyTypename(data.getDynamicObjectType().getName());

        String tradeType = data.getString("tradetype");
        boolean isFromAllocAndNotInType = isFromAllocAndNotInType(data, tradeType);
        draftOperateInfo.setFKTypeAlloc(isFromAllocAndNotInType);
        draftOperateInfo.setTradetype(tradeType);
        boolean isSplitType = splitTradeType.contains(tradeType);
        draftOperateInfo.setIsequalsplit(data.getBoolean("isequalsplit"));
        draftOperateInfo.setRejectRefundGen(data.getBoolean("isrejectrefundgen"));


        // 生成具体的子信息
        List<DraftOperateSubInfo> draftOperateSubInfoList = new ArrayList<>(10);
        for (DynamicObject entry : entries) {

            DynamicObject draft = entry.getDynamicObject("draftbill");
            if (EmptyUtil.isNoEmpty(draft) && StringUtils.equals(entry.getString("transtatus"), "success") && StringUtils.equals(draft.getString(
                    "draftbillstatus"), DraftBillStatusEnum.ENDORSED.getValue())) {
                DraftOperateSubInfo draftOperateSubInfo = new DraftOperateSubInfo();
                boolean isEntrySplit = entry.getBoolean("isneedsplit");
                // Example: an endorse trade with isneedsplit true gives true; the same entry on a
                // collect trade not sourced from allocation gives false.
                boolean isNeedSplit = isEntrySplit && (isSplitType || isFromAllocAndNotInType);
                draftOperateSubInfo.setBillamt(entry.getBigDecimal("billamt"));// 交易金额
                draftOperateSubInfo.setDraftbillId(draft.getLong("id")); //票据ID
                draftOperateSubInfo.setDraftbilltranstatus(draft.getString("draftbilltranstatus"));// 票据交易状态
                draftOperateSubInfo.setTranstatus(entry.getString("transtatus")); // 交易状态
                draftOperateSubInfo.setBilllog(entry.getLong("billlogid")); //关联日志ID
                draftOperateSubInfo.setIsneedsplit(isNeedSplit); //是否需要拆分
                draftOperateSubInfo.setSourcebillid(draft.getLong("sourcebillid"));
                draftOperateSubInfo.setSubbillendflag(draft.getLong("subbillendflag"));
                draftOperateSubInfoList.add(draftOperateSubInfo);
            }
        }
        draftOperateInfo.setDraftOperateSubInfoList(draftOperateSubInfoList);
        return draftOperateInfo;
    }

    /**
     * True only for documents sourced from "cdm-draftallocate" whose trade type is not in
     * allTradeType.
     */
    public static boolean isFromAllocAndNotInType(DynamicObject data, String tradeType) {
        String sourceStr = data.getString("source");
        return !allTradeType.contains(tradeType) && EmptyUtil.isNoEmpty(sourceStr)
                && "cdm-draftallocate".equals(sourceStr);
    }

    /**
     * Builds a DraftOperateInfo with one sub info for each entry, after some entries are left out.
     * Each entry's draft must be set, since its fields are read without a null check. On a
     * failed-discount document, entries that did not succeed are flagged isfromdiscountfail;
     * updateFinishDraftBill then returns their lock to available.
     */
    public static DraftOperateInfo fillOperateInfo(boolean formEleUpdate, DynamicObject data, long draftBillIdFromEle,
                                                   boolean isRepayOrReJect) {
        DynamicObjectCollection entrys = data.getDynamicObjectCollection("entrys");
        boolean isfaildiscount = data.getBoolean("isfaildiscount");// 是否贴现失败的
        //定义返回的结果信息
        DraftOperateInfo draftOperateInfo = new DraftOperateInfo();
        draftOperateInfo.setDraftBillIdFromEle(draftBillIdFromEle);
        draftOperateInfo.setTradeBillId(data.getLong("id"));//单据ID
        draftOperateInfo.setFormEleUpdate(formEleUpdate); // 是否前端更新

        draftOperateInfo.setNumber(data.getString("billno"));
        draftOperateInfo.setDyTypename(data.getDynamicObjectType().getName());

        String tradeType = data.getString("tradetype");
        boolean isFromAllocAndNotInType = isFromAllocAndNotInType(data, tradeType);
        draftOperateInfo.setFKTypeAlloc(isFromAllocAndNotInType);
        draftOperateInfo.setTradetype(tradeType);
        boolean isSpliType = splitTradeType.contains(tradeType); // 是否属于分拆的交易类型
        draftOperateInfo.setIsequalsplit(data.getBoolean("isequalsplit"));
        draftOperateInfo.setRejectRefundGen(data.getBoolean("isrejectrefundgen"));


        // 生成具体的子信息
        List<DraftOperateSubInfo> draftOperateSubInfoList = new ArrayList<>(8);
        for (DynamicObject entry : entrys) {
            DraftOperateSubInfo draftOperateSubInfo = new DraftOperateSubInfo();
            DynamicObject draft = entry.getDynamicObject("draftbill");
            boolean entryIsrepay = entry.getBoolean("entryisrepay");
            boolean entryIsreject = entry.getBoolean("entryisrejectrefund");
            long billLog = entry.getLong("billlogid");
            boolean isEntrySplit = entry.getBoolean("isneedsplit");
            boolean isNeedSplit = isEntrySplit && (isSpliType || isFromAllocAndNotInType);
            BigDecimal billAmount = entry.getBigDecimal("billamt");
            String transtatus = entry.getString("transtatus");
            String transStatus = draft.getString("draftbilltranstatus");
            long sourcebillid = draft.getLong("sourcebillid");
            long subbillendflag = draft.getLong("subbillendflag");
            draftOperateSubInfo.setBillamt(billAmount);// 交易金额
            draftOperateSubInfo.setDraftbillId(draft.getLong("id")); //票据ID
            draftOperateSubInfo.setDraftbilltranstatus(transStatus);// 票据交易状态
            draftOperateSubInfo.setTranstatus(transtatus); // 交易状态
            draftOperateSubInfo.setBilllog(billLog); //关联日志ID
            draftOperateSubInfo.setIsneedsplit(isNeedSplit); //是否需要拆分
            draftOperateSubInfo.setSourcebillid(sourcebillid);
            draftOperateSubInfo.setSubbillendflag(subbillendflag);
            if (isfaildiscount && !StringUtils.equals(transtatus, "success")) {
                // 添加贴现失败标识
                draftOperateSubInfo.setIsfromdiscountfail(true);
            }

            // 判断占用日志的具体条件
            boolean isNoNeedDealLock = isRepayOrReJect && (entryIsrepay || entryIsreject);
            // 既不是贴现失败的 又是回退或退款的
            if (!isfaildiscount && isNoNeedDealLock && (!StringUtils.equals(transtatus, "success") || !StringUtils.equals(
                    draft.getString(
                    "draftbillstatus"), DraftBillStatusEnum.REGISTERED.getValue()))) {
                continue;
            }
            draftOperateSubInfoList.add(draftOperateSubInfo);
        }
        draftOperateInfo.setDraftOperateSubInfoList(draftOperateSubInfoList);
        return draftOperateInfo;
    }

    /**
     * 不需要调整账户金额的单据
     *
     * @param dataEntities
     * @return
     */

    public static List<DynamicObject> getNotChangeTradeBills(DynamicObject[] dataEntities) {

        // Sources whose trade bills do not adjust amounts here; the alloc-sourced bills that
        // findFromAllocButNeedLockTrade selects are added to the result as well.
        Set<String> notChangeSet = new HashSet<>(4);
        notChangeSet.add("hand");
        notChangeSet.add("receiablebill");
        notChangeSet.add("payablebill");
        notChangeSet.add("cas");
        notChangeSet.add("fromcollect");
        List<DynamicObject> notChangeTradeBillS =
                Arrays.stream(dataEntities).filter(e -> notChangeSet.contains(e.getString("source"))).collect(Collectors.toList());

        // 找出来源为票据池生成的用于分配票据的票据交易单 //传进来的交易单引用的需要锁定的是直联池 并且生成交易单的源单与引用的是相同的 就需要锁定 反之不锁定
        notChangeTradeBillS = findFromAllocButNeedLockTrade(dataEntities, notChangeTradeBillS);

        return notChangeTradeBillS;
    }

    /**
     * Picks the allocation-sourced trade bills that need separate handling. They are the ones
     * whose source allocation is an "allocate" biztype on an "indirect" dispatch pool, and whose
     * pool company equals the trade bill's company. These are appended to notChangeTradeBillS when
     * it is non-empty, changing the caller's list, or replace it when it is empty.
     */
    private static List<DynamicObject> findFromAllocButNeedLockTrade(DynamicObject[] dataEntities,
                                                                     List<DynamicObject> notChangeTradeBillS) {
        List<DynamicObject> fromAllocTradeBillS =
                Arrays.stream(dataEntities).filter(e -> "cdm-draftallocate".equals(e.getString("source"))).collect(Collectors.toList());
        if (EmptyUtil.isNoEmpty(fromAllocTradeBillS)) {
            Set<Long> alloBillIdSet =
                    fromAllocTradeBillS.stream().map(e -> e.getLong("sourcebillid")).collect(Collectors.toSet());
            DynamicObjectCollection allocDraftColls =
                    QueryServiceHelper.query("cdm_draftallocation", "id,billpool,billpool.company",
                            new QFilter[] {new QFilter("id", "in", alloBillIdSet),
                                    new QFilter("biztype", "=", "allocate"),
                                    new QFilter("billpool.dispatchrule", "=", "indirect")});
            Map<Long, Long> allocIdAndCreatePoolIdMap = allocDraftColls.stream().collect(Collectors.toMap(e -> e.getLong(
                    "id"), e -> e.getLong("billpool.company")));
            // 如果分配单的票据池的组织与票据交易单的业务组织相同的话 就需要锁定
            if (EmptyUtil.isNoEmpty(allocIdAndCreatePoolIdMap) && allocIdAndCreatePoolIdMap.size() > 0) {
                List<DynamicObject> needLockAllocTradeDraftList = fromAllocTradeBillS.stream()
                        .filter(e -> allocIdAndCreatePoolIdMap.containsKey(e.getLong("sourcebillid")) && allocIdAndCreatePoolIdMap.get(e.getLong(
                                "sourcebillid")) == e.getDynamicObject("company").getLong("id"))
                        .collect(Collectors.toList());
                if (EmptyUtil.isNoEmpty(needLockAllocTradeDraftList)) {
                    if (EmptyUtil.isNoEmpty(notChangeTradeBillS)) {
                        notChangeTradeBillS.addAll(needLockAllocTradeDraftList);
                    } else {
                        notChangeTradeBillS = needLockAllocTradeDraftList;
                    }
                }
            }
        }
        return notChangeTradeBillS;
    }


    /**
     * 需要调整账户金额的单据
     *
     * @param dataEntities
     * @return
     */

    public static List<DraftLockInfo> getChangeLockInfo(DynamicObject[] dataEntities) {
        // Builds the lock changes for saved trade bills. The trade bill becomes the target, and
        // the source comes from its source field. A payment-sourced bill locks only the drafts on
        // that payment bill. A bizapply bill locks under its discount or pledge apply, and other
        // apply trade types are skipped. A trade-bill, repay or fromcollect source locks under
        // that trade bill. Drafts whose stored entry has the same amount and a log are skipped.
        // Example: stored 50 with a log and current 50 is skipped, while current 60 is relocked.
        List<DraftLockInfo> changeInfoList = new ArrayList<>(8);

        DynamicObjectType dynamicObjectType = dataEntities[0].getDynamicObjectType();
        String sourceBillTypeStr = dynamicObjectType.getName();
        Set<Long> tradeBillIdSet = Arrays.stream(dataEntities).map(e -> e.getLong("id")).collect(Collectors.toSet());
        DynamicObject[] tradeBillDyArr = TmcDataServiceHelper.load(tradeBillIdSet.toArray(), dynamicObjectType);
        Map<Long, DynamicObject> tradeBillIdAndDyMap = new HashMap<>(8);
        if (EmptyUtil.isNoEmpty(tradeBillDyArr)) {
            tradeBillIdAndDyMap = Arrays.stream(tradeBillDyArr).collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
        }
        // 处理从票据池过来的占用
        List<DynamicObject> fromAllocButNeedLockTradeList =
                findFromAllocButNeedLockTrade(dataEntities, new ArrayList<>());
        Set<Long> needLockAllocTradeIdSet = new HashSet<>(16);
        if (EmptyUtil.isNoEmpty(fromAllocButNeedLockTradeList)) {
            needLockAllocTradeIdSet =
                    fromAllocButNeedLockTradeList.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        }

        for (DynamicObject data : dataEntities) {
            DraftLockInfo draftLockInfo = new DraftLockInfo();
            // 获取当前交易单子分录数据
            long tradeBillId = data.getLong("id"); // 交易单ID
            String tradeType = data.getString("tradetype");
            String billNoStr = data.getString("billno");
            draftLockInfo.setBillTrade(tradeType);
            draftLockInfo.setTargetBillId(tradeBillId);
            draftLockInfo.setTargetBillType(sourceBillTypeStr);
            draftLockInfo.setBizBillNo(billNoStr);

            // 来源
            Long sourcebillId = data.getLong("sourcebillid");
            String source = data.getString("source");
            List<Long> draftIdList = new ArrayList<>(8);
            boolean isFromCas = false;
            if (SourceEnum.CAS.getValue().equals(source) && EmptyUtil.isNoEmpty(sourcebillId)) {
                draftLockInfo.setSourceBillId(sourcebillId);
                // 获取源单类型
                draftLockInfo.setSourceBillType("cas_paybill");
                isFromCas = true;
                DynamicObject[] paybills = BusinessDataServiceHelper.load("cas_paybill", "id,draftbill",
                        new QFilter[] {new QFilter("id", "=", sourcebillId)});
                if (EmptyUtil.isNoEmpty(paybills)) {
                    draftIdList =
                            paybills[0].getDynamicObjectCollection("draftbill").stream()
                                    .filter(draftbill -> draftbill.getDynamicObject("fbasedataid") != null)
                                    .map(draftbill -> draftbill.getDynamicObject("fbasedataid").getLong("id"))
                                    .collect(Collectors.toList());
                }
            } else if ("bizapply".equals(source) && EmptyUtil.isNoEmpty(sourcebillId)) {
                // 业务申请生成的交易单，按申请单占用
                if (DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradeType)) {
                    draftLockInfo.setSourceBillId(sourcebillId);
                    draftLockInfo.setSourceBillType("cdm_discount_apply");

                } else if (DraftTradeTypeEnum.PLEDGE.getValue().equals(tradeType)) {
                    draftLockInfo.setSourceBillId(sourcebillId);
                    draftLockInfo.setSourceBillType("cdm_pledge_apply");
                } else {
                    continue;
                }
            } else if ((SourceEnum.CDM_DRAFTTRADEBILL.getValue().equals(source) || "repay".equals(source) || "fromcollect"
                    .equals(source)) && EmptyUtil.isNoEmpty(sourcebillId)) {
                draftLockInfo.setSourceBillId(sourcebillId);
                draftLockInfo.setSourceBillType("cdm_drafttradebill");

            } else if ("cdm-draftallocate".equals(source) && EmptyUtil.isNoEmpty(sourcebillId)) {
                // 如果是非直联池的 可能要锁定也可能不需要锁 直联池的不会走票据交易单
                if (EmptyUtil.isEmpty(needLockAllocTradeIdSet) || !needLockAllocTradeIdSet.contains(tradeBillId)) {
                    draftLockInfo.setSourceBillId(sourcebillId);
                    draftLockInfo.setSourceBillType("cdm_draftallocation");
                }
            } else {
                continue;
            }

            DynamicObjectCollection entrys = data.getDynamicObjectCollection("entrys");
            List<Long> lockDraftIds = entrys.stream().map(v -> v.getDynamicObject("draftbill").getLong("id")).collect(Collectors.toList());
            HashMap<Long, BigDecimal> draftIdDealAmountMap = entrys.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbill").getLong("id"), o -> o.getBigDecimal("billamt"), (o1, o2) -> o1, HashMap::new));
            HashMap<Long, Long> draftIdLogIdMap = entrys.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbill").getLong("id"), o -> o.getLong("billlogid"), (o1, o2) -> o1, HashMap::new));

            HashMap<Long, BigDecimal> draftIdDealAmountMapDB = new HashMap<>(8);
            HashMap<Long, Long> draftIdLogIdMapDB = new HashMap<>(8);
            // 库中已保存的分录
            DynamicObject tradeBillDB = tradeBillIdAndDyMap.get(tradeBillId);
            // The stored copy loaded from the database tells whether an entry has already been
            // locked with the same amount.
            if (EmptyUtil.isNoEmpty(tradeBillDB)) {
                DynamicObjectCollection entrysDB = tradeBillDB.getDynamicObjectCollection("entrys");
                draftIdDealAmountMapDB = entrysDB.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbill").getLong("id"), o -> o.getBigDecimal("billamt"), (o1, o2) -> o1, HashMap::new));
                draftIdLogIdMapDB = entrysDB.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbill").getLong("id"), o -> o.getLong("billlogid"), (o1, o2) -> o1, HashMap::new));
            }
            List<DraftAmountLockSubInfo> lockSubInfoList = new ArrayList<>(8);
            for (Long lockDraftId : lockDraftIds) {
                // 来源为付款单时，不在付款单中的票据不走占用
                if (isFromCas && !draftIdList.contains(lockDraftId)) {
                    continue;
                }
                DraftAmountLockSubInfo draftAmountLockSubInfo = new DraftAmountLockSubInfo();
                draftAmountLockSubInfo.setBillId(lockDraftId);
                Long billLogId = draftIdLogIdMap.get(lockDraftId) == null ? 0L : draftIdLogIdMap.get(lockDraftId);
                draftAmountLockSubInfo.setBillLogId(billLogId);
                BigDecimal dealAmount = draftIdDealAmountMap.get(lockDraftId) == null ? BigDecimal.ZERO : draftIdDealAmountMap.get(lockDraftId);
                draftAmountLockSubInfo.setDealAmount(dealAmount);

                // 判断是否需要重新生成占用
                BigDecimal transAmountDb = draftIdDealAmountMapDB.get(lockDraftId);
                boolean isTransAmountEquals = EmptyUtil.isNoEmpty(transAmountDb) && dealAmount.compareTo(transAmountDb) == 0;
                Long billLogIdDb = draftIdLogIdMapDB.get(lockDraftId);
                boolean hasBillLogId = EmptyUtil.isNoEmpty(billLogIdDb);
                if (isTransAmountEquals && hasBillLogId) {
                    continue;
                }

                draftAmountLockSubInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());
                draftAmountLockSubInfo.setBillTrade(tradeType);
                lockSubInfoList.add(draftAmountLockSubInfo);
            }
            // setLockSubInfoList replaces the list, unlike the other builders, which append to the
            // existing one.
            draftLockInfo.setLockSubInfoList(lockSubInfoList);
            if (!CollectionUtils.isEmpty(draftLockInfo.getLockSubInfoList())) {
                changeInfoList.add(draftLockInfo);
            }
        }
        return changeInfoList;
    }


    /**
     * 日志删除时调整可用额和占用额
     *
     * @param dataEntities
     * @return
     */
    public static List<DraftLockInfo> getReleaseInfo(List<DynamicObject> dataEntities) {
        // Builds the release infos for deleted trade bills; every item must share the first item's
        // entity type, and the list must not be empty. The source id is the trade bill itself,
        // except that fromcollect bills use their sourcebillid. Drafts on a source payment bill
        // and drafts whose log carries "B" are left out. Entries with changeflag set are marked
        // changeRelease, so the delete path falls back to any live log on the draft.
        String tradeBillType = dataEntities.get(0).getDataEntityType().getName();
        List<DraftLockInfo> releaseInfoList = new ArrayList<>(8);
        for (DynamicObject tradebill : dataEntities) {

            // 来源为付款单时取付款单中的票据
            Long sourcebillId = tradebill.getLong("sourcebillid");
            String source = tradebill.getString("source");
            Boolean isdrawfail =  tradebill.getBoolean("isdrawfail");
            List<Long> draftIdList = new ArrayList<>(8);
            boolean isFromCas = false;
            if (SourceEnum.CAS.getValue().equals(source) && EmptyUtil.isNoEmpty(sourcebillId)) {
                isFromCas = true;
                DynamicObject[] paybills = BusinessDataServiceHelper.load("cas_paybill", "id,draftbill",
                        new QFilter[] {new QFilter("id", "=", sourcebillId)});
                if (EmptyUtil.isNoEmpty(paybills)) {
                    draftIdList =
                            paybills[0].getDynamicObjectCollection("draftbill").stream()
                                    .filter(draftbill -> draftbill.getDynamicObject("fbasedataid") != null)
                                    .map(draftbill -> draftbill.getDynamicObject("fbasedataid").getLong("id"))
                                    .collect(Collectors.toList());
                }
            }

            DraftLockInfo draftLockInfo = new DraftLockInfo();
            // 获取当前交易单子分录数据
            long tradeBillId = tradebill.getLong("id");
            String billno = tradebill.getString("billno");
            String tradeType = tradebill.getString("tradetype");
            draftLockInfo.setBillTrade(tradeType);
            draftLockInfo.setSourceBillType(tradeBillType);
            if ("fromcollect".equals(source)) {
                long sourceBillId = tradebill.getLong("sourcebillid");
                draftLockInfo.setSourceBillId(sourceBillId);
            } else {
                draftLockInfo.setSourceBillId(tradeBillId);
            }
            draftLockInfo.setBizBillNo(billno);
            draftLockInfo.setOperateType(OperateTypeEnum.DELETE.getValue());

            DynamicObjectCollection entrys = tradebill.getDynamicObjectCollection("entrys");
            List<Long> lockDraftIds = new ArrayList<>(16);

            HashMap<Long, BigDecimal> draftIdDealAmountMap = new HashMap<>(16);
            HashMap<Long, Long> draftIdLogIdMap = new HashMap<>(16);
            Set<Long>changeDraftSet = new HashSet<>(16);
            for (DynamicObject entry : entrys) {
                long draftId = entry.getDynamicObject("draftbill").getLong("id");
                lockDraftIds.add(draftId);
                BigDecimal billamount = entry.getBigDecimal("billamt");
                long billLogId = entry.getLong("billlogid");
                draftIdDealAmountMap.put(draftId, billamount);
                draftIdLogIdMap.put(draftId, billLogId);
                if (entry.getBoolean("changeflag")) {
                    changeDraftSet.add(draftId);
                }
            }

            // 标记为 B 的日志不释放
            Set<Long> dbLogIdSet = new HashSet<>(draftIdLogIdMap.values());
            Set<Long> drawFailDraftLogIdSet = new HashSet<>(16);
            DynamicObjectCollection draftLogColl =
                    QueryServiceHelper.query("cdm_draftbill_log", "id,specialflag", new QFilter[] {new QFilter("id",
                            "in", dbLogIdSet), new QFilter("specialflag", "=", "B")});
            if (EmptyUtil.isNoEmpty(draftLogColl)) {
                drawFailDraftLogIdSet = draftLogColl.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());

            }

            List<DraftAmountLockSubInfo> releaseSubInfoList = new ArrayList<>(8);
            for (Long lockDraftId : lockDraftIds) {
                // 来源为付款单时，付款单中的票据不在此释放
                if (isFromCas && draftIdList.contains(lockDraftId)) {
                    continue;
                }
                DraftAmountLockSubInfo draftAmountreleaseSubInfo = new DraftAmountLockSubInfo();
                draftAmountreleaseSubInfo.setBillId(lockDraftId);

                Long draftLogId = draftIdLogIdMap.get(lockDraftId) == null ? 0L : draftIdLogIdMap.get(lockDraftId);
                // A log flagged "B" by a draw-fail finish has already been soft-deleted, so its
                // draft is left out of this release.
                if (EmptyUtil.isNoEmpty(draftLogId) && EmptyUtil.isNoEmpty(drawFailDraftLogIdSet) && drawFailDraftLogIdSet.contains(draftLogId)) {
                    continue;
                }
                draftAmountreleaseSubInfo.setBillLogId(draftLogId);
                BigDecimal dealAmount = draftIdDealAmountMap.get(lockDraftId) == null ? BigDecimal.ZERO : draftIdDealAmountMap.get(lockDraftId);
                draftAmountreleaseSubInfo.setDealAmount(dealAmount);
                draftAmountreleaseSubInfo.setOperateType(OperateTypeEnum.DELETE.getValue());
                draftAmountreleaseSubInfo.setBillTrade(tradeType);
                releaseSubInfoList.add(draftAmountreleaseSubInfo);
                if (changeDraftSet.contains(lockDraftId)){
                    draftAmountreleaseSubInfo.setChangeRelease(true);
                }
            }
            // Only bills with at least one draft left to release produce an info.
            if (EmptyUtil.isNoEmpty(releaseSubInfoList)) {
                draftLockInfo.getLockSubInfoList().addAll(releaseSubInfoList);
                releaseInfoList.add(draftLockInfo);
            }
        }
        return releaseInfoList;
    }
}
