/*
 * The sources of a bill that the code tells apart: the cashier module and a draft trade bill.
 */
package kd.tmc.cdm.common.enums;

/**
 * Source of a bill (source).
 */
public enum SourceEnum {
    CAS("cas"),
    CDM_DRAFTTRADEBILL("cdm_drafttradebill");

    private final String value;

    SourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
