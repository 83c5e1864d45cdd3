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
