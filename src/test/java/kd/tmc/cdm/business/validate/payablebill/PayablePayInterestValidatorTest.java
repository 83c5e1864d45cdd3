/*
 * Runs the buyer-pays-interest operation on payable drafts over one sample file. The first test
 * covers drafts with no interest left to pay, drafts with an electronic trade still in progress,
 * drafts whose type is a promissory note or cheque, and a batch of mixed draft types. The second
 * test reorders the ids so that a settlement-type mismatch comes early in the batch.
 */
package kd.tmc.cdm.business.validate.payablebill;

import static kd.tmc.cdm.business.RunnerSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

class PayablePayInterestValidatorTest {

    @Test
    void payInterestRejectsFullyPaidProcessingAndMixedDrafts() throws Exception {
        JSONObject out = run("payable-payinterest.json", "op", "cdm_payablebill", "payinterest", "4101", "4102", "4103", "4104");

        JSONObject result = out.getJSONObject("result");
        // 4101: 400 paid, the failed 600 does not count
        assertEquals("[4101]", result.getJSONArray("successPkIds").toJSONString());
        JSONArray errors = result.getJSONArray("errors");
        // Seven errors for three rejected drafts; index 0 names PB-1102, whose available
        // buyer-paid interest is 0.
        assertEquals(7, errors.size());
        assertEquals("票据“PB-1102”的买方付息可用金额为0，无法再次“买方付息”。", errors.getJSONObject(0).getString("message"));
        assertEquals("电子票据交易处理中，不允许付息。", errors.getJSONObject(1).getString("message"));
        assertEquals("票据类型为本票或支票的票据不能付息。", errors.getJSONObject(4).getString("message"));
        assertEquals("所选票据的票据类型不一致，请分批操作。", errors.getJSONObject(6).getString("message"));
    }

    @Test
    void aSettlementTypeMismatchDoesNotStopTheCheckOfTheRestOfTheBatch() throws Exception {
        // The ids are reordered here, with 4104 second and 4103 last, yet only 4101 passes, as in
        // the first test.
        JSONObject out = run("payable-payinterest.json", "op", "cdm_payablebill", "payinterest", "4101", "4104", "4103");

        JSONObject result = out.getJSONObject("result");
        // 4103 comes after the mismatching 4104 and is still examined by PayablePayInterestValidator
        assertEquals("[4101]", result.getJSONArray("successPkIds").toJSONString());
    }
}
