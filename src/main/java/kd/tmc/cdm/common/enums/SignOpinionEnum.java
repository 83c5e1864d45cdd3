/*
 * The sign-in opinion of an electronic draft that rejects it.
 */
package kd.tmc.cdm.common.enums;

/**
 * Sign-in opinion of an electronic draft (signopinion).
 */
public enum SignOpinionEnum {
    REJECT("reject");

    private final String value;

    SignOpinionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
