/*
 * Stand-in of the treasury framework's credit-limit service. It acts as the remote credit system:
 * a ledger of what each bill occupies on which credit limit and what is returned to it. The
 * occupations are stub_credit_use records of the store, one per bill (billid, limitid, amount,
 * returned, status: preoccupied, occupied, confirmed or cancelled), so a data file can seed them;
 * the returns are kept in this process. A bill is known by its id. A credit limit is a cfm_creditlimit
 * record of the store; when that record has a non-zero "totalamt", occupations beyond it minus
 * what is occupied and not returned are refused. An occupation of which a part was returned is
 * not released. Every call writes one line to HostLog.
 */
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.HostLog;
import kd.bos.stub.MemStore;
import kd.tmc.fbp.common.model.CreditLimitInfo;
import kd.tmc.fbp.common.model.CreditLimitUseBean;
import kd.tmc.fbp.common.model.interest.ReturnCreditLimitInfo;

/**
 * The public calls share one ledger. Each call finds a bill's occupation by scanning the
 * stub_credit_use records for the bill id, moves it between statuses through save, and adjusts its
 * "returned" sum. RETURNS keeps each accepted return, so cancelReturnCreditLimit can undo every
 * return not yet cancelled that matches both the credit bill and the return bill id. All public
 * methods are static synchronized, so the records read in available and the RETURNS list are
 * changed by one caller at a time. A refused call changes no record and still gets back an info
 * with success false and the reason as its message.
 */
public final class CreditLimitServiceHelper {

    private static final String PREOCCUPIED = "preoccupied";
    private static final String OCCUPIED = "occupied";
    private static final String CONFIRMED = "confirmed";
    private static final String CANCELLED = "cancelled";

    private static final String USE = "stub_credit_use";

    private static final List<Return> RETURNS = new ArrayList<>();

    static {
        MemStore.onReset(RETURNS::clear);
    }

    public static synchronized CreditLimitInfo autoUseCreditLimit(CreditLimitUseBean useBean) {
        String bill = useBean.getEntityName() + "#" + useBean.getPkId();
        CreditLimitInfo info;
        BigDecimal amount = useBean.getBizAmt();
        if (useBean.getPkId() == null || useBean.getCreditLimitId() == null || useBean.getCreditLimitId() == 0L) {
            info = fail("授信占用缺少单据或授信额度。");
        } else if (amount == null || amount.signum() <= 0) {
            info = fail("授信占用金额必须大于零。");
        } else {
            BigDecimal available = available(useBean.getCreditLimitId(), useBean.getPkId());
            if (available != null && amount.compareTo(available) > 0) {
                info = fail(String.format("授信额度“%s”可用余额%s不足，本次占用%s。",
                        limitName(useBean.getCreditLimitNo(), useBean.getCreditLimitId()), available.toPlainString(), amount.toPlainString()));
            } else {
                DynamicObject use = use(useBean.getPkId());
                use = use == null ? new DynamicObject(USE) : use;
                use.set("billid", useBean.getPkId());
                use.set("limitid", useBean.getCreditLimitId());
                use.set("amount", amount);
                use.set("returned", BigDecimal.ZERO);
                save(use, useBean.isPreOccupy() ? PREOCCUPIED : OCCUPIED);
                info = ok("授信占用成功。");
            }
        }
        log("occupy " + bill + " limit=" + limitName(useBean.getCreditLimitNo(), useBean.getCreditLimitId())
                + " amount=" + plain(amount) + " preoccupy=" + useBean.isPreOccupy(), info);
        return info;
    }

    public static synchronized CreditLimitInfo confirmCreditLimit(DynamicObject bill, DynamicObject srcBill, boolean preOccupy, Date date) {
        CreditLimitInfo info;
        DynamicObject use = activeUse(bill);
        if (use == null) {
            info = fail(String.format("单据“%s”没有可确认的授信占用。", billNo(bill)));
        } else {
            save(use, CONFIRMED);
            info = ok("授信占用已确认。");
        }
        log("confirm " + name(bill) + (srcBill == null ? "" : " source=" + name(srcBill))
                + " preoccupy=" + preOccupy + " date=" + date, info);
        return info;
    }

