package kd.tmc.cdm.common.enums;

/**
 * Pool lock status of a receivable draft (poollockstatus).
 */
public enum PoolLockStatusEnum {
    LOCK("1", "锁定"),
    UNLOCK("0", "未锁定");

    private final String value;
    private final String name;

    PoolLockStatusEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
