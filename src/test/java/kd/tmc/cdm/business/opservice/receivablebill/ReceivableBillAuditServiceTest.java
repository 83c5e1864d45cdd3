/*
 * Tests audit of receivable drafts. Audit succeeds for all three, but only 4301 and 4303 go on to
 * intopool. The draft tied to an audited payment is locked instead, with an endorse log row
 * against that payment. The second case seeds such a log row beforehand to show that audit does
 * not lock or log the draft a second time.
 */
package kd.tmc.cdm.business.opservice.receivablebill;

import static kd.tmc.cdm.business.RunnerSupport.run;
import static kd.tmc.cdm.business.RunnerSupport.runData;
import static kd.tmc.cdm.business.RunnerSupport.sampleJson;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

class ReceivableBillAuditServiceTest {

    @Test
    void auditLocksAllocatedDraftForItsPaymentAndPoolsTheUnpaidOnes() throws Exception {
        JSONObject out = run("receivable-audit.json", "op", "cdm_receivablebill", "audit",
                "4301", "4302", "4303");

        assertEquals("[4301,4302,4303]", out.getJSONObject("result").getJSONArray("successPkIds").toJSONString());
        // 4302 matches an audited payment's draft entry (number, org, amount): it stays out of the pool
        assertEquals("operation cdm_receivablebill intopool [4301, 4303]", out.getJSONArray("log").getString(1));
        JSONArray drafts = out.getJSONObject("changed").getJSONArray("t_cdm_draftbill");
        assertEquals("success", drafts.getJSONObject(0).getString("draftbilltranstatus"));
        // compareTo is used, not equals, so 2000 and 2000.00 count as the same lockedamount.
        assertEquals(0, drafts.getJSONObject(0).getBigDecimal("lockedamount").compareTo(new java.math.BigDecimal("2000")));
        // The new log row is an endorse against payment 9501 with specialflag A. The second case
        // seeds exactly such a row.
        JSONObject log = out.getJSONObject("changed").getJSONArray("t_cdm_draftbill_log").getJSONObject(0);
        assertEquals("endorse", log.getString("biztype"));
        assertEquals("A", log.getString("specialflag"));
        assertEquals(9501L, log.getLongValue("sourcebillid"));
    }

    @Test
    void aDraftAlreadyLoggedForItsPaymentIsNotLockedAgain() throws Exception {
        JSONObject data = sampleJson("receivable-audit.json");
        // The seeded row matches what the first audit writes (draft 4301, sourcebillid 9501, type
        // cas_paybill, specialflag A, not deleted), so audit finds the lock already in place.
        data.put("cdm_draftbill_log", JSON.parseArray("[{\"id\":5301,\"draftid\":4301,\"sourcebillid\":9501,"
                + "\"sourcebilltype\":\"cas_paybill\",\"specialflag\":\"A\",\"deleteflag\":false}]"));

        JSONObject out = runData(data.toJSONString(), "op", "cdm_receivablebill", "audit", "4301");

        JSONObject draft = out.getJSONObject("changed").getJSONArray("t_cdm_draftbill").getJSONObject(0);
        // The availableamount stays 2000, so nothing moved to lockedamount. No t_cdm_draftbill_log
        // key appears in changed at all.
        assertEquals(0, draft.getBigDecimal("availableamount").compareTo(new java.math.BigDecimal("2000")));
        assertFalse(out.getJSONObject("changed").containsKey("t_cdm_draftbill_log"));
    }
}
