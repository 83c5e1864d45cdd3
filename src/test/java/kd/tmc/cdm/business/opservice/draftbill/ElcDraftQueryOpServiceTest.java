/*
 * Runs the query operation on three electronic bills and checks that it reports successes without
 * writing any table.
 */
package kd.tmc.cdm.business.opservice.draftbill;

import static kd.tmc.cdm.business.RunnerSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

class ElcDraftQueryOpServiceTest {

    @Test
    void queryOperationPassesTheBillsUnchanged() throws Exception {
        JSONObject out = run("elc-query-op.json", "op", "cdm_electronicbill", "query", "4601", "4602", "4699");
        // Only 4601 and 4602 are reported as successes; 4699 is not among them.
        assertEquals("[4601,4602]", out.getJSONObject("result").getJSONArray("successPkIds").toJSONString());
        assertEquals("{}", out.getJSONObject("changed").toJSONString());
    }
}
