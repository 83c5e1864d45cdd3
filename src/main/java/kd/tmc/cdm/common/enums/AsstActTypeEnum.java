/*
 * The counterparty type "other": a pledgee or payee written as text instead of picked from base
 * data.
 */
package kd.tmc.cdm.common.enums;

/**
 * Type of a counterparty (pledgee, payee) when it is not a base-data entity.
 */
public enum AsstActTypeEnum {
    OTHER("other");

    private final String value;

    AsstActTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
