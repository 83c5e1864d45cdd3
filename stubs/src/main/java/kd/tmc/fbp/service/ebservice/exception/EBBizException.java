/* Stand-in of the treasury framework's bank-channel exception raised before the bank processed anything, so the call can be rolled back. */
package kd.tmc.fbp.service.ebservice.exception;

import kd.bos.exception.ErrorCode;

public class EBBizException extends EBRollBackableException {

    public EBBizException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }
}
