/*
 * Saves bills 9501 and 9502 of cdm_billpoolbiz, and submits bill 9503, against one sample. The
 * save writes draft-log rows and copies their ids onto the business entry rows. The submit fails
 * for the whole run because a transfer amount is above the available amount.
 */
package kd.tmc.cdm.business.opservice.billpoolbiz;

import static kd.tmc.cdm.business.RunnerSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

class BillPoolBizSaveServiceTest {

    @Test
    void savingLocksTheDraftsAndKeepsTheLogIdsOnTheRows() throws Exception {
        JSONObject out = run("billpoolbiz-save-submit.json", "op", "cdm_billpoolbiz", "save", "9501", "9502");

        assertTrue(out.getJSONObject("result").getBooleanValue("success"));
        JSONArray logs = out.getJSONObject("changed").getJSONArray("t_cdm_draftbill_log");
        // The log rows keep the sample's order: index 0 is the into-pool lock and index 2 the
        // out-of-pool lock.
        assertEquals("intopool", logs.getJSONObject(0).getString("biztype"));
        assertEquals("outpool", logs.getJSONObject(2).getString("biztype"));
        JSONObject biz = out.getJSONObject("changed").getJSONArray("t_cdm_billpoolbiz").getJSONObject(0);
        // The first entry row carries the id of log row 0 in draftbilllogid; this link ties each
        // entry row to its lock log.
        assertEquals(logs.getJSONObject(0).getLongValue("id"),
                biz.getJSONArray("entryentity").getJSONObject(0).getLongValue("draftbilllogid"));
    }

    @Test
    void submittingADraftWithoutAvailableAmountFails() throws Exception {
        JSONObject out = run("billpoolbiz-save-submit.json", "op", "cdm_billpoolbiz", "submit", "9503");

        // The full exception text is compared, class name included; the message says the draft's
        // transfer amount must be at most its available amount.
        assertEquals("kd.bos.exception.KDBizException: 票据“230000000000000000000000000005”转让金额必须小于等于可用金额。",
                out.getString("exception"));
        // An empty changed object shows that the failure wrote nothing, not even for other rows.
        assertTrue(out.getJSONObject("changed").isEmpty());
    }
}
