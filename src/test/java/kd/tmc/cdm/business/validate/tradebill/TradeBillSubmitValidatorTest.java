package kd.tmc.cdm.business.validate.tradebill;

import static kd.tmc.cdm.business.RunnerSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

class TradeBillSubmitValidatorTest {

    @Test
    void submitPassesOnlyTheCompleteEndorsement() throws Exception {
        JSONObject out = run("tradebill-submit.json", "op", "cdm_drafttradebill", "submit", "7101", "7102", "7103", "7104");

        JSONObject result = out.getJSONObject("result");
        assertEquals("[7101]", result.getJSONArray("successPkIds").toJSONString());
        Map<Long, String> messages = new TreeMap<>();
        JSONArray errors = result.getJSONArray("errors");
        for (int i = 0; i < errors.size(); i++) {
            messages.put(errors.getJSONObject(i).getLong("pkValue"), errors.getJSONObject(i).getString("message"));
        }
        assertEquals("请填写被背书人。", messages.get(7102L));
        assertEquals("请先完成处理中的换票业务，再操作。", messages.get(7103L));
        assertEquals("出票保证金金额不能超过合计金额。", messages.get(7104L));
        assertEquals("B", out.getJSONObject("changed").getJSONArray("t_cdm_drafttradebill").getJSONObject(0).getString("billstatus"));
    }
}
