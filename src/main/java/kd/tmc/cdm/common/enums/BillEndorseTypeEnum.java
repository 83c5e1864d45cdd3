package kd.tmc.cdm.common.enums;

/**
 * Kind of a row in a draft's endorsement history (endorsetype).
 */
public enum BillEndorseTypeEnum {
    ACCEPTANCE("acceptance", "承兑"),
    INVOICE("invoice", "出票"),
    PLEDGE("pledge", "质押"),
    TRANSFER("transfer", "转让");

    private final String value;
    private final String name;

    BillEndorseTypeEnum(String value, String name) {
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
