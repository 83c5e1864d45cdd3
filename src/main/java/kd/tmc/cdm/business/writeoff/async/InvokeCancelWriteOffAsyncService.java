/*
 * Asynchronous cancel-write-off callback whose doExecute only logs the received parameters; it
 * takes no lock, dispatches to no bill-type service, changes no bill and ignores lastReturn.
 */
package kd.tmc.cdm.business.writeoff.async;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.service.writeoff.AbstractBizWriteOffAsyncService;
import kd.tmc.fbp.service.writeoff.bean.WriteOffParam;

public class InvokeCancelWriteOffAsyncService extends AbstractBizWriteOffAsyncService{

    private static final Log LOGGER = LogFactory.getLog(InvokeCancelWriteOffAsyncService.class);

    @Override
    public void doExecute(WriteOffParam writeOffParam, Object lastReturn) {
        //参数日志打印，缺省实现
        LOGGER.info("InvokeCancelWriteOffAsyncService writeOffParam:{}", writeOffParam.toString());
    }
}
