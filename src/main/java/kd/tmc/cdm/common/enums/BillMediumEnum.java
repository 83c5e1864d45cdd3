/*
 * The billmedium value of an electronic draft type.
 */
package kd.tmc.cdm.common.enums;

/**
 * Medium of a draft type (billmedium).
 */
public enum BillMediumEnum {
    ELECTRIC("2");

    private final String value;

    BillMediumEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
