/*
 * Tests automatchrecbill, which links a draft to a receipt with the same number, org and amount.
 * Only 4601 and 4604 pass the validator. A match is written on both sides: the receipt's draftbill
 * list and the draft's releatedcasbillentrys.
 */
package kd.tmc.cdm.business.opservice.receivablebill;

import static kd.tmc.cdm.business.RunnerSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

class ReceivableAutoMatchRecBillServiceTest {

    @Test
    void autoMatchLinksTheReceiptWithSameNumberOrgAndAmount() throws Exception {
        JSONObject out = run("receivable-automatch.json", "op", "cdm_receivablebill", "automatchrecbill", "4601", "4602", "4603", "4604");

        JSONObject result = out.getJSONObject("result");
        assertEquals("[4601,4604]", result.getJSONArray("successPkIds").toJSONString());
        // Errors are read by fixed index (0 and 2), so changing the order or number of validator
        // messages breaks these checks.
        JSONArray errors = result.getJSONArray("errors");
        assertEquals("票据190000000000000000000000000002已发起“认领通知”，不能操作“按规则自动匹配”。", errors.getJSONObject(0).getString("message"));
        assertEquals("票据状态为“已兑付”的票据不支持“按规则自动匹配”。", errors.getJSONObject(2).getString("message"));
        // 4601 matches receipt 9801; 4604's receipt differs in amount and stays unmatched
        JSONArray receipts = out.getJSONObject("changed").getJSONArray("t_cas_recbill");
        // Only one receipt row is written, so 4604's receipt with a different amount is left
        // untouched.
        assertEquals(1, receipts.size());
        // The receipt's draftbill base-data list gets draft 4601, and the draft's
        // releatedcasbillentrys row gets rel_billid 9801, so each side points at the other.
        assertEquals(4601L, receipts.getJSONObject(0).getJSONArray("draftbill").getJSONObject(0).getJSONObject("fbasedataid").getLongValue("id"));
        JSONObject draft = out.getJSONObject("changed").getJSONArray("t_cdm_draftbill").getJSONObject(0);
        assertEquals(9801L, draft.getJSONArray("releatedcasbillentrys").getJSONObject(0).getLongValue("rel_billid"));
    }
}
