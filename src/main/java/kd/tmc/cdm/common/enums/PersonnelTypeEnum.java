package kd.tmc.cdm.common.enums;

/**
 * Type of a guarantor when it is not a base-data entity.
 */
public enum PersonnelTypeEnum {
    OTHER("other", "其他");

    private final String value;
    private final String name;

    PersonnelTypeEnum(String value, String name) {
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
