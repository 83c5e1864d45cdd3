/*
 * The draft lock service that DraftLockServiceFactory hands out, built on LockDraftHelper. A
 * request whose header names an operate type (delete, complete, cancel ...) goes to updateBills
 * with that type. In a plain lock request the sub infos that carry an operate type (drafts removed
 * from the bill, marked delete) are released first through updateBills, then the others are locked
 * through lockBills. Each request gives one LockResult, so callers can key results by source bill.
 */
package kd.tmc.cdm.business.lock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cdm.business.service.DraftAmountLockSubInfo;
import kd.tmc.cdm.business.service.DraftLockInfo;
import kd.tmc.cdm.business.service.LockDraftHelper;
import kd.tmc.cdm.business.service.LockResult;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Both lock and transfer pass each request through lockOne and collect one result for each request
 * that had sub infos.
 */
public class DraftLockService implements IDraftLockService {

    private static Log logger = LogFactory.getLog(DraftLockService.class);

    @Override
    public List<LockResult> lock(List<DraftLockInfo> draftLockInfos, boolean strictMode) {
        List<LockResult> lockResults = new ArrayList<>(8);
        // A null or empty batch gives an empty result list.
        if (EmptyUtil.isEmpty(draftLockInfos)) {
            return lockResults;
        }
        for (DraftLockInfo info : draftLockInfos) {
            LockResult lockResult = lockOne(info, strictMode);
            // Requests with no sub infos give null and are skipped, so the result list can be
            // shorter than the request list.
            if (lockResult != null) {
                lockResults.add(lockResult);
            }
        }
        return lockResults;
    }

    /**
     * 占用转移：来源单据（付款单、申请单、调拨单、交易单）已有的占用由目标单据接管，
     * 按来源单据的日志调整差额；未指明来源时由目标单据自己占用。
     */
    @Override
    public List<LockResult> transfer(List<DraftLockInfo> draftLockInfos, boolean strictMode) {
        List<LockResult> lockResults = new ArrayList<>(8);
        if (EmptyUtil.isEmpty(draftLockInfos)) {
            return lockResults;
        }
        for (DraftLockInfo info : draftLockInfos) {
            // With a missing or zero source id, the target bill takes the occupation itself: the
            // caller's info is changed in place so that its source becomes its target.
            if (EmptyUtil.isEmpty(info.getSourceBillId()) || info.getSourceBillId() == 0L) {
                info.setSourceBillId(info.getTargetBillId());
                info.setSourceBillType(info.getTargetBillType());
            }
            logger.info("transfer lock from " + info.getSourceBillType() + ":" + info.getSourceBillId()
                    + " to " + info.getTargetBillType() + ":" + info.getTargetBillId());
            // Once the source is settled, transfer goes through the same path as a plain lock.
            LockResult lockResult = lockOne(info, strictMode);
            if (lockResult != null) {
                lockResults.add(lockResult);
            }
        }
        return lockResults;
    }

