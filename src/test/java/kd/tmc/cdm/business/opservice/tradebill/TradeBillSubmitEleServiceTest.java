/*
 * Checks the submitele operation of cdm_drafttradebill using the tradebill-submitele.json sample.
 * Each test runs the operation over one or two bill ids and reads the result's successPkIds and
 * error messages. The first test also inspects the stored bill, every cdm_electronicbill held in
 * MemStore, and the run's log. The later tests add rows to a parsed copy of the sample: an app
 * parameter and a bill for company 101, a draft already held by another bill, and an entry with no
 * draft. Each addition is expected to fail only its own bill.
 */
package kd.tmc.cdm.business.opservice.tradebill;

import static kd.tmc.cdm.business.RunnerSupport.find;
import static kd.tmc.cdm.business.RunnerSupport.messageOf;
import static kd.tmc.cdm.business.RunnerSupport.run;
import static kd.tmc.cdm.business.RunnerSupport.runData;
import static kd.tmc.cdm.business.RunnerSupport.sampleJson;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.MemStore;

class TradeBillSubmitEleServiceTest {

    @Test
    void submitEleSendsTheAuditedBillToTheBankAndRejectsTheUnaudited() throws Exception {
        // 7201 is expected to succeed, and 7202 is refused with "only audited bills may submit
        // electronic bills".
        JSONObject out = run("tradebill-submitele.json", "op", "cdm_drafttradebill", "submitele", "7201", "7202");

        JSONObject result = out.getJSONObject("result");
        assertEquals("[7201]", result.getJSONArray("successPkIds").toJSONString());
        assertEquals("单据状态为已审核才允许提交电票。", result.getJSONArray("errors").getJSONObject(0).getString("message"));
        DynamicObject bill = find("cdm_drafttradebill", 7201L);
        // handleing is the stored spelling of the status value and must match exactly.
        assertEquals("handleing", bill.getString("draftbilltranstatus"));
        // The electronic bill whose source is draft 5003 is skipped. Every other electronic bill
        // must be in BANK_PROCESSING with trade type noteendorse.
        for (DynamicObject ele : MemStore.all("cdm_electronicbill")) {
            if (ele.getLong("sourceid") == 5003L) {
                continue;
            }
            assertEquals("BANK_PROCESSING", ele.getString("ebstatus"));
            assertEquals("noteendorse", ele.getString("tradetype"));
        }
        // The log entry at index 1, not the first one, is the entry that must mention
        // note_endorse.
        assertTrue(out.getJSONArray("log").getString(1).contains("note_endorse"));
    }

    @Test
    void aBillTheBankChannelRefusesLeavesTheOtherBillSucceeded() throws Exception {
        JSONObject data = sampleJson("tradebill-submitele.json");
        // Adds an app parameter for org 101 with elebillworktime_start 1 and elebillworktime_end
        // 0. The company-101 bill added below is expected to be refused, while 7201 still
        // succeeds.
        data.getJSONArray("sys_appparameter").add(JSON.parseObject("{'id':91,'app':'cdm','org':{'id':101},'elebillworktime_start':1,'elebillworktime_end':0}"));
        // Clones the first receivable as draft 5009 of company 101 and points its sourcebillid at
        // electronic bill 6009.
        data.getJSONArray("cdm_receivablebill").add(((JSONObject) data.getJSONArray("cdm_receivablebill").getJSONObject(0).clone())
                .fluentPut("id", 5009).fluentPut("draftbillno", "R-0009").fluentPut("billno", "R-0009").fluentPut("sourcebillid", 6009)
                .fluentPut("company", JSON.parseObject("{'id':101}")));
        // Electronic bill 6009 is sourced from draft 5009 and carries the same 1000.0 amount and
        // company 101.
        data.getJSONArray("cdm_electronicbill").add(JSON.parseObject("{'id':6009,'sourceid':5009,'billno':'ER-0009','amount':1000.0,'ebstatus':'','backflag':false,'company':{'id':101}}"));
        // Trade bill 7203 copies the first bill but holds a single 1000.0 entry on draft 5009 for
        // company 101.
        data.getJSONArray("cdm_drafttradebill").add(((JSONObject) data.getJSONArray("cdm_drafttradebill").getJSONObject(0).clone())
                .fluentPut("id", 7203).fluentPut("billno", "TB-0203").fluentPut("amount", 1000.0).fluentPut("company", JSON.parseObject("{'id':101}"))
                .fluentPut("entrys", JSON.parseArray("[{'draftbill':{'id':5009},'billamt':1000.0}]")));

        JSONObject result = runData(data.toJSONString(), "op", "cdm_drafttradebill", "submitele", "7201", "7203").getJSONObject("result");

        assertEquals("[7201]", result.getJSONArray("successPkIds").toJSONString());
        // The refusal is prefixed with "6009:", so the message names electronic bill 6009.
        assertTrue(result.getJSONArray("errors").getJSONObject(0).getString("message").startsWith("6009:"));
    }

    @Test
    void aBillAfterOneInConflictIsStillChecked() throws Exception {
        JSONObject data = sampleJson("tradebill-submitele.json");
        // Copies the third receivable through a JSON round trip so that edits to it leave the
        // sample's row unchanged. The copy becomes draft 5004 in the handleing state.
        JSONObject draft = (JSONObject) JSON.parse(data.getJSONArray("cdm_receivablebill").getJSONObject(2).toJSONString());
        draft.put("id", 5004);
        draft.put("draftbilltranstatus", "handleing");
        data.getJSONArray("cdm_receivablebill").add(draft);
        // Bill 7203 is a round-trip copy of the second trade bill. It has billstatus set to C, and
        // its first entry points at draft 5004.
        JSONObject bill = (JSONObject) JSON.parse(data.getJSONArray("cdm_drafttradebill").getJSONObject(1).toJSONString());
        bill.put("id", 7203);
        bill.put("billstatus", "C");
        bill.getJSONArray("entrys").getJSONObject(0).put("draftbill", JSON.parseObject("{\"id\": 5004}"));
        data.getJSONArray("cdm_drafttradebill").add(bill);
        // Bill 7299 copies 7203, including draft 5004, and is in the handleing state. This puts
        // 7203 in conflict over that draft.
        JSONObject other = (JSONObject) JSON.parse(bill.toJSONString());
        other.put("id", 7299);
        other.put("draftbilltranstatus", "handleing");
        data.getJSONArray("cdm_drafttradebill").add(other);

        // 7203's draft is handled by 7299; the unaudited 7202 that follows must still be checked
        JSONObject result = runData(data.toJSONString(), "op", "cdm_drafttradebill", "submitele", "7203", "7202")
                .getJSONObject("result");
        // Neither bill succeeds. 7202 must still carry its own audit message, so the conflict on
        // 7203 does not end the checks.
        assertEquals("[]", result.getJSONArray("successPkIds").toJSONString());
        assertEquals("单据状态为已审核才允许提交电票。", messageOf(result, 7202));
    }

    @Test
    void aRowWithoutADraftGetsTheSelectDraftMessage() throws Exception {
        JSONObject data = sampleJson("tradebill-submitele.json");
        // Appends an entry that has only billamt and no draftbill.
        data.getJSONArray("cdm_drafttradebill").getJSONObject(0).getJSONArray("entrys").add(JSON.parseObject("{\"billamt\": 1}"));

        JSONObject result = runData(data.toJSONString(), "op", "cdm_drafttradebill", "submitele", "7201").getJSONObject("result");
        // Only the ending is compared, so any text placed before "please select a draft" is
        // accepted.
        assertTrue(messageOf(result, 7201).endsWith("请选择票据。"));
    }
}
