/*
 * Submits bill-issue applications and follows the credit calls in the run log, where each
 * application with a credit limit gets an occupy call and then a confirm call. A refused
 * occupation fails the whole submit with nothing written, and an application whose rows are all
 * void fails before any credit is taken.
 */
package kd.tmc.cdm.business.opservice.payablebill;

import static kd.tmc.cdm.business.RunnerSupport.run;
import static kd.tmc.cdm.business.RunnerSupport.runData;
import static kd.tmc.cdm.business.RunnerSupport.sampleJson;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

class PayableBillApBatchCreaditSubmitServiceTest {

    @Test
    void submitOccupiesAndConfirmsCreditOnlyForBillsWithALimit() throws Exception {
        // 6003 fails on its first entry row, whose payment term runs more than one year from the
        // issue date.
        JSONObject out = run("payable-apply.json", "op", "cdm_payablebill_ap_manual", "submit",
                "6001", "6002", "6003");

        assertEquals("[6001,6002]", out.getJSONObject("result").getJSONArray("successPkIds").toJSONString());
        assertEquals("汇票的付款期限自出票日起最长不得超过1年。请检查开票申请明细分录第1行。",
                out.getJSONObject("result").getJSONArray("errors").getJSONObject(0).getString("message"));
        JSONArray log = out.getJSONArray("log");
        // The three log lines are the outer operation plus one occupy and one confirm, both for
        // 6001, so 6002 is submitted without a credit call.
        assertEquals(3, log.size());
        // The occupy line shows the limit, the amount with two decimals (30000.00), preoccupy=true
        // and the ok outcome.
        assertTrue(log.getString(1).startsWith("credit occupy cdm_payablebill_ap_manual#6001 limit=CL-001 amount=30000.00 preoccupy=true -> ok"));
        assertTrue(log.getString(2).startsWith("credit confirm cdm_payablebill_ap_manual#6001"));
        // Row index 1, application 6002, ends in status B.
        assertEquals("B", out.getJSONObject("changed").getJSONArray("t_cdm_payablebill_ap_manual").getJSONObject(1)
                .getString("billstatus"));
    }

    @Test
    void refusedOccupationFailsTheSubmitAndKeepsTheBills() throws Exception {
        JSONObject data = sampleJson("payable-apply.json");
        // A total of 10000 cannot cover the 30000 asked by 6001. The occupation is refused, the
        // confirm step then finds nothing to confirm, and the TmcBizException rolls back both
        // bills.
        data.getJSONArray("cfm_creditlimit").getJSONObject(0).put("totalamt", 10000);

        JSONObject out = runData(data.toJSONString(), "op", "cdm_payablebill_ap_manual", "submit",
                "6001", "6002");

        assertEquals("kd.tmc.fbp.common.exception.TmcBizException: 单据“AP-0001”没有可确认的授信占用。", out.getString("exception"));
        assertTrue(out.getJSONObject("changed").isEmpty());
        assertTrue(out.getJSONArray("log").getString(1).contains("refused"));
    }

    @Test
    void anApplicationWithEveryRowVoidIsRefusedWithItsOwnMessage() throws Exception {
        JSONObject data = sampleJson("payable-apply.json");
        JSONObject bill = data.getJSONArray("cdm_payablebill_ap_manual").getJSONObject(0);
        // A zero credit amount with every row void is rejected with its own message: the rows are
        // all void, so no credit can be occupied.
        bill.put("creditamount", 0);
        bill.getJSONArray("entryentity").forEach(row -> ((JSONObject) row).put("invalid", true));

        JSONObject out = runData(data.toJSONString(), "op", "cdm_payablebill_ap_manual", "submit", "6001");

        assertEquals("kd.bos.exception.KDBizException: 开票申请明细已全部作废,无法占用授信。", out.getString("exception"));
    }
}
