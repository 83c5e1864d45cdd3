/*
 * The guarantor type "other": a guarantor written as text instead of picked from base data.
 */
package kd.tmc.cdm.common.enums;

/**
 * Type of a guarantor when it is not a base-data entity.
 */
public enum PersonnelTypeEnum {
    OTHER("other");

    private final String value;

    PersonnelTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
