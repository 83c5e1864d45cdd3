/* Stand-in of the bank behind the treasury framework's bank channel. It answers from the request it is sent:
 * an operation accepts each detail (state BANK_PROCESSING) and remembers it as a bank-side deal (entity
 * stub_bank_deal); a sync answers each remembered deal of the batch with its state (an accepted deal is then
 * done: BANK_SUCCESS; a seeded deal keeps the state it was seeded with; the note status reported is the deal's, else
 * that of the bank-side note with the same number); a note query answers, page by page, with
 * the notes the run seeded for the bank side (entity stub_bank_note: the fields of a queried note plus acct, the
 * account that sees it, and optionally tranType); a discount calculation computes interest and the amount paid.
 * Every request is written to the host log. */
package kd.tmc.fbp.service.ebservice.http;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.HostLog;
import kd.bos.stub.MemStore;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.webapi.ebentity.EBRequest;

public class BankStandIn implements IEBRequestHandler {

    public static final String DEAL = "stub_bank_deal";
    public static final String NOTE = "stub_bank_note";
    private static final int PAGE_SIZE = 100;
    private static final String[] NOTE_FIELDS = {"noteNo", "isNewECDS", "grdBag", "startNo", "endNo", "subRange",
        "amount", "draftType", "currency", "noteStatus", "cirStatus", "transferFlag", "issueDate", "dueDate",
        "drawerAccName", "drawerAccNo", "drawerBankName", "drawerCnapsCode", "payeeAccName", "payeeAccNo",
        "payeeBankName", "payeeCnapsCode", "acceptorAccName", "acceptorAccNo", "acceptorBankName",
        "acceptorCnapsCode", "preHolderName", "holderAccNo", "isNoteSidesError"};
    private static final String[] SIDE_FIELDS = {"businessCode", "opponentName", "initiatorName",
        "signDate", "isEndorseTransfer", "resv1"};

    @Override
    public String getCustomerId() {
        return RequestContext.get().getTenantId();
    }

    @Override
    public String executeEBRequest(EBRequest request, String serviceUrl, int timeout) {
        EBRequest.Header header = request.getHeader();
        JSONObject body = JSON.parseObject(JSON.toJSONString(request.getBody()));
        JSONObject answer;
        if (serviceUrl.endsWith("/notePayable")) {
            answer = operate(header, body);
        } else if (serviceUrl.endsWith("/queryNoteReceivable")) {
            answer = sync(body);
        } else if (serviceUrl.endsWith("/queryNoteDetail")) {
            answer = query(header, body);
        } else if (serviceUrl.endsWith("/noteDiscountCal")) {
            answer = discount(body);
        } else {
            answer = exception("preException", "unknown service " + serviceUrl);
        }
        HostLog.add("bank " + serviceUrl + " " + header.getBizType() + "/" + header.getSubBizType() + " acct="
            + header.getAcctNo() + " batch=" + body.getString("batchSeqId") + " -> " + summary(answer));
        answer.put("header", JSON.parseObject(JSON.toJSONString(header)));
        return answer.toJSONString();
    }

    private static String summary(JSONObject answer) {
        if (answer.containsKey("exception")) {
            return "exception " + answer.getJSONObject("exception").getString("message");
        }
        JSONArray details = answer.getJSONObject("body").getJSONArray("details");
        return (details == null ? 0 : details.size()) + " detail(s)";
    }

    private static JSONObject exception(String code, String message) {
        JSONObject e = new JSONObject();
        e.put("errorCode", code);
        e.put("message", message);
        JSONObject answer = new JSONObject();
        answer.put("exception", e);
        return answer;
    }

    private static JSONObject answer(JSONObject body) {
        JSONObject answer = new JSONObject();
        answer.put("body", body);
        return answer;
    }

