/*
 * Runs the general permission upgrade on an empty data file and expects 55 grant rows. Only the
 * log line at index 54, the 55th, is compared exactly, including its empty entries list.
 */
package kd.tmc.cdm.business.upgrade;

import static kd.tmc.cdm.business.RunnerSupport.upgrade;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

class CdmPermUpgradeServiceTest {

    @Test
    void grantsEachOperationItemToHoldersOfTheFormsQueryItem() throws Exception {
        JSONObject out = upgrade("empty.json", CdmPermUpgradeService.class);

        assertEquals(55, out.getJSONObject("changed").getJSONArray("t_perm_upgradegrant").size());
        assertEquals("permission upgrade: grant cdm_report_billstrade/4730fc9e000000ac to holders of "
                + "cdm_report_billstrade/47150e89000000ac entries []", out.getJSONArray("log").getString(54));
    }
}
