/*
 * Tests the callpayendorse operation on receivable drafts. Each case runs the operation on a few
 * draft ids and reads back the operation log. The log must hold the callpayendorse call first and
 * then one pushdrafttrade call on payment 9951. That shows the drafts that qualify lead to one
 * push of their payment, while the drafts that don't qualify add nothing to the log.
 */
package kd.tmc.cdm.business.opservice.receivablebill;

import static kd.tmc.cdm.business.RunnerSupport.run;
import static kd.tmc.cdm.business.RunnerSupport.runData;
import static kd.tmc.cdm.business.RunnerSupport.sampleJson;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

class RecBillCallPayEndorseServiceTest {

    @Test
    void onlyTheAllocatedDraftWhosePaymentIsCoveredPushesTheTradeBill() throws Exception {
        JSONObject out = run("receivable-callpayendorse.json", "op", "cdm_receivablebill", "callpayendorse", "4803", "4801", "4804");

        // 4803 is not from allocation; 4804's payment is not audited
        assertEquals("[\"operation cdm_receivablebill callpayendorse [4803, 4801, 4804]\",\"operation cas_paybill pushdrafttrade [9951]\"]",
                out.getJSONArray("log").toJSONString());
    }

    @Test
    void aPaymentAlreadyPushedSkipsOnlyItsOwnBill() throws Exception {
        // Even with 4802 in the batch, the push for 9951 still appears, so skipping one bill does
        // not stop the others handled in the same call.
        JSONObject out = run("receivable-callpayendorse.json", "op", "cdm_receivablebill", "callpayendorse", "4802", "4801");

        assertEquals("[\"operation cdm_receivablebill callpayendorse [4802, 4801]\",\"operation cas_paybill pushdrafttrade [9951]\"]",
                out.getJSONArray("log").toJSONString());
    }

    @Test
    void aPaymentListingItsDraftsAsBaseDataPushesTheTradeBill() throws Exception {
        JSONObject data = sampleJson("receivable-callpayendorse.json");
        JSONObject pay = data.getJSONArray("cas_paybill").getJSONObject(0);
        // Removing cas_draftinfo and adding a draftbill base-data row for draft 4890 leaves the
        // payment linked to its drafts only through that multi-select list. The expected push
        // shows this form alone is enough.
        pay.remove("cas_draftinfo");
        pay.put("draftbill", JSON.parseArray("[{\"fbasedataid\": {\"id\": 4890}}]"));

        JSONObject out = runData(data.toJSONString(), "op", "cdm_receivablebill", "callpayendorse", "4801");

        assertEquals("[\"operation cdm_receivablebill callpayendorse [4801]\",\"operation cas_paybill pushdrafttrade [9951]\"]",
                out.getJSONArray("log").toJSONString());
    }
}