    private JSONObject operate(EBRequest.Header header, JSONObject body) {
        JSONArray details = body.getJSONArray("details");
        if (details == null || details.isEmpty()) {
            return exception("preException", "no details");
        }
        JSONArray answered = new JSONArray();
        List<DynamicObject> deals = new ArrayList<>();
        List<DynamicObject> known = MemStore.all(DEAL);
        for (int i = 0; i < details.size(); i++) {
            JSONObject detail = new JSONObject(details.getJSONObject(i));
            detail.put("ebStatus", "BANK_PROCESSING");
            answered.add(detail);
            DynamicObject deal = find(known, body.getString("batchSeqId"), detail.getString("detailSeqID"));
            deal.set("batchseqid", body.getString("batchSeqId"));
            deal.set("detailseqid", detail.getString("detailSeqID"));
            deal.set("billno", detail.getString("billNo"));
            deal.set("draftamount", first(detail.getString("draftAmount"), detail.getString("amount")));
            deal.set("oppamount", first(detail.getString("oppAmount"), detail.getString("amount")));
            deal.set("biztype", header.getBizType());
            deal.set("subbiztype", header.getSubBizType());
            deal.set("acctno", header.getAcctNo());
            deal.set("ebstatus", "BANK_PROCESSING");
            deals.add(deal);
        }
        SaveServiceHelper.save(deals.toArray(new DynamicObject[0]));
        JSONObject out = new JSONObject();
        out.put("batchSeqId", body.getString("batchSeqId"));
        out.put("details", answered);
        return answer(out);
    }

    /** A detail sent again in the same batch replaces the bank's earlier deal for it. */
    private static DynamicObject find(List<DynamicObject> deals, String batchSeqId, String detailSeqId) {
        for (DynamicObject deal : deals) {
            if (Objects.equals(deal.getString("batchseqid"), batchSeqId) && Objects.equals(deal.getString("detailseqid"), detailSeqId)) {
                return deal;
            }
        }
        return new DynamicObject(DEAL);
    }

