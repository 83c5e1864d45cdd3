/*
 * Covers draft locking in two ways: the draftlock operation on payable bills, and direct calls to
 * DraftLockService.lock through the runner's call mode. The checks cover the move of an amount
 * between available and locked, the log rows that record each lock, and the rejection of bad
 * bills. They also check that one over-used bill fails the whole batch and that rollback-delete
 * and finish requests act on existing locks.
 */
package kd.tmc.cdm.business.opservice.payablebill;

import static kd.tmc.cdm.business.RunnerSupport.run;
import static kd.tmc.cdm.business.RunnerSupport.runData;
import static kd.tmc.cdm.business.RunnerSupport.sampleJson;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.tmc.cdm.business.lock.DraftLockService;

class DraftBillLockServiceTest {

    @Test
    void lockMovesAvailableToLockedAndRejectsBadBills() throws Exception {
        // Of the four bills, 3001 and 3002 succeed; 3003 and 3004 fail and appear in the errors in
        // that order.
        JSONObject out = run("draft-lock.json", "op", "cdm_payablebill", "draftlock",
                "3001", "3002", "3003", "3004");

        JSONObject result = out.getJSONObject("result");
        assertEquals("[3001,3002]", result.getJSONArray("successPkIds").toJSONString());
        JSONArray errors = result.getJSONArray("errors");
        assertEquals(3003L, errors.getJSONObject(0).getLongValue("pkValue"));
        // Only the prefix is checked because the message goes on to list the conditions a bill
        // must meet before it can be locked.
        assertTrue(errors.getJSONObject(0).getString("message").startsWith("需满足以下条件才能操作锁定"));
        assertEquals(3004L, errors.getJSONObject(1).getLongValue("pkValue"));
        JSONObject bill = out.getJSONObject("changed").getJSONArray("t_cdm_draftbill").getJSONObject(0);
        // The first changed bill had its amount moved in full: 1000 locked and 0 available.
        assertEquals(0, bill.getBigDecimal("lockedamount").compareTo(new java.math.BigDecimal("1000")));
        assertEquals(0, bill.getBigDecimal("availableamount").signum());
        JSONArray logs = out.getJSONObject("changed").getJSONArray("t_cdm_draftbill_log");
        // One log row is written per locked bill; row 1 belongs to bill 3002 and has biztype
        // draftlock.
        assertEquals(2, logs.size());
        assertEquals("draftlock", logs.getJSONObject(1).getString("biztype"));
        assertEquals(3002L, logs.getJSONObject(1).getLongValue("sourcebillid"));
    }

    @Test
    void usedAmountAboveLockedFailsTheWholeBatch() throws Exception {
        JSONObject data = sampleJson("draft-lock.json");
        // A used amount of 100 on bill 3002 goes beyond what can be locked, so the run throws and
        // neither bill is written.
        data.getJSONArray("cdm_payablebill").getJSONObject(1).put("usedamount", 100);

        JSONObject out = runData(data.toJSONString(), "op", "cdm_payablebill", "draftlock",
                "3001", "3002");

        assertEquals("kd.bos.exception.KDBizException: 票据“110000000000000000000000000002”转让金额必须小于等于可用金额。",
                out.getString("exception"));
        assertTrue(out.getJSONObject("changed").isEmpty());
    }

    /**
     * JSON template with three placeholders: the locked and available amounts of draft 3001, then
     * the deleteflag of its log 5001. Draft 3002 is always fully locked at 500 with a live log
     * 5002. Both logs have source bill 77, which matches the sourceBillId sent by update.
     */
    private static final String LOCKED = "{\"bos_org\":[{\"id\":100}],\"cdm_payablebill\":["
            + "{\"id\":3001,\"billno\":\"PB-1\",\"company\":{\"id\":100},\"amount\":1000,\"originalsubbillamount\":1000,\"lockedamount\":%s,\"availableamount\":%s,\"usedamount\":0},"
            + "{\"id\":3002,\"billno\":\"PB-2\",\"company\":{\"id\":100},\"amount\":500,\"originalsubbillamount\":500,\"lockedamount\":500,\"availableamount\":0,\"usedamount\":0}],"
            + "\"cdm_draftbill_log\":[{\"id\":5001,\"sourcebillid\":77,\"draftid\":3001,\"bizstatus\":\"process\",\"deleteflag\":%s,\"dealamount\":1000},"
            + "{\"id\":5002,\"sourcebillid\":77,\"draftid\":3002,\"bizstatus\":\"process\",\"deleteflag\":false,\"dealamount\":500}]}";

    /**
     * Calls DraftLockService.lock with a JSON argument array. The first argument is a list holding
     * one endorse request for source bill 77 with the given operateType and lock sub-infos; the
     * second argument is true.
     */
    private static JSONObject update(String data, String operateType, String subInfos) throws Exception {
        return runData(data, "call", DraftLockService.class.getName(), "lock", "[[{\"sourceBillId\":77,\"billTrade\":\"endorse\","
                + "\"operateType\":\"" + operateType + "\",\"lockSubInfoList\":[" + subInfos + "]}],true]");
    }

    @Test
    void rollingBackADeleteLocksTheDraftAgainAndRestoresItsLog() throws Exception {
        // The values 0, 1000 and true give draft 3001 with nothing locked and a deleted log.
        // Rolling back that delete relocks all 1000 and clears the log's deleteflag.
        JSONObject changed = update(String.format(LOCKED, 0, 1000, true), "rollbackdelete",
                "{\"billId\":3001,\"billLogId\":5001,\"dealAmount\":1000}").getJSONObject("changed");

        JSONObject bill = changed.getJSONArray("t_cdm_draftbill").getJSONObject(0);
        assertEquals(0, bill.getBigDecimal("lockedamount").compareTo(new java.math.BigDecimal("1000")));
        assertEquals(0, bill.getBigDecimal("availableamount").signum());
        assertEquals(false, changed.getJSONArray("t_cdm_draftbill_log").getJSONObject(0).getBoolean("deleteflag"));
    }

    @Test
    void finishingWithOneDraftToRegenerateFinishesTheOthers() throws Exception {
        // The values 1000, 0 and false give both drafts fully locked with live logs. Marking 3002
        // with reGenerate must not stop 3001 from finishing.
        JSONObject out = update(String.format(LOCKED, 1000, 0, false), "finish",
                "{\"billId\":3001,\"billLogId\":5001,\"dealAmount\":1000},{\"billId\":3002,\"billLogId\":5002,\"dealAmount\":500,\"reGenerate\":true}");

        assertEquals(null, out.getString("exception"));
        // Log 5001 of draft 3001 ends with bizstatus success.
        assertEquals("success", out.getJSONObject("changed").getJSONArray("t_cdm_draftbill_log").getJSONObject(0).getString("bizstatus"));
    }
}
