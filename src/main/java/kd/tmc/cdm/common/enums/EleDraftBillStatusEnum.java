/*
 * The ticket statuses of an old-system electronic draft with their bank values. Looks a status up
 * by value or bank value, tells whether it waits for a sign-in and gives the status a sign-in
 * moves it to.
 */
package kd.tmc.cdm.common.enums;

/**
 * Ticket status of an old-system electronic draft (ticketstatus). Each status knows the
 * bank's status value (several are separated by commas), whether it waits for the
 * holder's sign-in ("wait"), and the status a sign-in moves it to.
 */
public enum EleDraftBillStatusEnum {
    REGISTED("registed", "000001", "", null),
    ACCEPTANCE("acceptance", "010004", "wait", "acceptancesigned"),
    ACCEPTANCESIGNED("acceptancesigned", "020001", "", null),
    ENSURE("ensure", "010005", "wait", "ensuresigned"),
    ENSURESIGNED("ensuresigned", "020002", "", null),
    INVOICE("invoice", "020006", "wait", "invoicesigned"),
    INVOICESIGNED("invoicesigned", "030001", "", null),
    RECITE("recite", "030006", "wait", "recitesigned"),
    RECITESIGNED("recitesigned", "100001", "", null),
    NOTEDISCOUNT("notediscount", "030007", "wait", "notediscountsigned"),
    NOTEDISCOUNTSIGNED("notediscountsigned", "110001", "", null),
    PLEDGE("pledge", "030008", "wait", "pledgesigned"),
    PLEDGESIGNED("pledgesigned", "180001", "", null),
    RELEASEOFPLEDGE("releaseofedg", "180006", "wait", "releaseofedgsigned"),
    RELEASEOFPLEDGESIGNED("releaseofedgsigned", "190001", "", null),
    PAYMENT("payment", "030009", "wait", "paymentsigned"),
    PAYMENTSIGNED("paymentsigned", "200001", "", null),
    PROMISESEARCHFOR("promisesearchfor", "030010", "wait", "promisesearchforsigned"),
    PROMISESEARCHFORSIGNED("promisesearchforsigned", "220001", "", null),
    CLOSEDACCOUNT("closedaccount", "000009", "", null),
    DESTROY("destroy", "000000", "", null);

    private final String value;
    private final String ebValueState;
    private final String flag;
    private final String next;

    EleDraftBillStatusEnum(String value, String ebValueState, String flag, String next) {
        this.value = value;
        this.ebValueState = ebValueState;
        this.flag = flag;
        this.next = next;
    }

    public String getValue() {
        return value;
    }

    public String getEbValueState() {
        return ebValueState;
    }

    /**
     * The status with this value, or null when there is none.
     */
    public static EleDraftBillStatusEnum getByValue(String value) {
        for (EleDraftBillStatusEnum status : values()) {
            if (status.value.equals(value)) {
                return status;
            }
        }
        return null;
    }

    /**
     * The status whose bank value (or one of them) is this one, or null when there is none.
     */
    public static EleDraftBillStatusEnum getByEbValue(String ebValue) {
        if (ebValue == null) {
            return null;
        }
        for (EleDraftBillStatusEnum status : values()) {
            if (status.ebValueState == null) {
                continue;
            }
            for (String one : status.ebValueState.split(",")) {
                if (one.trim().equals(ebValue)) {
                    return status;
                }
            }
        }
        return null;
    }

    /**
     * "wait" for a status that waits for a sign-in, an empty string for another known
     * status, null for an unknown one.
     */
    public static String getFlag(String value) {
        EleDraftBillStatusEnum status = getByValue(value);
        return status == null ? null : status.flag;
    }

    /**
     * The status a sign-in moves this status to; a status that waits for nothing stays.
     */
    public static String getNextDraftBillStatus(String value) {
        EleDraftBillStatusEnum status = getByValue(value);
        if (status == null || status.next == null) {
            return value;
        }
        return status.next;
    }
}
