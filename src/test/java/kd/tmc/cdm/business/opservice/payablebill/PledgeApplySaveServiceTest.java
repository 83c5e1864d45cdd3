/*
 * Saves pledge applications and checks the draft locks: each valid entry row locks its draft, a
 * pledge log is written, and the log id is kept on the row. Removing a row on re-save releases its
 * draft and flags its log deleted. Re-saving with the same amount writes nothing.
 */
package kd.tmc.cdm.business.opservice.payablebill;

import static kd.tmc.cdm.business.RunnerSupport.run;
import static kd.tmc.cdm.business.RunnerSupport.runData;
import static kd.tmc.cdm.business.RunnerSupport.sampleJson;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

class PledgeApplySaveServiceTest {

    @Test
    void saveLocksTheValidDraftsAndKeepsTheLogIdOnTheEntry() throws Exception {
        // Applications 7001 and 7002 are saved together; one pledge log is written per valid row,
        // two in all.
        JSONObject out = run("pledge-apply.json", "op", "cdm_pledge_apply", "save", "7001", "7002");

        assertTrue(out.getJSONObject("result").getBooleanValue("success"));
        JSONObject changed = out.getJSONObject("changed");
        JSONArray logs = changed.getJSONArray("t_cdm_draftbill_log");
        assertEquals(2, logs.size());
        assertEquals("pledge", logs.getJSONObject(0).getString("biztype"));
        JSONArray entrys = changed.getJSONArray("t_cdm_pledge_apply").getJSONObject(0).getJSONArray("entrys");
        // Entry row 0 keeps the id of log 0 in billlogid, which links the row to its lock.
        assertEquals(logs.getJSONObject(0).getLongValue("id"), entrys.getJSONObject(0).getLongValue("billlogid"));
        // the invalid row of 7001 locks nothing
        assertFalse(entrys.getJSONObject(1).containsKey("billlogid"));
        // Log 1 locks draft 3602 for application 7002.
        assertEquals(3602L, logs.getJSONObject(1).getLongValue("draftid"));
        assertEquals(7002L, logs.getJSONObject(1).getLongValue("sourcebillid"));
        // The first locked draft has no available amount left.
        assertEquals(0, changed.getJSONArray("t_cdm_draftbill").getJSONObject(0).getBigDecimal("availableamount").signum());
    }

    @Test
    void savingWithARowRemovedReleasesItsDraftAndDeletesItsLog() throws Exception {
        // The stored application 7004 has a row removed; saving unlocks draft 3604, back to 2000
        // available, and flags log 5201 deleted.
        JSONObject out = run("pledge-apply.json", "op", "cdm_pledge_apply", "save", "7004");

        JSONObject changed = out.getJSONObject("changed");
        JSONObject draft = changed.getJSONArray("t_cdm_draftbill").getJSONObject(0);
        assertEquals(3604L, draft.getLongValue("id"));
        assertEquals(0, draft.getBigDecimal("lockedamount").signum());
        assertEquals(2000, draft.getBigDecimal("availableamount").intValue());
        JSONObject log = changed.getJSONArray("t_cdm_draftbill_log").getJSONObject(0);
        assertEquals(5201L, log.getLongValue("id"));
        assertTrue(log.getBooleanValue("deleteflag"));
        // One entry row remains on the saved application.
        assertEquals(1, changed.getJSONArray("t_cdm_pledge_apply").getJSONObject(0).getJSONArray("entrys").size());
    }

    @Test
    void savingAgainWithTheSameAmountLocksNothingMore() throws Exception {
        JSONObject data = sampleJson("pledge-apply.json");
        // The sample is changed into an already-saved state: draft 3601 has 5000 locked and 0
        // available, and log 5101 holds the same 5000 and is linked from entry row 0.
        JSONObject draft = data.getJSONArray("cdm_receivablebill").getJSONObject(0);
        draft.put("availableamount", 0);
        draft.put("lockedamount", 5000);
        data.put("cdm_draftbill_log", JSON.parseArray("[{\"id\":5101,\"sourcebillid\":7001,\"sourcebilltype\":\"cdm_pledge_apply\","
                + "\"draftid\":3601,\"biztype\":\"pledge\",\"deleteflag\":false,\"dealamount\":5000,\"availableamount\":0}]"));
        data.getJSONArray("cdm_pledge_apply").getJSONObject(0).getJSONArray("entrys").getJSONObject(0).put("billlogid", 5101);

        JSONObject out = runData(data.toJSONString(), "op", "cdm_pledge_apply", "save", "7001");

        assertTrue(out.getJSONObject("result").getBooleanValue("success"));
        // Since the locked amount already matches, the save succeeds without writing any table.
        assertTrue(out.getJSONObject("changed").isEmpty());
    }
}
