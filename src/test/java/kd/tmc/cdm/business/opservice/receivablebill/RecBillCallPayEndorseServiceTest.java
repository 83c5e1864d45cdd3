package kd.tmc.cdm.business.opservice.receivablebill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.Runner;

class RecBillCallPayEndorseServiceTest {

    private static String sample() throws Exception {
        return new String(Files.readAllBytes(Paths.get("stubs/samples/receivable-callpayendorse.json")), StandardCharsets.UTF_8);
    }

    @Test
    void onlyTheAllocatedDraftWhosePaymentIsCoveredPushesTheTradeBill() throws Exception {
        JSONObject out = JSON.parseObject(Runner.run(sample(), "op", "cdm_receivablebill", "callpayendorse", "4803", "4801", "4804"));

        // 4803 is not from allocation; 4804's payment is not audited
        assertEquals("[\"operation cdm_receivablebill callpayendorse [4803, 4801, 4804]\",\"operation cas_paybill pushdrafttrade [9951]\"]",
                out.getJSONArray("log").toJSONString());
    }

    @Test
    void aPaymentAlreadyPushedEndsTheWholeCall() throws Exception {
        JSONObject out = JSON.parseObject(Runner.run(sample(), "op", "cdm_receivablebill", "callpayendorse", "4802", "4801"));

        assertEquals(1, out.getJSONArray("log").size());
    }
}
