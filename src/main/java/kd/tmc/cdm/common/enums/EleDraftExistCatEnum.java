/*
 * The query categories of an electronic draft: held, held in the past, awaiting sign-in,
 * pre-registered and accepted.
 */
package kd.tmc.cdm.common.enums;

/**
 * Query category of an electronic draft (querydrafttype, query sub-type).
 */
public enum EleDraftExistCatEnum {
    HOLD("hold"),
    HISTORYHOLD("historyhold"),
    REPLY("reply"),
    PREREGISTER("preregister"),
    ACCEPTNOTE("acceptnote");

    private final String value;

    EleDraftExistCatEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
