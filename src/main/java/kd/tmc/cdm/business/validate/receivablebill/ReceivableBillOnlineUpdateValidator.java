/*
 * Rejects an online update of a receivable bill unless the bill is registered and its draft bill
 * type has billmedium 2. Its sourcebillid must also point to an existing cdm_electronic_rec_deal
 * record. Each failing entity gets exactly one error message.
 */
package kd.tmc.cdm.business.validate.receivablebill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * 应收票据在线更新-后端校验器
 *
 */
public class ReceivableBillOnlineUpdateValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // The three fields the validate loop reads from each bill.
        List<String> selector = new ArrayList<>();
        selector.add("draftbillstatus");
        selector.add("draftbilltype");
        selector.add("sourcebillid");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject recBill = dataEntity.getDataEntity();
            String draftBillStatus = recBill.getString("draftbillstatus");
            DynamicObject draftBillType = recBill.getDynamicObject("draftbilltype");
            String billMedium = draftBillType.getString("billmedium");
            // 票据状态为“已登记”、票据类型为电子票据（电子票据类型的“票据介质”为“电子票据”），正常执行操作
            if ("2".equals(billMedium) && "registered".equals(draftBillStatus)) {
                // sourcebillid is used as the primary key of a cdm_electronic_rec_deal record, so
                // the check passes only when a record with that id exists.
                Long sourceBillId = recBill.getLong("sourcebillid");
                boolean isExist = QueryServiceHelper.exists("cdm_electronic_rec_deal", sourceBillId);
                if (!isExist) {
                    // 判断操作的该应收票据是否存在对应的电票数据，存在正常处理，不存在提示“操作的该条应收票据不存在对应的电票数据。”
                    addErrorMessage(dataEntity, ResManager.loadKDString("操作的该条应收票据不存在对应的电票数据。", "ReceivableBillOnlineUpdateValidator_1", "tmc-cdm-business", new Object[0]));
                }
            } else {
                // 非“已登记”的电子票据，提示“只能在线更新已登记的电票数据。”
                addErrorMessage(dataEntity, ResManager.loadKDString("只能在线更新已登记的电票数据。", "ReceivableBillOnlineUpdateValidator_0", "tmc-cdm-business", new Object[0]));
            }
        }
    }
}
