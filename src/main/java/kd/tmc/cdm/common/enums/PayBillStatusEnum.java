/*
 * The status written back to a cash payment bill whose drafts are being issued.
 */
package kd.tmc.cdm.common.enums;

/**
 * Status written back to a cash payment bill.
 */
public enum PayBillStatusEnum {
    DRAFTING("E");

    private final String value;

    PayBillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
