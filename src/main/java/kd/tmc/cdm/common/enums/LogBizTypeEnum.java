/*
 * The trades a draft lock can record: endorsement and pledge.
 */
package kd.tmc.cdm.common.enums;

/**
 * Trade recorded on a draft lock.
 */
public enum LogBizTypeEnum {
    ENDORSE("endorse"),
    PLEDGE("pledge");

    private final String value;

    LogBizTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
