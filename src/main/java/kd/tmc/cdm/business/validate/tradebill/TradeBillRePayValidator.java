/*
 * Checks trade bills before a failed payment is paid again. A bill is rejected if it was already
 * confirmed as failed or sent back after a failed discount, if TradeBillHelper rejects its
 * bill-level transaction status, or if none of its entries qualify.
 */
package kd.tmc.cdm.business.validate.tradebill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.cdm.common.helper.TradeBillHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

public class TradeBillRePayValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("tradetype");
        selector.add("isrepay");
        selector.add("draftbilltranstatus");
        selector.add("billstatus");
        selector.add("isdrawfail");
        selector.add("isrejectrefund");
        selector.add("isfaildiscount");
        selector.add("entrys.entryisrejectrefund");
        selector.add("entrys.transtatus");
        selector.add("entrys.entryisrepay");
        return selector;
    }

    /**
     * Each bill's errors are recorded on that bill and the loop never stops early, so one bill can
     * collect several messages.
     */
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        int entityCount = dataEntity.length;

        for(int entityIndex = 0; entityIndex < entityCount; ++entityIndex) {
            ExtendedDataEntity data = dataEntity[entityIndex];
            DynamicObject tradeBill = data.getDataEntity();
            String tranStatus = tradeBill.getString("draftbilltranstatus");
            boolean isdrawfail = tradeBill.getBoolean("isdrawfail");
            if (isdrawfail) {
                this.addErrorMessage(data, ResManager.loadKDString("已发起过确认失败，不能进行失败重付。", "TradeBillRePayValidator_2", "tmc-cdm-business", new Object[0]));
            }

            // The allowed statuses are decided by
            // TradeBillHelper.canRepayOrRejectRefundTranStatus, so changes belong there.
            if (!TradeBillHelper.canRepayOrRejectRefundTranStatus(tranStatus)) {
                this.addErrorMessage(data, ResManager.loadKDString("仅允许操作票据交易状态是“交易失败”、“电票处理中”或“部分成功”的数据。", "TradeBillRePayValidator_0", "tmc-cdm-business", new Object[0]));
            }

            boolean isfromequalspilt = tradeBill.getBoolean("isfaildiscount");
            // Despite its name, the variable holds isfaildiscount. When it is set, the entry check
            // is skipped and only this error is added for it.
            if (isfromequalspilt) {
                this.addErrorMessage(data, ResManager.loadKDString("已经进行贴现失败打回的单据不能进行失败重付。", "TradeBillRePayValidator_3", "tmc-cdm-business", new Object[0]));
            } else {
                DynamicObjectCollection entries = tradeBill.getDynamicObjectCollection("entrys");
                // A single qualifying entry is enough for the bill to pass. An empty entry list
                // always fails, because anyMatch returns false.
                boolean validateEntryTranStatus = entries.stream().anyMatch(TradeBillHelper::canRepayOrRejectRefundDraftEntry);
                if (!validateEntryTranStatus) {
                    this.addErrorMessage(data, ResManager.loadKDString("仅允许操作票据状态是“交易失败”的并且没有发生 “拒收退票”或 “失败重付”的数据。", "TradeBillRePayValidator_1", "tmc-cdm-business", new Object[0]));
                }
            }
        }

    }
}
