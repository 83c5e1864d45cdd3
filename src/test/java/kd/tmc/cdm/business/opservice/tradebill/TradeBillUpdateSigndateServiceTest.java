package kd.tmc.cdm.business.opservice.tradebill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.Runner;

class TradeBillUpdateSigndateServiceTest {

    @Test
    void updateSigndateRunsAndLeavesTheBillsAsStored() throws Exception {
        String data = new String(Files.readAllBytes(Paths.get("stubs/samples/tradebill-updatesigndate.json")), StandardCharsets.UTF_8);

        JSONObject out = JSON.parseObject(Runner.run(data, "op", "cdm_drafttradebill", "updatesigndate", "8101", "8103"));

        assertEquals("[8101,8103]", out.getJSONObject("result").getJSONArray("successPkIds").toJSONString());
        assertTrue(out.getJSONObject("changed").isEmpty());
        assertEquals("operation cdm_drafttradebill updatesigndate [8101, 8103]", out.getJSONArray("log").getString(0));
    }
}
