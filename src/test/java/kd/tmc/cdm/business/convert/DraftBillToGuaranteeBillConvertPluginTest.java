/*
 * Pushes two receivable drafts into one guarantee discount bill and checks the header count and
 * amount and the guarantor text written on each row.
 */
package kd.tmc.cdm.business.convert;

import static kd.tmc.cdm.business.RunnerSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

class DraftBillToGuaranteeBillConvertPluginTest {

    @Test
    void fillsTheGuarantorTextAndSumsPerRowButCountsEachDraftOnce() throws Exception {
        JSONObject out = run("drafts-to-guarantee.json", "push", "cdm_receivablebill", "cdm_guarantee_discount", "5001", "5002");

        JSONObject bill = out.getJSONObject("changed").getJSONArray("t_cdm_guarantee_discount").getJSONObject(0);
        // Count 2 matches the two pushed drafts, 5001 and 5002. The amount goes through compareTo,
        // so 2000 written with a different scale still passes.
        assertEquals(2, bill.getIntValue("count"));
        assertEquals(0, bill.getBigDecimal("amount").compareTo(new java.math.BigDecimal("2000")));
        JSONArray rows = bill.getJSONArray("billentries");
        // Each row carries its own guarantor text, so the two rows show two different guarantors.
        assertEquals("Guarantor company", rows.getJSONObject(0).getString("entryguarantortext"));
        assertEquals("Outside guarantor Ltd", rows.getJSONObject(1).getString("entryguarantortext"));
    }
}
