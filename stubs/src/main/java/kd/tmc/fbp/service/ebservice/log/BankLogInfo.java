/* Stand-in of the treasury framework's bank-log header: the bill number a bank-channel call is for. */
package kd.tmc.fbp.service.ebservice.log;

import java.util.List;

public class BankLogInfo {

    private String billNo;

    public BankLogInfo(String billNo, Long companyId, List<Long> billIds) {
        this.billNo = billNo;
    }

    public String getBillNo() {
        return billNo;
    }
}
