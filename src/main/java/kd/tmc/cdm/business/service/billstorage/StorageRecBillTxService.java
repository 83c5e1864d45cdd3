/*
 * Runs after the distributed transaction of ElcDraftBillWriteBackDraftBill has committed, with
 * TxServiceParam values {draft id, trade bill}. Once the bank has answered for every entry of the
 * trade bill (no entry still in process) and at least one entry succeeded, it completes the trade
 * bill (drawbillsave) as an update from the electronic draft, which writes the new draft states
 * and stores the counterpart's receivable bills. A trade bill whose entries all failed is left as
 * the write-back saved it.
 */
package kd.tmc.cdm.business.service.billstorage;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cdm.business.service.param.TxServiceParam;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

public class StorageRecBillTxService extends EventualConsistencyService {

    private static final Log logger = LogFactory.getLog(StorageRecBillTxService.class);

    @Override
    public DtxResponse execute(Object param, Object extraParam) throws Exception {
        Object[] params = ((TxServiceParam) param).getParams();
        Object draftId = params[0];
        DynamicObject tradeBill = (DynamicObject) params[1];
        // 以提交后的数据为准
        tradeBill = TmcDataServiceHelper.loadSingle(tradeBill.getPkValue(),
                EntityMetadataCache.getDataEntityType("cdm_drafttradebill"));
        logger.info("StorageRecBillTxService draftId = {},draftTradeBillNo = {}", draftId, tradeBill.getString("billno"));
        if (!isBankFinished(tradeBill)) {
            logger.info("StorageRecBillTxService trade bill is still in process:" + tradeBill.getString("billno"));
            return new DtxResponse();
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue("COMPLETEFROM_ELEUPDATE", "true");
        OperationResult result = TmcOperateServiceHelper.execOperate("drawbillsave", "cdm_drafttradebill",
                new Object[]{tradeBill.getPkValue()}, option);
        if (!result.isSuccess()) {
            throw new KDBizException(TmcOperateServiceHelper.decodeErrorMsg(result));
        }
        return new DtxResponse();
    }

    /**
     * 所有分录银行已有结果（成功或失败）且至少一笔成功
     */
    private static boolean isBankFinished(DynamicObject tradeBill) {
        DynamicObjectCollection entrys = tradeBill.getDynamicObjectCollection("entrys");
        boolean hasSuccess = false;
        for (DynamicObject entry : entrys) {
            String transStatus = entry.getString("transtatus");
            if (DraftTranStatusEnum.SUCCESS.getValue().equals(transStatus)) {
                hasSuccess = true;
            } else if (!DraftTranStatusEnum.FAILING.getValue().equals(transStatus)) {
                return false;
            }
        }
        return hasSuccess;
    }
}
