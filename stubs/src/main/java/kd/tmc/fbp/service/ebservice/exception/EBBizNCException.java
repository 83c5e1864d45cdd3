/* Stand-in of the treasury framework's bank-channel exception: an exception that cannot be rolled back. */
package kd.tmc.fbp.service.ebservice.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

public class EBBizNCException extends KDBizException {

    public EBBizNCException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }
}
