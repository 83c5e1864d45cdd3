/* Stand-in of the treasury framework's bank-channel exception: an exception after which the call is rolled back. */
package kd.tmc.fbp.service.ebservice.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

public class EBRollBackableException extends KDBizException {

    public EBRollBackableException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }
}
