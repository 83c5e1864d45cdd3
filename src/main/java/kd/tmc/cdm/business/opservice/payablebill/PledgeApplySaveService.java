/*
 * Keeps draft lock records in step with a pledge application when it is saved. For each bill,
 * getLockAndReleaseInfo compares the valid entries being saved with the valid entries already
 * stored. It asks to lock the drafts now listed and to release those that were dropped. process
 * sends every request to the draft lock service in one call and aborts the save if any bill fails.
 * It then writes the log record id returned for each draft back onto its entry, where the next
 * save reads it again as billlogid.
 */
package kd.tmc.cdm.business.opservice.payablebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cdm.business.lock.DraftLockServiceFactory;
import kd.tmc.cdm.business.service.DraftAmountLockSubInfo;
import kd.tmc.cdm.business.service.DraftLockInfo;
import kd.tmc.cdm.business.service.LockResult;
import kd.tmc.cdm.common.enums.LogBizStatusEnum;
import kd.tmc.cdm.common.enums.LogBizTypeEnum;
import kd.tmc.cdm.common.enums.OperateTypeEnum;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description 质押申请单保存时锁定票据金额，并释放已移除的票据
 */
public class PledgeApplySaveService extends AbstractTmcBizOppService {

    private static Log logger = LogFactory.getLog(PledgeApplySaveService.class);

