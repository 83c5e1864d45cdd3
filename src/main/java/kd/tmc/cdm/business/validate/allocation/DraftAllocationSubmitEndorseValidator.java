/*
 * Blocks submitting an endorsement for bills whose transstatus is anything other than the INIT
 * value, while an empty or null status passes.
 */
package kd.tmc.cdm.business.validate.allocation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.cdm.common.enums.TransBillTransStatusEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 提交背书校验器
 */
public class DraftAllocationSubmitEndorseValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = new ArrayList<>();
        selector.add("transstatus");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String transStatus = dataEntity.getString("transstatus");
            // Each failing bill gets its own error, and the loop goes on, so every offender in the
            // batch is reported.
            if (!EmptyUtil.isEmpty(transStatus)
                    && !TransBillTransStatusEnum.INIT.getValue().equals(transStatus)) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("只有调度状态为“空”或者“初始化”时，才能提交背书。", "DraftAllocationSubmitEndorseValidator_0",
                        "tmc-cdm-business", new Object[0]));
            }
        }
    }
}
