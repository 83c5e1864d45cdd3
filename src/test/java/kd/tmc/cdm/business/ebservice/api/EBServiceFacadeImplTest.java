/*
 * Drives the bank-facing facade through fixtures: submitting draft operations, syncing their bank
 * state, bank discount calculation, draft allocation from a payment bill, per-account holding
 * queries and inner-endorse sign-in. Each call returns the method result together with the rows it
 * changed per table and a log. Several tests edit a parsed fixture before runData, so one field or
 * row differs from the shared sample. byId keys a result or changed array by id, so assertions do
 * not depend on row order.
 */
package kd.tmc.cdm.business.ebservice.api;

import static kd.tmc.cdm.business.RunnerSupport.byId;
import static kd.tmc.cdm.business.RunnerSupport.call;
import static kd.tmc.cdm.business.RunnerSupport.runData;
import static kd.tmc.cdm.business.RunnerSupport.sampleJson;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

class EBServiceFacadeImplTest {

    @Test
    void operationGoesToTheBankInWorkTimeOnly() throws Exception {
        // Three electronic drafts are submitted for note endorsement in one call; 4701 and 4702
        // reach the bank while 4703 is refused by the work-time check.
        JSONObject out = call("eb-facade.json", EBServiceFacadeImpl.class, "draftBillOp",
                "[\"noteendorse\",[4701,4702,4703]]");
        Map<Long, JSONObject> results = byId(out.getJSONArray("result"));
        assertEquals("SUCCESS", results.get(4701L).getString("statusCode"));
        assertEquals("commitEBFail", results.get(4703L).getString("op"));
        // 4703 reports op commitEBFail and this message instead of failing the whole call, so the
        // other drafts in the batch still go through.
        assertEquals("请在工作时间“00:00:00-00:00:01” 操作。", results.get(4703L).getString("errMsg"));
        Map<Long, JSONObject> bills = byId(out.getJSONObject("changed").getJSONArray("t_cdm_electronicbill"));
        assertEquals("BANK_PROCESSING", bills.get(4702L).getString("ebstatus"));
        assertEquals("noteendorse", bills.get(4702L).getString("tradetype"));
        // The accepted bills share one batch sequence id, so they went to the bank as one batch,
        // and the linked draft row moves to EB_PROCESSING.
        assertEquals(bills.get(4701L).getString("batchseqid"), bills.get(4702L).getString("batchseqid"));
        assertEquals("EB_PROCESSING", out.getJSONObject("changed").getJSONArray("t_cdm_draftbill").getJSONObject(0).getString("ebstatus"));
        // One bank deal is stored per accepted bill, which makes two, because 4703 never reached
        // the bank.
        assertEquals(2, out.getJSONObject("changed").getJSONArray("t_stub_bank_deal").size());
    }

    @Test
    void syncTakesEachDealsBankStateForTheWholeBatch() throws Exception {
        // Syncing 4711 alone also updates 4712, which belongs to the same batch, and each takes
        // its own deal's bank state.
        JSONObject out = call("eb-facade.json", EBServiceFacadeImpl.class, "draftBillSync", "[[4711]]");
        Map<Long, JSONObject> bills = byId(out.getJSONObject("changed").getJSONArray("t_cdm_electronicbill"));
        assertEquals("BANK_SUCCESS", bills.get(4711L).getString("ebstatus"));
        assertEquals("BANK_FAIL", bills.get(4712L).getString("ebstatus"));
        // A bank failure is still a successful sync: opstatus records that the sync worked, and
        // ebstatus records the bank's answer.
        assertEquals("sync_success", bills.get(4712L).getString("opstatus"));
    }

