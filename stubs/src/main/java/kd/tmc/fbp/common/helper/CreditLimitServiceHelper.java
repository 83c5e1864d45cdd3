/*
 * Stand-in of the treasury framework's credit-limit service. It acts as the remote credit system:
 * a ledger in this process (not in the store, so a rolled-back operation does not undo it and the
 * project's compensation calls have work to do) of what each bill occupies on which credit limit
 * and what is returned to it. A bill is known by its id. A credit limit is a cfm_creditlimit
 * record of the store; when that record has a non-zero "totalamt", occupations beyond it minus
 * what is occupied and not returned are refused. Every call writes one line to HostLog.
 */
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.HostLog;
import kd.bos.stub.MemStore;
import kd.tmc.fbp.common.model.CreditLimitInfo;
import kd.tmc.fbp.common.model.CreditLimitUseBean;
import kd.tmc.fbp.common.model.interest.ReturnCreditLimitInfo;

public final class CreditLimitServiceHelper {

    private static final String PREOCCUPIED = "preoccupied";
    private static final String OCCUPIED = "occupied";
    private static final String CONFIRMED = "confirmed";
    private static final String CANCELLED = "cancelled";

    /** bill id -> its occupation (the latest one, cancelled ones included) */
    private static final Map<Long, Use> USES = new LinkedHashMap<>();

    private static final List<Return> RETURNS = new ArrayList<>();

    static {
        MemStore.onReset(() -> {
            USES.clear();
            RETURNS.clear();
        });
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
                Use use = new Use();
                use.billId = useBean.getPkId();
                use.limitId = useBean.getCreditLimitId();
                use.amount = amount;
                use.status = useBean.isPreOccupy() ? PREOCCUPIED : OCCUPIED;
                USES.put(use.billId, use);
                info = ok("授信占用成功。");
            }
        }
        log("occupy " + bill + " limit=" + limitName(useBean.getCreditLimitNo(), useBean.getCreditLimitId())
                + " amount=" + plain(amount) + " preoccupy=" + useBean.isPreOccupy(), info);
        return info;
    }

    public static synchronized CreditLimitInfo confirmCreditLimit(DynamicObject bill, DynamicObject srcBill, boolean preOccupy, Date date) {
        CreditLimitInfo info;
        Use use = activeUse(bill);
        if (use == null) {
            info = fail(String.format("单据“%s”没有可确认的授信占用。", billNo(bill)));
        } else {
            use.status = CONFIRMED;
            info = ok("授信占用已确认。");
        }
        log("confirm " + name(bill) + (srcBill == null ? "" : " source=" + name(srcBill))
                + " preoccupy=" + preOccupy + " date=" + date, info);
        return info;
    }

    public static synchronized CreditLimitInfo cancelCreditLimit(DynamicObject bill, DynamicObject srcBill, boolean flag) {
        int released = 0;
        for (DynamicObject one : new DynamicObject[] {bill, srcBill}) {
            Use use = activeUse(one);
            if (use != null) {
                use.status = CANCELLED;
                released++;
            }
        }
        CreditLimitInfo info = ok("释放授信占用" + released + "笔。");
        log("cancel " + name(bill) + (srcBill == null ? "" : " source=" + name(srcBill)), info);
        return info;
    }

    public static synchronized ReturnCreditLimitInfo returnCreditLimit(DynamicObject bizBill, DynamicObject creditBill, boolean flag,
            BigDecimal amount, Long returnBillId, boolean flag2, Date date) {
        ReturnCreditLimitInfo info = new ReturnCreditLimitInfo();
        info.setBizBillId(bizBill == null ? null : DynamicObject.toLong(bizBill.getPkValue()));
        info.setReturnBillId(returnBillId);
        info.setReturnAmt(amount);
        Use use = activeUse(creditBill);
        Long limitId = use == null ? limitOf(creditBill) : use.limitId;
        if (amount == null || amount.signum() <= 0) {
            failInto(info, "授信返还金额必须大于零。");
        } else if (limitId == null) {
            failInto(info, String.format("单据“%s”没有可返还的授信额度。", billNo(creditBill)));
        } else if (use != null && amount.compareTo(use.amount.subtract(use.returned)) > 0) {
            failInto(info, String.format("单据“%s”的授信返还金额%s超过未返还的占用%s。", billNo(creditBill),
                    amount.toPlainString(), use.amount.subtract(use.returned).toPlainString()));
        } else {
            if (use != null) {
                use.returned = use.returned.add(amount);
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
                Use use = USES.get(ret.creditBillId);
                if (use != null) {
                    use.returned = use.returned.subtract(ret.amount);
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
        for (Use use : USES.values()) {
            if (!CANCELLED.equals(use.status) && limitId.equals(use.limitId) && !use.billId.equals(billId)) {
                used = used.add(use.amount).subtract(use.returned);
            }
        }
        return limit.getBigDecimal("totalamt").subtract(used);
    }

    private static Use activeUse(DynamicObject bill) {
        if (bill == null) {
            return null;
        }
        Use use = USES.get(DynamicObject.toLong(bill.getPkValue()));
        return use == null || CANCELLED.equals(use.status) ? null : use;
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

    private static final class Use {
        private Long billId;
        private Long limitId;
        private BigDecimal amount;
        private BigDecimal returned = BigDecimal.ZERO;
        private String status;
    }

    private static final class Return {
        private Long creditBillId;
        private Long returnBillId;
        private BigDecimal amount;
        private boolean cancelled;
    }
}
