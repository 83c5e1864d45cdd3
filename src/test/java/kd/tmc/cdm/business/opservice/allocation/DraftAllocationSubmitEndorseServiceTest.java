package kd.tmc.cdm.business.opservice.allocation;

import static kd.tmc.cdm.business.RunnerSupport.byId;
import static kd.tmc.cdm.business.RunnerSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

class DraftAllocationSubmitEndorseServiceTest {

    @Test
    void endorsesEachEntryThenTakesTheDraftsOutOfThePool() throws Exception {
        JSONObject out = run("allocation-submit-endorse.json",
                "op", "cdm_draftallocation", "submitendorse", "7001", "7002");

        JSONObject result = out.getJSONObject("result");
        assertFalse(result.getBooleanValue("success"));
        assertEquals("[7001]", result.getJSONArray("successPkIds").toJSONString());
        assertEquals("只有调度状态为“空”或者“初始化”时，才能提交背书。",
                result.getJSONArray("errors").getJSONObject(0).getString("message"));

        JSONObject alloc = out.getJSONObject("changed").getJSONArray("t_cdm_draftallocation").getJSONObject(0);
        assertEquals("finished", alloc.getString("transstatus"));
        assertEquals(0, alloc.getBigDecimal("sucamount").compareTo(new java.math.BigDecimal("1500")));
        for (Object o : alloc.getJSONArray("entryentity")) {
            JSONObject entry = (JSONObject) o;
            assertEquals("poolout", entry.getString("e_opbilltsteps"));
            assertEquals("success", entry.getString("e_transoptionstatus"));
        }
        JSONArray trades = out.getJSONObject("changed").getJSONArray("t_cdm_drafttradebill");
        assertEquals(2, trades.size());
        assertEquals(300L, trades.getJSONObject(0).getJSONObject("beendorsor").getLongValue("id"));
        assertEquals("cdm-draftallocate", trades.getJSONObject(0).getString("source"));
        assertEquals(2, out.getJSONObject("changed").getJSONArray("t_cdm_billpoolbiz").size());
        String log = String.join("\n", out.getJSONArray("log").toJavaList(String.class));
        assertTrue(log.contains("operation cdm_drafttradebill drawbillsave"));
        assertTrue(log.contains("operation cdm_billpoolbiz audit"));
    }

    @Test
    void indirectAllocationEndorsesUpToThePoolCompanyThenDownToTheReceivingCompany() throws Exception {
        JSONObject out = run("allocation-indirect.json", "op", "cdm_draftallocation", "submitendorse", "7001");

        assertTrue(out.getJSONObject("result").getBooleanValue("success"));
        JSONObject entry = out.getJSONObject("changed").getJSONArray("t_cdm_draftallocation").getJSONObject(0)
                .getJSONArray("entryentity").getJSONObject(0);
        assertEquals("poolout", entry.getString("e_opbilltsteps"));
        Map<Long, JSONObject> trades = byId(out.getJSONObject("changed").getJSONArray("t_cdm_drafttradebill"));
        JSONObject up = trades.get(entry.getLong("inendorsebill"));
        JSONObject down = trades.get(entry.getLong("outendorsebill"));
        assertEquals(100L, up.getJSONObject("beendorsor").getLongValue("id"));
        assertEquals(300L, down.getJSONObject("beendorsor").getLongValue("id"));
        assertEquals("success", down.getString("draftbilltranstatus"));
    }

    @Test
    void electronicDraftIsSentToTheBankAndTheEntryWaitsForItsAnswer() throws Exception {
        JSONObject changed = run("allocation-submit-ele.json", "op", "cdm_draftallocation", "submitendorse", "7001")
                .getJSONObject("changed");
        JSONObject entry = changed.getJSONArray("t_cdm_draftallocation").getJSONObject(0)
                .getJSONArray("entryentity").getJSONObject(0);
        assertEquals("endorse_submitele", entry.getString("e_opbilltsteps"));
        assertEquals("processing", entry.getString("e_transoptionstatus"));
        assertEquals("handleing", changed.getJSONArray("t_cdm_drafttradebill").getJSONObject(0).getString("draftbilltranstatus"));
        assertEquals("BANK_PROCESSING", changed.getJSONArray("t_cdm_electronicbill").getJSONObject(0).getString("ebstatus"));
        assertEquals("note_endorse", changed.getJSONArray("t_stub_bank_deal").getJSONObject(0).getString("subbiztype"));
    }
}
