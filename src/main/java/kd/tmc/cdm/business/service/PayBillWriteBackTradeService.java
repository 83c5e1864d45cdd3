/*
 * Runs as an eventual-consistency step that writes payment results back to draft trade bills. The
 * CommonParam "param" entry is a list of maps, each giving an operate value and a sourcepk id. The
 * value "pay" runs drawbillsave on that cdm_drafttradebill, and any other value runs
 * canceldrawbill.
 */
package kd.tmc.cdm.business.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

public class PayBillWriteBackTradeService extends EventualConsistencyService {

    private static final Log logger = LogFactory.getLog(PayBillWriteBackTradeService.class);

    public DtxResponse execute(Object param, Object extraParam) throws Exception {
        logger.info("PayBillWriteBackTradeService======begin");
        CommonParam commonParam = (CommonParam) param;
        @SuppressWarnings("unchecked")
        List<Map<String,Object>> writeBackInfoList = (List<Map<String,Object>>)commonParam.get("param");
        String errorMsg = null;
        // A missing or empty list does nothing.
        if(CollectionUtils.isNotEmpty(writeBackInfoList)) {
            for (Map<String,Object> map: writeBackInfoList) {
                String operate = (String) map.get("operate");
                Long sourcePkId = (Long) map.get("sourcepk");
                String operationKey = "pay".equals(operate) ? "drawbillsave" : "canceldrawbill";
                // A fresh option is built for each entry, so the variable set on it is never
                // shared between bills.
                OperateOption option = OperateOption.create();
                option.setVariableValue("isRedeemPayBiiExecute", "true");
                OperationResult result = TmcOperateServiceHelper.execOperateWithoutThrow(
                        operationKey, "cdm_drafttradebill", new Object[]{sourcePkId}, option);
                // Failures are logged, one line per error or validation message. The loop
                // continues, so one failing bill does not stop the rest; the step then fails.
                if (!result.isSuccess()) {
                    List<IOperateInfo> errInfos = result.getAllErrorOrValidateInfo();
                    for (IOperateInfo errInfo : errInfos) {
                        String detailMessage = errInfo.getMessage();
                        logger.error("PayBillWriteBackTradeService======error:"+detailMessage);
                    }
                    errorMsg = TmcOperateServiceHelper.decodeErrorMsg(result);
                }
            }
        }
        if (errorMsg != null) {
            throw new KDBizException(errorMsg);
        }
        logger.info("PayBillWriteBackTradeService======end");
        return null;
    }
}
