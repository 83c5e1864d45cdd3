/*
 * The type of a bill pool that a bank runs.
 */
package kd.tmc.cdm.common.enums;

/**
 * Type of a bill pool.
 */
public enum BillPoolTypeEnum {
    BANK("bank");

    private final String value;

    BillPoolTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
