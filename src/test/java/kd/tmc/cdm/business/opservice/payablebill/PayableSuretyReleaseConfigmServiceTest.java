/*
 * Runs deposit release on payable bills and on a bill-issue application. The release is pushed
 * from the deposit bill into one release bill, whose id comes back in customData. The checks cover
 * the rejection messages, the release type and amount, and which debt rows are marked repaid,
 * including a deposit shared by two bills.
 */
package kd.tmc.cdm.business.opservice.payablebill;

import static kd.tmc.cdm.business.RunnerSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

class PayableSuretyReleaseConfigmServiceTest {

    @Test
    void releasePushesTheDepositOfEachPayableDraft() throws Exception {
        // Of the four bills, 3501 and 3502 succeed and three error entries are reported.
        JSONObject out = run("surety-release.json", "op", "cdm_payablebill", "suretyrelease",
                "3501", "3502", "3503", "3504");

        JSONObject result = out.getJSONObject("result");
        assertEquals("[3501,3502]", result.getJSONArray("successPkIds").toJSONString());
        JSONArray errors = result.getJSONArray("errors");
        // The messages say, in order: only audited deposit bills can be released; the deposit must
        // be deposited or partly released; and the selection has no deposit data.
        assertEquals("收回保证金失败，仅支持收回已审核的保证金单据。", errors.getJSONObject(0).getString("message"));
        assertEquals("保证金存入单非已存入、部分存出状态，不可存出保证金。", errors.getJSONObject(1).getString("message"));
        assertEquals("所选数据无保证金信息，不能操作收回保证金。", errors.getJSONObject(2).getString("message"));
        JSONObject release = out.getJSONObject("changed").getJSONArray("t_fbd_suretyreleasebill").getJSONObject(0);
        // The new release bill's id is returned in customData.suretyReleaseBillId, and repaybillid
        // points at 3501.
        assertEquals(release.getString("id"), result.getJSONObject("customData").getString("suretyReleaseBillId"));
        assertEquals("3501", release.getString("repaybillid"));
        assertEquals("inadvance", release.getString("releasetype"));
        // The in-advance release covers 3000, and its first entry row is marked to repay debt.
        assertEquals(0, release.getBigDecimal("amount").compareTo(new java.math.BigDecimal("3000")));
        assertTrue(release.getJSONArray("entry").getJSONObject(0).getBooleanValue("repaydebt"));
        // Log index 1 records the push from the deposit bill to the new release bill.
        assertEquals("push fbd_suretybill -> fbd_suretyreleasebill [" + release.getString("id") + "]",
                out.getJSONArray("log").getString(1));
    }

    @Test
    void applicationReleaseOfAnExpiredDepositLeavesOtherDebtRowsUnpaid() throws Exception {
        // For application 6101 the repay bill type is the application entity and the release type
        // is expire.
        JSONObject out = run("surety-release.json", "op", "cdm_payablebill_ap_manual", "suretyrelease", "6101");

        JSONObject release = out.getJSONObject("changed").getJSONArray("t_fbd_suretyreleasebill").getJSONObject(0);
        assertEquals("cdm_payablebill_ap_manual", release.getString("repaybilltype"));
        assertEquals("expire", release.getString("releasetype"));
        // The first entry row has no repaydebt key.
        assertFalse(release.getJSONArray("entry").getJSONObject(0).containsKey("repaydebt"));
    }

    @Test
    void releaseForOneOfTwoBillsOfADepositRepaysAndReleasesOnlyItsShare() throws Exception {
        // Bill 3505 shares its deposit with a second bill, so the release is 300 and only entry
        // row 0 is repaid.
        JSONObject out = run("surety-release.json", "op", "cdm_payablebill", "suretyrelease", "3505");

        JSONObject release = out.getJSONObject("changed").getJSONArray("t_fbd_suretyreleasebill").getJSONObject(0);
        assertEquals(0, release.getBigDecimal("amount").compareTo(new java.math.BigDecimal("300")));
        assertTrue(release.getJSONArray("entry").getJSONObject(0).getBooleanValue("repaydebt"));
        assertFalse(release.getJSONArray("entry").getJSONObject(1).containsKey("repaydebt"));
    }
}
