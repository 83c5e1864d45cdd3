package kd.tmc.cdm.common.enums;

/**
 * Status of a draft bill log (bizstatus).
 */
public enum LogBizStatusEnum {
    PROCESS("process", "处理中"),
    SUCCESS("success", "成功"),
    FAIL("fail", "失败");

    private final String value;
    private final String name;

    LogBizStatusEnum(String value, String name) {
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
