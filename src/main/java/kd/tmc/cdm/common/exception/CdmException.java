/*
 * The draft module's business exception, thrown with one of its error codes.
 */
package kd.tmc.cdm.common.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * Business exception of the draft module, raised with one of its error codes.
 */
public class CdmException extends KDBizException {

    private static final long serialVersionUID = 1L;

    public CdmException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }
}
