/* Stand-in of the treasury framework's business exception: an error code formatted with its arguments. */
package kd.tmc.fbp.common.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

public class TmcBizException extends KDBizException {

    public TmcBizException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }
}