    @Test
    void discountIsCalculatedByTheBankAndAllocationSkipsDraftsOutsideThePool() throws Exception {
        // Both bills go in one call, and results come back in input order: index 0 for 4721 and
        // index 1 for 4722.
        JSONObject out = call("eb-facade.json", EBServiceFacadeImpl.class, "getDraftBillDiscountCalResult",
                "[[{\"entity\":\"cdm_electronicbill\",\"id\":4721},{\"entity\":\"cdm_electronicbill\",\"id\":4722}]]");
        // 10000 x 3.6% x (90 + 3) / 360 and 5000 x 2.4% x 180 / 360
        assertEquals("9907.00", out.getJSONArray("result").getJSONObject(0).getString("discountAmount"));
        // Traced: 10000 x 0.036 x 93 / 360 gives 93 of interest, so 10000 - 93 = 9907.00; 5000 x
        // 0.024 x 180 / 360 gives 60.00.
        assertEquals("60.00", out.getJSONArray("result").getJSONObject(1).getString("interest"));

        // Payment bill 4731 allocates two drafts. Key false marks the allocation as not fully
        // done, while value holds one result per draft.
        JSONObject alloc = call("eb-facade.json", EBServiceFacadeImpl.class, "doDraftAllocationService",
                "[{\"entity\":\"cas_paybill\",\"id\":4731}]").getJSONObject("result");
        assertEquals(false, alloc.getBoolean("key"));
        Map<Long, JSONObject> results = byId(alloc.getJSONArray("value"));
        assertEquals("SUCCESS", results.get(4790L).getString("statusCode"));
        // Draft 4791 is not in a bill pool, so only it fails with this message, and 4790 still
        // succeeds.
        assertEquals("票据“530000000000000000000000004791”不在票据池中，不能调度。", results.get(4791L).getString("errMsg"));
    }

    @Test
    void pooledDraftsAreAllocatedToThePayingCompanyWithOneTradeBillEach() throws Exception {
        // In the pool fixture both drafts of payment bill 4741 are pooled, so key is true and one
        // finished allocation is saved with 4741 as its source.
        JSONObject out = call("eb-allocation-pool.json", EBServiceFacadeImpl.class, "doDraftAllocationService",
                "[{\"entity\":\"cas_paybill\",\"id\":4741}]");
        assertEquals(true, out.getJSONObject("result").getBoolean("key"));
        JSONObject alloc = out.getJSONObject("changed").getJSONArray("t_cdm_draftallocation").getJSONObject(0);
        assertEquals("finished", alloc.getString("transstatus"));
        assertEquals(4741L, alloc.getLongValue("sourcebillid"));
        JSONArray trades = out.getJSONObject("changed").getJSONArray("t_cdm_drafttradebill");
        // There is one trade bill per draft, and the second is endorsed to company 300.
        assertEquals(2, trades.size());
        assertEquals(300L, trades.getJSONObject(1).getJSONObject("beendorsor").getLongValue("id"));
        // The draft logs 100005 and 100006 end as success.
        Map<Long, JSONObject> logs = byId(out.getJSONObject("changed").getJSONArray("t_cdm_draftbill_log"));
        assertEquals("success", logs.get(100005L).getString("bizstatus"));
        assertEquals("success", logs.get(100006L).getString("bizstatus"));
    }

    @Test
    void tradeBillsPushedByAFailedCreateStepAreNotPushedAgain() throws Exception {
        JSONObject data = sampleJson("eb-allocation-pool.json");
        // Without a bank on the first account, a later step of the allocation fails. The two trade
        // bills already pushed must not be pushed a second time, so the changed table still holds
        // two.
        data.getJSONArray("bd_accountbanks").getJSONObject(0).remove("bank");
        JSONObject out = runData(data.toJSONString(), "call", EBServiceFacadeImpl.class.getName(),
                "doDraftAllocationService", "[{\"entity\":\"cas_paybill\",\"id\":4741}]");
        assertEquals(false, out.getJSONObject("result").getBoolean("key"));
        assertEquals(2, out.getJSONObject("changed").getJSONArray("t_cdm_drafttradebill").size());
    }

    @Test
    void anAllocationWhoseDraftCannotBeLockedIsNotLeftSaved() throws Exception {
        JSONObject data = sampleJson("eb-allocation-pool.json");
        // With nothing available and 500 locked, the second draft cannot be locked, and the
        // allocation must then leave no saved allocation row.
        data.getJSONArray("cdm_receivablebill").getJSONObject(1).fluentPut("availableamount", 0).fluentPut("lockedamount", 500);
        JSONObject out = runData(data.toJSONString(), "call", EBServiceFacadeImpl.class.getName(),
                "doDraftAllocationService", "[{\"entity\":\"cas_paybill\",\"id\":4741}]");
        assertEquals(false, out.getJSONObject("result").getBoolean("key"));
        assertEquals(null, out.getJSONObject("changed").get("t_cdm_draftallocation"));
    }

