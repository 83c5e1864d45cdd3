/*
 * The kinds of row in a draft's endorsement history: acceptance, issue, pledge and transfer.
 */
package kd.tmc.cdm.common.enums;

/**
 * Kind of a row in a draft's endorsement history (endorsetype).
 */
public enum BillEndorseTypeEnum {
    ACCEPTANCE("acceptance"),
    INVOICE("invoice"),
    PLEDGE("pledge"),
    TRANSFER("transfer");

    private final String value;

    BillEndorseTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
