/* Stand-in of the treasury framework's answer to a credit return: which bill returned how much to which credit bill. */
package kd.tmc.fbp.common.model.interest;

import java.math.BigDecimal;

import kd.tmc.fbp.common.model.CreditLimitInfo;

public class ReturnCreditLimitInfo extends CreditLimitInfo {

    private Long bizBillId;
    private Long returnBillId;
    private BigDecimal returnAmt;

    public Long getBizBillId() {
        return bizBillId;
    }

    public void setBizBillId(Long bizBillId) {
        this.bizBillId = bizBillId;
    }

    public Long getReturnBillId() {
        return returnBillId;
    }

    public void setReturnBillId(Long returnBillId) {
        this.returnBillId = returnBillId;
    }

    public BigDecimal getReturnAmt() {
        return returnAmt;
    }

    public void setReturnAmt(BigDecimal returnAmt) {
        this.returnAmt = returnAmt;
    }
}
