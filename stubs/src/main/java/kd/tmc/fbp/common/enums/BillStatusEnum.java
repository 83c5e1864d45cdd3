/*
 * Stand-in of the treasury framework's bill status. The values are the literals the project
 * compares billstatus with: A saved, B submitted, C audited, D paid (cashier bills), H discarded.
 */
package kd.tmc.fbp.common.enums;

public enum BillStatusEnum {

    SAVE("A"),
    SUBMIT("B"),
    AUDIT("C"),
    PAYED("D"),
    DISCARD("H");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
