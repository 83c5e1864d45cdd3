/*
 * Runs the refund operation on payable drafts over sample data. Only 3901 passes; the others are
 * rejected either for a locked amount that is not zero or for a buyer-paid interest bill that is
 * still in transit or only partly finished.
 */
package kd.tmc.cdm.business.validate.payablebill;

import static kd.tmc.cdm.business.RunnerSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

class PayableBillTradeRefundValidatorTest {

    @Test
    void refundRejectsLockedDraftsAndDraftsWithOpenOrPartialInterest() throws Exception {
        JSONObject out = run("payable-refund.json", "op", "cdm_payablebill", "refund", "3901", "3902", "3903", "3904");

        JSONObject result = out.getJSONObject("result");
        // 3901: its interest of 1000 is finished for the whole amount
        assertEquals("[3901]", result.getJSONArray("successPkIds").toJSONString());
        JSONArray errors = result.getJSONArray("errors");
        // Index 0 carries the locked-amount message, and its draft id is not pinned here.
        assertEquals("票据锁定金额不为0，不允许操作。", errors.getJSONObject(0).getString("message"));
        // 3903: interest bill not audited yet; 3904: interest finished for 300 of 1000
        assertEquals(3903L, errors.getJSONObject(1).getLongValue("pkValue"));
        assertEquals(3904L, errors.getJSONObject(2).getLongValue("pkValue"));
        // The in-transit-or-partial message is asserted only for 3904, the draft whose interest is
        // finished for 300 of 1000.
        assertEquals("存在在途或部分转让金额的买方付息单，不允许解付或退票。", errors.getJSONObject(2).getString("message"));
    }
}
