package kd.tmc.cdm.common.enums;

/**
 * Dispatch rule of a bill pool (dispatchrule).
 */
public enum DispatchRuleEnum {
    DIRECT("direct", "直接调度"),
    INDIRECT("indirect", "间接调度");

    private final String value;
    private final String name;

    DispatchRuleEnum(String value, String name) {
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
