/*
 * Runs the payoff operation on four payable drafts over sample data. Only 4001 passes; the others
 * are refused for a company or currency that differs within the batch, an unpaid payment bill,
 * occupation by a trade bill, or being paid off already.
 */
package kd.tmc.cdm.business.validate.payablebill;

import static kd.tmc.cdm.business.RunnerSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

class PayableBillTradeValidatorTest {

    @Test
    void payoffComparesWithTheFirstDraftAndChecksPaymentsAndOccupation() throws Exception {
        JSONObject out = run("payable-payoff.json", "op", "cdm_payablebill", "payoff", "4001", "4002", "4003", "4004");

        JSONObject result = out.getJSONObject("result");
        // 4001: its only payment is paid (status D)
        assertEquals("[4001]", result.getJSONArray("successPkIds").toJSONString());
        JSONArray errors = result.getJSONArray("errors");
        // Eight errors for three rejected drafts mean a draft can break several rules at once;
        // indexes 0, 1 and 7 are not checked.
        assertEquals(8, errors.size());
        assertEquals("所选票据的公司不一致，请分批操作。", errors.getJSONObject(2).getString("message"));
        assertEquals("票据存在未付款的付款单，不允许操作。", errors.getJSONObject(3).getString("message"));
        assertEquals("票据PB-1003已被业务处理单占用，不允许操作。", errors.getJSONObject(4).getString("message"));
        assertEquals("所选票据的币种不一致，请分批操作。", errors.getJSONObject(5).getString("message"));
        assertEquals("票据已兑付，不允许操作。", errors.getJSONObject(6).getString("message"));
    }
}
