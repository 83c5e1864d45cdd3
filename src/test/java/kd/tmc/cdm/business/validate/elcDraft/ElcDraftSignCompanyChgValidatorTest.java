/*
 * Checks that a batch sign-company change on pending sign deals is allowed only when all selected
 * deals share one draft account number.
 */
package kd.tmc.cdm.business.validate.elcDraft;

import static kd.tmc.cdm.business.RunnerSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

class ElcDraftSignCompanyChgValidatorTest {

    @Test
    void batchNeedsOneDraftAccountNumber() throws Exception {
        JSONObject same = run("elc-sign-company-chg.json", "op", "cdm_electronic_sign_deal", "signcompanychg", "3801", "3802");
        assertEquals("[3801,3802]", same.getJSONObject("result").getJSONArray("successPkIds").toJSONString());
        JSONObject mixed = run("elc-sign-company-chg.json", "op", "cdm_electronic_sign_deal", "signcompanychg", "3801", "3802", "3803");
        // A mixed batch throws a KDBizException instead of listing errors per bill, so the test
        // reads the exception text.
        assertEquals("kd.bos.exception.KDBizException: 仅允许选择相同票据账号的待签收票据进行批量变更，请确认。", mixed.getString("exception"));
    }
}
