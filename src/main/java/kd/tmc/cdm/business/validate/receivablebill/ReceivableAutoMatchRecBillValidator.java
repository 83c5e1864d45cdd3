/*
 * Checks receivable bills before automatic rule matching runs on them. It adds one error per
 * failed test, so a bill can collect several. A bill fails if a claim notice number is set, if it
 * already has an open cas_recbill or a receipt-processing type, or if its draft status is not
 * found in the company's noticeclaimallowstatus parameter.
 */
package kd.tmc.cdm.business.validate.receivablebill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;

import org.apache.commons.lang3.StringUtils;

public class ReceivableAutoMatchRecBillValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        // Fields the loop below reads from each entity. company must be loaded because its id
        // selects the parameter value.
        List<String> selector = new ArrayList<>(4);
        selector.add("claimnoticebillno"); //认领通知单号
        selector.add("draftbillno"); //票据号
        selector.add("company"); //所属组织
        selector.add("draftbillstatus"); //票据状态

        selector.add("rectype"); //收款处理类型

        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntityArray) throws KDBizException {
        for (ExtendedDataEntity dataEntity : extendedDataEntityArray) {
            DynamicObject receivableBillDO = dataEntity.getDataEntity();
            String claimNoticeBillNo = receivableBillDO.getString("claimnoticebillno"); // 是否发起认领通知
            String draftBillNo = receivableBillDO.getString("draftbillno");
            String recType = receivableBillDO.getString("rectype"); // 收款处理类型


            if (StringUtils.isNotEmpty(claimNoticeBillNo)) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("票据%s已发起“认领通知”，不能操作“按规则自动匹配”。", "ReceivableAutoMatchRecBillValidator_0", "tmc-cdm-business", new Object[0]), draftBillNo));
            }

            long id = receivableBillDO.getLong("id");
            // Matches cas_recbill records whose draftbill field includes this bill's id, excluding
            // those with billstatus D or H.
            QFilter[] filter = {
                    new QFilter("draftbill.fbasedataid.id", "in", id),
                    new QFilter("billstatus", "not in", new String[]{"D", "H"}),
            };
            boolean isExist = TmcDataServiceHelper.exists("cas_recbill", filter);

            if (isExist || StringUtils.isNotEmpty(recType)) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("“%s”已关联收款处理，不能操作“按规则自动匹配”。", "ReceivableAutoMatchRecBillValidator_1", "tmc-cdm-business", new Object[0]), draftBillNo));
            }

            long companyId = receivableBillDO.getDynamicObject("company").getLong("id");
            String draftBillStatus = receivableBillDO.getString("draftbillstatus");
            String appId = AppMetadataCache.getAppInfo("cdm").getId();
            // The parameter is read per company for every bill. The status test below is a
            // substring check on its text.
            String noticeClaimAllowStatus = (String) TmcParameterHelper.getAppParameter(appId, companyId, "noticeclaimallowstatus");

            if (!noticeClaimAllowStatus.contains(draftBillStatus)) {
                // This message names the status through DraftBillStatusEnum.getName but does not
                // include the bill number.
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("票据状态为“%s”的票据不支持“按规则自动匹配”。", "ReceivableAutoMatchRecBillValidator_2", "tmc-cdm-business", new Object[0]), DraftBillStatusEnum.getName(draftBillStatus)));
            }
        }
    }
}
