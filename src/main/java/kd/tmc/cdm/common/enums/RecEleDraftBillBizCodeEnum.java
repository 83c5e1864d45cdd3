/*
 * The operation codes of incoming electronic draft business that the code tells apart.
 */
package kd.tmc.cdm.common.enums;

/**
 * Operation code of an incoming electronic draft business (trantype).
 */
public enum RecEleDraftBillBizCodeEnum {
    DRAWERHITACCEPT("02"),
    DRAWERHITRECEIVA("03"),
    OUTPLEDGE("18"),
    HITPAY("20");

    private final String value;

    RecEleDraftBillBizCodeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
