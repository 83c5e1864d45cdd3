package kd.tmc.cdm.common.enums;

/**
 * Trade recorded on a draft lock.
 */
public enum LogBizTypeEnum {
    ENDORSE("endorse", "背书"),
    PLEDGE("pledge", "质押");

    private final String value;
    private final String name;

    LogBizTypeEnum(String value, String name) {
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
