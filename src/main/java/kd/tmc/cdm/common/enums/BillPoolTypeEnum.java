package kd.tmc.cdm.common.enums;

/**
 * Type of a bill pool.
 */
public enum BillPoolTypeEnum {
    BANK("bank", "银行票据池");

    private final String value;
    private final String name;

    BillPoolTypeEnum(String value, String name) {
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
