/*
 * Runs updatesigndate on trade bills 8101 and 8103 of the tradebill-updatesigndate.json sample.
 * Both must succeed, nothing may be written, and the operation with its ids must be the first log
 * entry.
 */
package kd.tmc.cdm.business.opservice.tradebill;

import static kd.tmc.cdm.business.RunnerSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

class TradeBillUpdateSigndateServiceTest {

    @Test
    void updateSigndateRunsAndLeavesTheBillsAsStored() throws Exception {
        JSONObject out = run("tradebill-updatesigndate.json", "op", "cdm_drafttradebill", "updatesigndate", "8101", "8103");

        assertEquals("[8101,8103]", out.getJSONObject("result").getJSONArray("successPkIds").toJSONString());
        // An empty changed map means the run wrote no rows for either bill.
        assertTrue(out.getJSONObject("changed").isEmpty());
        assertEquals("operation cdm_drafttradebill updatesigndate [8101, 8103]", out.getJSONArray("log").getString(0));
    }
}
