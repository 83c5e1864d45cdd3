/* Stand-in of the treasury framework's bank-log header: which bills and company a bank-channel call is for. */
package kd.tmc.fbp.service.ebservice.log;

import java.util.List;

public class BankLogInfo {

    private String billNo;
    private Long companyId;
    private List<Long> billIds;

    public BankLogInfo(String billNo, Long companyId, List<Long> billIds) {
        this.billNo = billNo;
        this.companyId = companyId;
        this.billIds = billIds;
    }

    public String getBillNo() {
        return billNo;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public List<Long> getBillIds() {
        return billIds;
    }
}
