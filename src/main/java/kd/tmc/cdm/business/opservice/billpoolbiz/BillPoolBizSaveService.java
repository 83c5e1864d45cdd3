/*
 * Prepares bill pool business documents for saving by locking the draft bills in their entries and
 * writing each lock's log id back onto the entry. process reads the operation variables, may load
 * the cdm_draftallocation bill into a map from draft bill id to allocation entry, and locks the
 * drafts chosen by LockDraftHelper. checkHasFail runs before any entry is changed. fillBillLogInfo
 * then matches each document to its lock result by document id, with setLogAndAmountByAlloc as the
 * fallback that copies values from the allocation entry.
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.business.lock.DraftLockServiceFactory;
import kd.tmc.cdm.business.service.DraftLockInfo;
import kd.tmc.cdm.business.service.LockDraftHelper;
import kd.tmc.cdm.business.service.LockResult;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 票据池业务保存 
 *
 */
public class BillPoolBizSaveService   extends AbstractTmcBizOppService {
    private static Log logger = LogFactory.getLog(BillPoolBizSaveService.class);
    @Override
    public List<String> getSelector() {
        List<String> selector = new ArrayList<>();
        selector.add("entryentity");
        selector.add("e_billamt");
        selector.add("e_draftbill");
        selector.add("draftbilllogid");
        selector.add("businesstype");
        selector.add("billno");
        return selector;
    }

    public void process(DynamicObject[] dynamicObjects) throws KDException {
        // Both variables arrive as strings; Boolean.parseBoolean turns a missing or non-"true"
        // value into false.
        String autoAllocationStr = (String)this.getOperationVariable().get("autoallocation");
        String allocationidStr = (String)this.getOperationVariable().get("allocationid");//票据池分配id
        boolean autoAllocation = Boolean.parseBoolean(autoAllocationStr);
        logger.info("BillPoolBizSaveService is start autoAllocationStr is:" + autoAllocationStr
                +",allocationidStr is:"+allocationidStr);
        Map<Long, DynamicObject> draftIdAndEntryMap = new HashMap<>(8);
        //是否票据池业务生成
        if (EmptyUtil.isNoEmpty(allocationidStr)) {
            // An allocation id together with automatic allocation returns before any lock is
            // requested or entry changed.
            if(autoAllocation){
                return;
            }
            long allocationid = Long.parseLong(allocationidStr);
            DynamicObject allocBill = BusinessDataServiceHelper.loadSingle(allocationid,
                    "cdm_draftallocation");
            // Collectors.toMap throws IllegalStateException if two allocation entries share a
            // draft bill id, so each draft may appear only once in the allocation.
            DynamicObjectCollection entryEntity = allocBill.getDynamicObjectCollection("entryentity");
            //票据分组分配 主键：票据id ，值：分配记录
            draftIdAndEntryMap =
                    entryEntity.stream().collect(Collectors.toMap(e -> e.getDynamicObject("e_draftbill").getLong("id"), e -> e));

        }
        List<DraftLockInfo> releaseInfoList=LockDraftHelper.getPoolLockAndReleaseInfo(dynamicObjects, autoAllocation, draftIdAndEntryMap);
        //申请锁票据
        List<LockResult> lockResultList = DraftLockServiceFactory.getService().lock(releaseInfoList, true);
        //校验是否拿到全部锁票据的log id
        LockDraftHelper.checkHasFail(lockResultList);
        //填充票据log id与金额
        fillBillLogInfo(dynamicObjects,draftIdAndEntryMap,autoAllocation, lockResultList);
        logger.info("BillPoolBizSaveService is end");
    }

    /**
     * 填充票据log id与金额
     */
    private void fillBillLogInfo(DynamicObject[] dynamicObjects,Map<Long, DynamicObject> draftIdAndEntryMap,boolean autoAllocation,List<LockResult> lockResultList) {

        // Keyed by source bill id, so there must be one lock result per document; a repeated id
        // makes toMap throw IllegalStateException.
        Map<Long, LockResult> tradeIdAndDyMap = lockResultList.stream().collect(Collectors.toMap(tdy -> tdy.getSourceBillId(), tdy -> tdy));
        for (DynamicObject data : dynamicObjects) {
            //sourcebill：锁成功的record 主键:业务对象主键
            long payBillId = data.getLong("id");
            DynamicObjectCollection entrys = data.getDynamicObjectCollection("entryentity");
            //因有可能是自动分配的，需重新计算整单的应付金额
            BigDecimal newSumAMount=BigDecimal.ZERO;
            for (DynamicObject entry : entrys) {
                Long draftBillId=entry.getDynamicObject("e_draftbill").getLong("id");
                // The lookup uses the document id, so every entry of a document reads the same
                // result and picks its own log id by draft bill id.
                LockResult lockResult = tradeIdAndDyMap.get(payBillId);
                if(EmptyUtil.isNoEmpty(lockResult)){
                    //线上锁结果
                    Map<Long, Long> billIdLogIdMap = lockResult.getBillIdLogIdMap();
                    boolean success = lockResult.isSuccess();
                    Long billLogId = billIdLogIdMap.get(draftBillId);
                    // A log id is written only on a successful lock; a log id on a failed result
                    // leaves the entry unchanged, while a missing log id falls back to the
                    // allocation.
                    if(EmptyUtil.isNoEmpty(billLogId)&&success){
                        entry.set("draftbilllogid",billLogId);
                    }else  if(EmptyUtil.isEmpty(billLogId)){
                        setLogAndAmountByAlloc(draftIdAndEntryMap, autoAllocation, entry);

                    }
                }else{
                    setLogAndAmountByAlloc(draftIdAndEntryMap, autoAllocation, entry);
                }
                // Every entry is summed, changed or not: entries of 100 and 250 give 350.
                BigDecimal entryAmount = entry.getBigDecimal("e_billamt");
                newSumAMount =newSumAMount.add(entryAmount);
            }
            // The document amount is replaced only under automatic allocation; otherwise the sum
            // is discarded.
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
            // Reached only under automatic allocation with a non-empty allocation map.
            Long draftBillId=entry.getDynamicObject("e_draftbill").getLong("id");
            DynamicObject allocEntryDy = draftIdAndEntryMap.get(draftBillId);
            // A draft with no allocation record keeps its log id and amount; a matched one takes
            // the allocation's log id and its e_subbillamt as the bill amount.
            if(EmptyUtil.isNoEmpty(allocEntryDy)){
                long allocBillLogId = allocEntryDy.getLong("draftbilllogid");
                BigDecimal e_subbillamt = allocEntryDy.getBigDecimal("e_subbillamt");
                entry.set("draftbilllogid",allocBillLogId);
                entry.set("e_billamt",e_subbillamt);
            }
        }
    }
}