    public static synchronized CreditLimitInfo cancelCreditLimit(DynamicObject bill, DynamicObject srcBill, boolean flag) {
        List<DynamicObject> uses = new ArrayList<>();
        CreditLimitInfo info = null;
        for (DynamicObject one : new DynamicObject[] {bill, srcBill}) {
            DynamicObject use = activeUse(one);
            if (use != null && use.getBigDecimal("returned").signum() > 0) {
                info = fail(String.format("单据“%s”的授信占用已返还%s，不能释放。", billNo(one),
                        use.getBigDecimal("returned").toPlainString()));
            } else if (use != null) {
                uses.add(use);
            }
        }
        if (info == null) {
            uses.forEach(use -> save(use, CANCELLED));
            info = ok("释放授信占用" + uses.size() + "笔。");
        }
        log("cancel " + name(bill) + (srcBill == null ? "" : " source=" + name(srcBill)), info);
        return info;
    }

    public static synchronized ReturnCreditLimitInfo returnCreditLimit(DynamicObject bizBill, DynamicObject creditBill, boolean flag,
            BigDecimal amount, Long returnBillId, boolean flag2, Date date) {
        ReturnCreditLimitInfo info = new ReturnCreditLimitInfo();
        info.setBizBillId(bizBill == null ? null : DynamicObject.toLong(bizBill.getPkValue()));
        info.setReturnBillId(returnBillId);
        info.setReturnAmt(amount);
        DynamicObject use = activeUse(creditBill);
        Long limitId = use == null ? limitOf(creditBill) : use.getLong("limitid");
        if (amount == null || amount.signum() <= 0) {
            failInto(info, "授信返还金额必须大于零。");
        } else if (limitId == null) {
            failInto(info, String.format("单据“%s”没有可返还的授信额度。", billNo(creditBill)));
        } else if (use != null && amount.compareTo(unreturned(use)) > 0) {
            failInto(info, String.format("单据“%s”的授信返还金额%s超过未返还的占用%s。", billNo(creditBill),
                    amount.toPlainString(), unreturned(use).toPlainString()));
        } else {
            if (use != null) {
                use.set("returned", use.getBigDecimal("returned").add(amount));
                save(use, use.getString("status"));
            }
            Return ret = new Return();
            ret.creditBillId = DynamicObject.toLong(creditBill.getPkValue());
            ret.returnBillId = returnBillId;
            ret.amount = amount;
            RETURNS.add(ret);
            info.setSuccess(true);
            info.setMessage("授信返还成功。");
        }
        log("return " + name(creditBill) + " by=" + name(bizBill) + " returnbill=" + returnBillId
                + " amount=" + plain(amount) + " date=" + date, info);
        return info;
    }

    public static synchronized CreditLimitInfo cancelReturnCreditLimit(DynamicObject bizBill, DynamicObject creditBill, boolean flag,
            BigDecimal amount, Long returnBillId) {
        Long creditBillId = creditBill == null ? null : DynamicObject.toLong(creditBill.getPkValue());
        BigDecimal undone = BigDecimal.ZERO;
        for (Return ret : RETURNS) {
            if (!ret.cancelled && ret.creditBillId.equals(creditBillId) && equal(ret.returnBillId, returnBillId)) {
                ret.cancelled = true;
                undone = undone.add(ret.amount);
                DynamicObject use = use(ret.creditBillId);
                if (use != null) {
                    use.set("returned", use.getBigDecimal("returned").subtract(ret.amount));
                    save(use, use.getString("status"));
                }
            }
        }
        CreditLimitInfo info = undone.signum() > 0 ? ok("撤销授信返还" + undone.toPlainString() + "。")
                : fail(String.format("单据“%s”没有可撤销的授信返还。", billNo(creditBill)));
        log("cancel-return " + name(creditBill) + " by=" + name(bizBill) + " returnbill=" + returnBillId
                + " amount=" + plain(undone), info);
        return info;
    }

