package kd.tmc.cdm.business.validate.tradebill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.Runner;

class TradePreWriteOffValidatorTest {

    @Test
    void preWriteOffAndCancelAcceptOnlyBillsInTheRightState() throws Exception {
        String data = new String(Files.readAllBytes(Paths.get("stubs/samples/tradebill-prewriteoff.json")), StandardCharsets.UTF_8);

        JSONObject pre = JSON.parseObject(Runner.run(data, "op", "cdm_drafttradebill", "beforewriteoff", "8101", "8103")).getJSONObject("result");
        assertEquals("[8101]", pre.getJSONArray("successPkIds").toJSONString());
        assertEquals("业务处理单TB-1103须为已审核且交易成功或部分成功。", pre.getJSONArray("errors").getJSONObject(0).getString("message"));

        JSONObject cancel = JSON.parseObject(Runner.run(data, "op", "cdm_drafttradebill", "cancelprewriteoff", "8104", "8101")).getJSONObject("result");
        assertEquals("[8104]", cancel.getJSONArray("successPkIds").toJSONString());
        assertEquals(8101L, cancel.getJSONArray("errors").getJSONObject(0).getLongValue("pkValue"));
    }
}
