/*
 * Decides, bill by bill, whether the update-operation-result step may run, based on the
 * bank-enterprise status, the trade type and the returned flag. getSelector builds a fresh field
 * list rather than extending the parent's. validate records errors per entity with addMessage
 * instead of throwing, so each bill in the batch is still checked and only the failing ones are
 * rejected.
 */
package kd.tmc.cdm.business.validate.elcDraft;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.tmc.cdm.common.enums.ElcDraftBillOpEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.webapi.ebentity.biz.status.EbStatus;

/**
 * @description:更新操作结果 校验器
 */
public class ElcDraftSyncRecValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = new ArrayList<>();
        selector.add("ebstatus");
        selector.add("backflag");
        selector.add("notestatus");
        selector.add("cirstatus");
        selector.add("grdbag");
        selector.add("tradetype");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String ebStatus = dataEntity.getString("ebstatus");
            // Statuses that allow a normal, non-cancel trade to refresh its result; "BANK_UNKNOWN"
            // is matched as a literal string, not through EbStatus.
            boolean canSyncStatus = EbStatus.EB_PROCESSING.getName().equals(ebStatus) || EbStatus.BANK_PROCESSING.getName().equals(ebStatus)||EbStatus.BANK_EXCEPTION.getName().equals(ebStatus)
                    ||"BANK_UNKNOWN".equals(ebStatus);
            String tradeType = dataEntity.getString("tradetype");
            // A non-cancel trade outside the allowed statuses gets one error, and continue skips
            // the later checks so no second message is added.
            if (!ElcDraftBillOpEnum.NOTECANCLE.getValue().equals(tradeType) && !canSyncStatus) {
                //`只有银企处理中/银行处理中/交易未确认的单据才能更新操作结果`
                addMessage(extendedDataEntity, ResManager.loadKDString("只有银企处理中/银行处理中/交易未确认的单据才能更新操作结果",
                        "ElcDraftBusinessPayValidator_11", "tmc-cdm-business", new Object[]{}), ErrorLevel.Error);
                continue;
            }
            // Cancel trades accept the same statuses plus BANK_FAIL, so a failed cancel can still
            // be refreshed.
            boolean canNoteCancelSyncStatus = EbStatus.EB_PROCESSING.getName().equals(ebStatus) || EbStatus.BANK_PROCESSING.getName().equals(ebStatus)||EbStatus.BANK_EXCEPTION.getName().equals(ebStatus)
                    ||"BANK_UNKNOWN".equals(ebStatus)||EbStatus.BANK_FAIL.getName().equals(ebStatus);
            // A non-cancel trade reaching this line already matched the smaller set, which this
            // set contains, so it always falls to the else branch.
            if (ElcDraftBillOpEnum.NOTECANCLE.getValue().equals(tradeType) && !canNoteCancelSyncStatus) {
                //`只有银企处理中/银行处理中/交易未确认/交易失败的撤销单据才能更新操作结果`
                addMessage(extendedDataEntity, ResManager.loadKDString("只有银企处理中、银行处理中、交易未确认、交易失败的撤销单据才能更新操作结果。",
                        "ElcDraftBusinessPayValidator_21", "tmc-cdm-business", new Object[]{}), ErrorLevel.Error);
            } else {
                String isBack = dataEntity.getString("backflag");
                // A backflag of "1" marks a returned bill, which is rejected even when its status
                // allows syncing.
                if ("1".equals(isBack)) {
                    //"已打回的票据不能进行业务操作"
                    addMessage(extendedDataEntity, ResManager.loadKDString("已打回的票据不能进行业务操作",
                            "ElcDraftBusinessPayValidator_9", "tmc-cdm-business", new Object[]{}), ErrorLevel.Error);
                } else if(StringUtils.isEmpty(ebStatus)){
                    //请先进行操作后再更新操作结果
                    addMessage(extendedDataEntity, ResManager.loadKDString("请先进行操作后再更新操作结果！",
                            "ElcDraftSyncRecValidator_1", "tmc-cdm-business", new Object[]{}), ErrorLevel.Error);
                }
            }
        }
    }
}
