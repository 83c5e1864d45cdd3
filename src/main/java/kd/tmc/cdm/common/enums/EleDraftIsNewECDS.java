package kd.tmc.cdm.common.enums;

/**
 * Interface type of an electronic draft: new-system drafts.
 */
public enum EleDraftIsNewECDS {
    NEW("1", "新一代票据");

    private final String value;
    private final String name;

    EleDraftIsNewECDS(String value, String name) {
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
