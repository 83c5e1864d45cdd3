package kd.tmc.cdm.common.enums;

/**
 * Business type of a draft allocation (cdm_draftallocation.biztype).
 */
public enum DraftAllocateBizTypeEnum {
    ALLOCATE("allocate", "调拨"),
    ALLOCATE_UP("allocateup", "上划"),
    ALLOCATE_DOWN("allocatedown", "下拨");

    private final String value;
    private final String name;

    DraftAllocateBizTypeEnum(String value, String name) {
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
