package kd.tmc.cdm.common.enums;

/**
 * Status written back to a cash payment bill.
 */
public enum PayBillStatusEnum {
    DRAFTING("E", "出票中");

    private final String value;
    private final String name;

    PayBillStatusEnum(String value, String name) {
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
