/*
 * Answers bank-enterprise requests in a test environment without calling a bank: each answer is
 * made from the request itself and the local electronic draft records.
 */
package kd.tmc.cdm.business.ebservice.mock;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.service.ebservice.http.IEBRequestHandler;
import kd.tmc.fbp.service.ebservice.log.BankLogService;
import kd.tmc.fbp.webapi.ebentity.EBRequest;
import kd.tmc.fbp.webapi.ebentity.biz.status.EbStatus;

/**
 * 测试环境的银企请求处理：不调用银行，按请求本身应答。
 * 操作请求每条明细均受理（BANK_PROCESSING）；同步请求按批次号找到本地电票，按电票的银行状态应答：
 * 已受理（BANK_PROCESSING）的处理成功，其他状态原样应答，金额为拆票金额（为0时为票面金额）；
 * 票据查询在测试环境没有银行票据，应答空的一页；贴现试算按 金额 × 利率% × 天数 / 360 计算利息与贴现金额，
 * 天数为计息天数，未给时为今天到到期日的天数，再加调整天数。
 */
public class MockEBRequestHandler implements IEBRequestHandler {

    private static final Log logger = LogFactory.getLog(MockEBRequestHandler.class);

    public MockEBRequestHandler(BankLogService logService) {
    }

    @Override
    public String getCustomerId() {
        // The customer id is the current request's tenant id.
        return RequestContext.get().getTenantId();
    }

    /**
     * Picks the answer by the end of serviceUrl; any URL not matched below is answered as a
     * discount calculation. The reply echoes the request's batchSeqId and header, with the built
     * details in the body.
     */
    @Override
    public String executeEBRequest(EBRequest request, String serviceUrl, int timeout) {
        // The body is serialized and parsed back so its fields can be read as JSON whatever its
        // class.
        JSONObject body = JSON.parseObject(JSON.toJSONString(request.getBody()));
        JSONObject out = new JSONObject();
        out.put("batchSeqId", body.getString("batchSeqId"));
        JSONArray details = new JSONArray();
        if (serviceUrl.endsWith("/notePayable")) {
            JSONArray requested = body.getJSONArray("details");
            for (int i = 0; i < requested.size(); i++) {
                // Copies the requested detail so every field echoes back; only the status is then
                // set.
                JSONObject answered = new JSONObject(requested.getJSONObject(i));
                answered.put("ebStatus", EbStatus.BANK_PROCESSING.getName());
                details.add(answered);
            }
        } else if (serviceUrl.endsWith("/queryNoteReceivable")) {
            // Sync answers come from local records with the request's batch number; none found
            // gives an empty detail list.
            DynamicObjectCollection bills = QueryServiceHelper.query("cdm_electronicbill", "id,detailseqid,billno,amount,locamt,ebstatus",
                    new QFilter[]{new QFilter("batchseqid", "=", body.getString("batchSeqId"))});
            for (DynamicObject bill : bills) {
                JSONObject detail = new JSONObject();
                detail.put("detailSeqID", bill.getString("detailseqid"));
                detail.put("billNo", bill.getString("billno"));
                // Null amounts count as zero; both are rounded half up to two decimals.
                BigDecimal amount = amount(bill.getBigDecimal("amount"));
                BigDecimal locAmt = amount(bill.getBigDecimal("locamt"));
                detail.put("draftAmount", amount.toPlainString());
                // oppAmount is the split amount, or the face amount when that is zero: locamt 0.00
                // with amount 5000.00 answers 5000.00.
                detail.put("oppAmount", (locAmt.signum() == 0 ? amount : locAmt).toPlainString());
                String ebStatus = bill.getString("ebstatus");
                // An accepted record now reports success; any other status, null included, is
                // echoed, and bankMsg repeats it.
                detail.put("ebStatus", EbStatus.BANK_PROCESSING.getName().equals(ebStatus) ? EbStatus.BANK_SUCCESS.getName() : ebStatus);
                detail.put("bankMsg", detail.getString("ebStatus"));
                details.add(detail);
            }
        } else if (serviceUrl.endsWith("/queryNoteDetail")) {
            // Note queries answer one page with keepFlag, totalPage and concurrent all set to "1"
            // and no details.
            out.put("keepFlag", "1");
            out.put("totalPage", "1");
            out.put("concurrent", "1");
        } else {
            JSONArray requested = body.getJSONArray("details");
            for (int i = 0; i < requested.size(); i++) {
                // Each requested detail is copied and extended with its discount figures.
                details.add(discount(new JSONObject(requested.getJSONObject(i))));
            }
        }
        out.put("details", details);
        JSONObject response = new JSONObject();
        response.put("header", JSON.parseObject(JSON.toJSONString(request.getHeader())));
        response.put("body", out);
        logger.info("MockEBRequestHandler " + serviceUrl + " answered " + details.size() + " detail(s)");
        return response.toJSONString();
    }

    private static BigDecimal amount(BigDecimal value) {
        return (value == null ? BigDecimal.ZERO : value).setScale(2, RoundingMode.HALF_UP);
    }

    private static JSONObject discount(JSONObject detail) {
        // Missing or empty inputs count as zero. Dividing by 36000 covers the 360-day year and the
        // percent rate: amount 10000, rate 3 and 90 days give interest 75.00 and discountAmount
        // 9925.00.
        BigDecimal amount = new BigDecimal(valueOr(detail.getString("amount"), "0"));
        BigDecimal rate = new BigDecimal(valueOr(detail.getString("discountRate"), "0"));
        long days = Long.parseLong(valueOr(detail.getString("intDays"), "0"));
        // A zero or negative intDays falls back to the days until the due date; the adjustment is
        // added either way.
        if (days <= 0) {
            days = daysTo(detail.getString("dueDate"));
        }
        days += Long.parseLong(valueOr(detail.getString("intDaysAdjust"), "0"));
        BigDecimal interest = amount.multiply(rate).multiply(BigDecimal.valueOf(days))
                .divide(BigDecimal.valueOf(36000), 2, RoundingMode.HALF_UP);
        // The days actually used are written back, replacing the requested intDays.
        detail.put("intDays", String.valueOf(days));
        detail.put("interest", interest.toPlainString());
        detail.put("discountAmount", amount.subtract(interest).setScale(2, RoundingMode.HALF_UP).toPlainString());
        return detail;
    }

    private static String valueOr(String value, String orElse) {
        // Null and empty text both take the default.
        return value == null || value.isEmpty() ? orElse : value;
    }

    /** Whole days from today to the due date (yyyyMMdd), none when it is past or missing. */
    private static long daysTo(String dueDate) {
        if (dueDate == null || dueDate.isEmpty()) {
            return 0;
        }
        try {
            long due = new SimpleDateFormat("yyyyMMdd").parse(dueDate).getTime();
            // The millisecond difference is divided by a day's length, so part days are dropped; a
            // past due date gives 0.
            return Math.max(0, (due - DateUtils.getCurrentDate().getTime()) / (24L * 3600 * 1000));
        } catch (ParseException e) {
            // An unparseable due date fails the whole request with IllegalArgumentException.
            throw new IllegalArgumentException("bad due date " + dueDate, e);
        }
    }
}
