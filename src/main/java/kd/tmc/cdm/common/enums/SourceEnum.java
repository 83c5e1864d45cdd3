package kd.tmc.cdm.common.enums;

/**
 * Source of a bill (source).
 */
public enum SourceEnum {
    CAS("cas", "出纳"),
    CDM_DRAFTTRADEBILL("cdm_drafttradebill", "业务处理");

    private final String value;
    private final String name;

    SourceEnum(String value, String name) {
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
