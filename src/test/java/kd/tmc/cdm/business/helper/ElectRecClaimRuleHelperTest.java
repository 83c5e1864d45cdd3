/*
 * Checks how notice claim rules are picked for electronic drafts. The signing helper takes the
 * first matching entry of the draft company's rule and returns nothing when no rule applies.
 * cancelWriteClaimNo clears a draft's signing notice link, and the receivable helper filters
 * entries on the bill's own fields.
 */
package kd.tmc.cdm.business.helper;

import static kd.tmc.cdm.business.RunnerSupport.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

class ElectRecClaimRuleHelperTest {

    @Test
    void firstMatchingEntryOfTheCompanysRuleIsChosen() throws Exception {
        // Drafts 5211 and 5212 match different entries, Large notes and Other notes, so each
        // entry's conditions and order decide the result.
        assertEquals("Large notes", call("elc-claim-rule.json", ElectRecClaimRuleHelper.class, "getClaimInfoByNoticeRule",
                "[5211,\"sign\"]").getJSONObject("result").getString("e_rulesname"));
        assertEquals("Other notes", call("elc-claim-rule.json", ElectRecClaimRuleHelper.class, "getClaimInfoByNoticeRule",
                "[5212,\"sign\"]").getJSONObject("result").getString("e_rulesname"));
        // no rule for the branch and none for all companies
        assertNull(call("elc-claim-rule.json", ElectRecClaimRuleHelper.class, "getClaimInfoByNoticeRule",
                "[5213,\"sign\"]").get("result"));
        // Ids go in as strings, and the changed draft row shows its signing notice link cleared.
        JSONObject cleared = call("elc-claim-rule.json", ElectRecClaimRuleHelper.class, "cancelWriteClaimNo", "[[\"5213\"]]");
        assertEquals("", cleared.getJSONObject("changed").getJSONArray("t_cdm_electronicbill").getJSONObject(0).getString("signnoticebill"));
    }

    @Test
    void receivableNoticeRuleFiltersOnTheBillsFields() throws Exception {
        assertEquals("Small receipts", call("elc-claim-rule.json", RecBillAutoClaimNoticeHelper.class, "getClaimInfoByNoticeRule",
                "[5311,\"genrec\"]").getJSONObject("result").getString("e_rulesname"));
        // 5312 matches no entry of the receivable rule, so the output has no result.
        assertNull(call("elc-claim-rule.json", RecBillAutoClaimNoticeHelper.class, "getClaimInfoByNoticeRule",
                "[5312,\"genrec\"]").get("result"));
    }
}
