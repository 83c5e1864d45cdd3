/*
 * Allows the unlink-payable-bill operation only on pre-registered draft data that is still linked
 * to a source bill. Each bill is checked on its own, and a failing bill gets an error message
 * rather than an exception.
 */
package kd.tmc.cdm.business.validate.elcDraft;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.cdm.common.enums.EleDraftExistCatEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

public class ElcPayDealCancelRelatedPayBillValitor extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        List<String> selector = new ArrayList<>();
        selector.add("sourceid");
        selector.add("querydrafttype");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject electronicBill = dataEntity.getDataEntity();
            Long sourceId = electronicBill.getLong("sourceid");
            String queryDraftType = electronicBill.getString("querydrafttype");
            // Rejects the bill when sourceid is null or 0, or querydrafttype is empty or not the
            // PREREGISTER value; for example, sourceid 0 with the PREREGISTER type still fails.
            if (sourceId == null || sourceId == 0 || EmptyUtil.isEmpty(queryDraftType)
                    || (EmptyUtil.isNoEmpty(queryDraftType) && !queryDraftType.equals(EleDraftExistCatEnum.PREREGISTER.getValue()))){
                //只有已关联应付票据的预出票数据才能取消关联。
                addErrorMessage(dataEntity, ResManager.loadKDString("只有已关联应付票据的预出票数据才能取消关联。",
                        "ElcPayDealCancelRelatedPayBillValitor_0", "tmc-cdm-business", new Object[0]));
            }
        }
    }
}
