package kd.tmc.cdm.business.opservice.tradebill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.MemStore;
import kd.bos.stub.Runner;

class TradeSuppleCasBillServiceTest {

    @Test
    void suppleCasBillPushesByWriteOffDirectionAndLinksTheDrafts() throws Exception {
        String data = new String(Files.readAllBytes(Paths.get("stubs/samples/tradebill-supplecasbill.json")), StandardCharsets.UTF_8);

        JSONObject out = JSON.parseObject(Runner.run(data, "op", "cdm_drafttradebill", "supplecasbill", "8001", "8002", "8003", "8004"));

        JSONObject result = out.getJSONObject("result");
        assertEquals("[8001,8002]", result.getJSONArray("successPkIds").toJSONString());
        JSONArray errors = result.getJSONArray("errors");
        assertEquals("只有已核销的单据才能生成收付款单。", errors.getJSONObject(0).getString("message"));
        assertEquals("已生成收付款单，不能重复生成。", errors.getJSONObject(1).getString("message"));
        JSONArray log = out.getJSONArray("log");
        assertEquals("operation cdm_drafttradebill pushrecbill [8001]", log.getString(1));
        assertEquals("operation cdm_drafttradebill pushpaybill [8002]", log.getString(3));
        DynamicObject draft = MemStore.all("cdm_receivablebill").stream().filter(d -> d.getLong("id") == 5001L).findFirst().get();
        assertEquals(1, draft.getDynamicObjectCollection("releatedcasbillentrys").size());
    }
}
