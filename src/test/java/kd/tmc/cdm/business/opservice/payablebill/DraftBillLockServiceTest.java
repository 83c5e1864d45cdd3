package kd.tmc.cdm.business.opservice.payablebill;

import static kd.tmc.cdm.business.RunnerSupport.run;
import static kd.tmc.cdm.business.RunnerSupport.runData;
import static kd.tmc.cdm.business.RunnerSupport.sampleJson;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

class DraftBillLockServiceTest {

    @Test
    void lockMovesAvailableToLockedAndRejectsBadBills() throws Exception {
        JSONObject out = run("draft-lock.json", "op", "cdm_payablebill", "draftlock",
                "3001", "3002", "3003", "3004");

        JSONObject result = out.getJSONObject("result");
        assertEquals("[3001,3002]", result.getJSONArray("successPkIds").toJSONString());
        JSONArray errors = result.getJSONArray("errors");
        assertEquals(3003L, errors.getJSONObject(0).getLongValue("pkValue"));
        assertTrue(errors.getJSONObject(0).getString("message").startsWith("需满足以下条件才能操作锁定"));
        assertEquals(3004L, errors.getJSONObject(1).getLongValue("pkValue"));
        JSONObject bill = out.getJSONObject("changed").getJSONArray("t_cdm_draftbill").getJSONObject(0);
        assertEquals(0, bill.getBigDecimal("lockedamount").compareTo(new java.math.BigDecimal("1000")));
        assertEquals(0, bill.getBigDecimal("availableamount").signum());
        JSONArray logs = out.getJSONObject("changed").getJSONArray("t_cdm_draftbill_log");
        assertEquals(2, logs.size());
        assertEquals("draftlock", logs.getJSONObject(1).getString("biztype"));
        assertEquals(3002L, logs.getJSONObject(1).getLongValue("sourcebillid"));
    }

    @Test
    void usedAmountAboveLockedFailsTheWholeBatch() throws Exception {
        JSONObject data = sampleJson("draft-lock.json");
        data.getJSONArray("cdm_payablebill").getJSONObject(1).put("usedamount", 100);

        JSONObject out = runData(data.toJSONString(), "op", "cdm_payablebill", "draftlock",
                "3001", "3002");

        assertEquals("kd.bos.exception.KDBizException: 票据“110000000000000000000000000002”转让金额必须小于等于可用金额。",
                out.getString("exception"));
        assertTrue(out.getJSONObject("changed").isEmpty());
    }
}
