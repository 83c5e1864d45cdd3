/*
 * The operations a draft lock request can name: complete, cancel, delete and finish.
 */
package kd.tmc.cdm.common.enums;

/**
 * Operation applied to draft locks.
 */
public enum OperateTypeEnum {
    COMPLETE("complete"),
    CANCEL("cancel"),
    DELETE("delete"),
    FINISH("finish");

    private final String value;

    OperateTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
