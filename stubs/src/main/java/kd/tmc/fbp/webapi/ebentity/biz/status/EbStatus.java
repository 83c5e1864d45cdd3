/* Stand-in of the treasury framework's bank-channel states of a draft operation; the name is what ebstatus stores. */
package kd.tmc.fbp.webapi.ebentity.biz.status;

public enum EbStatus {
    EB_PROCESSING, BANK_PROCESSING, BANK_SUCCESS, BANK_FAIL, BANK_EXCEPTION;

    public String getName() {
        return name();
    }
}
