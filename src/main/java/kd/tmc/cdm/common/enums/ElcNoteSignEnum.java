/*
 * Maps an old-system ticket status to the operation code of the business the draft waits on, which
 * a sign-in, rejection or revocation sends to the bank.
 */
package kd.tmc.cdm.common.enums;

/**
 * Operation code of the business behind an old-system ticket status: a sign-in, a
 * rejection or a revocation sends the code of the business the draft waits on.
 */
public enum ElcNoteSignEnum {
    REGISTED("registed", "01"),
    ACCEPTANCE("acceptance", "02"),
    ACCEPTANCESIGNED("acceptancesigned", "02"),
    INVOICE("invoice", "03"),
    ENSURE("ensure", "04"),
    RECITE("recite", "10"),
    NOTEDISCOUNT("notediscount", "11"),
    PLEDGE("pledge", "18"),
    RELEASEOFPLEDGE("releaseofedg", "19"),
    PAYMENT("payment", "20"),
    PROMISESEARCHFOR("promisesearchfor", "22");

    private final String name;
    private final String code;

    ElcNoteSignEnum(String name, String code) {
        this.name = name;
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * The entry for this ticket status, or null when there is none.
     */
    public static ElcNoteSignEnum getByName(String name) {
        for (ElcNoteSignEnum sign : values()) {
            if (sign.name.equals(name)) {
                return sign;
            }
        }
        return null;
    }
}
