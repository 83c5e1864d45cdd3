/*
 * The interface type value of a new-system electronic draft.
 */
package kd.tmc.cdm.common.enums;

/**
 * Interface type of an electronic draft: new-system drafts.
 */
public enum EleDraftIsNewECDS {
    NEW("1");

    private final String value;

    EleDraftIsNewECDS(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
