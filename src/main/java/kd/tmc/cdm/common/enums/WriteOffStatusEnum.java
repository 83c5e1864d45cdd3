package kd.tmc.cdm.common.enums;

/**
 * Write-off status of a trade bill (writeoffstatus).
 */
public enum WriteOffStatusEnum {
    INIT("A", "未核销"),
    PART("B", "部分核销"),
    DONE("C", "已核销"),
    PROCESS("J", "核销中");

    private final String value;
    private final String name;

    WriteOffStatusEnum(String value, String name) {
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