    private LockResult lockOne(DraftLockInfo info, boolean strictMode) {
        List<DraftAmountLockSubInfo> subInfoList = info.getLockSubInfoList();
        // A request with no sub infos has nothing to lock or release.
        if (EmptyUtil.isEmpty(subInfoList)) {
            return null;
        }
        // 单据头指定了操作类型：整单更新
        if (EmptyUtil.isNoEmpty(info.getOperateType())) {
            // Only the first result of updateBills is kept; an empty answer gives null, so the
            // request drops out of the batch result.
            List<LockResult> updateResults = LockDraftHelper.updateBills(Collections.singletonList(info), strictMode);
            return updateResults.isEmpty() ? null : updateResults.get(0);
        }
        // 分录指定了操作类型的（如删除的分录）先释放，其余锁定
        Map<String, List<DraftAmountLockSubInfo>> updateSubInfoMap = new LinkedHashMap<>(4);
        List<DraftAmountLockSubInfo> lockSubInfoList = new ArrayList<>(subInfoList.size());
        // Sub infos are grouped by operate type in the order each type first appears. For example,
        // [delete A, plain B, delete C] gives one updateBills call with A and C under "delete",
        // then one lockBills call with B.
        for (DraftAmountLockSubInfo subInfo : subInfoList) {
            String operateType = subInfo.getOperateType();
            if (EmptyUtil.isNoEmpty(operateType)) {
                updateSubInfoMap.computeIfAbsent(operateType, k -> new ArrayList<>(4)).add(subInfo);
            } else {
                lockSubInfoList.add(subInfo);
            }
        }
        // The merged result starts as a success carrying the request's source id; merge only ever
        // sets it to false.
        LockResult merged = new LockResult();
        merged.setSourceBillId(info.getSourceBillId());
        merged.setSuccess(true);
        for (Map.Entry<String, List<DraftAmountLockSubInfo>> entry : updateSubInfoMap.entrySet()) {
            // Each group gets a copy of the head holding only that group's sub infos, with the
            // group's operate type set on the copy.
            DraftLockInfo updateInfo = copyHead(info, entry.getValue());
            updateInfo.setOperateType(entry.getKey());
            List<LockResult> updateResults = LockDraftHelper.updateBills(Collections.singletonList(updateInfo), strictMode);
            // An empty update answer is not counted as a failure here.
            merge(merged, updateResults, false);
        }
        if (EmptyUtil.isNoEmpty(lockSubInfoList)) {
            DraftLockInfo lockInfo = copyHead(info, lockSubInfoList);
            // The copied head carries the request's operate type, which is empty on this path
            // because a non-empty header type returned earlier.
            List<LockResult> lockResults = LockDraftHelper.lockBills(Collections.singletonList(lockInfo), strictMode);
            // 非严格模式下锁定失败不返回结果，视为失败
            merge(merged, lockResults, true);
            // If the lock copy has a source id after lockBills runs, that id replaces the one on
            // the merged result.
            if (EmptyUtil.isNoEmpty(lockInfo.getSourceBillId())) {
                merged.setSourceBillId(lockInfo.getSourceBillId());
            }
        }
        return merged;
    }

    private static void merge(LockResult merged, List<LockResult> results, boolean emptyIsFail) {
        // Null and empty lists are treated alike; emptyIsFail decides whether they mark the merged
        // result as failed.
        if (EmptyUtil.isEmpty(results)) {
            if (emptyIsFail) {
                merged.setSuccess(false);
            }
            return;
        }
        for (LockResult result : results) {
            // A failed result only marks the merged result as failed when it names a source bill;
            // its maps are merged either way.
            if (EmptyUtil.isNoEmpty(result.getSourceBillId()) && !result.isSuccess()) {
                merged.setSuccess(false);
            }
            if (result.getBillIdLogIdMap() != null) {
                // putAll lets a later result overwrite an earlier one for the same bill id.
                merged.getBillIdLogIdMap().putAll(result.getBillIdLogIdMap());
            }
            if (result.getBillIdDiffAmountMap() != null) {
                merged.getBillIdDiffAmountMap().putAll(result.getBillIdDiffAmountMap());
            }
        }
    }

    private static DraftLockInfo copyHead(DraftLockInfo info, List<DraftAmountLockSubInfo> subInfoList) {
        DraftLockInfo copy = new DraftLockInfo();
        copy.setSourceBillType(info.getSourceBillType());
        copy.setSourceBillId(info.getSourceBillId());
        copy.setTargetBillType(info.getTargetBillType());
        copy.setTargetBillId(info.getTargetBillId());
        copy.setOnwayData(info.getOnwayData());
        copy.setDrawfail(info.isDrawfail());
        copy.setBizBillNo(info.getBizBillNo());
        copy.setBillTradeStatus(info.getBillTradeStatus());
        copy.setBillTrade(info.getBillTrade());
        copy.setOperateType(info.getOperateType());
        // The list is new so that groups do not share the caller's list; the sub-info objects
        // themselves are still shared.
        copy.setLockSubInfoList(new ArrayList<>(subInfoList));
        return copy;
    }
}
