package kd.tmc.cdm.common.enums;

/**
 * Sign-in opinion of an electronic draft (signopinion).
 */
public enum SignOpinionEnum {
    REJECT("reject", "拒绝");

    private final String value;
    private final String name;

    SignOpinionEnum(String value, String name) {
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
