/*
 * The dispatch status of a draft allocation: not started or processing.
 */
package kd.tmc.cdm.common.enums;

/**
 * Dispatch status of a draft allocation (transstatus).
 */
public enum TransBillTransStatusEnum {
    INIT("init"),
    PROCESSING("processing");

    private final String value;

    TransBillTransStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
