package kd.tmc.cdm.business.opservice.tradebill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.Runner;

class TradeDrawPayoffServiceTest {

    @Test
    void payoffPushesPaymentsAndDepositPushesForTheDepositBills() throws Exception {
        String data = new String(Files.readAllBytes(Paths.get("stubs/samples/tradebill-drawpayoff.json")), StandardCharsets.UTF_8);

        JSONObject out = JSON.parseObject(Runner.run(data, "op", "cdm_drafttradebill", "drawpayoff", "7901", "7902", "7903"));

        JSONArray log = out.getJSONArray("log");
        assertEquals("operation cdm_drafttradebill pushpaybill [7901, 7902]", log.getString(1));
        assertEquals("operation cdm_drafttradebill depositpush [7902, 7903]", log.getString(3));
        assertEquals(4, out.getJSONObject("changed").getJSONArray("t_cas_paybill").size());
    }
}
