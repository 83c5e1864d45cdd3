/* Stand-in of the treasury framework's bank return states; the value is the state name stored in ebstatus. */
package kd.tmc.fbp.service.ebservice.enums;

public enum BankReturnStatusEnum {
    BANK_SUCCESS;

    public String getValue() {
        return name();
    }
}
