package kd.tmc.cdm.business.opservice.receivablebill;

import static kd.tmc.cdm.business.RunnerSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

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
    void aPaymentAlreadyPushedEndsTheWholeCall() throws Exception {
        JSONObject out = run("receivable-callpayendorse.json", "op", "cdm_receivablebill", "callpayendorse", "4802", "4801");

        assertEquals(1, out.getJSONArray("log").size());
    }
}
