/*
 * The business types of a guarantee bill: guarantee, acceptor guarantee and the release of each.
 */
package kd.tmc.cdm.common.enums;

/**
 * Business type of a guarantee bill (biztype).
 */
public enum GuaranteeTradeTypeEnum {
    GUARANTEE("guarantee"),
    UN_GUARANTEE("unguarantee"),
    ACCEPTERGUARANTEE("accepterguarantee"),
    UN_ACCEPTERGUARANTEE("unaccepterguarantee");

    private final String value;

    GuaranteeTradeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
