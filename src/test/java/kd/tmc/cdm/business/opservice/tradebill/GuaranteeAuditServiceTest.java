package kd.tmc.cdm.business.opservice.tradebill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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

class GuaranteeAuditServiceTest {

    private static DynamicObject draft(long id) {
        return MemStore.all("cdm_receivablebill").stream().filter(o -> o.getLong("id") == id).findFirst().get();
    }

    @Test
    void guaranteeSaveAuditAndDeleteKeepTheDraftRowsAndTheCreditInStep() throws Exception {
        String data = new String(Files.readAllBytes(Paths.get("stubs/samples/tradebill-guarantee.json")), StandardCharsets.UTF_8);

        JSONObject saved = JSON.parseObject(Runner.run(data, "op", "cdm_guarantee_discount", "save", "9101", "9203")).getJSONObject("result");
        assertEquals("[9101]", saved.getJSONArray("successPkIds").toJSONString());
        assertEquals("票据已经存在对应保贴的解除保贴记录，请检查。", saved.getJSONArray("errors").getJSONObject(0).getString("message"));

        JSONObject audited = JSON.parseObject(Runner.run(data, "op", "cdm_guarantee_discount", "audit", "9101", "9202"));
        assertEquals("1", draft(5001L).getString("guarantflag"));
        assertTrue(draft(5001L).getDynamicObjectCollection("guarantinfo").get(0).getBoolean("g_guarantsuccess"));
        assertEquals("0", draft(5002L).getString("guarantflag"));
        assertTrue(draft(5002L).getDynamicObjectCollection("guarantinfo").get(0).getBoolean("g_isunguarantee"));
        JSONArray log = audited.getJSONArray("log");
        assertTrue(log.getString(1).startsWith("credit occupy cdm_guarantee_discount#9101 limit=CL-01 amount=1000.0"));
        assertTrue(log.getString(3).startsWith("credit return cdm_guarantee_discount#9201 by=cdm_guarantee_discount#9202"));

        Runner.run(data, "op", "cdm_guarantee_discount", "delete", "9101");
        assertTrue(draft(5001L).getDynamicObjectCollection("guarantinfo").isEmpty());
    }
}
