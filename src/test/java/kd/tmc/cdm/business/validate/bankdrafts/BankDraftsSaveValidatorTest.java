/*
 * Checks that save and querybankdrafts both reject a bank draft record whose account and data date
 * already have an inventory result. Both operations run on 2001, 2003 and 2004 from the same data
 * and expect the same message, so they apply one rule.
 */
package kd.tmc.cdm.business.validate.bankdrafts;

import static kd.tmc.cdm.business.RunnerSupport.result;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

class BankDraftsSaveValidatorTest {

    /**
     * The message names the account and the data date of the inventoried record that 2004 repeats.
     */
    private static final String MESSAGE = "不能重复维护已盘点的数据：银行账户“Head office settlement account”，数据日期“2024-03-16”。";

    @Test
    void savingTheAccountAndDayOfAnInventoriedBillIsRejected() throws Exception {
        JSONObject result = result("bank-drafts.json", "op", "cdm_bankdrafts", "save", "2001", "2003", "2004");

        assertEquals("[2001,2003]", result.getJSONArray("successPkIds").toJSONString());
        assertEquals(2004L, result.getJSONArray("errors").getJSONObject(0).getLongValue("pkValue"));
        assertEquals(MESSAGE, result.getJSONArray("errors").getJSONObject(0).getString("message"));
    }

    @Test
    void queryingTheAccountAndDayOfAnInventoriedBillIsRejected() throws Exception {
        JSONObject result = result("bank-drafts.json", "op", "cdm_bankdrafts", "querybankdrafts", "2001", "2003", "2004");

        assertEquals("[2001,2003]", result.getJSONArray("successPkIds").toJSONString());
        assertEquals(MESSAGE, result.getJSONArray("errors").getJSONObject(0).getString("message"));
    }
}
