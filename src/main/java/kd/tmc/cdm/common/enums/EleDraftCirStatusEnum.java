/*
 * The circulation statuses of a new-system electronic draft that the code compares with.
 */
package kd.tmc.cdm.common.enums;

/**
 * Circulation status of a new-system electronic draft (cirstatus).
 */
public enum EleDraftCirStatusEnum {
    TF0101("TF0101"),
    TF0301("TF0301"),
    TF0302("TF0302"),
    TF0304("TF0304"),
    TF0501("TF0501");

    private final String value;

    EleDraftCirStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
