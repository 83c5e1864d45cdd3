package kd.tmc.cdm.common.enums;

/**
 * Business type of a bill pool business bill (cdm_billpoolbiz.businesstype).
 */
public enum BizBusinessTypeEnum {
    OUT("out", "外部");

    private final String value;
    private final String name;

    BizBusinessTypeEnum(String value, String name) {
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