    /**
     * Adds the bill and entry fields that process and getLockAndReleaseInfo read, so they are
     * loaded on the entities handed to process.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("entrys");
        selector.add("draftbill");
        selector.add("isinvalid");
        selector.add("pledgeeopenbank");
        selector.add("pledgeeopenbanknumber");
        selector.add("entrys.billamt");
        selector.add("entrys.billlogid");
        selector.add("billno");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        List<DraftLockInfo> lockAndReleaseInfoList = getLockAndReleaseInfo(dataEntities);
        // One request goes per pledge bill, each holding both its lock and its release
        // sub-requests, so locking and releasing happen in the same call.
        List<LockResult> lockResultList = DraftLockServiceFactory.getService().lock(lockAndReleaseInfoList, true);
        if(EmptyUtil.isNoEmpty(lockResultList)){
            List<LockResult> failLockResultList = lockResultList.stream().filter(e -> !e.isSuccess()).collect(Collectors.toList());
            // A single failed result rejects the whole batch, so no entry gets a log id written
            // when any bill cannot be locked.
            if (EmptyUtil.isNoEmpty(failLockResultList)){
                throw new KDBizException(ResManager.loadKDString("占用更新日志失败。", "PledgeApplySaveService_0", "tmc-cdm-business"));
            }
            // Results are keyed by the pledge bill id they were built for, matching
            // setSourceBillId in getLockAndReleaseInfo.
            Map<Long, LockResult> tradeIdAndDyMap = lockResultList.stream().collect(Collectors.toMap(LockResult::getSourceBillId, x->x));
            Map<String, String> operationVariable = getOperationVariable();
            for(DynamicObject data :dataEntities){
                // Bank numbers are filled from the operation variables on the same in-memory
                // entity that is being saved.
                DraftHelper.fillBankNoForImport(operationVariable,data);
                long payBillId = data.getLong("id");
                DynamicObjectCollection entrys = data.getDynamicObjectCollection("entrys");
                for(DynamicObject entry: entrys){
                    Long draftBillId = entry.getDynamicObject("draftbill").getLong("id");
                    // The lookup uses the pledge bill id, not the draft id, so every entry of one
                    // bill reads the same result and picks its own log id from that result's
                    // draft-to-log map.
                    LockResult lockResult = tradeIdAndDyMap.get(payBillId);
                    if(EmptyUtil.isNoEmpty(lockResult)){
                        Map<Long, Long> billIdLogIdMap = lockResult.getBillIdLogIdMap();
                        boolean success = lockResult.isSuccess();
                        Long billLogId = billIdLogIdMap.get(draftBillId);
                        // An entry whose draft has no log id in the result keeps its current
                        // billlogid; success is always true here because failed results already
                        // threw.
                        if(EmptyUtil.isNoEmpty(billLogId) && success){
                            entry.set("billlogid",billLogId);
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds one DraftLockInfo per pledge bill. For example, stored drafts A and B with saved
     * drafts B and C give lock sub-requests for B and C and one release for A. A draft whose entry
     * was marked invalid since the last save is released the same way.
     */
    private List<DraftLockInfo> getLockAndReleaseInfo(DynamicObject[] dataEntities) {
        List<DraftLockInfo> lockAndReleaseInfoList = new ArrayList(8);
        // All entities are treated as one bill type, taken from the first, so the array must hold
        // at least one entity; the type name is recorded as the source bill type.
        DynamicObjectType dynamicObjectType = dataEntities[0].getDynamicObjectType();
        String sourceBillTypeStr = dynamicObjectType.getName();
        Set<Long> tradeBillIdSet = Arrays.stream(dataEntities).map(e -> e.getLong("id")).collect(Collectors.toSet());
        // Stored copies are reloaded by id; a bill with no stored copy gets only lock
        // sub-requests.
        DynamicObject[] tradeBillDyArr = TmcDataServiceHelper.load(tradeBillIdSet.toArray(), dynamicObjectType);
        Map<Long, DynamicObject> tradeBillIdAndDyMap = new HashMap<>(8);
        if (EmptyUtil.isNoEmpty(tradeBillDyArr)) {
            tradeBillIdAndDyMap = Arrays.stream(tradeBillDyArr).collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
        }
        for (DynamicObject data : dataEntities) {
            DraftLockInfo draftLockInfo = new DraftLockInfo();
            long tradeBillId = data.getLong("id");
            String billNoStr = data.getString("billno");
            draftLockInfo.setBillTrade(LogBizTypeEnum.PLEDGE.getValue());
            draftLockInfo.setSourceBillId(tradeBillId);
            draftLockInfo.setSourceBillType(sourceBillTypeStr);
            draftLockInfo.setBizBillNo(billNoStr);
            DynamicObjectCollection entrysAll = data.getDynamicObjectCollection("entrys");
            // Invalid entries are left out, so they are neither locked nor counted as still
            // present.
            List<DynamicObject> entrys = entrysAll.stream().filter(e -> !e.getBoolean("isinvalid")).collect(Collectors.toList());
            //获取票据id
            List<Long> lockDraftIds = entrys.stream().map(v -> v.getDynamicObject("draftbill").getLong("id")).collect(Collectors.toList());
            //每张票的交易金额
            HashMap<Long, BigDecimal> draftIdDealAmountMap = entrys.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbill").getLong("id"), o -> o.getBigDecimal("billamt"), (o1, o2) -> o1, HashMap::new));
            //票据id与票据流转记录id的映射
            HashMap<Long, Long> draftIdLogIdMap = entrys.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbill").getLong("id"), o -> o.getLong("billlogid"), (o1, o2) -> o1, HashMap::new));
            List<DraftAmountLockSubInfo> lockSubInfoList = new ArrayList(8);
            // Iterates the list rather than the maps, so a draft repeated on two entries yields
            // two lock sub-requests, both carrying the first entry's amount and log id because the
            // merge functions keep the first value.
            for (Long lockDraftId : lockDraftIds) {
                DraftAmountLockSubInfo draftAmountLockSubInfo = new DraftAmountLockSubInfo();
                draftAmountLockSubInfo.setBillId(lockDraftId);
                // A missing log id is sent as 0 and a missing amount as zero.
                Long billLogId = draftIdLogIdMap.get(lockDraftId) == null ? 0L : draftIdLogIdMap.get(lockDraftId);
                draftAmountLockSubInfo.setBillLogId(billLogId);
                BigDecimal dealAmount = draftIdDealAmountMap.get(lockDraftId) == null ? BigDecimal.ZERO : draftIdDealAmountMap.get(lockDraftId);
                draftAmountLockSubInfo.setDealAmount(dealAmount);
                draftAmountLockSubInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());
                draftAmountLockSubInfo.setBillTrade(LogBizTypeEnum.PLEDGE.getValue());
                lockSubInfoList.add(draftAmountLockSubInfo);
            }
            draftLockInfo.setLockSubInfoList(lockSubInfoList);
            DynamicObject tradeBillDB = tradeBillIdAndDyMap.get(tradeBillId);
            if (EmptyUtil.isNoEmpty(tradeBillDB)) {
                //获取数据库里的分录信息
                DynamicObjectCollection entrysFromDB = tradeBillDB.getDynamicObjectCollection("entrys");
                List<DynamicObject> entrysDB = entrysFromDB.stream().filter(e -> !e.getBoolean("isinvalid")).collect(Collectors.toList());
                //获取票据id
                List<Long> lockDraftIdsDB = entrysDB.stream().map(v -> v.getDynamicObject("draftbill").getLong("id")).collect(Collectors.toList());
                //每张票的交易金额
                HashMap<Long, BigDecimal> draftIdDealAmountMapDB = entrysDB.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbill").getLong("id"), o -> o.getBigDecimal("billamt"), (o1, o2) -> o1, HashMap::new));
                //票据id与票据流转记录id的映射
                HashMap<Long, Long> draftIdLogIdMapDB = entrysDB.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbill").getLong("id"), o -> o.getLong("billlogid"), (o1, o2) -> o1, HashMap::new));
                List<DraftAmountLockSubInfo> releaseSubInfoList = new ArrayList(8);
                for (Long lockDraftIdDB : lockDraftIdsDB) {
                    // Drafts still on the bill are covered by the lock sub-requests, so only
                    // absent ones are released.
                    if (!lockDraftIds.contains(lockDraftIdDB)) {
                        DraftAmountLockSubInfo draftAmountreleaseSubInfo = new DraftAmountLockSubInfo();
                        draftAmountreleaseSubInfo.setBillId(lockDraftIdDB);
                        Long draftLogId = draftIdLogIdMapDB.get(lockDraftIdDB) == null ? 0L : draftIdLogIdMapDB.get(lockDraftIdDB);
                        draftAmountreleaseSubInfo.setBillLogId(draftLogId);
                        BigDecimal dealAmount = draftIdDealAmountMapDB.get(lockDraftIdDB) == null ? BigDecimal.ZERO : draftIdDealAmountMapDB.get(lockDraftIdDB);
                        draftAmountreleaseSubInfo.setDealAmount(dealAmount);
                        // Release sub-requests carry the DELETE operate type and no trade status,
                        // while lock sub-requests carry PROCESS.
                        draftAmountreleaseSubInfo.setOperateType(OperateTypeEnum.DELETE.getValue());
                        draftAmountreleaseSubInfo.setBillTrade(LogBizTypeEnum.PLEDGE.getValue());
                        releaseSubInfoList.add(draftAmountreleaseSubInfo);
                    }
                }
                // Releases are appended after the locks in the same list.
                draftLockInfo.getLockSubInfoList().addAll(releaseSubInfoList);
            }
            lockAndReleaseInfoList.add(draftLockInfo);
        }
        return lockAndReleaseInfoList;
    }
}
