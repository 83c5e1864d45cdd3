/*
 * Tests drawbillsave, which confirms a drafttradebill's transaction as completed or failed, and
 * some cases cancel it again with canceldrawbill. Results are read back from drafts, logs and
 * bills through find or MemStore. The cases cover a full endorsement, a part draw, a failure and a
 * receivable pushed to company 101 and removed on cancel. They also cover an unequal split into
 * child drafts and a refund that reverses a payment once. The drafts helper at the end lists
 * stored receivables by number and company.
 */
package kd.tmc.cdm.business.opservice.tradebill;

import static kd.tmc.cdm.business.RunnerSupport.after;
import static kd.tmc.cdm.business.RunnerSupport.find;
import static kd.tmc.cdm.business.RunnerSupport.sample;
import static kd.tmc.cdm.business.RunnerSupport.run;
import static kd.tmc.cdm.business.RunnerSupport.runData;
import static kd.tmc.cdm.business.RunnerSupport.sampleJson;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.MemStore;

class TradeBillDrawBillServiceTest {

    @Test
    void drawCompletesTheEndorsementAndReleasesTheWholeDraftLocks() throws Exception {
        JSONObject out = run("tradebill-draw.json", "op", "cdm_drafttradebill", "drawbillsave", "7301", "7302");

        JSONObject result = out.getJSONObject("result");
        // 7301 succeeds, while 7302 fails with the status check as the first error.
        assertEquals("[7301]", result.getJSONArray("successPkIds").toJSONString());
        assertEquals("单据状态为已审核才可确认完成。", result.getJSONArray("errors").getJSONObject(0).getString("message"));
        DynamicObject draft = find("cdm_receivablebill", 5001L);
        // The endorsed draft 5001 has no lock left, still shows 1000 available, and takes the
        // bill's endorsee name. Draft 5004, which is not on the bill, stays registered.
        assertEquals("endorsed", draft.getString("draftbillstatus"));
        assertEquals(0, draft.getBigDecimal("lockedamount").signum());
        assertEquals(0, draft.getBigDecimal("availableamount").compareTo(new java.math.BigDecimal("1000")));
        assertEquals("Steel supplier", draft.getString("beendorsor"));
        DynamicObject log = find("cdm_draftbill_log", 8001L);
        assertEquals("success", log.getString("bizstatus"));
        DynamicObject bill = find("cdm_drafttradebill", 7301L);
        assertEquals("success", bill.getString("draftbilltranstatus"));
        DynamicObject untouched = find("cdm_receivablebill", 5004L);
        assertEquals("registered", untouched.getString("draftbillstatus"));
    }

    @Test
    void drawOfPartOfADraftUsesThatPartUp() throws Exception {
        JSONObject data = sampleJson("tradebill-draw.json");
        // The entry's billamt, the log's dealamount and the draft's lock are all set to 400, with
        // 600 available, so the three agree on drawing only part of the 1000 draft.
        data.getJSONArray("cdm_drafttradebill").getJSONObject(0).getJSONArray("entrys").getJSONObject(0).put("billamt", 400);
        data.getJSONArray("cdm_draftbill_log").getJSONObject(0).put("dealamount", 400);
        JSONObject draftJson = data.getJSONArray("cdm_receivablebill").getJSONObject(0);
        draftJson.put("lockedamount", 400);
        draftJson.put("availableamount", 600);

        runData(data.toJSONString(), "op", "cdm_drafttradebill", "drawbillsave", "7301");

        DynamicObject draft = find("cdm_receivablebill", 5001L);
        // Worked result: 1000 - 400 drawn leaves amount 600 with usedamount 400, and
        // availableamount stays 600.
        assertEquals(0, draft.getBigDecimal("amount").compareTo(new java.math.BigDecimal("600")));
        assertEquals(0, draft.getBigDecimal("usedamount").compareTo(new java.math.BigDecimal("400")));
        assertEquals(0, draft.getBigDecimal("availableamount").compareTo(new java.math.BigDecimal("600")));
    }

    @Test
    void drawFailureReleasesTheLockAndFailsTheBill() throws Exception {
        // isdrawfail=y comes after the id in key=value form and selects the failure path for bill
        // 7303.
        run("tradebill-draw.json", "op", "cdm_drafttradebill", "drawbillsave", "7303", "isdrawfail=y");

        DynamicObject draft = find("cdm_receivablebill", 5005L);
        // The failure moves 5005's lock back to available (500 available, 0 locked). It marks log
        // 8004 fail with specialflag B and leaves the bill's transaction status as failing.
        assertEquals(0, draft.getBigDecimal("lockedamount").signum());
        assertEquals(0, draft.getBigDecimal("availableamount").compareTo(new java.math.BigDecimal("500")));
        DynamicObject log = find("cdm_draftbill_log", 8004L);
        assertEquals("fail", log.getString("bizstatus"));
        assertEquals("B", log.getString("specialflag"));
        assertEquals("failing", find("cdm_drafttradebill", 7303L).getString("draftbilltranstatus"));
    }

