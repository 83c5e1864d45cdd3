package kd.tmc.cdm.common.enums;

/**
 * Dispatch status of a draft allocation (transstatus).
 */
public enum TransBillTransStatusEnum {
    INIT("init", "初始"),
    PROCESSING("processing", "调度中");

    private final String value;
    private final String name;

    TransBillTransStatusEnum(String value, String name) {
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
