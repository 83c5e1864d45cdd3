/*
 * Runs the automatic collection task once on its sample data and checks its operation log and pool
 * business rows. Pool bill 502 is pushed out of its pool first, and this is logged before the
 * collect operation. The out-pool record that results is audited (billstatus C) and has 502 as its
 * source bill.
 */
package kd.tmc.cdm.business.task;

import static kd.tmc.cdm.business.RunnerSupport.task;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

class DraftAutoCollectTaskTest {

    @Test
    void collectsTheFreeBillAndThePoolBillAfterItsOutPoolIsAudited() throws Exception {
        JSONObject out = task("task-autocollect.json", DraftAutoCollectTask.class);

        // 503 is locked by another org and 504 expired before the lower bound: neither is collected
        JSONArray log = out.getJSONArray("log");
        assertEquals("operation cdm_receivablebill pushout [502]", log.getString(0));
        assertEquals("operation cdm_receivablebill autocollect [501, 502]", log.getString(log.size() - 1));
        JSONObject outBill = out.getJSONObject("changed").getJSONArray("t_cdm_billpoolbiz").getJSONObject(0);
        assertEquals("C", outBill.getString("billstatus"));
        assertEquals(502L, outBill.getLongValue("sourcebillid"));
    }
}
