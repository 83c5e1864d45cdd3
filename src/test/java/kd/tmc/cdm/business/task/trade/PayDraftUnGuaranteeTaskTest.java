/*
 * Runs the payable-draft guarantee release task and checks two things: the release bill it
 * produces and the draft guarantee row it updates. assertReleased is shared with the
 * receivable-side test in this package, so changing its expectations changes both tests.
 */
package kd.tmc.cdm.business.task.trade;

import static kd.tmc.cdm.business.RunnerSupport.task;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

class PayDraftUnGuaranteeTaskTest {

    /** The release bill pushed for the due draft is submitted and audited, the draft's row released by it, the credit returned once. */
    static void assertReleased(JSONObject out, String drafts, long draftId) {
        JSONArray log = out.getJSONArray("log");
        assertEquals(drafts, log.getString(0));
        // Only the text before " by=" is compared, so whatever follows in the last log line is
        // ignored.
        assertEquals("credit return cdm_guarantee_discount#401", log.getString(log.size() - 1).split(" by=")[0]);
        // Counts every credit-return line, so a second return anywhere in the log fails the test
        // even if the last line matches.
        assertEquals(1, log.stream().filter(line -> line.toString().startsWith("credit return")).count());
        JSONObject release = out.getJSONObject("changed").getJSONArray("t_cdm_guarantee_discount").getJSONObject(0);
        assertEquals("unguarantee", release.getString("biztype"));
        assertEquals("C", release.getString("billstatus"));
        assertEquals(1000, release.getJSONArray("billentries").getJSONObject(0).getIntValue("entrycreditamount"));
        JSONObject draft = out.getJSONObject("changed").getJSONArray("t_cdm_draftbill").getJSONObject(0);
        assertEquals(draftId, draft.getLongValue("id"));
        JSONObject row = draft.getJSONArray("guarantinfo").getJSONObject(0);
        assertEquals("1", row.getString("g_isunguarantee"));
        // Ties the draft row to the release bill by id. This means row 0 of
        // t_cdm_guarantee_discount must be the same bill that released the draft.
        assertEquals(release.getLongValue("id"), row.getJSONObject("g_unguaranteeid").getLongValue("id"));
    }

    @Test
    void releasesTheGuaranteeOfThePayableDraftDueToday() throws Exception {
        // 711's second row and 712 are already released, 713 is due tomorrow
        assertReleased(task("task-payunguarantee.json", PayDraftUnGuaranteeTask.class),
                "operation cdm_payablebill autoguarantee [711]", 711L);
    }
}
