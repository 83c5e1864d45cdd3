/*
 * The trade types of a draft trade bill, each with its name and the bill type a trade bill of that
 * type is created under. Looks up both by value.
 */
package kd.tmc.cdm.common.enums;

/**
 * Trade type of a draft trade bill (tradetype), with the id of the bill type
 * (bos_billtype) that a trade bill of this type is created under.
 */
public enum DraftTradeTypeEnum {
    ENDORSE("endorse", "背书", 1001L),
    DISCOUNT("discount", "贴现", 1002L),
    COLLECT("collect", "托收", 1003L),
    PAYOFF("payoff", "兑付", 1004L),
    PLEDGE("pledge", "质押", 1005L),
    RLSPLEDGE("rlspledge", "解除质押", 1006L),
    REDEEM("redeem", "赎回", 1007L),
    PAYINTEREST("payinterest", "付息", 1008L),
    REFUND("refund", "退票", 1009L),
    BILLSPLIT("billsplit", "票据拆分", 1010L),
    TRUSTEESHIP("trusteeship", "托管", 1011L),
    RETRIEVE("retrieve", "托管取回", 1012L);

    private final String value;
    private final String name;
    private final Long type;

    DraftTradeTypeEnum(String value, String name, Long type) {
        this.value = value;
        this.name = name;
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    /**
     * The name of the trade type with this value, or null when there is none.
     */
    public static String getName(String value) {
        DraftTradeTypeEnum tradeType = getByValue(value);
        return tradeType == null ? null : tradeType.name;
    }

    /**
     * The bill type id of the trade type with this value, or null when there is none.
     */
    public static Long getType(String value) {
        DraftTradeTypeEnum tradeType = getByValue(value);
        return tradeType == null ? null : tradeType.type;
    }

    private static DraftTradeTypeEnum getByValue(String value) {
        for (DraftTradeTypeEnum tradeType : values()) {
            if (tradeType.value.equals(value)) {
                return tradeType;
            }
        }
        return null;
    }
}
