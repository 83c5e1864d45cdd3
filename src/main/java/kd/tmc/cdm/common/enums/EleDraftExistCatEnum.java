package kd.tmc.cdm.common.enums;

/**
 * Query category of an electronic draft (querydrafttype, query sub-type).
 */
public enum EleDraftExistCatEnum {
    HOLD("hold", "持有票据"),
    HISTORYHOLD("historyhold", "历史持有票据"),
    REPLY("reply", "待签收票据"),
    PREREGISTER("preregister", "预出票"),
    ACCEPTNOTE("acceptnote", "承兑票据");

    private final String value;
    private final String name;

    EleDraftExistCatEnum(String value, String name) {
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
