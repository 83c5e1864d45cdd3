/* Stand-in of the treasury framework's enable flag of base data; "1" is the literal the project filters enabled records with. */
package kd.tmc.fbp.common.enums;

public enum BaseEnableEnum {

    ENABLE("1");

    private final String value;

    BaseEnableEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
