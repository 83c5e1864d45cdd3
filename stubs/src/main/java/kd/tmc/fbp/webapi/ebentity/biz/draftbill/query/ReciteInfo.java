/* Stand-in of the treasury framework's counterparty (endorsement chain) row of a queried note. */
package kd.tmc.fbp.webapi.ebentity.biz.draftbill.query;

public class ReciteInfo {

    private String businessCode;
    private String opponentName;
    private String initiatorName;
    private String signDate;
    private String isEndorseTransfer;
    private String resv1;

    public String getBusinessCode() {
        return businessCode;
    }

    public void setBusinessCode(String businessCode) {
        this.businessCode = businessCode;
    }

    public String getOpponentName() {
        return opponentName;
    }

    public void setOpponentName(String opponentName) {
        this.opponentName = opponentName;
    }

    public String getInitiatorName() {
        return initiatorName;
    }

    public void setInitiatorName(String initiatorName) {
        this.initiatorName = initiatorName;
    }

    public String getSignDate() {
        return signDate;
    }

    public void setSignDate(String signDate) {
        this.signDate = signDate;
    }

    public String getIsEndorseTransfer() {
        return isEndorseTransfer;
    }

    public void setIsEndorseTransfer(String isEndorseTransfer) {
        this.isEndorseTransfer = isEndorseTransfer;
    }

    public String getResv1() {
        return resv1;
    }

    public void setResv1(String resv1) {
        this.resv1 = resv1;
    }
}
