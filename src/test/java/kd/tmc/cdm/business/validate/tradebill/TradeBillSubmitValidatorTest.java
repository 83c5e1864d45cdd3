/*
 * Runs submit on draft trade bills. messageOf looks up the error message by id, so each rejected
 * bill is checked by its id rather than by its error position. Bill 7101 passes, and its saved row
 * moves to status B.
 */
package kd.tmc.cdm.business.validate.tradebill;

import static kd.tmc.cdm.business.RunnerSupport.messageOf;
import static kd.tmc.cdm.business.RunnerSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

class TradeBillSubmitValidatorTest {

    @Test
    void submitPassesOnlyTheCompleteEndorsement() throws Exception {
        JSONObject out = run("tradebill-submit.json", "op", "cdm_drafttradebill", "submit", "7101", "7102", "7103", "7104");

        JSONObject result = out.getJSONObject("result");
        assertEquals("[7101]", result.getJSONArray("successPkIds").toJSONString());
        // A missing endorsee, an unfinished exchange of drafts, and an issuing margin above the
        // total amount each reject one bill.
        assertEquals("请填写被背书人。", messageOf(result, 7102));
        assertEquals("请先完成处理中的换票业务，再操作。", messageOf(result, 7103));
        assertEquals("出票保证金金额不能超过合计金额。", messageOf(result, 7104));
        assertEquals("B", out.getJSONObject("changed").getJSONArray("t_cdm_drafttradebill").getJSONObject(0).getString("billstatus"));
    }
}
