/*
 * The billstatus value of an audited bill.
 */
package kd.tmc.cdm.common.enums;

/**
 * Status of a bill (billstatus).
 */
public enum BillStatusEnum {
    AUDIT("C");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
