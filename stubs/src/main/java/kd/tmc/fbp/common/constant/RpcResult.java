/* Stand-in of the treasury framework's service call result; a fresh result counts as a success. */
package kd.tmc.fbp.common.constant;

import java.io.Serializable;

public class RpcResult implements Serializable {

    private String statusCode = RpcResultStatusCode.SUCCESS;

    private String message;

    public String getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
