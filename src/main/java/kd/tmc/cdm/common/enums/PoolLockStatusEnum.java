/*
 * The pool lock status of a receivable draft: locked or not.
 */
package kd.tmc.cdm.common.enums;

/**
 * Pool lock status of a receivable draft (poollockstatus).
 */
public enum PoolLockStatusEnum {
    LOCK("1"),
    UNLOCK("0");

    private final String value;

    PoolLockStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
