/*
 * The note statuses of a new-system electronic draft that the code compares with; looks a status
 * up by value.
 */
package kd.tmc.cdm.common.enums;

/**
 * Note status of a new-system electronic draft (notestatus).
 */
public enum EleDraftNoteStatusEnum {
    CS01("CS01"),
    CS02("CS02"),
    CS03("CS03"),
    CS05("CS05"),
    CS06("CS06");

    private final String value;

    EleDraftNoteStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * The status with this value, or null when there is none.
     */
    public static EleDraftNoteStatusEnum getByValue(String value) {
        for (EleDraftNoteStatusEnum status : values()) {
            if (status.value.equals(value)) {
                return status;
            }
        }
        return null;
    }
}
