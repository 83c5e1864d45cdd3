/*
 * Checks the electronic draft manager. It covers sending payable drafts to the bank for remit
 * registration, turning payable bills into electronic pay drafts, and submitting a trade bill's
 * drafts. It also checks that a payable bill without its draft type fails the call. Results are
 * keyed by bill id and compared with the rows each call changed.
 */
package kd.tmc.cdm.business.ebservice.draftbill.impl;

import static kd.tmc.cdm.business.RunnerSupport.byId;
import static kd.tmc.cdm.business.RunnerSupport.call;
import static kd.tmc.cdm.business.RunnerSupport.runData;
import static kd.tmc.cdm.business.RunnerSupport.sampleJson;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

class ElcManagerImplTest {

    @Test
    void remitRegisterSendsThePayDraftsToTheBank() throws Exception {
        JSONObject out = call("elc-manager.json", ElcManagerImpl.class, "remitRegister", "[[4801,4802]]");
        // The log holds one bank request for the whole call: the remit-register endpoint, the
        // applicant account, the batch number and two details, one per draft.
        assertEquals("[\"bank /kapi/app/note/notePayable notepay/remit_register acct=6222000011112222 batch=EB100000 -> 2 detail(s)\"]",
                out.getJSONArray("log").toJSONString());
        Map<Long, JSONObject> bills = byId(out.getJSONObject("changed").getJSONArray("t_cdm_electronicbill"));
        assertEquals("remitregister", bills.get(4801L).getString("tradetype"));
        // Both drafts are marked as remit registration and wait in BANK_PROCESSING for the bank's
        // answer.
        assertEquals("BANK_PROCESSING", bills.get(4802L).getString("ebstatus"));
    }

    @Test
    void payBillGetsANewElectronicDraftUnlessOneExists() throws Exception {
        JSONObject out = call("elc-manager.json", ElcManagerImpl.class, "payBillToElePayBill",
                "[[{\"entity\":\"cdm_payablebill\",\"id\":4811},{\"entity\":\"cdm_payablebill\",\"id\":4812}]]");
        JSONArray result = out.getJSONArray("result");
        // 4812 already has electronic draft 4813, so its result reuses that id, while 4811 gets a
        // new draft whose id is returned at index 0.
        assertEquals(4813L, result.getJSONObject(1).getLongValue("billId"));
        JSONObject created = out.getJSONObject("changed").getJSONArray("t_cdm_electronicbill").getJSONObject(0);
        assertEquals(result.getJSONObject(0).getLongValue("billId"), created.getLongValue("id"));
        // The new draft is linked to source bill 4811 and takes its draft type AC01 and applicant
        // account, set up for remit registration.
        assertEquals(4811L, created.getLongValue("sourceid"));
        assertEquals("AC01", created.getString("drafttype"));
        assertEquals("6222000011112222", created.getString("applicantacctext"));
        assertEquals("remitregister", created.getString("tradetype"));
    }

    @Test
    void aReturnedDraftBesideItsLiveOneDoesNotStopTheTradeBill() throws Exception {
        JSONObject data = sampleJson("tradebill-submitele.json");
        // An extra draft for source 5001 sits beside its live draft; it failed at the bank and has
        // backflag true. The trade bill must still submit 6001 and 6002.
        data.getJSONArray("cdm_electronicbill").add(JSON.parseObject(
                "{\"id\":6004,\"sourceid\":5001,\"billno\":\"ER-0001\",\"ebstatus\":\"BANK_FAIL\",\"backflag\":true}"));
        JSONObject out = runData(data.toJSONString(), "call", ElcManagerImpl.class.getName(), "draftTradeBillToEleRecBill",
                "[{\"entity\":\"cdm_drafttradebill\",\"id\":7201}]");
        Map<Long, JSONObject> results = byId(out.getJSONArray("result"));
        assertEquals("SUCCESS", results.get(6001L).getString("statusCode"));
        assertEquals("SUCCESS", results.get(6002L).getString("statusCode"));
    }

    @Test
    void aPayBillThatCannotBeConvertedFailsTheCallInsteadOfAnEmptyResult() throws Exception {
        JSONObject data = sampleJson("elc-manager.json");
        // With draftbilltype removed the bill cannot be converted, and the call must end in a
        // NullPointerException rather than return an empty list.
        data.getJSONArray("cdm_payablebill").getJSONObject(0).remove("draftbilltype");
        JSONObject out = runData(data.toJSONString(), "call", ElcManagerImpl.class.getName(), "payBillToElePayBill",
                "[[{\"entity\":\"cdm_payablebill\",\"id\":4811}]]");
        assertEquals(true, out.getString("exception").startsWith("java.lang.NullPointerException"));
    }
}
