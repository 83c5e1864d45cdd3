/*
 * Asynchronous callback run after a write-off is confirmed: it takes a distributed lock on
 * "cdm/writeoff/" plus the batch id, dispatches to the bill-type service's invokeWriteOff, and
 * releases the lock in finally when it was acquired.
 */
package kd.tmc.cdm.business.writeoff.async;

import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cdm.business.writeoff.WriteOffService;
import kd.tmc.cdm.business.writeoff.WriteOffServiceFactory;
import kd.tmc.fbp.service.writeoff.AbstractBizWriteOffAsyncService;
import kd.tmc.fbp.service.writeoff.bean.WriteOffParam;

/**
 * @description 核销确认，异步回调
 */
public class InvokerAfterWriteOffAsyncService extends AbstractBizWriteOffAsyncService {

    private static final Log LOGGER = LogFactory.getLog(InvokerAfterWriteOffAsyncService.class);

    @Override
    public void doExecute(WriteOffParam writeOffParam, Object lastReturn) {
        LOGGER.info("InvokerAfterWriteOffAsyncService writeOffParam:{}", writeOffParam.toString());

        DLock lock = DLock.create("cdm/writeoff/" + writeOffParam.getBatchId());
        boolean locked = false;

        try {
            // The wait bound passed to tryLock is 3000 × 10 = 30000.
            locked = lock.tryLock(3000L * 10);
            if (!locked) {
                throw new KDBizException("write-off batch " + writeOffParam.getBatchId() + " is being processed, lock not acquired");
            }

            //根据单据类型，构建不同的核销服务实现类
            WriteOffService writeOffService = WriteOffServiceFactory.getService(writeOffParam.getBillType());
            writeOffService.invokeWriteOff(writeOffParam);

        } catch (Exception e) {
            LOGGER.error("InvokerAfterWriteOffAsyncService error", e);
            // Any failure, including one from dispatch, is logged with its stack trace and
            // rethrown as a KDBizException carrying only the message, so the asynchronous caller
            // sees the failure.
            throw new KDBizException(e.getMessage());
        } finally {
            if (locked) {
                lock.unlock();
            }
        }
    }


}
