/*
 * Checks the unaudit operation of cdm_drafttradebill with the tradebill-unaudit.json sample. It
 * covers which bills may be unaudited, what happens to their draft logs and drafts, and how credit
 * held in stub_credit_use is released. The first test unaudits four bills at once and reads the
 * errors in order. The second makes the credit release refuse and expects the whole run to throw
 * with nothing saved. The third adds an open trade bill on one draft to block another bill's
 * unaudit.
 */
package kd.tmc.cdm.business.opservice.tradebill;

import static kd.tmc.cdm.business.RunnerSupport.find;
import static kd.tmc.cdm.business.RunnerSupport.run;
import static kd.tmc.cdm.business.RunnerSupport.runData;
import static kd.tmc.cdm.business.RunnerSupport.sampleJson;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

class TradeBillUnAuditServiceTest {

    @Test
    void unauditResetsFailedBillsAndRefusesSucceededOrAllocatedOnes() throws Exception {
        // 7401 and 7403 are expected to succeed. The other two are refused with, in order, "only
        // bills whose trade status is empty or failed may be unaudited" and "bills generated by
        // draft allocation may not be unaudited".
        JSONObject out = run("tradebill-unaudit.json", "op", "cdm_drafttradebill", "unaudit", "7401", "7402", "7403", "7404");

        JSONObject result = out.getJSONObject("result");
        assertEquals("[7401,7403]", result.getJSONArray("successPkIds").toJSONString());
        JSONArray errors = result.getJSONArray("errors");
        assertEquals("只有交易状态为空或交易失败的业务处理单才能反审核。", errors.getJSONObject(0).getString("message"));
        assertEquals("票据调度生成的业务处理单不允许反审核。", errors.getJSONObject(1).getString("message"));
        // 7401 returns to billstatus A and log 8101 reads process. Log 8102 and draft 5001 still
        // read success.
        assertEquals("A", find("cdm_drafttradebill", 7401L).getString("billstatus"));
        assertEquals("process", find("cdm_draftbill_log", 8101L).getString("bizstatus"));
        assertEquals("success", find("cdm_draftbill_log", 8102L).getString("bizstatus"));
        assertEquals("success", find("cdm_receivablebill", 5001L).getString("draftbilltranstatus"));
        // Log entry 1 is the credit cancel for 7403, which releases one credit use, and stub
        // record 9601 then reads cancelled.
        assertEquals("credit cancel cdm_drafttradebill#7403 -> ok: 释放授信占用1笔。", out.getJSONArray("log").getString(1));
        assertEquals("cancelled", find("stub_credit_use", 9601L).getString("status"));
    }

    @Test
    void unauditFailsWhenTheCreditReleaseIsRefused() throws Exception {
        JSONObject data = sampleJson("tradebill-unaudit.json");
        // Records 300 of the credit use as already returned, so its release must be refused.
        data.getJSONArray("stub_credit_use").getJSONObject(0).put("returned", 300);

        JSONObject out = runData(data.toJSONString(), "op", "cdm_drafttradebill", "unaudit", "7401", "7403");

        // The refusal surfaces as a TmcBizException naming TB-0403. The empty changed map shows
        // that the unaudit of 7401, run in the same call, was not saved either.
        assertEquals("kd.tmc.fbp.common.exception.TmcBizException: 单据“TB-0403”的授信占用已返还300，不能释放。", out.getString("exception"));
        assertTrue(out.getJSONObject("changed").isEmpty());
    }

    @Test
    void unauditRefusesABillWhoseDraftAnOpenTradeBillHolds() throws Exception {
        JSONObject data = sampleJson("tradebill-unaudit.json");
        // Adds bill 7409 with billstatus A on draft 5003. 7403 is expected to be blocked while
        // 7401 still goes through.
        data.getJSONArray("cdm_drafttradebill").add(JSON.parseObject(
                "{\"id\": 7409, \"billno\": \"TB-0409\", \"billstatus\": \"A\", \"entrys\": [{\"draftbill\": {\"id\": 5003}}]}"));

        JSONObject result = runData(data.toJSONString(), "op", "cdm_drafttradebill", "unaudit", "7403", "7401")
                .getJSONObject("result");

        assertEquals("[7401]", result.getJSONArray("successPkIds").toJSONString());
        // The message means "the draft already has new business, the operation is not allowed".
        assertEquals("票据已发生新业务，不允许操作。", result.getJSONArray("errors").getJSONObject(0).getString("message"));
    }
}
