/*
 * Checks supplecasbill with the tradebill-supplecasbill.json sample. The first test runs four
 * bills and expects 8001 to push a receipt and 8002 a payment, with the other two refused. It also
 * expects draft 5001 to list one related cash bill. The second test runs two bills twice and feeds
 * the first run's changes into the second through after, so the repeat sees the cash bills the
 * first run made.
 */
package kd.tmc.cdm.business.opservice.tradebill;

import static kd.tmc.cdm.business.RunnerSupport.after;
import static kd.tmc.cdm.business.RunnerSupport.find;
import static kd.tmc.cdm.business.RunnerSupport.messageOf;
import static kd.tmc.cdm.business.RunnerSupport.run;
import static kd.tmc.cdm.business.RunnerSupport.runData;
import static kd.tmc.cdm.business.RunnerSupport.sampleJson;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

class TradeSuppleCasBillServiceTest {

    @Test
    void suppleCasBillPushesByWriteOffDirectionAndLinksTheDrafts() throws Exception {
        JSONObject out = run("tradebill-supplecasbill.json", "op", "cdm_drafttradebill", "supplecasbill", "8001", "8002", "8003", "8004");

        JSONObject result = out.getJSONObject("result");
        // The two refused bills give, in order, "only written-off bills can generate receipts or
        // payments" and "receipts or payments already generated, cannot generate again".
        assertEquals("[8001,8002]", result.getJSONArray("successPkIds").toJSONString());
        JSONArray errors = result.getJSONArray("errors");
        assertEquals("只有已核销的单据才能生成收付款单。", errors.getJSONObject(0).getString("message"));
        assertEquals("已生成收付款单，不能重复生成。", errors.getJSONObject(1).getString("message"));
        JSONArray log = out.getJSONArray("log");
        // The receipt push is at log position 1 and the payment push at position 3.
        assertEquals("operation cdm_drafttradebill pushrecbill [8001]", log.getString(1));
        assertEquals("operation cdm_drafttradebill pushpaybill [8002]", log.getString(3));
        DynamicObject draft = find("cdm_receivablebill", 5001L);
        // releatedcasbillentrys is the field name as stored. Its single row links draft 5001 to a
        // cash bill.
        assertEquals(1, draft.getDynamicObjectCollection("releatedcasbillentrys").size());
    }

    @Test
    void aSecondSuppleCasBillIsRefusedForTheCashBillsTheFirstPushed() throws Exception {
        JSONObject data = sampleJson("tradebill-supplecasbill.json");
        // With the sample's cas_paybill rows removed, any payment bill the repeat run finds must
        // come from the first run's changes.
        data.remove("cas_paybill");
        String[] command = {"op", "cdm_drafttradebill", "supplecasbill", "8001", "8002"};
        JSONObject first = runData(data.toJSONString(), command);

        // The repeat runs on the data as the first run left it. Both bills must then be refused as
        // already pushed.
        JSONObject again = runData(after(data.toJSONString(), first), command).getJSONObject("result");
        assertEquals("[]", again.getJSONArray("successPkIds").toJSONString());
        assertEquals("已生成收付款单，不能重复生成。", messageOf(again, 8001L));
        assertEquals("已生成收付款单，不能重复生成。", messageOf(again, 8002L));
    }
}
