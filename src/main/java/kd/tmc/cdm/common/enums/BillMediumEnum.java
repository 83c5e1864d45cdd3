package kd.tmc.cdm.common.enums;

/**
 * Medium of a draft type (billmedium).
 */
public enum BillMediumEnum {
    ELECTRIC("2", "电子");

    private final String value;
    private final String name;

    BillMediumEnum(String value, String name) {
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
