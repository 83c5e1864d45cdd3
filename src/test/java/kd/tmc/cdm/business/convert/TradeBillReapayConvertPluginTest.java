package kd.tmc.cdm.business.convert;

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

class TradeBillReapayConvertPluginTest {

    @Test
    void repayPushesOnlyTheFailedRowIntoANewTradeBill() throws Exception {
        String data = new String(Files.readAllBytes(Paths.get("stubs/samples/tradebill-repay.json")), StandardCharsets.UTF_8);

        JSONObject out = JSON.parseObject(Runner.run(data, "op", "cdm_drafttradebill", "repay", "7601", "7602"));

        JSONObject result = out.getJSONObject("result");
        assertEquals("[7601]", result.getJSONArray("successPkIds").toJSONString());
        assertEquals("已发起过确认失败，不能进行失败重付。", result.getJSONArray("errors").getJSONObject(0).getString("message"));
        JSONObject target = out.getJSONObject("changed").getJSONArray("t_cdm_drafttradebill").getJSONObject(0);
        JSONArray entrys = target.getJSONArray("entrys");
        assertEquals(1, entrys.size());
        assertEquals(5001L, entrys.getJSONObject(0).getJSONObject("draftbill").getLongValue("id"));
        assertEquals(0, target.getBigDecimal("amount").compareTo(new java.math.BigDecimal("1000")));
        assertEquals("receivebill", target.getString("rptype"));
        DynamicObject draft = MemStore.all("cdm_receivablebill").stream().filter(d -> d.getLong("id") == 5001L).findFirst().get();
        assertEquals("0", draft.getString("isendorsepay"));
        assertEquals(0L, draft.getLong("locksourcebillid"));
    }
}
