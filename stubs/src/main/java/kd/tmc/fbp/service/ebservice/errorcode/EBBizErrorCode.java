/* Stand-in of the treasury framework's bank-channel error codes. */
package kd.tmc.fbp.service.ebservice.errorcode;

import kd.bos.exception.ErrorCode;

public class EBBizErrorCode {

    public ErrorCode RESPONSE_ISNULL() {
        return new ErrorCode("EB_RESPONSE_ISNULL", "The bank channel returned an empty response.");
    }

    public ErrorCode EC_ISNULL() {
        return new ErrorCode("EB_EC_ISNULL", "The bank channel returned an exception without code or message.");
    }

    public ErrorCode EC_ISNULL_P() {
        return new ErrorCode("EB_EC_ISNULL_P", "The bank channel returned an exception: %s");
    }

    public ErrorCode PRE_PROCESS() {
        return new ErrorCode("EB_PRE_PROCESS", "The bank channel refused the request before processing: %s");
    }

    public ErrorCode PROCESSING() {
        return new ErrorCode("EB_PROCESSING", "The bank channel failed while processing: %s");
    }

    public ErrorCode AFTER_PROCESS() {
        return new ErrorCode("EB_AFTER_PROCESS", "The bank channel failed after processing: %s");
    }

    public ErrorCode UNKNOWN_BATCH() {
        return new ErrorCode("EB_UNKNOWN_BATCH", "The bank channel does not know the batch: %s");
    }

    public ErrorCode EC_UNKNOW() {
        return new ErrorCode("EB_EC_UNKNOW", "The bank channel returned an unknown exception: %s");
    }
}
