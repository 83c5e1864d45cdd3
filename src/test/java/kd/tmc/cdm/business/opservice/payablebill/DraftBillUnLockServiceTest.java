/*
 * Runs draftunlock on three receivable bills and checks that unlocking moves the locked amount
 * back to available and flags the lock log as deleted. A bill that was never locked is rejected.
 */
package kd.tmc.cdm.business.opservice.payablebill;

import static kd.tmc.cdm.business.RunnerSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

class DraftBillUnLockServiceTest {

    @Test
    void unlockRestoresAvailableAndDeletesTheLockLog() throws Exception {
        // 3101 and 3102 succeed; 3103 fails because it has no draft-lock record.
        JSONObject out = run("draft-unlock.json", "op", "cdm_receivablebill", "draftunlock", "3101", "3102", "3103");

        JSONObject result = out.getJSONObject("result");
        assertEquals("[3101,3102]", result.getJSONArray("successPkIds").toJSONString());
        assertEquals("票据“RB-0003”未操作过“票据锁定”，不支持票据解锁。",
                result.getJSONArray("errors").getJSONObject(0).getString("message"));
        // Changed bill index 1 ends with 400 available and nothing locked.
        JSONObject bill = out.getJSONObject("changed").getJSONArray("t_cdm_draftbill").getJSONObject(1);
        assertEquals(0, bill.getBigDecimal("availableamount").compareTo(new BigDecimal("400")));
        assertEquals(0, bill.getBigDecimal("lockedamount").signum());
        JSONArray logs = out.getJSONObject("changed").getJSONArray("t_cdm_draftbill_log");
        assertEquals(2, logs.size());
        // Both touched logs are kept as rows; the first is flagged deleted rather than removed.
        assertTrue(logs.getJSONObject(0).getBooleanValue("deleteflag"));
    }
}
