/* Stand-in of the treasury framework's write-off bill line: which bill, of which type, for what amount. */
package kd.tmc.fbp.service.writeoff.bean;

import java.io.Serializable;
import java.math.BigDecimal;

public class BillParam implements Serializable {

    private Long billId;
    private String billType;
    private BigDecimal billAmount;

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public BigDecimal getBillAmount() {
        return billAmount;
    }

    public void setBillAmount(BigDecimal billAmount) {
        this.billAmount = billAmount;
    }

    @Override
    public String toString() {
        return "BillParam{billId=" + billId + ", billType=" + billType + ", billAmount=" + billAmount + "}";
    }
}
