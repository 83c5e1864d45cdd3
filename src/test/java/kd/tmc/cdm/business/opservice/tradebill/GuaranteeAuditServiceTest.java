/*
 * Tests the cdm_guarantee_discount bill through save, audit and delete, reading the receivable
 * drafts back with find. Audit sets guarantflag and the matching guarantinfo flag on each draft.
 * Credit is occupied for the guarantee and returned for the release, in that log order. If credit
 * is refused, the bill keeps status A and no draft is marked. A release whose guaranteeid names no
 * guarantee row must not block a later guarantee of the same draft.
 */
package kd.tmc.cdm.business.opservice.tradebill;

import static kd.tmc.cdm.business.RunnerSupport.find;
import static kd.tmc.cdm.business.RunnerSupport.result;
import static kd.tmc.cdm.business.RunnerSupport.run;
import static kd.tmc.cdm.business.RunnerSupport.runData;
import static kd.tmc.cdm.business.RunnerSupport.sampleJson;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

class GuaranteeAuditServiceTest {

    @Test
    void guaranteeSaveAuditAndDeleteKeepTheDraftRowsAndTheCreditInStep() throws Exception {
        // The result helper gives only the result object. 9101 saves, and 9203's failure is the
        // first error.
        JSONObject saved = result("tradebill-guarantee.json", "op", "cdm_guarantee_discount", "save", "9101", "9203");
        assertEquals("[9101]", saved.getJSONArray("successPkIds").toJSONString());
        assertEquals("票据已经存在对应保贴的解除保贴记录，请检查。", saved.getJSONArray("errors").getJSONObject(0).getString("message"));

        JSONObject audited = run("tradebill-guarantee.json", "op", "cdm_guarantee_discount", "audit", "9101", "9202");
        // Draft 5001 ends guaranteed (flag "1", g_guarantsuccess), and 5002 ends released (flag
        // "0", g_isunguarantee).
        assertEquals("1", find("cdm_receivablebill", 5001L).getString("guarantflag"));
        assertTrue(find("cdm_receivablebill", 5001L).getDynamicObjectCollection("guarantinfo").get(0).getBoolean("g_guarantsuccess"));
        assertEquals("0", find("cdm_receivablebill", 5002L).getString("guarantflag"));
        assertTrue(find("cdm_receivablebill", 5002L).getDynamicObjectCollection("guarantinfo").get(0).getBoolean("g_isunguarantee"));
        JSONArray log = audited.getJSONArray("log");
        // Log entries are checked with startsWith at fixed positions 1 and 3, so trailing text may
        // vary but the order of the credit calls may not. The occupy is 1000.0 on limit CL-01, and
        // 9202 returns 9201's credit.
        assertTrue(log.getString(1).startsWith("credit occupy cdm_guarantee_discount#9101 limit=CL-01 amount=1000.0"));
        assertTrue(log.getString(3).startsWith("credit return cdm_guarantee_discount#9201 by=cdm_guarantee_discount#9202"));

        run("tradebill-guarantee.json", "op", "cdm_guarantee_discount", "delete", "9101");
        // Deleting 9101 leaves draft 5001's guarantinfo empty, so delete removes the row that save
        // or audit added.
        assertTrue(find("cdm_receivablebill", 5001L).getDynamicObjectCollection("guarantinfo").isEmpty());
    }

    @Test
    void aGuaranteeWhoseCreditIsRefusedIsNotAuditedAndMarksNoDraft() throws Exception {
        JSONObject data = sampleJson("tradebill-guarantee.json");
        // Setting totalamt to 500 puts the first credit limit below the 1000.0 that audit of 9101
        // occupies, so the occupation is refused.
        data.getJSONArray("cfm_creditlimit").getJSONObject(0).put("totalamt", 500.0);

        JSONObject out = runData(data.toJSONString(), "op", "cdm_guarantee_discount", "audit", "9101");

        // The refusal shows up as an exception key in the output. 9101 keeps billstatus A and
        // draft 5001 keeps flag "0", so nothing partial is kept.
        assertTrue(out.containsKey("exception"));
        assertEquals("0", find("cdm_receivablebill", 5001L).getString("guarantflag"));
        assertEquals("A", find("cdm_guarantee_discount", 9101L).getString("billstatus"));
    }

    @Test
    void aReleaseWithoutItsGuaranteeRowDoesNotBreakTheNextGuaranteeOfTheDraft() throws Exception {
        JSONObject data = sampleJson("tradebill-guarantee.json");
        JSONArray bills = data.getJSONArray("cdm_guarantee_discount");
        // 9204 releases draft 5001 against guaranteeid 9999, and 9205 guarantees the same draft
        // again. Both are saved in one call.
        bills.add(JSON.parseObject("{'id':9204,'billno':'GD-0005','billstatus':'A','biztype':'unguarantee',"
                + "'billentries':[{'draftbill':{'id':5001},'billamt':1000.0,'guaranteeid':9999,'entrycreditamount':1000.0}]}"));
        bills.add(JSON.parseObject("{'id':9205,'billno':'GD-0006','billstatus':'A','biztype':'guarantee',"
                + "'billentries':[{'draftbill':{'id':5001},'billamt':1000.0,'creditamount':1000.0}]}"));

        JSONObject saved = runData(data.toJSONString(), "op", "cdm_guarantee_discount", "save", "9204", "9205").getJSONObject("result");

        assertEquals("[9204,9205]", saved.getJSONArray("successPkIds").toJSONString());
        // Both saves succeed and draft 5001 ends with three guarantinfo rows, so the release with
        // no matching row does not stop 9205 adding its own.
        assertEquals(3, find("cdm_receivablebill", 5001L).getDynamicObjectCollection("guarantinfo").size());
    }
}
