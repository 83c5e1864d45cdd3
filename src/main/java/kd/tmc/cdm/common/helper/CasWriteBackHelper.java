/*
 * Writes a draft payment status back to a cash payment bill in a transaction of its own.
 */
package kd.tmc.cdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 出纳单据回写帮助类
 */
public class CasWriteBackHelper {

    /**
     * 回写付款单的票据支付状态（如出票中），在独立事务中提交。
     *
     * @param payBillId 付款单id
     * @param payStatus 支付状态，见 PayBillStatusEnum
     */
    public static void writePayStatus(String payBillId, String payStatus) {
        if (EmptyUtil.isEmpty(payBillId) || "0".equals(payBillId)) {
            return;
        }
        try (TXHandle tx = TX.requiresNew()) {
            DynamicObject payBill = BusinessDataServiceHelper.loadSingle(Long.valueOf(payBillId), "cas_paybill");
            if (payBill != null) {
                payBill.set("paystatus", payStatus);
                SaveServiceHelper.save(new DynamicObject[]{payBill});
            }
        }
    }
}
