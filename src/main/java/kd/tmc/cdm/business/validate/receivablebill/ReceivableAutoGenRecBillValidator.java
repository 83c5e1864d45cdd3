/*
 * Validates receivable bills before receipt bills are generated from them by rule. It first runs
 * automatic matching over the whole batch. Any bill that matched nowhere must then hit an enabled
 * genrecbill notice rule, or it is flagged. Each bill is also checked on its own for an earlier
 * claim notice, an existing cas_recbill or receipt-processing type, and a draft status allowed by
 * the company's noticeclaimallowstatus parameter. Errors are added per bill and accumulate, so one
 * bill may carry several messages.
 */
package kd.tmc.cdm.business.validate.receivablebill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.tmc.cdm.business.helper.RecBillAutoClaimNoticeHelper;
import kd.tmc.cdm.business.helper.RecBillAutoMatchHelper;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

public class ReceivableAutoGenRecBillValidator extends AbstractTmcBizOppValidator {

    private final static Log logger = LogFactory.getLog(ReceivableAutoGenRecBillValidator.class);


    @Override
    public List<String> getSelector() {
        // Several fields are listed more than once. The capacity of 4 is only an initial size, and
        // the list grows to hold every entry.
        List<String> selector = new ArrayList<>(4);
        selector.add("claimnoticebillno"); //认领通知单号
        selector.add("draftbillno"); //票据号
        selector.add("company"); //所属组织
        selector.add("draftbillstatus"); //票据状态

        selector.add("rectype"); //收款处理类型
        selector.add("id"); //id

        selector.add("amount"); //金额
        selector.add("company"); //公司
        selector.add("draftbillno"); //票据号
        selector.add("sourcebillid"); //源单id
        selector.add("rectype"); //收款处理类型
        selector.add("rulename"); //规则名称
        selector.add("draftbillno"); //票据号
        selector.add("billstatus");   //单据状态
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntityArray) throws KDBizException {
        logger.info("ReceivableAutoGenRecBillValidator validate start");
        // Ids of every selected bill are gathered so that matching runs once for the batch rather
        // than once per bill.
        List<Long> selectIds = Arrays.stream(extendedDataEntityArray).map(o -> o.getDataEntity().getLong("id")).collect(Collectors.toList());

        //自动匹配
        Map<Long, String> successCdmRecBillMap = RecBillAutoMatchHelper.autoMatch(selectIds);
        List<Long> successMatchCdmRecBillIds = new ArrayList<>();
        // Only the keys, which are bill ids of successful matches, are kept. A null or empty
        // result leaves the list empty, so every bill goes on to the rule lookup.
        if (EmptyUtil.isNoEmpty(successCdmRecBillMap) && successCdmRecBillMap.size() > 0) {
            successMatchCdmRecBillIds.addAll(successCdmRecBillMap.keySet());
        }
        logger.info("ReceivableAutoGenRecBillValidator validate successMatchCdmRecBillIds = {}", successMatchCdmRecBillIds);
        // Holds the bills whose ids are not among the successful matches. Example: with selected
        // ids 10, 11, 12 and map keys {11}, it holds bills 10 and 12.
        List<DynamicObject> matchedCdmRecBills = Arrays.stream(extendedDataEntityArray).map(ExtendedDataEntity::getDataEntity)
                .filter(dataEntity -> !successMatchCdmRecBillIds.contains(dataEntity.getLong("id"))).collect(Collectors.toList());
        Set<Long> hasErrorRecIdSet = new HashSet<>(16);
        if (EmptyUtil.isNoEmpty(matchedCdmRecBills)) {
            for (DynamicObject draftRecBill : matchedCdmRecBills) {
                //根据应收票据查询是否匹配到启用的通知规则
                DynamicObject ruleResult = RecBillAutoClaimNoticeHelper.getClaimInfoByNoticeRule(draftRecBill.getLong("id"), "genrecbill");
                //没有匹配到规则的-添加到结果
                if (ObjectUtils.isEmpty(ruleResult)) {
                    // An empty rule result only marks the id. The message is added in the loop
                    // below, where draftbillno is read for its text.
                    hasErrorRecIdSet.add(draftRecBill.getLong("id"));
                }
            }
        }

        for (ExtendedDataEntity dataEntity : extendedDataEntityArray) {
            DynamicObject receivableBillDO = dataEntity.getDataEntity();
            String draftBillNo = receivableBillDO.getString("draftbillno");

            if (hasErrorRecIdSet.contains(receivableBillDO.getLong("id"))) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s：没有对应的生单规则或生单规则已被禁用。", "ReceivableAutoGenRecBillValidator_0_1", "tmc-cdm-business", new Object[0]), draftBillNo));
            }

            String claimNoticeBillNo = receivableBillDO.getString("claimnoticebillno"); // 是否发起认领通知
            String recType = receivableBillDO.getString("rectype"); // 收款处理类型


            if (StringUtils.isNotEmpty(claimNoticeBillNo)) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s已发起“认领通知”，不能操作按规则生单。", "ReceivableAutoGenRecBillValidator_0", "tmc-cdm-business", new Object[0]), draftBillNo));
            }

            long id = receivableBillDO.getLong("id");
            // Looks for any cas_recbill whose multi-valued draftbill field includes this bill and
            // whose billstatus is neither D nor H.
            QFilter[] filter = {
                    new QFilter("draftbill.fbasedataid.id", "in", id),
                    new QFilter("billstatus", "not in", new String[]{"D", "H"}),
            };
            boolean isExist = TmcDataServiceHelper.exists("cas_recbill", filter);

            // Either an existing receipt bill or a non-empty rectype blocks generation for this
            // bill.
            if (isExist || StringUtils.isNotEmpty(recType)) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("票据%s已关联收款处理，不能操作“按规则生单”。", "ReceivableAutoGenRecBillValidator_1", "tmc-cdm-business", new Object[0]), draftBillNo));
            }

            long companyId = receivableBillDO.getDynamicObject("company").getLong("id");
            String draftBillStatus = receivableBillDO.getString("draftbillstatus");
            // The allowed statuses are a per-company parameter of the cdm application, read again
            // for each bill.
            String appId = AppMetadataCache.getAppInfo("cdm").getId();
            String noticeClaimAllowStatus = (String) TmcParameterHelper.getAppParameter(appId, companyId, "noticeclaimallowstatus");

            // String.contains is applied to the parameter text, so a bill passes when its status
            // string appears anywhere in that text.
            if (!noticeClaimAllowStatus.contains(draftBillStatus)) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("票据%1$s 的票据状态为“%2$s”，不支持按规则生单。", "ReceivableAutoGenRecBillValidator_2", "tmc-cdm-business", new Object[0]), draftBillNo, DraftBillStatusEnum.getName(draftBillStatus)));
            }
        }
    }
}
