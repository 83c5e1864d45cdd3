/* Stand-in of the host platform's error code: a code and its message text. */
package kd.bos.exception;

import java.io.Serializable;

public class ErrorCode implements Serializable {

    private String code;
    private String message;

    public ErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return code + ": " + message;
    }
}
