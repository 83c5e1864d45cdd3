package kd.tmc.cdm.common.enums;

/**
 * Transaction status of a draft or a trade bill (draftbilltranstatus, transtatus).
 */
public enum DraftTranStatusEnum {
    PENDING("pending", "待处理"),
    HANDLEING("handleing", "处理中"),
    SUCCESS("success", "交易成功"),
    PORSUCCESS("porsuccess", "部分成功"),
    FAILING("failing", "交易失败");

    private final String value;
    private final String name;

    DraftTranStatusEnum(String value, String name) {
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
