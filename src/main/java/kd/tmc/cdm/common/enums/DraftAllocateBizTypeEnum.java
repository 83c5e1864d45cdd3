/*
 * The business types of a draft allocation: between companies, up to the pool's company, or down
 * from it.
 */
package kd.tmc.cdm.common.enums;

/**
 * Business type of a draft allocation (cdm_draftallocation.biztype).
 */
public enum DraftAllocateBizTypeEnum {
    ALLOCATE("allocate"),
    ALLOCATE_UP("allocateup"),
    ALLOCATE_DOWN("allocatedown");

    private final String value;

    DraftAllocateBizTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
