/*
 * Checks two steps of the service that links payments to draft bills, both run against one sample
 * data file. The first step looks up successful trade bills for a list of payment ids. The second
 * step writes payment link rows onto drafts. It takes a trade-bill-to-payment map built from ids
 * the first call returned (7501 to 8801), so the two calls depend on the same data and on that
 * pairing.
 */
package kd.tmc.cdm.business.service.casbill;

import static kd.tmc.cdm.business.RunnerSupport.call;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

class PaymentSyncDraftBillStatusServiceTest {

    @Test
    void findsPayableDraftsFirstThenTradeBillsAndLinksThePaymentToTheirDrafts() throws Exception {
        // The outer JSON array holds the method's arguments; here there is a single argument, a
        // list of three payment ids.
        JSONObject found = call("svc-payment-sync.json", PaymentSyncDraftBillStatusService.class, "getTradeSuccessBillIds",
                "[[8801,8802,8803]]").getJSONObject("result");
        assertEquals(754L, found.getJSONArray("cdm_payablebill").getJSONObject(0).getLongValue("id"));
        assertEquals(7501L, found.getJSONArray("cdm_drafttradebill").getJSONObject(0).getLongValue("id"));

        JSONArray drafts = call("svc-payment-sync.json", PaymentSyncDraftBillStatusService.class, "updateDraftBillCASEntry",
                "[{\"7501\":8801}]").getJSONObject("changed").getJSONArray("t_cdm_draftbill");
        // 755 is linked to the payment already; 752 (on the trade bill) and 753 (paid by it) get a row
        assertEquals(2, drafts.size());
        assertEquals(752L, drafts.getJSONObject(0).getLongValue("id"));
        assertEquals(753L, drafts.getJSONObject(1).getLongValue("id"));
        // Index 1 is draft 753, the one paid by 8801. Its link row carries the payment's bill
        // number and its amount.
        JSONObject row = drafts.getJSONObject(1).getJSONArray("releatedcasbillentrys").getJSONObject(0);
        assertEquals("CP-8801", row.getString("rel_billno"));
        assertEquals(1500, row.getIntValue("rel_billamount"));
    }
}
