/* Stand-in of the host platform's service result codes. */
package kd.bos.service;

/**
 * Just two codes, each a code, success flag and message.
 */
public enum ResultCodeEnum {

    SUCCESS("success", Boolean.TRUE, "success"),
    ERROR("error", Boolean.FALSE, "error");

    private final String code;
    private final Boolean success;
    private final String message;

    ResultCodeEnum(String code, Boolean success, String message) {
        this.code = code;
        this.success = success;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public Boolean getSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
