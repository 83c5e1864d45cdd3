package kd.tmc.cdm.common.enums;

/**
 * How a receivable draft's receipt was handled (rectype).
 */
public enum RecTypeEnum {
    RULE_GEN("rule_gen");

    private final String value;

    RecTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
