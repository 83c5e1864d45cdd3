/* Stand-in of the treasury framework's answer of the credit-limit service: success and message. */
package kd.tmc.fbp.common.model;

import java.io.Serializable;

public class CreditLimitInfo implements Serializable {

    private boolean success;
    private String message;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
