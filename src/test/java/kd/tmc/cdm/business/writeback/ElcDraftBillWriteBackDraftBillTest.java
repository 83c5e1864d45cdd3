package kd.tmc.cdm.business.writeback;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.MemStore;
import kd.bos.stub.Runner;

class ElcDraftBillWriteBackDraftBillTest {

    private static DynamicObject find(String entity, long id) {
        return MemStore.all(entity).stream().filter(o -> o.getLong("id") == id).findFirst().get();
    }

    @Test
    void bankSuccessCompletesTheTradeBillAndAFinalBillIsNotTouched() throws Exception {
        String data = new String(Files.readAllBytes(Paths.get("stubs/samples/tradebill-writeback.json")), StandardCharsets.UTF_8);
        String cls = ElcDraftBillWriteBackDraftBill.class.getName();

        JSONObject out = JSON.parseObject(Runner.run(data, "call", cls, "validateAndWriteBack", "[5001]"));

        assertEquals(Boolean.TRUE, out.getJSONObject("result").getBoolean("issuccess"));
        assertEquals("operation cdm_drafttradebill drawbillsave [8301]", out.getJSONArray("log").getString(2));
        DynamicObject bill = find("cdm_drafttradebill", 8301L);
        assertEquals("success", bill.getString("draftbilltranstatus"));
        assertEquals("signed by the endorsee", bill.getDynamicObjectCollection("entrys").get(0).getString("e_bankmsg"));
        assertEquals("endorsed", find("cdm_receivablebill", 5001L).getString("draftbillstatus"));
        assertEquals("success", find("cdm_draftbill_log", 8401L).getString("bizstatus"));

        JSONObject refused = JSON.parseObject(Runner.run(data, "call", cls, "validateAndWriteBack", "[5004]"));
        assertEquals("票据管理业务处理单的票据交易状态为部分成功，不允许再次修改。", refused.getJSONObject("result").getString("message"));
    }
}
