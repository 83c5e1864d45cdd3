/*
 * The settlement types of a draft type: bank acceptance, commercial acceptance, cheque and
 * promissory note.
 */
package kd.tmc.cdm.common.enums;

/**
 * Settlement type of a draft type (settlementtype).
 */
public enum SettleMentTypeEnum {
    BANK("bank"),
    BUSINESS("business"),
    CHECK("check"),
    PROMISSORY("promissory");

    private final String value;

    SettleMentTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
