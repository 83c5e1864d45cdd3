/*
 * Releases a draft lock, mirroring the lock service. createReleaseInfo finds the active draftlock
 * log record of each bill and builds a DELETE-type request carrying that log id and the bill's
 * locked amount. process sends all requests in one call to the draft lock service, halts if any
 * result failed, then moves lockedamount back into availableamount and zeroes lockedamount before
 * saving. Every bill therefore needs a log record with biztype draftlock and deleteflag 0 before
 * this runs.
 */
package kd.tmc.cdm.business.opservice.payablebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.business.lock.DraftLockServiceFactory;
import kd.tmc.cdm.business.service.DraftAmountLockSubInfo;
import kd.tmc.cdm.business.service.DraftLockInfo;
import kd.tmc.cdm.business.service.LockDraftHelper;
import kd.tmc.cdm.business.service.LockResult;
import kd.tmc.cdm.common.enums.OperateTypeEnum;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * @description: 汇票反锁定服务
 */
public class DraftBillUnLockService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        // Extends the parent's field list, so lockedamount, availableamount and billno are loaded
        // together with whatever the base class selects.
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
        List<DraftLockInfo> releaseInfoList = createReleaseInfo(dataEntities);
        // The same lock entry point is called as in locking; these requests differ from lock
        // requests by the DELETE operate type and the log id on each sub-entry.
        List<LockResult> lockResultList = DraftLockServiceFactory.getService().lock(releaseInfoList, true);
        LockDraftHelper.checkHasFail(lockResultList);

        for (DynamicObject dataEntity : dataEntities) {
            // Example: lockedamount 1000 and availableamount 0 become availableamount 1000 and
            // lockedamount 0; any earlier availableamount is overwritten, not summed.
            dataEntity.set("availableamount", dataEntity.getBigDecimal("lockedamount"));
            dataEntity.set("lockedamount", BigDecimal.ZERO);
        }
        SaveServiceHelper.save(dataEntities);
    }

    private List<DraftLockInfo> createReleaseInfo(DynamicObject[] dataEntities) {
        // One query covers the whole batch: logs are matched by source bill id and by the first
        // entity's type name, limited to draftlock records whose deleteflag is 0.
        List<Long> pkIds = Arrays.stream(dataEntities).map(s -> s.getLong("id")).collect(Collectors.toList());
        QFilter filter = new QFilter("sourcebillid", "in", pkIds);
        filter.and("sourcebilltype", "=", dataEntities[0].getDataEntityType().getName());
        filter.and("biztype", "=", "draftlock");
        filter.and("deleteflag", "=", "0");
        DynamicObjectCollection logList = QueryServiceHelper.query("cdm_draftbill_log", "id,sourcebillid", filter.toArray());
        // Keyed by source bill id; Collectors.toMap throws IllegalStateException if two matching
        // logs share one bill id, so each bill is expected to have a single active lock log.
        Map<Long, DynamicObject> idToLogMap = logList.stream().collect(Collectors.toMap(e -> e.getLong("sourcebillid"), e -> e));
        String entityName = dataEntities[0].getDataEntityType().getName();

        List<DraftLockInfo> releaseInfoList = new ArrayList<>(8);
        for (DynamicObject dataEntity : dataEntities) {
            DraftLockInfo draftLockInfo = new DraftLockInfo();
            draftLockInfo.setBillTrade("draftlock");
            draftLockInfo.setSourceBillId(dataEntity.getLong("id"));
            draftLockInfo.setSourceBillType(entityName);
            draftLockInfo.setBizBillNo(dataEntity.getString("billno"));
            // The DELETE operate type is set on both the header and the sub-entry.
            draftLockInfo.setOperateType(OperateTypeEnum.DELETE.getValue());

            List<DraftAmountLockSubInfo> lockSubInfoList = new ArrayList<>(8);
            DraftAmountLockSubInfo draftAmountreleaseSubInfo = new DraftAmountLockSubInfo();
            draftAmountreleaseSubInfo.setBillId(dataEntity.getLong("id"));
            // The log id ties this release to the record written when the bill was locked; a bill
            // with no matching log gets null from the map here.
            draftAmountreleaseSubInfo.setBillLogId(idToLogMap.get(dataEntity.getLong("id")).getLong("id"));
            // The whole lockedamount is released, the same value process then restores to
            // availableamount.
            draftAmountreleaseSubInfo.setDealAmount(dataEntity.getBigDecimal("lockedamount"));
            draftAmountreleaseSubInfo.setBillTrade("draftlock");
            draftAmountreleaseSubInfo.setOperateType(OperateTypeEnum.DELETE.getValue());
            lockSubInfoList.add(draftAmountreleaseSubInfo);
            draftLockInfo.getLockSubInfoList().addAll(lockSubInfoList);
            releaseInfoList.add(draftLockInfo);
        }
        return releaseInfoList;
    }

}
