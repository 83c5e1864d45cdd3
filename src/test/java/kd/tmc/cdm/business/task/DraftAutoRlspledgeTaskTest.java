/*
 * Runs the automatic pledge-release task with day=3 and checks the log order. Pool bill 802 is
 * pushed out before the release operation covers 801 and 802. Only the first and last log lines
 * are compared.
 */
package kd.tmc.cdm.business.task;

import static kd.tmc.cdm.business.RunnerSupport.task;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

class DraftAutoRlspledgeTaskTest {

    @Test
    void releasesPledgesEndingOnTheTargetDayAfterPushingPoolBillsOut() throws Exception {
        JSONObject out = task("task-autorlspledge.json", DraftAutoRlspledgeTask.class, "day=3");

        // 803 is locked by another org, 804 ends a day later
        JSONArray log = out.getJSONArray("log");
        assertEquals("operation cdm_receivablebill pushout [802]", log.getString(0));
        assertEquals("operation cdm_receivablebill autorlspledge [801, 802]", log.getString(log.size() - 1));
    }
}
