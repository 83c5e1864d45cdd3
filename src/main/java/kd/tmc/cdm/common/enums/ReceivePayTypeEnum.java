package kd.tmc.cdm.common.enums;

/**
 * Receive or pay side of a draft (rptype).
 */
public enum ReceivePayTypeEnum {
    RECEIVEBILL("receivebill", "收票"),
    PAYBILL("paybill", "付票");

    private final String value;
    private final String name;

    ReceivePayTypeEnum(String value, String name) {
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
