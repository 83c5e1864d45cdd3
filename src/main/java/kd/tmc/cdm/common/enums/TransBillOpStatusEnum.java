package kd.tmc.cdm.common.enums;

/**
 * Step status of a draft allocation entry (e_transoptionstatus).
 */
public enum TransBillOpStatusEnum {
    PROCESSING("processing", "处理中"),
    SUCCESS("success", "成功"),
    FAIL("fail", "失败");

    private final String value;
    private final String name;

    TransBillOpStatusEnum(String value, String name) {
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
