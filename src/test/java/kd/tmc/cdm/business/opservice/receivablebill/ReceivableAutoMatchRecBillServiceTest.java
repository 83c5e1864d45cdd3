package kd.tmc.cdm.business.opservice.receivablebill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.Runner;

class ReceivableAutoMatchRecBillServiceTest {

    @Test
    void autoMatchLinksTheReceiptWithSameNumberOrgAndAmount() throws Exception {
        String data = new String(Files.readAllBytes(Paths.get("stubs/samples/receivable-automatch.json")), StandardCharsets.UTF_8);

        JSONObject out = JSON.parseObject(Runner.run(data, "op", "cdm_receivablebill", "automatchrecbill", "4601", "4602", "4603", "4604"));

        JSONObject result = out.getJSONObject("result");
        assertEquals("[4601,4604]", result.getJSONArray("successPkIds").toJSONString());
        JSONArray errors = result.getJSONArray("errors");
        assertEquals("票据190000000000000000000000000002已发起“认领通知”，不能操作“按规则自动匹配”。", errors.getJSONObject(0).getString("message"));
        assertEquals("票据状态为“已兑付”的票据不支持“按规则自动匹配”。", errors.getJSONObject(2).getString("message"));
        // 4601 matches receipt 9801; 4604's receipt differs in amount and stays unmatched
        JSONArray receipts = out.getJSONObject("changed").getJSONArray("t_cas_recbill");
        assertEquals(1, receipts.size());
        assertEquals(4601L, receipts.getJSONObject(0).getJSONArray("draftbill").getJSONObject(0).getJSONObject("fbasedataid").getLongValue("id"));
        JSONObject draft = out.getJSONObject("changed").getJSONArray("t_cdm_draftbill").getJSONObject(0);
        assertEquals(9801L, draft.getJSONArray("releatedcasbillentrys").getJSONObject(0).getLongValue("rel_billid"));
    }
}
