/*
 * Calls PayEleBillStorageService.storage on ids 5051 to 5053 with false as the second argument,
 * using elc-pay-storage.json. It checks the results for each bill, the state and quantity written
 * to the payable drafts, and which draft runs drawbillsave.
 */
package kd.tmc.cdm.business.service.billstorage;

import static kd.tmc.cdm.business.RunnerSupport.byId;
import static kd.tmc.cdm.business.RunnerSupport.call;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

class PayEleBillStorageServiceTest {

    @Test
    void bankStateGoesToThePayableBillAndAFinishedDraftIsDrawn() throws Exception {
        JSONObject out = call("elc-pay-storage.json", PayEleBillStorageService.class,
                "storage", "[[5051,5052,5053],false]");
        // 5053 names no payable bill and gets no result
        assertEquals(2, out.getJSONArray("result").size());
        assertEquals("PB-5062", out.getJSONArray("result").getJSONObject(1).getString("billNo"));
        // The second result is PB-5062, reported as successful.
        assertEquals(true, out.getJSONArray("result").getJSONObject(1).getBoolean("success"));
        Map<Long, JSONObject> bills = byId(out.getJSONObject("changed").getJSONArray("t_cdm_draftbill"));
        // Draft 5061 ends at success and 5062 at handleing, and 5062's subbillquantity is 300000.
        assertEquals("success", bills.get(5061L).getString("draftbilltranstatus"));
        assertEquals("handleing", bills.get(5062L).getString("draftbilltranstatus"));
        assertEquals(300000, bills.get(5062L).getIntValue("subbillquantity"));
        // only the signed (finished) draft runs the draw operation
        assertEquals("[\"operation cdm_payablebill drawbillsave [5061]\"]", out.getJSONArray("log").toJSONString());
    }
}
