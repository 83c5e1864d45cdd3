/*
 * Runs fail-resend on allocations 8001 and 8002 with selected entry rows. One selected row is
 * refused because its draft has finished all allocation tasks. The other is redone through the
 * trade bill and pool-out steps until its allocation is finished.
 */
package kd.tmc.cdm.business.opservice.allocation;

import static kd.tmc.cdm.business.RunnerSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

class DraftAllocationFailResendServiceTest {

    @Test
    void resendsTheFailedRowAndRejectsAFinishedOne() throws Exception {
        // selectRowIds names the entry rows to resend, one from each allocation.
        JSONObject out = run("allocation-fail-resend.json",
                "op", "cdm_draftallocation", "failresend", "8001", "8002", "selectRowIds=[1700000000101,1700000000201]");

        JSONObject result = out.getJSONObject("result");
        // The error message starts with the allocation bill number and names the finished draft by
        // its number.
        assertEquals("DA-0102:操作失败, 票据[230000000000000000000000000001]已完成全部调度任务",
                result.getJSONArray("errors").getJSONObject(0).getString("message"));
        JSONObject alloc = out.getJSONObject("changed").getJSONArray("t_cdm_draftallocation").getJSONObject(0);
        assertEquals("finished", alloc.getString("transstatus"));
        // The resent row reaches poolout with success, and its inendorsebill links the newly
        // created trade bill.
        JSONObject resent = alloc.getJSONArray("entryentity").getJSONObject(0);
        assertEquals("poolout", resent.getString("e_opbilltsteps"));
        assertEquals("success", resent.getString("e_transoptionstatus"));
        JSONObject trade = out.getJSONObject("changed").getJSONArray("t_cdm_drafttradebill").getJSONObject(0);
        assertEquals(resent.getLongValue("inendorsebill"), trade.getLongValue("id"));
        // the new trade bill found next to an existing one on resend is submitted and audited, not only saved
        assertEquals("C", trade.getString("billstatus"));
        // The drawbillsave operation is logged for exactly this trade bill's id.
        assertTrue(out.getJSONArray("log").contains("operation cdm_drafttradebill drawbillsave [" + trade.getLongValue("id") + "]"));
    }
}
