package kd.tmc.cdm.business.service.billstorage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.Runner;
import kd.tmc.cdm.business.ebservice.api.EBServiceFacadeImplTest;

class RecEleBillStorageServiceTest {

    private static final String ARGS = "[[5101,5102,5103],{\"entity\":\"bos_org\",\"id\":100}]";

    @Test
    void signedDraftsBecomeNewOrUpdatedReceivables() throws Exception {
        JSONObject out = EBServiceFacadeImplTest.run("elc-rec-storage.json", "call", RecEleBillStorageService.class.getName(), "storage", ARGS);
        Map<Long, JSONObject> ele = EBServiceFacadeImplTest.byId(out.getJSONObject("changed").getJSONArray("t_cdm_electronicbill"));
        Map<Long, JSONObject> rec = EBServiceFacadeImplTest.byId(out.getJSONObject("changed").getJSONArray("t_cdm_draftbill"));
        JSONObject created = rec.get(ele.get(5101L).getLong("sourceid"));
        assertEquals("bd_customer", created.getString("payeetype"));
        assertEquals("1", created.getString("isautocommit"));
        // the registered bill of the same draft number and sub-range is updated, not duplicated
        assertEquals(5190L, ele.get(5103L).getLongValue("sourceid"));
        assertEquals("endorsed back", rec.get(5190L).getString("description"));
        assertEquals(null, ele.get(5102L));
    }

    @Test
    void withoutAnEnabledRuleNothingIsStored() throws Exception {
        String data = new String(Files.readAllBytes(Paths.get("stubs/samples/elc-rec-storage.json")), StandardCharsets.UTF_8)
                .replace("\"enable\": \"1\", \"storageac\"", "\"enable\": \"0\", \"storageac\"");
        JSONObject out = JSON.parseObject(Runner.run(data, "call", RecEleBillStorageService.class.getName(), "storage", ARGS));
        assertEquals("GET_RULE_FAILED", out.getJSONArray("result").getJSONObject(0).getString("errCode"));
        assertEquals("{}", out.getJSONObject("changed").toJSONString());
    }
}
