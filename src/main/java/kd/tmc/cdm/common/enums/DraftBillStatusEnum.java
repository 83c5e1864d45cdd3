/*
 * The statuses of a payable or receivable draft, each with its name and the trade types whose
 * completion leads to it. Looks up a status's name, and the status a completed trade type gives a
 * draft.
 */
package kd.tmc.cdm.common.enums;

/**
 * Status of a payable or receivable draft (draftbillstatus), with the trade type
 * whose completion brings a draft into it.
 */
public enum DraftBillStatusEnum {
    REGISTERED("registered", "已登记", "rlspledge,retrieve"),
    ENDORSED("endorsed", "已背书", "endorse"),
    DISCOUNTED("discounted", "已贴现", "discount"),
    COLLECTED("collected", "已托收", "collect"),
    PAYOFFED("payoffed", "已兑付", "payoff"),
    PLEDGED("pledged", "已质押", "pledge"),
    REFUNDED("refunded", "已退票", "refund"),
    SPLITED("splited", "已拆分", "billsplit"),
    COLLOCATED("collocated", "已托管", "trusteeship");

    private final String value;
    private final String name;
    private final String tradeTypes;

    DraftBillStatusEnum(String value, String name, String tradeTypes) {
        this.value = value;
        this.name = name;
        this.tradeTypes = tradeTypes;
    }

    public String getValue() {
        return value;
    }

    /**
     * The name of the status with this value, or null when there is none.
     */
    public static String getName(String value) {
        for (DraftBillStatusEnum status : values()) {
            if (status.value.equals(value)) {
                return status.name;
            }
        }
        return null;
    }

    /**
     * The status value a draft takes when a trade of this type completes, or null
     * for a trade type that does not change the status.
     */
    public static String getValue(String tradeType) {
        if (tradeType == null) {
            return null;
        }
        for (DraftBillStatusEnum status : values()) {
            for (String type : status.tradeTypes.split(",")) {
                if (type.equals(tradeType)) {
                    return status.value;
                }
            }
        }
        return null;
    }
}
