/*
 * Tests cdm_draftbillchange, which swaps a draft on a trade bill for another. Save rejects an
 * exchange whose two amounts differ. Audit puts the new draft on the trade bill entry, unlocks the
 * old draft and soft-deletes its log. The second case links two trade bills to one allocation and
 * one payment. It shows that auditing two exchanges rewrites the allocation entries and the
 * payment rows at the same positions.
 */
package kd.tmc.cdm.business.opservice.tradebill;

import static kd.tmc.cdm.business.RunnerSupport.find;
import static kd.tmc.cdm.business.RunnerSupport.run;
import static kd.tmc.cdm.business.RunnerSupport.runData;
import static kd.tmc.cdm.business.RunnerSupport.sampleJson;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

class TradeBillChangeAuditServiceTest {

    @Test
    void exchangeSwapsTheDraftOnTheTradeBillAndReleasesTheOldOne() throws Exception {
        // 9001 and 9002 are saved together, and the first error is the amount-equality check.
        JSONObject saved = run("tradebill-change.json", "op", "cdm_draftbillchange", "save", "9001", "9002");
        assertEquals("已换票据金额必须与被换票据金额相同。",
                saved.getJSONObject("result").getJSONArray("errors").getJSONObject(0).getString("message"));

        JSONObject out = run("tradebill-change.json", "op", "cdm_draftbillchange", "audit", "9001");

        assertTrue(out.getJSONObject("result").getBooleanValue("success"));
        // Entry 0 of trade bill 7501 now holds draft 5004, with changeflag set to mark the swap.
        DynamicObject entry = find("cdm_drafttradebill", 7501L).getDynamicObjectCollection("entrys").get(0);
        assertEquals(5004L, entry.getDynamicObject("draftbill").getLong("id"));
        assertTrue(entry.getBoolean("changeflag"));
        // The old draft 5001 ends with nothing locked and a success transaction status, and its
        // log 8201 is kept but flagged deleted.
        DynamicObject old = find("cdm_receivablebill", 5001L);
        assertEquals(0, old.getBigDecimal("lockedamount").signum());
        assertEquals("success", old.getString("draftbilltranstatus"));
        assertTrue(find("cdm_draftbill_log", 8201L).getBoolean("deleteflag"));
    }

    @Test
    void twoExchangesOfTradeBillsOfOneAllocationSwapBothItsEntriesAndPaymentRows() throws Exception {
        JSONObject data = sampleJson("tradebill-change.json");
        JSONArray trades = data.getJSONArray("cdm_drafttradebill");
        // Both trade bills now come from allocation 9601. Their source entry ids 96011 and 96012
        // are the allocation entries holding 5001 and 5002.
        trades.getJSONObject(0).fluentPut("source", "cdm-draftallocate").fluentPut("sourcebillid", 9601).fluentPut("sourcebillentryid", 96011);
        trades.getJSONObject(1).fluentPut("source", "cdm-draftallocate").fluentPut("sourcebillid", 9601).fluentPut("sourcebillentryid", 96012);
        // The second trade bill's entry points at log 8203, which is added below for draft 5002.
        trades.getJSONObject(1).getJSONArray("entrys").getJSONObject(0).put("billlogid", 8203);
        JSONArray drafts = data.getJSONArray("cdm_receivablebill");
        // Draft 5002 becomes fully locked (600 locked, 0 available). Draft 5005 is a clone of it
        // with a new id and number, so its amount matches the draft it replaces.
        drafts.getJSONObject(1).fluentPut("availableamount", 0.0).fluentPut("lockedamount", 600.0);
        drafts.add(((JSONObject) drafts.getJSONObject(1).clone()).fluentPut("id", 5005).fluentPut("draftbillno", "R-0005").fluentPut("billno", "R-0005"));
        data.getJSONArray("cdm_draftbill_log").add(JSON.parseObject("{'id':8203,'draftid':5002,'sourcebillid':7502,'sourcebilltype':'cdm_drafttradebill',"
                + "'bizbillno':'TB-0502','biztype':'endorse','bizstatus':'process','issplit':false,'dealamount':600.0,'deleteflag':false}"));
        // Exchange 9003 replaces 5002 (log 8203, 600) on TB-0502 with 5005. Both sides are 600, so
        // the amount check passes.
        data.getJSONArray("cdm_draftbillchange").add(JSON.parseObject("{'id':9003,'billno':'CH-0003','billstatus':'B','tradebillno':'TB-0502',"
                + "'tradetype':'endorse','havechangeamount':600.0,'bechangeamount':600.0,"
                + "'bechange_entry':[{'b_draftbill':{'id':5002},'b_billlogid':8203,'b_billamt':600.0}],"
                + "'havechange_entry':[{'draftbill':{'id':5005},'billamt':600.0,'billlogid':0,'oldstatus':'registered'}]}"));
        // Allocation 9601 draws from pool 900 and has sourcebillid 9701, which is the payment
        // added next. That payment's draftbill list and cas_draftinfo rows name 5001 (1000) and
        // 5002 (600) in the same order as the allocation entries.
        data.put("cdm_billpool", JSON.parseArray("[{'id':900,'number':'POOL1','name':'Pool one','dispatchrule':'direct'}]"));
        data.put("cdm_draftallocation", JSON.parseArray("[{'id':9601,'billno':'DA-0601','billstatus':'C','billpool':{'id':900},'sourcebillid':9701,"
                + "'entryentity':[{'id':96011,'e_draftbill':{'id':5001}},{'id':96012,'e_draftbill':{'id':5002}}]}]"));
        data.put("cas_paybill", JSON.parseArray("[{'id':9701,'billno':'PAY-01','billstatus':'D','draftbill':[{'fbasedataid':{'id':5001}},{'fbasedataid':{'id':5002}}],"
                + "'cas_draftinfo':[{'draftbillinfo':{'id':5001},'transamount':1000.0},{'draftbillinfo':{'id':5002},'transamount':600.0}]}]"));

        // Both exchanges are audited in one call, so the second must find the first's changes to
        // the shared allocation and payment.
        JSONObject out = runData(data.toJSONString(), "op", "cdm_draftbillchange", "audit", "9001", "9003");

        assertEquals("[9001,9003]", out.getJSONObject("result").getJSONArray("successPkIds").toJSONString());
        // Order is kept: position 0 moves from 5001 to 5004 and position 1 from 5002 to 5005, in
        // both the allocation entries and the payment's cas_draftinfo rows.
        DynamicObjectCollection allocEntries = find("cdm_draftallocation", 9601L).getDynamicObjectCollection("entryentity");
        assertEquals(5004L, allocEntries.get(0).getDynamicObject("e_draftbill").getLong("id"));
        assertEquals(5005L, allocEntries.get(1).getDynamicObject("e_draftbill").getLong("id"));
        DynamicObjectCollection payRows = find("cas_paybill", 9701L).getDynamicObjectCollection("cas_draftinfo");
        assertEquals(5004L, payRows.get(0).getDynamicObject("draftbillinfo").getLong("id"));
        assertEquals(5005L, payRows.get(1).getDynamicObject("draftbillinfo").getLong("id"));
    }
}
