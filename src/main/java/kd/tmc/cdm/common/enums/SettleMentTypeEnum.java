package kd.tmc.cdm.common.enums;

/**
 * Settlement type of a draft type (settlementtype).
 */
public enum SettleMentTypeEnum {
    BANK("bank", "银行承兑汇票"),
    BUSINESS("business", "商业承兑汇票"),
    CHECK("check", "支票"),
    PROMISSORY("promissory", "本票");

    private final String value;
    private final String name;

    SettleMentTypeEnum(String value, String name) {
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
