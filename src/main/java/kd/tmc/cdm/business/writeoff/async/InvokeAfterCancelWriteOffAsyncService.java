/*
 * Asynchronous callback run after a write-off is cancelled: while holding a distributed lock keyed
 * by the batch id, it resolves the bill-type service and calls its invokeCancelWriteOff.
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
 * @description 撤销核销，异步回调
 */
public class InvokeAfterCancelWriteOffAsyncService  extends AbstractBizWriteOffAsyncService {

    private static final Log LOGGER = LogFactory.getLog(InvokeAfterCancelWriteOffAsyncService.class);

    @Override
    public void doExecute(WriteOffParam writeOffParam, Object lastReturn) {
        LOGGER.info("InvokeAfterCancelWriteOffAsyncService writeOffParam:{}", writeOffParam.toString());

        // Keying the lock on the batch id serializes callbacks for the same batch across nodes,
        // and the "cdm/cancelwriteoff/" prefix keeps it apart from the confirm callback's lock on
        // that batch.
        DLock lock = DLock.create("cdm/cancelwriteoff/" + writeOffParam.getBatchId());
        boolean locked = false;
        try {
            locked = lock.tryLock(3000L * 10);
            if (!locked) {
                throw new KDBizException("InvokeAfterCancelWriteOffAsyncService lock not acquired, batchId:" + writeOffParam.getBatchId());
            }

            //根据单据类型，构建不同的核销服务实现类
            WriteOffService writeOffService = WriteOffServiceFactory.getService(writeOffParam.getBillType());
            writeOffService.invokeCancelWriteOff(writeOffParam);

        } catch (Exception e) {
            LOGGER.error("InvokeAfterCancelWriteOffAsyncService error", e);
            // Only the message is carried into KDBizException, so the full stack trace survives
            // only in the log line above.
            throw new KDBizException(e.getMessage());
        } finally {
            if (locked) {
                lock.unlock();
            }
        }

    }

}
