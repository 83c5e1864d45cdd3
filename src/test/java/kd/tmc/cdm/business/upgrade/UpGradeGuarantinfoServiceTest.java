/*
 * Runs the guarantee-info upgrade over a sample data file and checks the guarantee rows it
 * backfills onto drafts. The first test uses the sample as it is. The second loads it as JSON,
 * sets a fractional credit amount on the first entry of the first guarantee bill, and reruns it.
 * This shows the amount is copied without rounding.
 */
package kd.tmc.cdm.business.upgrade;

import static kd.tmc.cdm.business.RunnerSupport.runData;
import static kd.tmc.cdm.business.RunnerSupport.sampleJson;
import static kd.tmc.cdm.business.RunnerSupport.upgrade;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

class UpGradeGuarantinfoServiceTest {

    @Test
    void backfillsGuaranteeRowsFromZeroAmountEntriesAndMarksTheReleasedOne() throws Exception {
        JSONObject out = upgrade("upgrade-guarantinfo.json", UpGradeGuarantinfoService.class);

        // bill 413's entry already has an amount, so each draft gets exactly one row from bill 411
        JSONArray drafts = out.getJSONObject("changed").getJSONArray("t_cdm_draftbill");
        assertEquals(2, drafts.size());
        // Draft 0 holds the released row. It points at guarantee bill 411 and at release bill 412,
        // and its flag is "1".
        JSONObject released = drafts.getJSONObject(0).getJSONArray("guarantinfo").getJSONObject(0);
        assertEquals(411L, released.getLongValue("g_guaranteeid"));
        assertEquals(5000, released.getIntValue("g_billamount"));
        assertEquals("1", released.getString("g_isunguarantee"));
        assertEquals(412L, released.getLongValue("g_unguaranteeid"));
        JSONObject kept = drafts.getJSONObject(1).getJSONArray("guarantinfo").getJSONObject(0);
        assertEquals(1, drafts.getJSONObject(1).getJSONArray("guarantinfo").size());
        assertEquals("0", kept.getString("g_isunguarantee"));
        // The kept row's amount of 6000 differs from the released row's 5000, so each draft's row
        // carries its own draft's amount.
        assertEquals(6000, kept.getIntValue("g_billamount"));
    }

    @Test
    void keepsTheFractionOfTheGuaranteeCreditAmount() throws Exception {
        JSONObject data = sampleJson("upgrade-guarantinfo.json");
        data.getJSONArray("cdm_guarantee_discount").getJSONObject(0).getJSONArray("billentries").getJSONObject(0)
                .put("creditamount", new BigDecimal("5000.55"));
        JSONObject out = runData(data.toJSONString(), "upgrade", UpGradeGuarantinfoService.class.getName());

        JSONObject row = out.getJSONObject("changed").getJSONArray("t_cdm_draftbill").getJSONObject(0)
                .getJSONArray("guarantinfo").getJSONObject(0);
        // compareTo ignores scale, so 5000.55 and 5000.550 count as equal; equals would treat them
        // as different.
        assertEquals(0, new BigDecimal("5000.55").compareTo(row.getBigDecimal("g_guarantcreditamount")));
    }
}
