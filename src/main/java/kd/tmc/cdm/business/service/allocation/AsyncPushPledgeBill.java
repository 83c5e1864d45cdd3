/*
 * Background task run after pledge trades are completed for companies whose cdm parameter
 * isautogenpledge is on: each completed pledge trade bill is pushed to a pledge bill
 * (gm_pledgebill) of the guarantee module and saved. A failure of one bill is logged and does not
 * stop the others.
 */
package kd.tmc.cdm.business.service.allocation;

import java.util.HashMap;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.common.helper.BotpHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class AsyncPushPledgeBill implements Runnable {

    private static final Log logger = LogFactory.getLog(AsyncPushPledgeBill.class);

    private final Object[] tradeBillIds;

    public AsyncPushPledgeBill(Object[] tradeBillIds) {
        this.tradeBillIds = tradeBillIds;
    }

    @Override
    public void run() {
        for (Object tradeBillId : tradeBillIds) {
            try {
                DynamicObject tradeBill = BusinessDataServiceHelper.loadSingle(tradeBillId, "cdm_drafttradebill");
                DynamicObject[] pledgeBills = BotpHelper.push(tradeBill, "gm_pledgebill", new HashMap<>(1));
                if (EmptyUtil.isEmpty(pledgeBills)) {
                    logger.info("no pledge bill pushed from trade bill " + tradeBillId);
                    continue;
                }
                OperationResult result = TmcOperateServiceHelper.execOperateWithoutThrow("save", "gm_pledgebill",
                        pledgeBills, OperateOption.create());
                if (!result.isSuccess()) {
                    logger.error("save pledge bill of trade bill " + tradeBillId + " failed:"
                            + TmcOperateServiceHelper.decodeErrorMsg(result));
                }
            } catch (Exception e) {
                logger.error("push pledge bill of trade bill " + tradeBillId + " failed", e);
            }
        }
    }
}
