/*
 * Checks redeem validation of payable bills 3701 to 3704. Only amounts from successful redeem
 * trade bills count toward what is already redeemed. A batch must also be commercial acceptance
 * drafts with one acceptor and one currency.
 */
package kd.tmc.cdm.business.validate.payablebill;

import static kd.tmc.cdm.business.RunnerSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

class PayableBillRedeemValidatorTest {

    @Test
    void redeemRejectsRedeemedBankAndMixedBills() throws Exception {
        JSONObject out = run("payable-redeem.json", "op", "cdm_payablebill", "redeem", "3701", "3702", "3703", "3704");

        JSONObject result = out.getJSONObject("result");
        // 3701: only 300 of 1000 redeemed successfully (the failed 700 does not count)
        assertEquals("[3701]", result.getJSONArray("successPkIds").toJSONString());
        JSONArray errors = result.getJSONArray("errors");
        // Five errors come from three failing bills, so at least one bill breaks more than one
        // rule; index 3 is not checked.
        assertEquals(5, errors.size());
        // 3702: 600 + 400 from two successful redeem trade bills = its whole amount
        assertEquals(3702L, errors.getJSONObject(0).getLongValue("pkValue"));
        assertEquals("单据状态为“已审核”且票据交易状态为“交易成功”的未兑付票据才能操作票据兑付。", errors.getJSONObject(0).getString("message"));
        assertEquals("仅支持“票据类型”所属类别为“商业承兑汇票”的应付票据操作票据兑付，请确认。", errors.getJSONObject(1).getString("message"));
        assertEquals("请选择同一承兑人的应付票据发起票据兑付。", errors.getJSONObject(2).getString("message"));
        assertEquals("请选择同一币种的应付票据发起票据兑付。", errors.getJSONObject(4).getString("message"));
    }
}
