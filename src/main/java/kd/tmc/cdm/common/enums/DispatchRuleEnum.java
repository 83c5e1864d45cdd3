package kd.tmc.cdm.common.enums;

/**
 * Dispatch rule of a bill pool (dispatchrule).
 */
public enum DispatchRuleEnum {
    DIRECT("direct"),
    INDIRECT("indirect");

    private final String value;

    DispatchRuleEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
