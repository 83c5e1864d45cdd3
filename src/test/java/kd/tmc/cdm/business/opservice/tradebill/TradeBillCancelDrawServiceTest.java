/*
 * Tests canceldrawbill, which undoes the confirmation of a drafttradebill, whether it completed or
 * failed. Each case starts from a sample, adds drafts, logs or bills where needed, runs the
 * operation, and checks draft status, amounts, log bizstatus and bill flags through find or
 * MemStore. The cases cover a plain cancel and a pledge release in the same batch. They also cover
 * a draft already taken by a new bill, and a split child already used by a payment, where the
 * whole batch is refused.
 */
package kd.tmc.cdm.business.opservice.tradebill;

import static kd.tmc.cdm.business.RunnerSupport.after;
import static kd.tmc.cdm.business.RunnerSupport.find;
import static kd.tmc.cdm.business.RunnerSupport.messageOf;
import static kd.tmc.cdm.business.RunnerSupport.run;
import static kd.tmc.cdm.business.RunnerSupport.runData;
import static kd.tmc.cdm.business.RunnerSupport.sample;
import static kd.tmc.cdm.business.RunnerSupport.sampleJson;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.MemStore;

class TradeBillCancelDrawServiceTest {

    @Test
    void cancelRelocksTheDraftsOfACompletedAndOfAFailedBill() throws Exception {
        // 7301 and 7303 succeed, while 7302 fails with the status check as the first error.
        JSONObject out = run("tradebill-canceldraw.json", "op", "cdm_drafttradebill", "canceldrawbill", "7301", "7302", "7303");

        JSONObject result = out.getJSONObject("result");
        assertEquals("[7301,7303]", result.getJSONArray("successPkIds").toJSONString());
        assertEquals("单据状态为已审核才允许取消完成", result.getJSONArray("errors").getJSONObject(0).getString("message"));
        DynamicObject draft = find("cdm_receivablebill", 5001L);
        // After cancel, draft 5001 is registered again with 1000 locked, and logs 8001 and 8004
        // are back to process. The draw is undone but the draft stays held by its bill.
        assertEquals("registered", draft.getString("draftbillstatus"));
        assertEquals(0, draft.getBigDecimal("lockedamount").compareTo(new BigDecimal("1000")));
        assertEquals("process", find("cdm_draftbill_log", 8001L).getString("bizstatus"));
        assertEquals("process", find("cdm_draftbill_log", 8004L).getString("bizstatus"));
        // Draft 5005 has no available amount left, and bill 7303 no longer carries isdrawfail, so
        // the failure mark is cleared along with the release.
        assertEquals(0, find("cdm_receivablebill", 5005L).getBigDecimal("availableamount").signum());
        assertFalse(find("cdm_drafttradebill", 7303L).getBoolean("isdrawfail"));
    }

