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

class TradeBillSaveServiceTest {

    @Test
    void saveLocksTheDraftsAndRejectsMixedCompanies() throws Exception {
        String data = new String(Files.readAllBytes(Paths.get("stubs/samples/tradebill-save.json")), StandardCharsets.UTF_8);

        JSONObject out = JSON.parseObject(Runner.run(data, "op", "cdm_drafttradebill", "save", "7001", "7002"));

        JSONObject result = out.getJSONObject("result");
        assertEquals("[7001]", result.getJSONArray("successPkIds").toJSONString());
        assertEquals("所选票据的公司不一致，请重新选择。", result.getJSONArray("errors").getJSONObject(0).getString("message"));
        JSONArray entrys = out.getJSONObject("changed").getJSONArray("t_cdm_drafttradebill").getJSONObject(0).getJSONArray("entrys");
        long logId = entrys.getJSONObject(0).getLongValue("billlogid");
        assertEquals("process", MemStore.all("cdm_draftbill_log").stream()
                .filter(l -> l.getLong("id") == logId).findFirst().get().getString("bizstatus"));
        assertEquals(0, MemStore.all("cdm_receivablebill").stream()
                .filter(d -> d.getLong("id") == 5001L).findFirst().get().getBigDecimal("availableamount").signum());
        assertEquals("Steel supplier", out.getJSONObject("changed").getJSONArray("t_cdm_drafttradebill").getJSONObject(0).getString("beendorsortext"));
    }

    @Test
    void saveRefusesADealOverTheAvailableAmountAndKeepsTheStoreUnchanged() throws Exception {
        JSONObject data = JSON.parseObject(new String(Files.readAllBytes(Paths.get("stubs/samples/tradebill-save.json")), StandardCharsets.UTF_8));
        JSONObject draft = data.getJSONArray("cdm_receivablebill").getJSONObject(0);
        draft.put("availableamount", 300);
        draft.put("lockedamount", 700);

        JSONObject out = JSON.parseObject(Runner.run(data.toJSONString(), "op", "cdm_drafttradebill", "save", "7001"));

        assertEquals("kd.bos.exception.KDBizException: 票据“R-0001”转让金额必须小于等于可用金额。", out.getString("exception"));
        assertTrue(out.getJSONObject("changed").isEmpty());
    }

    @Test
    void splitSaveRequiresTheSubAmountsToAddUpToTheDraft() throws Exception {
        JSONObject data = JSON.parseObject(new String(Files.readAllBytes(Paths.get("stubs/samples/tradebill-save.json")), StandardCharsets.UTF_8));
        JSONObject bill = data.getJSONArray("cdm_drafttradebill").getJSONObject(0);
        bill.put("tradetype", "billsplit");
        bill.getJSONArray("entrys").remove(1);
        bill.put("subentrys", JSON.parseArray("[{\"e_subbillamount\": 600}, {\"e_subbillamount\": 300}]"));

        JSONObject out = JSON.parseObject(Runner.run(data.toJSONString(), "op", "cdm_drafttradebill", "save", "7001"));

        assertEquals("子票据金额合计与票据金额不相等。",
                out.getJSONObject("result").getJSONArray("errors").getJSONObject(0).getString("message"));
        DynamicObject stored = MemStore.all("cdm_receivablebill").stream().filter(d -> d.getLong("id") == 5001L).findFirst().get();
        assertEquals(0, stored.getBigDecimal("lockedamount").signum());
    }
}
