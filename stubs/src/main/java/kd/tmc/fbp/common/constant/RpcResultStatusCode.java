/* Stand-in of the treasury framework's status codes of a service call result. */
package kd.tmc.fbp.common.constant;

public final class RpcResultStatusCode {

    public static final String SUCCESS = "success";

    public static final String ERROR = "error";
}
