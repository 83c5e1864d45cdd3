/* Stand-in of the treasury framework's error codes that a bank-channel response can carry. */
package kd.tmc.fbp.service.ebservice.enums;

public enum EBErrorCodeEnum {
    preException, serviceException, afterException, unknown_batch
}
