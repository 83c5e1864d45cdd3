/*
 * The transaction statuses of a draft, a trade bill and its entries: pending, handling, success,
 * partial success and failing.
 */
package kd.tmc.cdm.common.enums;

/**
 * Transaction status of a draft or a trade bill (draftbilltranstatus, transtatus).
 */
public enum DraftTranStatusEnum {
    PENDING("pending"),
    HANDLEING("handleing"),
    SUCCESS("success"),
    PORSUCCESS("porsuccess"),
    FAILING("failing");

    private final String value;

    DraftTranStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