    /** What the limit still allows, not counting the bill's own current occupation; null when the limit has no total. */
    private static BigDecimal available(Long limitId, Long billId) {
        DynamicObject limit = QueryServiceHelper.queryOne("cfm_creditlimit", "id,totalamt",
                new QFilter[] {new QFilter("id", "=", limitId)});
        if (limit == null || limit.getBigDecimal("totalamt") == null || limit.getBigDecimal("totalamt").signum() == 0) {
            return null;
        }
        BigDecimal used = BigDecimal.ZERO;
        for (DynamicObject use : MemStore.all(USE)) {
            if (!CANCELLED.equals(use.getString("status")) && limitId == use.getLong("limitid") && billId != use.getLong("billid")) {
                used = used.add(unreturned(use));
            }
        }
        return limit.getBigDecimal("totalamt").subtract(used);
    }

    /** The bill's occupation (cancelled ones included), or null. */
    private static DynamicObject use(Long billId) {
        for (DynamicObject use : MemStore.all(USE)) {
            if (billId != null && billId == use.getLong("billid")) {
                return use;
            }
        }
        return null;
    }

    private static DynamicObject activeUse(DynamicObject bill) {
        DynamicObject use = bill == null ? null : use(DynamicObject.toLong(bill.getPkValue()));
        return use == null || CANCELLED.equals(use.getString("status")) ? null : use;
    }

    private static BigDecimal unreturned(DynamicObject use) {
        return use.getBigDecimal("amount").subtract(use.getBigDecimal("returned"));
    }

    private static void save(DynamicObject use, String status) {
        use.set("status", status);
        MemStore.save(new DynamicObject[] {use});
    }

    private static Long limitOf(DynamicObject bill) {
        if (bill == null || !bill.containsProperty("creditlimit")) {
            return null;
        }
        DynamicObject limit = bill.getDynamicObject("creditlimit");
        return limit == null ? null : DynamicObject.toLong(limit.getPkValue());
    }

    private static CreditLimitInfo ok(String message) {
        CreditLimitInfo info = new CreditLimitInfo();
        info.setSuccess(true);
        info.setMessage(message);
        return info;
    }

    private static CreditLimitInfo fail(String message) {
        CreditLimitInfo info = new CreditLimitInfo();
        failInto(info, message);
        return info;
    }

    private static void failInto(CreditLimitInfo info, String message) {
        info.setSuccess(false);
        info.setMessage(message);
    }

    private static void log(String call, CreditLimitInfo info) {
        HostLog.add("credit " + call + " -> " + (info.isSuccess() ? "ok: " : "refused: ") + info.getMessage());
    }

    private static String name(DynamicObject bill) {
        if (bill == null) {
            return "-";
        }
        String entity = bill.getDataEntityType() == null ? "?" : bill.getDataEntityType().getName();
        return entity + "#" + bill.getPkValue();
    }

    private static String billNo(DynamicObject bill) {
        if (bill == null) {
            return "";
        }
        String billNo = bill.containsProperty("billno") ? bill.getString("billno") : null;
        return billNo == null || billNo.isEmpty() ? String.valueOf(bill.getPkValue()) : billNo;
    }

    private static String limitName(String no, Long id) {
        return no == null || no.isEmpty() ? String.valueOf(id) : no;
    }

    private static String plain(BigDecimal amount) {
        return amount == null ? "null" : amount.toPlainString();
    }

    private static boolean equal(Long a, Long b) {
        return a == null ? b == null : a.equals(b);
    }

    private static final class Return {
        private Long creditBillId;
        private Long returnBillId;
        private BigDecimal amount;
        private boolean cancelled;
    }
}