    private static String first(String a, String b) {
        return empty(a) ? b : a;
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private JSONObject sync(JSONObject body) {
        String batchSeqId = body.getString("batchSeqId");
        List<DynamicObject> deals = new ArrayList<>();
        for (DynamicObject deal : MemStore.all(DEAL)) {
            if (batchSeqId != null && batchSeqId.equals(deal.getString("batchseqid"))) {
                deals.add(deal);
            }
        }
        if (deals.isEmpty()) {
            return exception("unknown_batch", batchSeqId);
        }
        JSONArray answered = new JSONArray();
        for (DynamicObject deal : deals) {
            if ("BANK_PROCESSING".equals(deal.getString("ebstatus"))) {
                deal.set("ebstatus", "BANK_SUCCESS");
            }
            JSONObject detail = new JSONObject();
            detail.put("detailSeqID", deal.getString("detailseqid"));
            detail.put("billNo", deal.getString("billno"));
            detail.put("draftAmount", deal.getString("draftamount"));
            detail.put("oppAmount", deal.getString("oppamount"));
            detail.put("ebStatus", deal.getString("ebstatus"));
            detail.put("bankMsg", deal.getString("ebstatus"));
            DynamicObject note = empty(deal.getString("notestatus")) ? note(deal.getString("billno")) : null;
            if (note != null) {
                copy(note, detail, new String[]{"noteStatus", "cirStatus"});
            } else {
                copy(deal, detail, new String[]{"notestatus", "cirstatus"});
                detail.put("noteStatus", detail.remove("notestatus"));
                detail.put("cirStatus", detail.remove("cirstatus"));
            }
            answered.add(detail);
        }
        SaveServiceHelper.save(deals.toArray(new DynamicObject[0]));
        JSONObject out = new JSONObject();
        out.put("batchSeqId", batchSeqId);
        out.put("details", answered);
        return answer(out);
    }

    private static DynamicObject note(String noteNo) {
        for (DynamicObject note : MemStore.all(NOTE)) {
            if (!empty(noteNo) && noteNo.equals(note.getString("noteNo"))) {
                return note;
            }
        }
        return null;
    }

    private JSONObject query(EBRequest.Header header, JSONObject body) {
        List<JSONObject> notes = new ArrayList<>();
        for (DynamicObject note : MemStore.all(NOTE)) {
            if (!matches(note.getString("acct"), header.getAcctNo())
                    || !matches(note.getString("draftType"), body.getString("draftType"))
                    || !matches(note.getString("tranType"), body.getString("tranType"))
                    || !matches(note.getString("noteNo"), body.getString("noteNo"))) {
                continue;
            }
            JSONObject info = new JSONObject();
            copy(note, info, NOTE_FIELDS);
            JSONArray sides = new JSONArray();
            for (DynamicObject side : note.getDynamicObjectCollection("noteSidesInfo")) {
                JSONObject s = new JSONObject();
                copy(side, s, SIDE_FIELDS);
                sides.add(s);
            }
            info.put("noteSidesInfo", sides);
            notes.add(info);
        }
        int page = Math.max(1, body.getIntValue("pageNum"));
        int totalPage = Math.max(1, (notes.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        int from = Math.min(notes.size(), (page - 1) * PAGE_SIZE);
        JSONObject out = new JSONObject();
        out.put("keepFlag", page >= totalPage ? "1" : "0");
        out.put("totalPage", String.valueOf(totalPage));
        out.put("details", new JSONArray(new ArrayList<Object>(notes.subList(from, Math.min(notes.size(), from + PAGE_SIZE)))));
        return answer(out);
    }

    private static void copy(DynamicObject from, JSONObject to, String[] fields) {
        for (String field : fields) {
            String value = from.getString(field);
            if (!empty(value)) {
                to.put(field, value);
            }
        }
    }

    /** An empty value on the note side or in the request matches anything. */
    private static boolean matches(String noteValue, String requested) {
        return empty(noteValue) || empty(requested) || noteValue.equals(requested);
    }

    /** Interest = amount x rate% x days / 360: the given interest days, else the days from today to the due date, plus the adjustment days. */
    private JSONObject discount(JSONObject body) {
        JSONArray answered = new JSONArray();
        JSONArray details = body.getJSONArray("details");
        for (int i = 0; i < details.size(); i++) {
            JSONObject detail = new JSONObject(details.getJSONObject(i));
            BigDecimal amount = new BigDecimal(first(detail.getString("amount"), "0"));
            BigDecimal rate = new BigDecimal(first(detail.getString("discountRate"), "0"));
            long days = days(detail.getString("intDays"), detail.getString("dueDate"))
                + Long.parseLong(first(detail.getString("intDaysAdjust"), "0"));
            BigDecimal interest = amount.multiply(rate).multiply(BigDecimal.valueOf(days))
                .divide(BigDecimal.valueOf(36000), 2, RoundingMode.HALF_UP);
            detail.put("intDays", String.valueOf(days));
            detail.put("interest", interest.toPlainString());
            detail.put("discountAmount", amount.subtract(interest).setScale(2, RoundingMode.HALF_UP).toPlainString());
            answered.add(detail);
        }
        JSONObject out = new JSONObject();
        out.put("batchSeqId", body.getString("batchSeqId"));
        out.put("details", answered);
        return answer(out);
    }

    private static long days(String intDays, String dueDate) {
        if (intDays != null && !intDays.isEmpty() && Long.parseLong(intDays) > 0) {
            return Long.parseLong(intDays);
        }
        if (dueDate == null || dueDate.isEmpty()) {
            return 0;
        }
        try {
            long due = new SimpleDateFormat("yyyyMMdd").parse(dueDate).getTime();
            long today = DateUtils.getCurrentDate().getTime();
            return Math.max(0, (due - today) / (24L * 3600 * 1000));
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException("bad due date " + dueDate, e);
        }
    }
}
