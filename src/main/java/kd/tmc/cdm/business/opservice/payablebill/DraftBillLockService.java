/*
 * Locks the whole available amount of each selected draft bill. createLockInfo builds one lock
 * request per bill, process sends all of them to the draft lock service in one call and stops if
 * any result failed, then moves availableamount into lockedamount and zeroes availableamount
 * before saving. The lock must succeed before any amount moves, so a failed lock leaves every bill
 * in the batch unchanged. getSelector makes sure the amount and number fields that both methods
 * read are loaded.
 */
package kd.tmc.cdm.business.opservice.payablebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.business.lock.DraftLockServiceFactory;
import kd.tmc.cdm.business.service.DraftAmountLockSubInfo;
import kd.tmc.cdm.business.service.DraftLockInfo;
import kd.tmc.cdm.business.service.LockDraftHelper;
import kd.tmc.cdm.business.service.LockResult;
import kd.tmc.cdm.common.enums.LogBizStatusEnum;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * @description: 汇票锁定服务
 */
public class DraftBillLockService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        // Extends the parent's field list instead of replacing it, so fields the base class loads
        // stay selected alongside availableamount, lockedamount and billno.
        List<String> selector = super.getSelector();
        selector.add("lockedamount");
        selector.add("availableamount");
        selector.add("company");
        selector.add("billno");
        selector.add("draftbillno");
        selector.add("billidentitycode");
        selector.add("originalsubbillrang");
        selector.add("originalsubbillamount");
        selector.add("subbillrange");
        selector.add("amount");
        selector.add("usedamount");
        selector.add("currency");
        selector.add("rptype");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        List<DraftLockInfo> releaseInfoList = createLockInfo(dataEntities);
        List<LockResult> lockResultList = DraftLockServiceFactory.getService().lock(releaseInfoList, true);
        // Runs before any amount changes, so a failed result stops the operation before the
        // entities are modified or saved.
        LockDraftHelper.checkHasFail(lockResultList);

        for (DynamicObject dataEntity : dataEntities) {
            // Example: a bill with availableamount 1000 and lockedamount 200 ends with
            // lockedamount 1000 and availableamount 0, because lockedamount is overwritten, not
            // added to.
            dataEntity.set("lockedamount", dataEntity.getBigDecimal("availableamount"));
            dataEntity.set("availableamount", BigDecimal.ZERO);
        }
        SaveServiceHelper.save(dataEntities);

    }

    private List<DraftLockInfo> createLockInfo(DynamicObject[] dataEntities) {
        List<DraftLockInfo> lockInfoList = new ArrayList<>(8);

        // The first entity's type name is used for every request, so all bills in the batch are
        // sent as the same source type; an empty array fails here with an index error.
        String entityName = dataEntities[0].getDataEntityType().getName();
        for (DynamicObject dataEntity : dataEntities) {
            DraftLockInfo draftLockInfo = new DraftLockInfo();
            draftLockInfo.setBillTrade("draftlock");
            draftLockInfo.setSourceBillId(dataEntity.getLong("id"));
            draftLockInfo.setSourceBillType(entityName);
            draftLockInfo.setBizBillNo(dataEntity.getString("billno"));

            List<DraftAmountLockSubInfo> lockSubInfoList = new ArrayList<>(8);
            DraftAmountLockSubInfo draftAmountLockSubInfo = new DraftAmountLockSubInfo();
            draftAmountLockSubInfo.setBillId(dataEntity.getLong("id"));
            // The amount to lock is the bill's full availableamount, the same value process moves
            // into lockedamount afterwards.
            draftAmountLockSubInfo.setDealAmount(dataEntity.getBigDecimal("availableamount"));
            draftAmountLockSubInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());
            draftAmountLockSubInfo.setBillTrade("draftlock");
            lockSubInfoList.add(draftAmountLockSubInfo);
            // Each request carries exactly one sub-entry for the bill itself, marked as in process
            // under the same draftlock trade as the header.
            draftLockInfo.getLockSubInfoList().addAll(lockSubInfoList);
            lockInfoList.add(draftLockInfo);
        }
        return lockInfoList;
    }
}
