/*
 * Drives the save operation of cdm_drafttradebill against the tradebill-save.json sample and
 * checks the outcome through the returned JSON. It reads the result's successful ids and error
 * messages, the changed rows under t_cdm_drafttradebill, and records read back with find. The
 * first test uses the sample as it is. The other two edit a parsed copy from sampleJson and pass
 * it to runData, so each case changes a few fields and expects one validation message.
 */
package kd.tmc.cdm.business.opservice.tradebill;

import static kd.tmc.cdm.business.RunnerSupport.find;
import static kd.tmc.cdm.business.RunnerSupport.run;
import static kd.tmc.cdm.business.RunnerSupport.runData;
import static kd.tmc.cdm.business.RunnerSupport.sampleJson;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

class TradeBillSaveServiceTest {

    @Test
    void saveLocksTheDraftsAndRejectsMixedCompanies() throws Exception {
        // Bill 7001 is expected to pass and 7002 to fail on the company check, which reads "the
        // selected drafts belong to different companies, please reselect". One run therefore
        // covers both the success path and the error path.
        JSONObject out = run("tradebill-save.json", "op", "cdm_drafttradebill", "save", "7001", "7002");

        JSONObject result = out.getJSONObject("result");
        assertEquals("[7001]", result.getJSONArray("successPkIds").toJSONString());
        assertEquals("所选票据的公司不一致，请重新选择。", result.getJSONArray("errors").getJSONObject(0).getString("message"));
        JSONArray entrys = out.getJSONObject("changed").getJSONArray("t_cdm_drafttradebill").getJSONObject(0).getJSONArray("entrys");
        // The entry's billlogid links the saved bill to its cdm_draftbill_log record, and that
        // record's bizstatus must read process after the save.
        long logId = entrys.getJSONObject(0).getLongValue("billlogid");
        assertEquals("process", find("cdm_draftbill_log", logId).getString("bizstatus"));
        // Using signum means the check passes only if draft 5001's available amount is exactly
        // zero, whatever the scale of the decimal.
        assertEquals(0, find("cdm_receivablebill", 5001L).getBigDecimal("availableamount").signum());
        assertEquals("Steel supplier", out.getJSONObject("changed").getJSONArray("t_cdm_drafttradebill").getJSONObject(0).getString("beendorsortext"));
    }

    @Test
    void splitSaveRequiresTheSubAmountsToAddUpToTheDraft() throws Exception {
        JSONObject data = sampleJson("tradebill-save.json");
        JSONObject bill = data.getJSONArray("cdm_drafttradebill").getJSONObject(0);
        bill.put("tradetype", "billsplit");
        // Removing the second entry leaves one draft. The sub-amounts 600 + 300 = 900 are then
        // compared with that one draft's amount and must differ from it for the message "sub-bill
        // total does not equal the bill amount" to appear.
        bill.getJSONArray("entrys").remove(1);
        bill.put("subentrys", JSON.parseArray("[{\"e_subbillamount\": 600}, {\"e_subbillamount\": 300}]"));

        JSONObject out = runData(data.toJSONString(), "op", "cdm_drafttradebill", "save", "7001");

        assertEquals("子票据金额合计与票据金额不相等。",
                out.getJSONObject("result").getJSONArray("errors").getJSONObject(0).getString("message"));
        // After the rejected split, draft 5001's locked amount must still be zero, so a failed
        // save locks nothing.
        DynamicObject stored = find("cdm_receivablebill", 5001L);
        assertEquals(0, stored.getBigDecimal("lockedamount").signum());
    }

    @Test
    void aFeeOverTheTotalByACentIsRejected() throws Exception {
        JSONObject data = sampleJson("tradebill-save.json");
        JSONObject bill = data.getJSONArray("cdm_drafttradebill").getJSONObject(0);
        bill.put("tradetype", "discount");
        // The fee of 1000000.01 exceeds the amount of 1000000.00 by only 0.01. The message "fee
        // cannot exceed the total" must still be raised at this size.
        bill.put("amount", new BigDecimal("1000000.00"));
        bill.put("poundage", new BigDecimal("1000000.01"));
        bill.put("discamt", 1);

        JSONObject out = runData(data.toJSONString(), "op", "cdm_drafttradebill", "save", "7001");

        assertEquals("手续费金额不能超过合计金额。",
                out.getJSONObject("result").getJSONArray("errors").getJSONObject(0).getString("message"));
    }
}
