package kd.tmc.cdm.common.enums;

/**
 * Operation applied to draft locks.
 */
public enum OperateTypeEnum {
    COMPLETE("complete", "完成"),
    CANCEL("cancel", "取消"),
    DELETE("delete", "删除"),
    FINISH("finish", "结束");

    private final String value;
    private final String name;

    OperateTypeEnum(String value, String name) {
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
