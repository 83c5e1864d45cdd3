/* Stand-in of the host platform's base exception: an error code whose message is formatted with the given args. */
package kd.bos.exception;

import kd.bos.dataentity.resource.ResManager;

public class KDException extends RuntimeException {

    public KDException(String message) {
        super(message);
    }

    public KDException(ErrorCode errorCode, Object... args) {
        super(format(errorCode, args));
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
    }

    static String format(ErrorCode errorCode, Object[] args) {
        if (errorCode == null) {
            return null;
        }
        try {
            return ResManager.loadKDString(errorCode.getMessage(), null, null, args);
        } catch (RuntimeException e) {
            return errorCode.getMessage();
        }
    }
}