    @Test
    void cancelAfterAReleaseOfPledgeInTheSameBatchStillRestoresTheOtherBillsDrafts() throws Exception {
        JSONObject data = sampleJson("tradebill-canceldraw.json");
        // Adds draft 5006 worth 500, fully available and registered. It also adds a success
        // rlspledge log 8005 from bill 7304 for that draft, and rlspledge bill 7304, whose entry
        // records oldstatus pledged. A last bill, pledge bill 7305, holds draft 5006 with a pledge
        // end date and pledgee text Bank A.
        data.getJSONArray("cdm_receivablebill").add(JSON.parseObject("{'id':5006,'draftbillno':'R-0006','billno':'R-0006',"
                + "'company':{'id':100},'currency':{'id':1},'draftbilltype':{'id':10},'amount':500.0,'availableamount':500.0,"
                + "'lockedamount':0.0,'usedamount':0,'originalsubbillamount':500.0,'rptype':'receivebill','billstatus':'C',"
                + "'draftbillstatus':'registered','draftbilltranstatus':'success','draftbillexpiredate':'2024-12-31'}"));
        data.getJSONArray("cdm_draftbill_log").add(JSON.parseObject("{'id':8005,'draftid':5006,'sourcebillid':7304,"
                + "'sourcebilltype':'cdm_drafttradebill','bizbillno':'TB-0304','biztype':'rlspledge','bizstatus':'success',"
                + "'org':100,'billstatus':'A','rptype':'receivebill','deleteflag':false,'draftbillno':'R-0006','draftbillnumber':'R-0006',"
                + "'amount':500.0,'originalsubbillamount':500.0,'availableamount':500.0,'lockedamount':0.0,'usedamount':0,"
                + "'dealamount':500.0,'currency':{'id':1},'updatebizbillid':7304}"));
        JSONArray bills = data.getJSONArray("cdm_drafttradebill");
        bills.add(JSON.parseObject("{'id':7304,'billno':'TB-0304','billstatus':'C','source':'hand','tradetype':'rlspledge',"
                + "'rptype':'receivebill','company':{'id':100},'drafttype':{'id':10},'amount':500.0,'writeoffstatus':'A',"
                + "'draftbilltranstatus':'success','entrys':[{'draftbill':{'id':5006},'billamt':500.0,'billlogid':8005,"
                + "'oldstatus':'pledged','transtatus':'success'}]}"));
        bills.add(JSON.parseObject("{'id':7305,'billno':'TB-0305','billstatus':'C','tradetype':'pledge','company':{'id':100},"
                + "'drafttype':{'id':10},'pledgeenddate':'2024-06-30','pledgeetext':'Bank A','entrys':[{'draftbill':{'id':5006},'billamt':500.0}]}"));

        // 7304 comes before 7301 in the id list, so the release is handled in the same call ahead
        // of the ordinary bill.
        runData(data.toJSONString(), "op", "cdm_drafttradebill", "canceldrawbill", "7304", "7301");

        // Cancelling the release puts 5006 back to pledged with the pledgee text that pledge bill
        // 7305 carries. 5001 and 5002 from 7301 still end registered.
        assertEquals("pledged", find("cdm_receivablebill", 5006L).getString("draftbillstatus"));
        assertEquals("Bank A", find("cdm_receivablebill", 5006L).getString("pledgeetext"));
        assertEquals("registered", find("cdm_receivablebill", 5001L).getString("draftbillstatus"));
        assertEquals("registered", find("cdm_receivablebill", 5002L).getString("draftbillstatus"));
    }

    @Test
    void aDraftTakenUpByANewBillAfterTheFailureKeepsTheFailure() throws Exception {
        JSONObject data = sampleJson("tradebill-canceldraw.json");
        // Bill 7304 has status A, is an endorse, and lists draft 5005. Per the test name, it
        // stands for new business on that draft after the failure, so cancelling 7303 is refused.
        data.getJSONArray("cdm_drafttradebill").add(JSON.parseObject("{\"id\": 7304, \"billno\": \"TB-0304\", \"billstatus\": \"A\","
                + " \"tradetype\": \"endorse\", \"company\": {\"id\": 100}, \"entrys\": [{\"draftbill\": {\"id\": 5005}, \"billamt\": 500.0}]}"));
        JSONObject result = runData(data.toJSONString(), "op", "cdm_drafttradebill", "canceldrawbill", "7303").getJSONObject("result");

        assertEquals("[]", result.getJSONArray("successPkIds").toJSONString());
        assertEquals("票据已发生新业务，不允许执行“取消确认失败”。", messageOf(result, 7303));
    }

    @Test
    void aSplitChildUsedByAPaymentDoesNotLetTheNextBillOfTheBatchPass() throws Exception {
        String data = sample("tradebill-draw-push.json");
        // The draw of 7391 runs first. after() combines the sample with that run's output, and the
        // combined JSON is the starting store for the cancel.
        JSONObject store = JSON.parseObject(after(data, runData(data, "op", "cdm_drafttradebill", "drawbillsave", "7391")));
        // The child's id is created during the draw, so it is found in MemStore by supperbillid
        // 5091 rather than written into the test.
        long child = MemStore.all("cdm_receivablebill").stream().filter(o -> o.getLong("supperbillid") == 5091L).findFirst().get().getLong("id");
        // Payment 9391 lists that child in its draftbill base-data, which is the use that must
        // block the cancel.
        store.put("cas_paybill", JSON.parseArray("[{\"id\": 9391, \"billno\": \"FK-0391\", \"billstatus\": \"B\", \"draftbill\": [{\"fbasedataid\": {\"id\": " + child + "}}]}]"));
        JSONObject result = runData(store.toJSONString(), "op", "cdm_drafttradebill", "canceldrawbill", "7391", "7311").getJSONObject("result");

        // successPkIds is empty even though 7311 is also in the batch. The error on 7391's child
        // holds back the other bill of the same call.
        assertEquals("[]", result.getJSONArray("successPkIds").toJSONString());
        assertEquals("拆分后的子票被 付款单 使用，不能“取消完成”。", messageOf(result, 7391));
    }
}
