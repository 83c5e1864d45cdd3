/*
 * The dispatch rules of a bill pool: direct (straight to the receiving company) or indirect
 * (through the pool's company).
 */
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
