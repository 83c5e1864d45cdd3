package kd.tmc.cdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 出纳单据回写帮助类
 */
public class CasWriteBackHelper {

    private static final Log logger = LogFactory.getLog(CasWriteBackHelper.class);

    /**
     * 回写付款单的票据支付状态（如出票中）。在独立事务中提交；已付款的付款单不再回写。
     *
     * @param payBillId 付款单id
     * @param payStatus 支付状态，见 PayBillStatusEnum
     */
    public static void writePayStatus(String payBillId, String payStatus) {
        if (EmptyUtil.isEmpty(payBillId) || "0".equals(payBillId)) {
            return;
        }
        try (TXHandle tx = TX.requiresNew()) {
            try {
                DynamicObject payBill = BusinessDataServiceHelper.loadSingle(Long.valueOf(payBillId), "cas_paybill");
                if (payBill == null) {
                    logger.info("writePayStatus: cas_paybill not found " + payBillId);
                    return;
                }
                if (BillStatusEnum.PAYED.getValue().equals(payBill.getString("billstatus"))) {
                    logger.info("writePayStatus: cas_paybill already payed " + payBillId);
                    return;
                }
                payBill.set("paystatus", payStatus);
                SaveServiceHelper.save(new DynamicObject[]{payBill});
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }
}
