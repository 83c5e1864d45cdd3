/*
 * Answers bank-enterprise requests in a test environment without calling a bank: each answer is
 * made from the request itself and the local electronic draft records.
 */
package kd.tmc.cdm.business.ebservice.mock;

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
import kd.tmc.fbp.service.ebservice.http.IEBRequestHandler;
import kd.tmc.fbp.service.ebservice.log.BankLogService;
import kd.tmc.fbp.webapi.ebentity.EBRequest;
import kd.tmc.fbp.webapi.ebentity.biz.status.EbStatus;

/**
 * 测试环境的银企请求处理：不调用银行，按请求本身应答。
 * 操作请求每条明细均受理（BANK_PROCESSING）；同步请求按批次号找到本地电票，每张应答处理成功；
 * 票据查询在测试环境没有银行票据，应答空的一页；贴现试算原样返回明细。
 */
public class MockEBRequestHandler implements IEBRequestHandler {

    private static final Log logger = LogFactory.getLog(MockEBRequestHandler.class);

    public MockEBRequestHandler(BankLogService logService) {
    }

    @Override
    public String getCustomerId() {
        return RequestContext.get().getTenantId();
    }

    @Override
    public String executeEBRequest(EBRequest request, String serviceUrl, int timeout) {
        JSONObject body = JSON.parseObject(JSON.toJSONString(request.getBody()));
        JSONObject out = new JSONObject();
        out.put("batchSeqId", body.getString("batchSeqId"));
        JSONArray details = new JSONArray();
        if (serviceUrl.endsWith("/notePayable")) {
            JSONArray requested = body.getJSONArray("details");
            for (int i = 0; i < requested.size(); i++) {
                JSONObject answered = new JSONObject(requested.getJSONObject(i));
                answered.put("ebStatus", EbStatus.BANK_PROCESSING.getName());
                details.add(answered);
            }
        } else if (serviceUrl.endsWith("/queryNoteReceivable")) {
            DynamicObjectCollection bills = QueryServiceHelper.query("cdm_electronicbill", "id,billno,amount,locamt",
                    new QFilter[]{new QFilter("batchseqid", "=", body.getString("batchSeqId"))});
            for (DynamicObject bill : bills) {
                JSONObject detail = new JSONObject();
                detail.put("detailSeqID", bill.getString("id"));
                detail.put("billNo", bill.getString("billno"));
                detail.put("draftAmount", bill.getBigDecimal("amount").toPlainString());
                detail.put("oppAmount", bill.getBigDecimal("locamt").toPlainString());
                detail.put("ebStatus", EbStatus.BANK_SUCCESS.getName());
                details.add(detail);
            }
        } else if (serviceUrl.endsWith("/queryNoteDetail")) {
            out.put("keepFlag", "1");
            out.put("totalPage", "1");
            out.put("concurrent", "1");
        } else {
            details.addAll(body.getJSONArray("details"));
        }
        out.put("details", details);
        JSONObject response = new JSONObject();
        response.put("header", JSON.parseObject(JSON.toJSONString(request.getHeader())));
        response.put("body", out);
        logger.info("MockEBRequestHandler " + serviceUrl + " answered " + details.size() + " detail(s)");
        return response.toJSONString();
    }
}
