/*
 * Checks drawbillsave validation of payable bills. A missing bill number is rejected with or
 * without the repeat option. With ischekrepeat=true, a repeated number is also rejected, either by
 * an exact match or by a split-bill sub-range that overlaps a registered range. The third test
 * edits one bill in the loaded JSON and writes nulls out explicitly.
 */
package kd.tmc.cdm.business.validate.payablebill;

import static kd.tmc.cdm.business.RunnerSupport.run;
import static kd.tmc.cdm.business.RunnerSupport.runData;
import static kd.tmc.cdm.business.RunnerSupport.sampleJson;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

class PayableBillDrawValidatorTest {

    @Test
    void drawRejectsRepeatedNumbersByBankCategoryAndBySubRange() throws Exception {
        // ischekrepeat=true follows the ids as an operation option. The second test omits it, and
        // 3201 then passes.
        JSONObject out = run("payable-draw.json", "op", "cdm_payablebill", "drawbillsave",
                "3201", "3202", "3203", "3204", "3205", "ischekrepeat=true");

        JSONObject result = out.getJSONObject("result");
        // 3205 repeats 3201's number, but its company's ignorejudgere parameter contains "pay"
        assertEquals("[3202,3205]", result.getJSONArray("successPkIds").toJSONString());
        JSONArray errors = result.getJSONArray("errors");
        assertEquals(3201L, errors.getJSONObject(0).getLongValue("pkValue"));
        assertEquals("已存在相同票据号码的票据。", errors.getJSONObject(0).getString("message"));
        assertEquals("请填写票据号码!", errors.getJSONObject(1).getString("message"));
        // split bill 40001-60000 overlaps the registered 1-50000 of the same joint bank prefix
        assertEquals(3204L, errors.getJSONObject(2).getLongValue("pkValue"));
    }

    @Test
    void withoutTheRepeatOptionOnlyTheMissingNumberIsRejected() throws Exception {
        JSONObject out = run("payable-draw.json", "op", "cdm_payablebill", "drawbillsave",
                "3201", "3203", "3204");

        JSONObject result = out.getJSONObject("result");
        assertEquals("[3201,3204]", result.getJSONArray("successPkIds").toJSONString());
        assertEquals(3203L, result.getJSONArray("errors").getJSONObject(0).getLongValue("pkValue"));
    }

    @Test
    void aDraftWithoutDrawerAccountOrBankNumberIsRegistered() throws Exception {
        JSONObject data = sampleJson("payable-draw.json");
        JSONObject bill = data.getJSONArray("cdm_payablebill").getJSONObject(3);
        bill.remove("draweraccount");
        // drawerbankno is kept as a key holding null, not removed like draweraccount.
        // WriteMapNullValue below keeps that null in the text, since fastjson leaves out null
        // values by default.
        bill.put("drawerbankno", null);
        // a null number, as a stored NULL gives (the stand-in reads an absent text as "")
        JSONObject result = runData(JSON.toJSONString(data, SerializerFeature.WriteMapNullValue), "op", "cdm_payablebill",
                "drawbillsave", "3202", "ischekrepeat=true").getJSONObject("result");
        // With both drawer fields gone, the repeat check still lets 3202 pass.
        assertEquals("[3202]", result.getJSONArray("successPkIds").toJSONString());
    }
}
