/*
 * Stops a batch change of pending-receipt bills when the selected bills do not share one draft
 * account bank number. getSelector adds the account and its number to the parent's field list so
 * validate can read them. validate throws for the whole batch instead of flagging single rows.
 */
package kd.tmc.cdm.business.validate.elcDraft;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 电子票据批量签收变更操作校验器
 */
public class ElcDraftSignCompanyChgValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("draftaccount");
        selector.add("draftaccount.bankaccountnumber");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // A null array or a single bill has nothing to compare with, so it passes unchecked.
        if(dataEntity == null || dataEntity.length <= 1){
            return;
        }
        //校验选中的电票单据的票据账号是否一致。
        long count = Arrays.stream(dataEntity).filter(d -> EmptyUtil.isNoEmpty(d.getDataEntity().getDynamicObject("draftaccount")))
                .map(d -> d.getDataEntity().getDynamicObject("draftaccount").getString("bankaccountnumber"))
                .distinct().count();
        // Bills with an empty draftaccount are filtered out and never counted; numbers A, A and B
        // give a count of 2, so the operation fails.
        if(count>1){
            //仅允许选择相同票据账号的待签收票据进行批量变更，请确认。
            throw new KDBizException(ResManager.loadKDString("仅允许选择相同票据账号的待签收票据进行批量变更，请确认。","CDM-E-135026","tmc-cdm-business", new Object[0]));
        }

    }
}
