/*
 * Outcome of storing one electronic draft as a payable or receivable bill: the bill's id and
 * number, whether it succeeded, and an error code and message when it did not.
 */
package kd.tmc.cdm.business.service.billstorage.bean;

public class StorageResult {

    private Long billId;

    private String billNo;

    private Boolean success = Boolean.FALSE;

    private String errCode;

    private String errMsg;

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public String getErrCode() {
        return errCode;
    }

    public void setErrCode(String errCode) {
        this.errCode = errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }
}
