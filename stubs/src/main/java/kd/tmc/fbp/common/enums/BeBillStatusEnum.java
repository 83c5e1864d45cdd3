/* Stand-in of the treasury framework's bank-payment states written to the bank log when a request is rolled back. */
package kd.tmc.fbp.common.enums;

public enum BeBillStatusEnum {

    SF("SF"),
    TF("TF");

    private final String value;

    BeBillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
