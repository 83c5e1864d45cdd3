/*
 * Checks that confirming trade bills with drawbillsave advances their t_cdm_draftallocation rows,
 * using allocation-sync-trade.json. Bills 6101 and 6102 must leave the allocation finished, with
 * each entry at poolout and marked finished, and must push draft 5002 out. Bill 6103 must make the
 * whole run throw and save nothing.
 */
package kd.tmc.cdm.business.pool.sync;

import static kd.tmc.cdm.business.RunnerSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

class TradeBillSyncTransBillServiceTest {

    @Test
    void confirmingTheTradeBillsMovesTheirAllocationRowsOnToPoolOut() throws Exception {
        JSONObject out = run("allocation-sync-trade.json", "op", "cdm_drafttradebill", "drawbillsave", "6101", "6102");

        assertTrue(out.getJSONObject("result").getBooleanValue("success"));
        JSONObject alloc = out.getJSONObject("changed").getJSONArray("t_cdm_draftallocation").getJSONObject(0);
        assertEquals("finished", alloc.getString("transstatus"));
        // Every entry row must reach poolout with e_transfinish set, not just the first row.
        for (Object o : alloc.getJSONArray("entryentity")) {
            assertEquals("poolout", ((JSONObject) o).getString("e_opbilltsteps"));
            assertTrue(((JSONObject) o).getBooleanValue("e_transfinish"));
        }
        // contains checks for the whole log line at any position in the log.
        assertTrue(out.getJSONArray("log").contains("operation cdm_receivablebill pushout [5002]"));
    }

    @Test
    void aTradeBillOfAFinishedRowFailsTheSync() throws Exception {
        JSONObject out = run("allocation-sync-trade.json", "op", "cdm_drafttradebill", "drawbillsave", "6103");

        // The exception reads "draft allocation sync failed", and the empty changed map shows that
        // nothing was kept.
        assertEquals("kd.bos.exception.KDBizException: 票据调度单同步失败", out.getString("exception"));
        assertTrue(out.getJSONObject("changed").isEmpty());
    }
}
