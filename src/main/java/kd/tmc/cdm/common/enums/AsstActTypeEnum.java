package kd.tmc.cdm.common.enums;

/**
 * Type of a counterparty (pledgee, payee) when it is not a base-data entity.
 */
public enum AsstActTypeEnum {
    OTHER("other", "其他");

    private final String value;
    private final String name;

    AsstActTypeEnum(String value, String name) {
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
