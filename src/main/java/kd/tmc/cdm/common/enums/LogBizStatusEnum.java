/*
 * The statuses of a draft bill log: in process, success and fail.
 */
package kd.tmc.cdm.common.enums;

/**
 * Status of a draft bill log (bizstatus).
 */
public enum LogBizStatusEnum {
    PROCESS("process"),
    SUCCESS("success"),
    FAIL("fail");

    private final String value;

    LogBizStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
