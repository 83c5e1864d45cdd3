/*
 * Prepares bill pool business documents for submission by locking the draft bills in their entries
 * and storing each lock's log id on the entry. process decides from the autoallocation and
 * allocationid variables whether to load an allocation bill, builds lock requests, locks them, and
 * aborts through checkHasFail before any entry is written. fillBillLogInfo and
 * setLogAndAmountByAlloc then fill log ids and, under automatic allocation, recompute the document
 * amount. No logging is done.
 */
package kd.tmc.cdm.business.opservice.billpoolbiz;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.business.lock.DraftLockServiceFactory;
import kd.tmc.cdm.business.service.DraftLockInfo;
import kd.tmc.cdm.business.service.LockDraftHelper;
import kd.tmc.cdm.business.service.LockResult;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;

public class BillPoolBizSubmitService   extends AbstractTmcBizOppService {
    @Override
    public List<String> getSelector() {
        // Unlike the field list for the save step, this one also loads e_subbillamt.
        List<String> selector = new ArrayList<>();
        selector.add("entryentity");
        selector.add("e_billamt");
        selector.add("e_subbillamt");
        selector.add("e_draftbill");
        selector.add("draftbilllogid");
        selector.add("businesstype");
        selector.add("billno");
        return selector;
    }

    public void process(DynamicObject[] dynamicObjects) throws KDException {
        // A missing autoallocation value parses to false.
        String autoAllocationStr = (String)this.getOperationVariable().get("autoallocation");
        String allocationidStr = (String)this.getOperationVariable().get("allocationid");//票据池分配id
        boolean autoAllocation = Boolean.parseBoolean(autoAllocationStr);
        Map<Long, DynamicObject> draftIdAndEntryMap = new HashMap<>(8);
        //是否票据池业务生成
        if (EmptyUtil.isNoEmpty(allocationidStr)) {
            // With an allocation id and automatic allocation, nothing is locked or written.
            if(autoAllocation){
                return;
            }
            long allocationid = Long.parseLong(allocationidStr);
            DynamicObject allocBill = BusinessDataServiceHelper.loadSingle(allocationid,
                    "cdm_draftallocation");
            // Each allocation entry is keyed by its draft bill id; a repeated draft id makes toMap
            // throw IllegalStateException.
            DynamicObjectCollection entryEntity = allocBill.getDynamicObjectCollection("entryentity");
            //票据分组分配 主键：票据id ，值：分配记录
            draftIdAndEntryMap =
                    entryEntity.stream().collect(Collectors.toMap(e ->
                                    e.getDynamicObject("e_draftbill").getLong("id"),
                            e -> e));

        }

        // The map is filled only when an allocation id was given without automatic allocation;
        // otherwise it stays empty.
        List<DraftLockInfo> releaseInfoList =
                LockDraftHelper.getPoolLockAndReleaseInfo(dynamicObjects, autoAllocation, draftIdAndEntryMap);
        //申请锁票据
        List<LockResult> lockResultList = DraftLockServiceFactory.getService().lock(releaseInfoList, true);
        //校验是否拿到全部锁票据的log id
        LockDraftHelper.checkHasFail(lockResultList);
        //填充票据log id与金额
        fillBillLogInfo(dynamicObjects, draftIdAndEntryMap, autoAllocation, lockResultList);
    }
    /**
     * 填充票据log id与金额
     */
    private void fillBillLogInfo(DynamicObject[] dynamicObjects,Map<Long, DynamicObject> draftIdAndEntryMap,boolean autoAllocation,List<LockResult> lockResultList) {

        // One lock result per source bill id is required; duplicates make toMap throw.
        Map<Long, LockResult> tradeIdAndDyMap = lockResultList.stream().collect(Collectors.toMap(tdy -> tdy.getSourceBillId(), tdy -> tdy));
        for (DynamicObject data : dynamicObjects) {
            //sourcebill：锁成功的record 主键:业务对象主键
            long payBillId = data.getLong("id");
            DynamicObjectCollection entrys = data.getDynamicObjectCollection("entryentity");
            //因有可能是自动分配的，需重新计算整单的应付金额
            BigDecimal newSumAMount=BigDecimal.ZERO;
            for (DynamicObject entry : entrys) {
                Long draftBillId=entry.getDynamicObject("e_draftbill").getLong("id");
                // Every entry of a document uses the result found by the document's own id.
                LockResult lockResult = tradeIdAndDyMap.get(payBillId);
                if(EmptyUtil.isNoEmpty(lockResult)){
                    //线上锁结果
                    Map<Long, Long> billIdLogIdMap = lockResult.getBillIdLogIdMap();
                    boolean success = lockResult.isSuccess();
                    Long billLogId = billIdLogIdMap.get(draftBillId);
                    // Only a successful result writes the log id; a missing log id falls back to
                    // the allocation, and a log id on a failed result changes nothing.
                    if(EmptyUtil.isNoEmpty(billLogId)&&success){
                        entry.set("draftbilllogid",billLogId);
                    }else  if(EmptyUtil.isEmpty(billLogId)){
                        setLogAndAmountByAlloc(draftIdAndEntryMap, autoAllocation, entry);

                    }
                }else{
                    setLogAndAmountByAlloc(draftIdAndEntryMap, autoAllocation, entry);
                }
                // Entries of 80 and 20 sum to 100, which becomes the document amount only under
                // automatic allocation.
                BigDecimal entryAmount = entry.getBigDecimal("e_billamt");
                newSumAMount =newSumAMount.add(entryAmount);
            }
            if(autoAllocation){
                data.set("amount",newSumAMount);
            }

        }
    }

    /**
     * 设置票据log id与金额
     */
    private void setLogAndAmountByAlloc(Map<Long, DynamicObject> draftIdAndEntryMap, boolean autoAllocation, DynamicObject entry) {
        //自动分配时，使用分配生成的金额与log id
        if(autoAllocation&&EmptyUtil.isNoEmpty(draftIdAndEntryMap)){
            // Runs only when automatic allocation is on and the map has entries.
            Long draftBillId=entry.getDynamicObject("e_draftbill").getLong("id");
            DynamicObject allocEntryDy = draftIdAndEntryMap.get(draftBillId);
            // Without a matching allocation record the entry keeps its own log id and amount.
            if(EmptyUtil.isNoEmpty(allocEntryDy)){
                long allocBillLogId = allocEntryDy.getLong("draftbilllogid");
                BigDecimal e_subbillamt = allocEntryDy.getBigDecimal("e_subbillamt");
                entry.set("draftbilllogid",allocBillLogId);
                entry.set("e_billamt",e_subbillamt);
            }
        }
    }
}