    @Test
    void inTheListedTestEnvironmentTheMockAcceptsTheOperationAndItsSyncCompletesIt() throws Exception {
        // The mock fixture lists the environment as a test one, so the operation is answered
        // without a bank request.
        JSONObject data = sampleJson("eb-facade-mock.json");
        JSONObject op = runData(data.toJSONString(), "call", EBServiceFacadeImpl.class.getName(), "draftBillOp", "[\"noteendorse\",[4701]]");
        JSONObject sent = op.getJSONObject("changed").getJSONArray("t_cdm_electronicbill").getJSONObject(0);
        assertEquals("BANK_PROCESSING", sent.getString("ebstatus"));
        assertTrue(op.getJSONArray("log").isEmpty()); // the bank stand-in is not asked

        JSONArray bills = data.getJSONArray("cdm_electronicbill");
        // The sync runs on the bill exactly as the operation left it, so its BANK_PROCESSING state
        // is what the sync completes.
        bills.set(0, sent);
        JSONObject sync = runData(data.toJSONString(), "call", EBServiceFacadeImpl.class.getName(), "draftBillSync", "[[4701]]");
        JSONObject synced = byId(sync.getJSONObject("changed").getJSONArray("t_cdm_electronicbill")).get(4701L);
        assertEquals("BANK_SUCCESS", synced.getString("ebstatus"));
        assertEquals("sync_success", synced.getString("opstatus"));
    }

    @Test
    void eachQueryRequestRecordTakesTheStatusOfItsOwnQuery() throws Exception {
        JSONObject data = sampleJson("task-queryhold.json");
        // account 1001 now belongs to company 200, whose calendar makes today a day off: its query fails
        data.getJSONArray("bos_org").add(JSON.parseObject("{\"id\":200,\"name\":\"Plant\"}"));
        data.getJSONArray("bd_accountbanks").getJSONObject(0).put("company", JSON.parseObject("{\"id\":200}"));
        data.getJSONArray("sys_appparameter").add(JSON.parseObject("{\"id\":952,\"app\":\"cdm\",\"org\":{\"id\":200},"
                + "\"elebillworktime_start\":-1,\"elebillworktime_end\":-1,\"workcalendardatasource\":\"tmc\",\"workcalendar\":{\"id\":5450}}"));
        // The calendar has a single entry, for the run day, marked as not a workday.
        data.put("tbd_workcalendar", JSON.parseArray("[{\"id\":5450,\"number\":\"WC-1\",\"enable\":true,\"dateentry\":[{\"date\":\"$today\",\"workday\":false}]}]"));
        // Both accounts are queried in one hold query, and each gets its own request record, in
        // account order.
        JSONObject out = runData(data.toJSONString(), "call", EBServiceFacadeImpl.class.getName(), "queryDraftBill",
                "[[\"AC01\"],{\"0\":[\"all\"]},[1001,1002],null,null,\"hold\",1]");
        JSONArray records = out.getJSONObject("changed").getJSONArray("t_cdm_queryrequestrecord");
        assertEquals("fail", records.getJSONObject(0).getString("status"));
        // account 1002's own query ran and found nothing
        assertEquals("success", records.getJSONObject(1).getString("status"));
    }

    @Test
    void anInnerEndorseSignInStoresEachSameNumberRecordUnderItsOwnCompany() throws Exception {
        // Syncing 8100 signs in an inner endorsement whose draft number appears under two
        // companies.
        JSONObject out = call("eb-sync-samebillno.json", EBServiceFacadeImpl.class, "draftBillSync", "[[8100]]");
        Map<Long, JSONObject> recs = byId(out.getJSONObject("changed").getJSONArray("t_cdm_draftbill"));
        // 8102 (company 400) updates 400's registered receivable 8190 instead of getting a second one
        assertEquals(8102L, recs.get(8190L).getLongValue("sourcebillid"));
        // Only two draft records change, so the sign-in does not add a third one for company 400.
        assertEquals(2, recs.size());
    }
}
