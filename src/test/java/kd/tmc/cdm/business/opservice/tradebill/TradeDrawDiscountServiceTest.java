/*
 * Runs drawdiscount on three trade bills from tradebill-drawdiscount.json and checks, through the
 * log, the follow-up operations it triggers. These are a receipt push for some of the bills and a
 * discount payment push for one of them. The test also checks the cash receipt and payment rows
 * that are written.
 */
package kd.tmc.cdm.business.opservice.tradebill;

import static kd.tmc.cdm.business.RunnerSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

class TradeDrawDiscountServiceTest {

    @Test
    void discountPushesReceiptsForTheSignedBillsAndAPaymentForTheWholeDiscount() throws Exception {
        JSONObject out = run("tradebill-drawdiscount.json", "op", "cdm_drafttradebill", "drawdiscount", "7801", "7802", "7803");

        JSONArray log = out.getJSONArray("log");
        // Only 7801 and 7803 take part in pushrecbill, so 7802 is left out. The two pushes appear
        // at log positions 1 and 3.
        assertEquals("operation cdm_drafttradebill pushrecbill [7801, 7803]", log.getString(1));
        assertEquals("operation cdm_drafttradebill discountpushpaybill [7801]", log.getString(3));
        JSONObject receipt = out.getJSONObject("changed").getJSONArray("t_cas_recbill").getJSONObject(0);
        assertEquals(7801L, receipt.getLongValue("sourcebillid"));
        // The receipt carries source bill 7801 and leaves settletnumber unset.
        assertEquals(null, receipt.getString("settletnumber"));
        // Exactly one payment row is written, which matches the single bill 7801 in
        // discountpushpaybill.
        assertEquals(1, out.getJSONObject("changed").getJSONArray("t_cas_paybill").size());
    }
}
