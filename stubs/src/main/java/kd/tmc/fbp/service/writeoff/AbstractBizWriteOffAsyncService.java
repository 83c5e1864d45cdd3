/*
 * Stand-in of the treasury framework's asynchronous write-off callback: the write-off centre calls
 * doExecute with the write-off parameter and the result of the previous step.
 */
package kd.tmc.fbp.service.writeoff;

import kd.tmc.fbp.service.writeoff.bean.WriteOffParam;

public abstract class AbstractBizWriteOffAsyncService {

    public abstract void doExecute(WriteOffParam writeOffParam, Object lastReturn);
}
