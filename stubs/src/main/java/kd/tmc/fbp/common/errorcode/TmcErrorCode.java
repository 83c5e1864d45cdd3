/* Stand-in of the treasury framework's error codes: a common code that carries its message as argument, and the mutex-lock code. */
package kd.tmc.fbp.common.errorcode;

import kd.bos.exception.ErrorCode;

public class TmcErrorCode {

    public static final ErrorCode COMMON = new ErrorCode("tmc.common", "%s");

    public ErrorCode BILL_MUTEX_LOCK_WITH_NUMBER(String number) {
        return new ErrorCode("tmc.bill_mutex_lock_with_number",
                String.format("单据“%s”已被其他操作锁定，请稍后再试。", number));
    }
}
