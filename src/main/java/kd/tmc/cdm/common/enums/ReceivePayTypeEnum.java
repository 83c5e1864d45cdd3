/*
 * The receive or pay side of a draft.
 */
package kd.tmc.cdm.common.enums;

/**
 * Receive or pay side of a draft (rptype).
 */
public enum ReceivePayTypeEnum {
    RECEIVEBILL("receivebill"),
    PAYBILL("paybill");

    private final String value;

    ReceivePayTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
