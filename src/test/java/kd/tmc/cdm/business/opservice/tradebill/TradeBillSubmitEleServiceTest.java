package kd.tmc.cdm.business.opservice.tradebill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.MemStore;
import kd.bos.stub.Runner;

class TradeBillSubmitEleServiceTest {

    @Test
    void submitEleSendsTheAuditedBillToTheBankAndRejectsTheUnaudited() throws Exception {
        String data = new String(Files.readAllBytes(Paths.get("stubs/samples/tradebill-submitele.json")), StandardCharsets.UTF_8);

        JSONObject out = JSON.parseObject(Runner.run(data, "op", "cdm_drafttradebill", "submitele", "7201", "7202"));

        JSONObject result = out.getJSONObject("result");
        assertEquals("[7201]", result.getJSONArray("successPkIds").toJSONString());
        assertEquals("单据状态为已审核才允许提交电票。", result.getJSONArray("errors").getJSONObject(0).getString("message"));
        DynamicObject bill = MemStore.all("cdm_drafttradebill").stream().filter(b -> b.getLong("id") == 7201L).findFirst().get();
        assertEquals("handleing", bill.getString("draftbilltranstatus"));
        for (DynamicObject ele : MemStore.all("cdm_electronicbill")) {
            if (ele.getLong("sourceid") == 5003L) {
                continue;
            }
            assertEquals("BANK_PROCESSING", ele.getString("ebstatus"));
            assertEquals("noteendorse", ele.getString("tradetype"));
        }
        assertTrue(out.getJSONArray("log").getString(1).contains("note_endorse"));
    }
}
