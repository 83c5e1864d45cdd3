package kd.tmc.cdm.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.tmc.cdm.business.ebservice.api.EBServiceFacadeImplTest;

class ElectRecClaimRuleHelperTest {

    private static JSONObject call(String cls, String method, String args) throws Exception {
        return EBServiceFacadeImplTest.run("elc-claim-rule.json", "call", "kd.tmc.cdm.business.helper." + cls, method, args);
    }

    @Test
    void firstMatchingEntryOfTheCompanysRuleIsChosen() throws Exception {
        assertEquals("Large notes", call("ElectRecClaimRuleHelper", "getClaimInfoByNoticeRule", "[5211,\"sign\"]")
                .getJSONObject("result").getString("e_rulesname"));
        assertEquals("Other notes", call("ElectRecClaimRuleHelper", "getClaimInfoByNoticeRule", "[5212,\"sign\"]")
                .getJSONObject("result").getString("e_rulesname"));
        // no rule for the branch and none for all companies
        assertNull(call("ElectRecClaimRuleHelper", "getClaimInfoByNoticeRule", "[5213,\"sign\"]").get("result"));
        JSONObject cleared = call("ElectRecClaimRuleHelper", "cancelWriteClaimNo", "[[\"5213\"]]");
        assertEquals("", cleared.getJSONObject("changed").getJSONArray("t_cdm_electronicbill").getJSONObject(0).getString("signnoticebill"));
    }

    @Test
    void receivableNoticeRuleFiltersOnTheBillsFields() throws Exception {
        assertEquals("Small receipts", call("RecBillAutoClaimNoticeHelper", "getClaimInfoByNoticeRule", "[5311,\"genrec\"]")
                .getJSONObject("result").getString("e_rulesname"));
        assertNull(call("RecBillAutoClaimNoticeHelper", "getClaimInfoByNoticeRule", "[5312,\"genrec\"]").get("result"));
    }
}
