package kd.tmc.cdm.common.enums;

/**
 * Operation code of an incoming electronic draft business (trantype).
 */
public enum RecEleDraftBillBizCodeEnum {
    DRAWERHITACCEPT("02", "出票人提示承兑"),
    DRAWERHITRECEIVA("03", "出票人提示收票"),
    OUTPLEDGE("18", "出质"),
    HITPAY("20", "提示付款");

    private final String value;
    private final String name;

    RecEleDraftBillBizCodeEnum(String value, String name) {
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
