/*
 * Runs pre-write-off and its cancel on draft trade bills, using result to get the result object
 * directly. Each operation accepts only bills in the state it needs.
 */
package kd.tmc.cdm.business.validate.tradebill;

import static kd.tmc.cdm.business.RunnerSupport.result;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

class TradePreWriteOffValidatorTest {

    @Test
    void preWriteOffAndCancelAcceptOnlyBillsInTheRightState() throws Exception {
        JSONObject pre = result("tradebill-prewriteoff.json", "op", "cdm_drafttradebill", "beforewriteoff", "8101", "8103");
        assertEquals("[8101]", pre.getJSONArray("successPkIds").toJSONString());
        assertEquals("业务处理单TB-1103须为已审核且交易成功或部分成功。", pre.getJSONArray("errors").getJSONObject(0).getString("message"));

        // 8101 passed the pre-write-off above but is refused by the cancel, while 8104 is
        // accepted.
        JSONObject cancel = result("tradebill-prewriteoff.json", "op", "cdm_drafttradebill", "cancelprewriteoff", "8104", "8101");
        assertEquals("[8104]", cancel.getJSONArray("successPkIds").toJSONString());
        assertEquals(8101L, cancel.getJSONArray("errors").getJSONObject(0).getLongValue("pkValue"));
    }
}
