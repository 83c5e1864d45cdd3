/*
 * Stand-in of the treasury framework's synchronous write-off service: the write-off centre calls
 * pre-verify, camp-on and cancel pre-verify with its parameter object and takes the result.
 */
package kd.tmc.fbp.service.writeoff;

import java.util.Map;

import kd.bos.service.GenericServiceResult;

public abstract class AbstractBizWriteOffService {

    public abstract GenericServiceResult<Map<String, Object>> invokeVerify(Object param);

    public abstract GenericServiceResult<Map<String, Object>> invokeCampOn(Object param);

    public abstract GenericServiceResult<Map<String, Object>> invokeCancelVerify(Object param);
}
