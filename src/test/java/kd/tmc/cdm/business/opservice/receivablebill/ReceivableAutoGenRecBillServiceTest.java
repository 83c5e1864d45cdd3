/*
 * Tests autogenrecbill, which builds receipts for receivable drafts by company rule. Only 4701
 * passes, and the errors list is read by position, so the order of the validator messages matters.
 * The changed tables show the draft stamped with the rule and a link row to the new receipt. Only
 * the passing ids reach the pushandsaverecbill call in the log.
 */
package kd.tmc.cdm.business.opservice.receivablebill;

import static kd.tmc.cdm.business.RunnerSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

class ReceivableAutoGenRecBillServiceTest {

    @Test
    void autoGenPushesAReceiptByTheCompanyRule() throws Exception {
        JSONObject out = run("receivable-autogen.json", "op", "cdm_receivablebill", "autogenrecbill", "4701", "4702", "4703", "4704");

        JSONObject result = out.getJSONObject("result");
        assertEquals("[4701]", result.getJSONArray("successPkIds").toJSONString());
        JSONArray errors = result.getJSONArray("errors");
        // 4702 is matched to its receipt by the validator's own auto-match and then counts as linked
        assertEquals("票据200000000000000000000000000002已关联收款处理，不能操作“按规则生单”。", errors.getJSONObject(0).getString("message"));
        assertEquals("200000000000000000000000000003：没有对应的生单规则或生单规则已被禁用。", errors.getJSONObject(1).getString("message"));
        assertEquals("operation cdm_receivablebill pushandsaverecbill [4701]", out.getJSONArray("log").getString(1));
        // The first row written back to t_cdm_draftbill is the generated draft's, with rectype
        // rule_gen and the rule's name.
        JSONObject draft = out.getJSONObject("changed").getJSONArray("t_cdm_draftbill").getJSONObject(0);
        assertEquals("rule_gen", draft.getString("rectype"));
        assertEquals("Head company rule_Generate receipts", draft.getString("rulename"));
        // The t_botp_link row ties source 4701 to target entity cas_recbill, so the new receipt is
        // traced back to its draft.
        JSONObject link = out.getJSONObject("changed").getJSONArray("t_botp_link").getJSONObject(0);
        assertEquals(4701L, link.getLongValue("srcid"));
        assertEquals("cas_recbill", link.getString("tgtentity"));
    }
}
