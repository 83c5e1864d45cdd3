/*
 * The operations on an electronic draft, each with its name, the operation code and the
 * sub-business type the bank request carries. Looks an operation up by value or by sub-business
 * type.
 */
package kd.tmc.cdm.common.enums;

/**
 * Operation on an electronic draft (tradetype of the electronic draft records and the
 * op sent to the bank channel). The value is the sub-business type without its
 * underscores; the code is the operation code the bank request carries.
 */
public enum ElcDraftBillOpEnum {
    REMITREGISTER("remitregister", "出票登记", "01", "remit_register", ""),
    REMITACCEPT("remitaccept", "提示承兑", "02", "remit_accept", ""),
    REMITRECEIVE("remitreceive", "提示收票", "03", "remit_receive", ""),
    TICKETGUARANTEE("ticketguarantee", "出票保证", "04", "ticket_guarantee", ""),
    REMITCONFIRM("remitconfirm", "确认合同", "", "remit_confirm", ""),
    REMITREVOCATION("remitrevocation", "撤票", "", "remit_revocation", ""),
    REMITCANCLE("remitcancle", "撤销", "", "remit_cancle", ""),
    NOTEENDORSE("noteendorse", "背书", "10", "note_endorse", ""),
    NOTEDISCOUNT("notediscount", "贴现", "11", "note_discount", ""),
    PLEDGENOTE("pledgenote", "质押", "18", "pledge_note", ""),
    REMOVEPLEDGE("removepledge", "解除质押", "19", "remove_pledge", ""),
    PRESENTPAYMENT("presentpayment", "提示付款", "20", "present_payment", ""),
    NOTESIGNIN("notesignin", "签收", "", "note_signin", ""),
    NOTESIGNINREJECT("notesigninreject", "驳回", "", "note_signin_reject", ""),
    NOTECANCLE("notecancle", "撤回", "", "note_cancle", ""),
    NONNEGOTIABLECANCLE("nonnegotiablecancle", "撤销不得转让", "", "nonnegotiable_cancle", "");

    private final String value;
    private final String name;
    private final String code;
    private final String subBizType;
    private final String otherInfo;

    ElcDraftBillOpEnum(String value, String name, String code, String subBizType, String otherInfo) {
        this.value = value;
        this.name = name;
        this.code = code;
        this.subBizType = subBizType;
        this.otherInfo = otherInfo;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public String getSubBizType() {
        return subBizType;
    }

    public String getOtherInfo() {
        return otherInfo;
    }

    /**
     * The operation with this value, or null when there is none.
     */
    public static ElcDraftBillOpEnum getByValue(String value) {
        for (ElcDraftBillOpEnum op : values()) {
            if (op.value.equals(value)) {
                return op;
            }
        }
        return null;
    }

    /**
     * The operation with this sub-business type, or null when there is none.
     */
    public static ElcDraftBillOpEnum getBySub(String subBizType) {
        for (ElcDraftBillOpEnum op : values()) {
            if (op.subBizType.equals(subBizType)) {
                return op;
            }
        }
        return null;
    }
}