    @Test
    void endorsementToABankrollCompanyPushesItsReceivableAndTheCancelDeletesIt() throws Exception {
        String data = sample("tradebill-draw-push.json");
        JSONObject out = runData(data, "op", "cdm_drafttradebill", "drawbillsave", "7311");

        // Exactly one receivable numbered R-0011 exists in company 101, from Head company,
        // registered, with amount 1000.
        List<DynamicObject> received = drafts("cdm_receivablebill", "R-0011", 101L);
        assertEquals(1, received.size());
        assertEquals("Head company", received.get(0).getString("delivername"));
        assertEquals("registered", received.get(0).getString("draftbillstatus"));
        assertEquals(0, received.get(0).getBigDecimal("amount").compareTo(new java.math.BigDecimal("1000")));

        // after() gives the store as the draw left it, so cancelling 7311 starts from the pushed
        // receivable and must delete it.
        runData(after(data, out), "op", "cdm_drafttradebill", "canceldrawbill", "7311");
        assertTrue(drafts("cdm_receivablebill", "R-0011", 101L).isEmpty());
    }

    @Test
    void unequalSplitPushesOneChildPerSubEntryAndTheCancelDeletesThem() throws Exception {
        String data = sample("tradebill-draw-push.json");
        JSONObject out = runData(data, "op", "cdm_drafttradebill", "drawbillsave", "7391");

        // Children are found by supperbillid 5091. They hold 600 and 400 in store order, and the
        // first reuses the number R-0091.
        List<DynamicObject> children = MemStore.all("cdm_receivablebill").stream()
                .filter(o -> o.getLong("supperbillid") == 5091L).collect(Collectors.toList());
        assertEquals("[600.0, 400.0]", children.stream().map(o -> o.getBigDecimal("amount").doubleValue()).collect(Collectors.toList()).toString());
        assertEquals("R-0091", children.get(0).getString("draftbillno"));
        assertEquals("registered", children.get(1).getString("draftbillstatus"));

        runData(after(data, out), "op", "cdm_drafttradebill", "canceldrawbill", "7391");
        // The cancel removes every child of 5091 and sets the parent back to registered.
        assertTrue(MemStore.all("cdm_receivablebill").stream().noneMatch(o -> o.getLong("supperbillid") == 5091L));
        assertEquals("registered", find("cdm_receivablebill", 5091L).getString("draftbillstatus"));
    }

    @Test
    void refundOfTwoDraftsPaidByOnePaymentReversesTheirSumOnce() throws Exception {
        JSONObject data = sampleJson("tradebill-draw.json");
        // The currency gets amtprecision 2, and bill 7301 becomes a refund with its endorsee
        // fields removed.
        data.getJSONArray("bd_currency").getJSONObject(0).put("amtprecision", 2);
        JSONObject bill = data.getJSONArray("cdm_drafttradebill").getJSONObject(0).fluentPut("tradetype", "refund");
        bill.remove("beendorsor");
        bill.remove("beendorsortext");
        // Drafts 0 and 1 each get a related-bill row for payment 9801. That payment pays 2000 and
        // lists 5001, 5002 and 5004.
        for (int i = 0; i < 2; i++) {
            data.getJSONArray("cdm_receivablebill").getJSONObject(i).put("releatedcasbillentrys",
                    JSON.parseArray("[{'rel_billtype':'cas_paybill','rel_billid':9801,'rel_billno':'PAY-01'}]"));
        }
        data.put("cas_paybill", JSON.parseArray("[{'id':9801,'billno':'PAY-01','billstatus':'D','currency':{'id':1},'createtime':'2024-03-01',"
                + "'actpayamt':2000.0,'fee':0.0,'localamt':2000.0,'dpamt':2000.0,'dplocalamt':2000.0,'entry':[{'e_payableamt':2000.0,'e_actamt':2000.0}],"
                + "'draftbill':[{'fbasedataid':{'id':5001}},{'fbasedataid':{'id':5002}},{'fbasedataid':{'id':5004}}]}]"));

        runData(data.toJSONString(), "op", "cdm_drafttradebill", "drawbillsave", "7301");

        // The reversal is the stored payment whose reversebillid is 9801. Its actpayamt of -1600
        // and its draftbill list of 5001 and 5002 show one reversal for the two refunded drafts'
        // sum rather than one per draft.
        DynamicObject reversal = MemStore.all("cas_paybill").stream().filter(o -> o.getLong("reversebillid") == 9801L).findFirst().get();
        assertEquals(0, reversal.getBigDecimal("actpayamt").compareTo(new java.math.BigDecimal("-1600")));
        assertEquals("[5001, 5002]", reversal.getDynamicObjectCollection("draftbill").stream()
                .map(d -> d.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList()).toString());
    }

    /**
     * Returns every stored row of the entity with the given draftbillno and company.id. Callers
     * check for exactly one match after the draw and none after the cancel.
     */
    private static List<DynamicObject> drafts(String entity, String draftBillNo, long companyId) {
        return MemStore.all(entity).stream().filter(o -> draftBillNo.equals(o.getString("draftbillno"))
                && o.getLong("company.id") == companyId).collect(Collectors.toList());
    }
}
