/*
 * Runs unaudit on four receivable drafts over sample data. Only 4401 passes, and its saved row is
 * read back from the rows changed by the run. The other three drafts are reported for each rule
 * they break, such as a linked receipt, a locked amount, or a confirm-failed business already
 * done.
 */
package kd.tmc.cdm.business.validate.receivablebill;

import static kd.tmc.cdm.business.RunnerSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

class ReceivableUnAuditValidatorTest {

    @Test
    void unauditOnlyTheFreeDraftAndReportEachRuleOfTheOthers() throws Exception {
        JSONObject out = run("receivable-unaudit.json", "op", "cdm_receivablebill", "unaudit", "4401", "4402", "4403", "4404");

        JSONObject result = out.getJSONObject("result");
        // 4401 is named by receipt 9601 too, but it came from the cashier (source cas)
        assertEquals("[4401]", result.getJSONArray("successPkIds").toJSONString());
        // The changed rows are keyed by table name, and the first draft row in them is back at
        // status A.
        assertEquals("A", out.getJSONObject("changed").getJSONArray("t_cdm_draftbill").getJSONObject(0).getString("billstatus"));
        JSONArray errors = result.getJSONArray("errors");
        // Nine errors come from three rejected drafts; only indexes 1, 2 and 8 are pinned to a
        // message.
        assertEquals(9, errors.size());
        assertEquals("票据RB-1402已关联收款单，不允许反审核。", errors.getJSONObject(1).getString("message"));
        assertEquals("票据存在锁定金额，不允许反审核。", errors.getJSONObject(2).getString("message"));
        assertEquals("票据已经做了确认失败业务，不能反审核。", errors.getJSONObject(8).getString("message"));
    }
}
