/* Stand-in of the treasury framework's source of a guarantee-deposit release bill. */
package kd.tmc.fbp.common.enums;

public enum ReleaseSourceEnum {

    SURETY("surety");

    private final String value;

    ReleaseSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
