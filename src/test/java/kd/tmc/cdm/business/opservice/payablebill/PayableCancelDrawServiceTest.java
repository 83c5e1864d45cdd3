/*
 * Runs cancel-draw on payable bills. It checks that the draft rows are reset, the receivable made
 * from a draft is deleted, and the paying bill and booking are undone, with the nested calls read
 * from the run log in order. Turning off write-back in sys_appparameter skips the pay-bill cancel
 * but still cancels the booking.
 */
package kd.tmc.cdm.business.opservice.payablebill;

import static kd.tmc.cdm.business.RunnerSupport.run;
import static kd.tmc.cdm.business.RunnerSupport.runData;
import static kd.tmc.cdm.business.RunnerSupport.sampleJson;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

class PayableCancelDrawServiceTest {

    @Test
    void cancelDrawResetsDraftsDeletesReceivableAndRebooksPayment() throws Exception {
        // 3301 and 3302 succeed, and the run reports seven error entries in all.
        JSONObject out = run("payable-canceldraw.json", "op", "cdm_payablebill", "canceldrawbill",
                "3301", "3302", "3303");

        JSONObject result = out.getJSONObject("result");
        assertEquals("[3301,3302]", result.getJSONArray("successPkIds").toJSONString());
        assertEquals(7, result.getJSONArray("errors").size());
        JSONArray drafts = out.getJSONObject("changed").getJSONArray("t_cdm_draftbill");
        // Draft 0 returns to registered, its new electronic status becomes registering, and its
        // related cash-bill entries are cleared.
        assertEquals("registered", drafts.getJSONObject(0).getString("draftbillstatus"));
        assertEquals("registering", drafts.getJSONObject(0).getString("eledraftstatusnew"));
        assertTrue(drafts.getJSONObject(0).getJSONArray("releatedcasbillentrys").isEmpty());
        // Draft 1 has no eledraftstatus key, and draft 2 is flagged _deleted.
        assertFalse(drafts.getJSONObject(1).containsKey("eledraftstatus"));
        assertTrue(drafts.getJSONObject(2).getBooleanValue("_deleted"));
        assertEquals("8", out.getJSONObject("changed").getJSONArray("t_cas_paybill").getJSONObject(0).getString("matchflag"));
        // Order of the nested calls: cancelpay of pay bill 9001, the draft pay-status update with
        // one argument, deletion of receivable 3401, and cancelBook with two arguments.
        assertEquals("[\"operation cdm_payablebill canceldrawbill [3301, 3302, 3303]\",\"operation cas_paybill cancelpay [9001]\","
                + "\"service tmc.ifm.transHandleBillService.updateDraftPayStatus args 1\",\"operation cdm_receivablebill delete [3401]\","
                + "\"service fi.cas.tmcbookservice.cancelBook args 2\"]", out.getJSONArray("log").toJSONString());
    }

    @Test
    void withoutWriteBackTheSourceBillsAreLeftButThePromissoryBookingIsCancelled() throws Exception {
        JSONObject data = sampleJson("payable-canceldraw.json");
        // With issucwriteback false, cancelpay is not called, cancelBook still is, and the draft
        // keeps its one related cash-bill entry.
        data.getJSONArray("sys_appparameter").getJSONObject(0).put("issucwriteback", false);

        JSONObject out = runData(data.toJSONString(), "op", "cdm_payablebill", "canceldrawbill", "3301");

        String log = out.getJSONArray("log").toJSONString();
        assertFalse(log.contains("cancelpay"));
        assertTrue(log.contains("cancelBook"));
        JSONObject draft = out.getJSONObject("changed").getJSONArray("t_cdm_draftbill").getJSONObject(0);
        assertEquals(1, draft.getJSONArray("releatedcasbillentrys").size());
    }
}
