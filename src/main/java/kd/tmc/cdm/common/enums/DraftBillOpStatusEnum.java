package kd.tmc.cdm.common.enums;

/**
 * Bank operation status of an electronic draft record (opstatus).
 */
public enum DraftBillOpStatusEnum {
    WAIT_SYNC("wait_sync", "待同步"),
    SYNC_SUCCESS("sync_success", "同步成功");

    private final String value;
    private final String name;

    DraftBillOpStatusEnum(String value, String name) {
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
