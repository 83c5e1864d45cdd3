/*
 * Blocks un-auditing of receivable draft bills that are still tied up in other business. validate
 * first runs two batch queries over all selected bills. One finds the cas_recbill receipts that
 * reference each bill within the selected companies. The other finds the cdm_draftbill_log rows
 * flagged B. It then walks the bills again and adds an error for each rule a bill fails, so one
 * bill can collect several messages. The receipt lookup covers only bills whose source does not
 * start with cas_, and the second loop repeats that test, so both loops must agree on it.
 */
package kd.tmc.cdm.business.validate.receivablebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.enums.SourceEnum;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang.StringUtils;

public class ReceivableUnAuditValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        // Starts from an empty list rather than super.getSelector(), so the returned names are
        // exactly the ones added here.
        List<String> selector = new ArrayList<>();
        selector.add("isendorsepay");
        selector.add("billno");
        selector.add("company");
        selector.add("claimnoticebillno");

        // 占用分录id
        selector.add("allocbillentryid");
        selector.add("billpool");
        // 电票标志
        selector.add("electag");
        selector.add("draftbilltranstatus");

        // 来源
        selector.add("source");
        selector.add("sourcebillid");
        selector.add("draftbillno");
        selector.add("supperbillid");
        selector.add("locksourcebilltype");
        selector.add("locksourcebillid");
        selector.add("lockedamount");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        CdmBizResource cdmBizResource = new CdmBizResource();
        String tipUnAuditClaim = cdmBizResource.getTipUnAuditClaim();

        // draftIdSet and orgIdSet feed the receipt lookup and leave out cas_-sourced bills, while
        // allDraftId keeps every bill for the log lookup. The map starts empty, so a later get
        // returns null when no query runs.
        Set<Long> draftIdSet = new HashSet<>(16);
        Set<Long> orgIdSet = new HashSet<>(16);
        Map<Long, List<DynamicObject>> draftIdAndRecMap = new HashMap<>(16);
        Set<Long> allDraftId = new HashSet<>(16);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject receivableBillDO = dataEntity.getDataEntity();
            long id = receivableBillDO.getLong("id");
            long companyId = receivableBillDO.getDynamicObject("company").getLong("id");
            String sourceStr = receivableBillDO.getString("source");
            // 来源为回写不进行锁定校验
            if (!sourceStr.startsWith("cas_")) {
                orgIdSet.add(companyId);
                draftIdSet.add(id);
            }
            allDraftId.add(id);
        }
        if (EmptyUtil.isNoEmpty(draftIdSet)) {
            // The two filters are independent. A receipt matches when it references any listed
            // bill and sits in any listed company, not necessarily that bill's own company, and
            // the per-bill org check below narrows this.
            QFilter draftIdQFilter = new QFilter("draftbill.fbasedataid.id", "in", draftIdSet);
            QFilter qFilterRecer = new QFilter("org", "in", orgIdSet);
            DynamicObjectCollection casRecbillDyns = QueryServiceHelper.query("cas_recbill", "id,org,draftbill.fbasedataid",
                    new QFilter[]{draftIdQFilter, qFilterRecer});
            if (EmptyUtil.isNoEmpty(casRecbillDyns)) {
                draftIdAndRecMap = casRecbillDyns.stream().collect(Collectors.groupingBy(e -> e.getLong("draftbill.fbasedataid")));
            }
        }
        // Runs for every selected bill, including cas_-sourced ones. Only draft ids with a log row
        // whose specialflag is B end up in the set.
        DynamicObjectCollection hasDrawFailLogColl = QueryServiceHelper.query("cdm_draftbill_log", "id,draftid",
                new QFilter[]{new QFilter("draftid", "in", allDraftId), new QFilter("specialflag", "=", "B")});
        Set<Long> hasDrawFailDraftIdSet = new HashSet<>(16);
        if (EmptyUtil.isNoEmpty(hasDrawFailLogColl)) {
            hasDrawFailDraftIdSet = hasDrawFailLogColl.stream().map(e -> e.getLong("draftid")).collect(Collectors.toSet());
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject receivableBillDO = dataEntity.getDataEntity();
            // No rule returns early; each failing rule adds its own error for the same bill.
            BigDecimal lockedamount = receivableBillDO.getBigDecimal("lockedamount");
            if (EmptyUtil.isNoEmpty(lockedamount)) {
                this.addErrorMessage(dataEntity, cdmBizResource.getLockAmountCheck());
            }
            Long draftEntryId = receivableBillDO.getLong("allocbillentryid");
            if (EmptyUtil.isNoEmpty(draftEntryId)) {
                this.addErrorMessage(dataEntity, cdmBizResource.getRecDraftAllocationCheck());
            }
            if (receivableBillDO.getBoolean("isendorsepay")) {
                String message = String.format(cdmBizResource.getRbTradeUnauditCheck(), receivableBillDO.getString("billno"));
                this.addErrorMessage(dataEntity, message);
            }
            //判断是否存在索偿通知单业务
            String claimnoticebillno = receivableBillDO.getString("claimnoticebillno");
            // Both null and the empty string mean no claim notice, and any other value, even
            // blanks, blocks un-auditing.
            if (claimnoticebillno != null && !"".equals(claimnoticebillno)) {
                this.addMessage(dataEntity, tipUnAuditClaim, ErrorLevel.Error);
            }

            if (Objects.nonNull(receivableBillDO.get("billpool"))) {
                this.addErrorMessage(dataEntity, cdmBizResource.getBillPoolCheck());
            }
            long supperbillid = receivableBillDO.getLong("supperbillid");
            String sourceStr = receivableBillDO.getString("source");
            // The split-bill rule applies only when source equals cdm ignoring case and
            // supperbillid passes EmptyUtil.isNoEmpty. getLong yields a primitive, so the boxed
            // value is never null.
            if (EmptyUtil.isNoEmpty(sourceStr) && "cdm".equalsIgnoreCase(sourceStr)) {
                if (EmptyUtil.isNoEmpty(Long.valueOf(supperbillid))) {
                    this.addErrorMessage(dataEntity, cdmBizResource.getSplitBillCheck());
                }
            }

            boolean electTag = receivableBillDO.getBoolean("electag");
            String draftbilltranstatus = receivableBillDO.getString("draftbilltranstatus");
            // Only electronic bills are checked, and the status is compared ignoring case against
            // handleing as spelled.
            if (electTag && "handleing".equalsIgnoreCase(draftbilltranstatus)) {
                // 状态为处理中的电子票据单据不允许反审核
                this.addErrorMessage(dataEntity, cdmBizResource.getEleReceiveBillUnAuditMsg());
            }


            //来源不为回写的才进行锁定校验
            long draftId = receivableBillDO.getLong("id");
            // This must mirror the first loop's test, because bills skipped there have no map
            // entry and get returns null.
            if (!sourceStr.startsWith("cas_")) {
                List<DynamicObject> casRecBillDys = draftIdAndRecMap.get(draftId);
                if (EmptyUtil.isNoEmpty(casRecBillDys)) {
                    long billOrgid = receivableBillDO.getDynamicObject("company").getLong("id");
                    // The query matched on the union of companies, so this re-checks the bill's
                    // own company. Example: bill 10 in company 1 and bill 20 in company 2 give
                    // orgIdSet {1,2}. A receipt in org 2 referencing bill 10 is returned, but
                    // anyMatch on org 1 is false, so it does not block bill 10.
                    boolean isMatch = casRecBillDys.stream().anyMatch(e -> billOrgid == e.getLong("org"));
                    if (isMatch && !StringUtils.equals(sourceStr, SourceEnum.CAS.getValue())) {
                        //如果组织下存在关联该票据的收款单则不允许反审
                        String message = String.format(cdmBizResource.getBillLockCheck(), receivableBillDO.getString("billno"));
                        this.addErrorMessage(dataEntity, message);
                    }
                }
            }

            // The B-flagged log blocks a bill only when lockedamount also compares equal to zero.
            if (EmptyUtil.isNoEmpty(hasDrawFailDraftIdSet) && hasDrawFailDraftIdSet.contains(draftId) && BigDecimal.ZERO.compareTo(lockedamount) == 0) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("票据已经做了确认失败业务，不能反审核。", "ReceivableUnAuditValidator_1", "tmc-cdm-business", new Object[0]));
            }
        }
    }
}
