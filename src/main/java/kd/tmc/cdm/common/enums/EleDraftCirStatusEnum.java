package kd.tmc.cdm.common.enums;

/**
 * Circulation status of a new-system electronic draft (cirstatus).
 */
public enum EleDraftCirStatusEnum {
    TF0101("TF0101", "待收票"),
    TF0301("TF0301", "可流通"),
    TF0302("TF0302", "已锁定"),
    TF0304("TF0304", "已质押"),
    TF0501("TF0501", "已结束");

    private final String value;
    private final String name;

    EleDraftCirStatusEnum(String value, String name) {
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
