/*
 * The business type of a bill pool business bill that takes drafts out of the pool.
 */
package kd.tmc.cdm.common.enums;

/**
 * Business type of a bill pool business bill (cdm_billpoolbiz.businesstype).
 */
public enum BizBusinessTypeEnum {
    OUT("out");

    private final String value;

    BizBusinessTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
