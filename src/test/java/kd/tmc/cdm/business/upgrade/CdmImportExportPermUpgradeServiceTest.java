/*
 * Runs the import/export permission upgrade on an empty data file and checks the grants it logs
 * and writes. Each log line grants one permission item on a form to holders of another item on
 * that form. The log line count equals the number of t_perm_upgradegrant rows.
 */
package kd.tmc.cdm.business.upgrade;

import static kd.tmc.cdm.business.RunnerSupport.upgrade;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

class CdmImportExportPermUpgradeServiceTest {

    @Test
    void grantsImportFromAddNewAndExportFromQuery() throws Exception {
        JSONObject out = upgrade("empty.json", CdmImportExportPermUpgradeService.class);

        // The success flag is read from result.after.
        assertTrue(out.getJSONObject("result").getJSONObject("after").getBooleanValue("success"));
        JSONArray log = out.getJSONArray("log");
        // one import grant from query (sign deal), three from add-new, fourteen export grants
        assertEquals(18, log.size());
        // The first two lines fix the order: the sign-deal import grant comes before the add-new
        // grants.
        assertEquals("permission upgrade: grant cdm_electronic_sign_deal/4730fc9f000003ae to holders of "
                + "cdm_electronic_sign_deal/47150e89000000ac entries [3]", log.getString(0));
        assertEquals("permission upgrade: grant cdm_pledge_apply/4730fc9f000003ae to holders of "
                + "cdm_pledge_apply/47156aff000000ac entries [3]", log.getString(1));
        assertEquals(18, out.getJSONObject("changed").getJSONArray("t_perm_upgradegrant").size());
    }
}
