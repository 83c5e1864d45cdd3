/*
 * The bank operation status of an electronic draft record: waiting for the bank's result, or
 * synced.
 */
package kd.tmc.cdm.common.enums;

/**
 * Bank operation status of an electronic draft record (opstatus).
 */
public enum DraftBillOpStatusEnum {
    WAIT_SYNC("wait_sync"),
    SYNC_SUCCESS("sync_success");

    private final String value;

    DraftBillOpStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
