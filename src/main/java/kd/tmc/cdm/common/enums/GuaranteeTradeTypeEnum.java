package kd.tmc.cdm.common.enums;

/**
 * Business type of a guarantee bill (biztype).
 */
public enum GuaranteeTradeTypeEnum {
    GUARANTEE("guarantee", "保证"),
    UN_GUARANTEE("unguarantee", "解除保证"),
    ACCEPTERGUARANTEE("accepterguarantee", "承兑保证"),
    UN_ACCEPTERGUARANTEE("unaccepterguarantee", "解除承兑保证");

    private final String value;
    private final String name;

    GuaranteeTradeTypeEnum(String value, String name) {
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
