package kd.tmc.cdm.common.enums;

/**
 * How a receivable draft's receipt was handled (rectype).
 */
public enum RecTypeEnum {
    RULE_GEN("rule_gen", "按规则生单");

    private final String value;
    private final String name;

    RecTypeEnum(String value, String name) {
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
