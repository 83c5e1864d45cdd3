/*
 * Runs drawpayoff on three trade bills from tradebill-drawpayoff.json. The log must show
 * pushpaybill for 7901 and 7902 and depositpush for 7902 and 7903, so 7902 takes part in both.
 */
package kd.tmc.cdm.business.opservice.tradebill;

import static kd.tmc.cdm.business.RunnerSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

class TradeDrawPayoffServiceTest {

    @Test
    void payoffPushesPaymentsAndDepositPushesForTheDepositBills() throws Exception {
        JSONObject out = run("tradebill-drawpayoff.json", "op", "cdm_drafttradebill", "drawpayoff", "7901", "7902", "7903");

        JSONArray log = out.getJSONArray("log");
        assertEquals("operation cdm_drafttradebill pushpaybill [7901, 7902]", log.getString(1));
        assertEquals("operation cdm_drafttradebill depositpush [7902, 7903]", log.getString(3));
        // Four payment rows are written across the two steps together.
        assertEquals(4, out.getJSONObject("changed").getJSONArray("t_cas_paybill").size());
    }
}
