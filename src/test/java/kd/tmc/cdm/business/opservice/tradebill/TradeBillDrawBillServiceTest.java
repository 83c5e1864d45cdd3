package kd.tmc.cdm.business.opservice.tradebill;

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

class TradeBillDrawBillServiceTest {

    @Test
    void drawCompletesTheEndorsementAndReleasesTheWholeDraftLocks() throws Exception {
        String data = new String(Files.readAllBytes(Paths.get("stubs/samples/tradebill-draw.json")), StandardCharsets.UTF_8);

        JSONObject out = JSON.parseObject(Runner.run(data, "op", "cdm_drafttradebill", "drawbillsave", "7301", "7302"));

        JSONObject result = out.getJSONObject("result");
        assertEquals("[7301]", result.getJSONArray("successPkIds").toJSONString());
        assertEquals("单据状态为已审核才可确认完成。", result.getJSONArray("errors").getJSONObject(0).getString("message"));
        DynamicObject draft = MemStore.all("cdm_receivablebill").stream().filter(d -> d.getLong("id") == 5001L).findFirst().get();
        assertEquals("endorsed", draft.getString("draftbillstatus"));
        assertEquals(0, draft.getBigDecimal("lockedamount").signum());
        assertEquals(0, draft.getBigDecimal("availableamount").compareTo(new java.math.BigDecimal("1000")));
        assertEquals("Steel supplier", draft.getString("beendorsor"));
        DynamicObject log = MemStore.all("cdm_draftbill_log").stream().filter(l -> l.getLong("id") == 8001L).findFirst().get();
        assertEquals("success", log.getString("bizstatus"));
        DynamicObject bill = MemStore.all("cdm_drafttradebill").stream().filter(b -> b.getLong("id") == 7301L).findFirst().get();
        assertEquals("success", bill.getString("draftbilltranstatus"));
        DynamicObject untouched = MemStore.all("cdm_receivablebill").stream().filter(d -> d.getLong("id") == 5004L).findFirst().get();
        assertEquals("registered", untouched.getString("draftbillstatus"));
    }

    @Test
    void drawOfPartOfADraftUsesThatPartUp() throws Exception {
        JSONObject data = JSON.parseObject(new String(Files.readAllBytes(Paths.get("stubs/samples/tradebill-draw.json")), StandardCharsets.UTF_8));
        data.getJSONArray("cdm_drafttradebill").getJSONObject(0).getJSONArray("entrys").getJSONObject(0).put("billamt", 400);
        data.getJSONArray("cdm_draftbill_log").getJSONObject(0).put("dealamount", 400);
        JSONObject draftJson = data.getJSONArray("cdm_receivablebill").getJSONObject(0);
        draftJson.put("lockedamount", 400);
        draftJson.put("availableamount", 600);

        Runner.run(data.toJSONString(), "op", "cdm_drafttradebill", "drawbillsave", "7301");

        DynamicObject draft = MemStore.all("cdm_receivablebill").stream().filter(d -> d.getLong("id") == 5001L).findFirst().get();
        assertEquals(0, draft.getBigDecimal("amount").compareTo(new java.math.BigDecimal("600")));
        assertEquals(0, draft.getBigDecimal("usedamount").compareTo(new java.math.BigDecimal("400")));
        assertEquals(0, draft.getBigDecimal("availableamount").compareTo(new java.math.BigDecimal("600")));
    }
}
