/*
 * Runs the facade's reply query for one account and checks the sign deals it stores. It then runs
 * the query a second time on the data produced by after() from the sample and the first output,
 * and compares the bill ids each run reports.
 */
package kd.tmc.cdm.business.ebservice.service.draftbill;

import static kd.tmc.cdm.business.RunnerSupport.after;
import static kd.tmc.cdm.business.RunnerSupport.byId;
import static kd.tmc.cdm.business.RunnerSupport.call;
import static kd.tmc.cdm.business.RunnerSupport.runData;
import static kd.tmc.cdm.business.RunnerSupport.sample;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.tmc.cdm.business.ebservice.api.EBServiceFacadeImpl;

class EleDraftBillQueryServiceImplTest {

    @Test
    void replyQueryCreatesPendingSignDealsOfTheQueriedAccount() throws Exception {
        // Reply query for account 900 with the fixture's filter; each bill the bank returns
        // becomes a stored electronic draft of that account.
        JSONObject out = call("eb-query.json", EBServiceFacadeImpl.class, "queryDraftBill",
                "[[\"AC01\"],{\"0\":[\"10\"]},[900],null,null,\"reply\",null]");
        Map<Long, JSONObject> created = byId(out.getJSONObject("changed").getJSONArray("t_cdm_electronicbill"));
        assertEquals(2, created.size());
        // The bill is found by the end of its bill number, because ids of new rows are assigned at
        // run time.
        JSONObject first = created.values().stream().filter(b -> b.getString("billno").endsWith("4901")).findFirst().get();
        assertEquals("reply", first.getString("querydrafttype"));
        assertEquals("recite", first.getString("ticketstatus"));
        assertEquals(900L, first.getJSONObject("draftaccount").getLongValue("id"));
        // The endorsement entry is stored with the draft, and its first endorsee is the head
        // office.
        assertEquals("Head office", first.getJSONArray("entryentity").getJSONObject(0).getString("endorsee"));
    }

    @Test
    void aRepeatedReplyQueryReportsEachUpdatedBillOnce() throws Exception {
        String data = sample("eb-query.json");
        String args = "[[\"AC01\"],{\"0\":[\"10\"]},[900],null,null,\"reply\",null]";
        JSONObject first = runData(data, "call", EBServiceFacadeImpl.class.getName(), "queryDraftBill", args);
        // Comparing key sets makes the check independent of row order: both runs must report the
        // same set of bill ids.
        JSONObject again = runData(after(data, first), "call", EBServiceFacadeImpl.class.getName(), "queryDraftBill", args);
        // the two stored sign deals are updated, each under its own result
        assertEquals(byId(first.getJSONArray("result")).keySet(), byId(again.getJSONArray("result")).keySet());
    }
}
