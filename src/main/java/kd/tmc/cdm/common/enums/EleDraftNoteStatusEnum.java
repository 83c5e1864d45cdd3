package kd.tmc.cdm.common.enums;

/**
 * Note status of a new-system electronic draft (notestatus).
 */
public enum EleDraftNoteStatusEnum {
    CS01("CS01", "已出票"),
    CS02("CS02", "已承兑"),
    CS03("CS03", "已收票"),
    CS05("CS05", "已终止"),
    CS06("CS06", "已结清");

    private final String value;
    private final String name;

    EleDraftNoteStatusEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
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
