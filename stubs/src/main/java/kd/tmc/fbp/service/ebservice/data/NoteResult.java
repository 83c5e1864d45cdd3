/* Stand-in of the treasury framework's per-bill result of a bank-channel call. */
package kd.tmc.fbp.service.ebservice.data;

import kd.bos.exception.ErrorCode;

public class NoteResult {

    private long billId;
    private EBResultStatusCode statusCode;
    private String errMsg;
    private ErrorCode errCode;
    private String op;

    public long getBillId() {
        return billId;
    }

    public void setBillId(long billId) {
        this.billId = billId;
    }

    public EBResultStatusCode getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(EBResultStatusCode statusCode) {
        this.statusCode = statusCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public ErrorCode getErrCode() {
        return errCode;
    }

    public void setErrCode(ErrorCode errCode) {
        this.errCode = errCode;
    }

    public String getOp() {
        return op;
    }

    public void setOp(String op) {
        this.op = op;
    }

    @Override
    public String toString() {
        return "NoteResult{billId=" + billId + ", statusCode=" + statusCode + ", errMsg=" + errMsg + ", op=" + op + "}";
    }
}
