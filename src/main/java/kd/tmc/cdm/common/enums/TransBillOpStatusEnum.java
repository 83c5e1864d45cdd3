/*
 * The step status of a draft allocation entry: processing, success or fail.
 */
package kd.tmc.cdm.common.enums;

/**
 * Step status of a draft allocation entry (e_transoptionstatus).
 */
public enum TransBillOpStatusEnum {
    PROCESSING("processing"),
    SUCCESS("success"),
    FAIL("fail");

    private final String value;

    TransBillOpStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
