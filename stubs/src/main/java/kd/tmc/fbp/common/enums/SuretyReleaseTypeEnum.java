/* Stand-in of the treasury framework's guarantee-deposit release type: current (no expiry), in advance, at expiry. */
package kd.tmc.fbp.common.enums;

public enum SuretyReleaseTypeEnum {

    CURRENT("current"),
    INADVANCE("inadvance"),
    EXPIRE("expire");

    private final String value;

    SuretyReleaseTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
