package kd.tmc.cdm.business.service.billstorage;

import static kd.tmc.cdm.business.RunnerSupport.byId;
import static kd.tmc.cdm.business.RunnerSupport.call;
import static kd.tmc.cdm.business.RunnerSupport.runData;
import static kd.tmc.cdm.business.RunnerSupport.sample;
import static kd.tmc.cdm.business.RunnerSupport.sampleJson;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

/**
 * Tests RecEleBillStorageService.storage, which stores signed drafts as new or updated
 * receivables, on elc-rec-storage.json. Every test after the first edits the sample, as text or as
 * parsed JSON, and runs it through runData with a call command. The edits are a disabled rule, a
 * returned sign deal, and a second sign deal for one registered bill. Results are read by id from
 * the changed t_cdm_electronicbill and t_cdm_draftbill rows, where an electronic bill's sourceid
 * points at its receivable.
 */
class RecEleBillStorageServiceTest {

    /**
     * The argument list holds the ids 5101, 5102 and 5103 and a bos_org reference to org 100.
     */
    private static final String ARGS = "[[5101,5102,5103],{\"entity\":\"bos_org\",\"id\":100}]";

    @Test
    void signedDraftsBecomeNewOrUpdatedReceivables() throws Exception {
        JSONObject out = call("elc-rec-storage.json", RecEleBillStorageService.class, "storage", ARGS);
        Map<Long, JSONObject> ele = byId(out.getJSONObject("changed").getJSONArray("t_cdm_electronicbill"));
        Map<Long, JSONObject> rec = byId(out.getJSONObject("changed").getJSONArray("t_cdm_draftbill"));
        // The receivable created for 5101 is found through its electronic bill's sourceid.
        JSONObject created = rec.get(ele.get(5101L).getLong("sourceid"));
        assertEquals("bd_customer", created.getString("payeetype"));
        assertEquals("1", created.getString("isautocommit"));
        // the registered bill of the same draft number and sub-range is updated, not duplicated
        assertEquals(5190L, ele.get(5103L).getLongValue("sourceid"));
        assertEquals("endorsed back", rec.get(5190L).getString("description"));
        // 5102 has no changed electronic bill row.
        assertEquals(null, ele.get(5102L));
    }

    @Test
    void withoutAnEnabledRuleNothingIsStored() throws Exception {
        // Sets the rule's enable flag from 1 to 0 by replacing text. Because the match includes
        // the storageac key that follows, only that one flag is changed.
        String data = sample("elc-rec-storage.json").replace("\"enable\": \"1\", \"storageac\"", "\"enable\": \"0\", \"storageac\"");
        JSONObject out = runData(data, "call", RecEleBillStorageService.class.getName(), "storage", ARGS);
        // The result reports GET_RULE_FAILED and the changed map stays empty.
        assertEquals("GET_RULE_FAILED", out.getJSONArray("result").getJSONObject(0).getString("errCode"));
        assertEquals("{}", out.getJSONObject("changed").toJSONString());
    }

    @Test
    void aReturnedSignDealIsNotStored() throws Exception {
        // replaceFirst marks only the first backflag in the sample as returned. Then 5101 is not
        // stored, while 5103 still updates receivable 5190.
        String data = sample("elc-rec-storage.json").replaceFirst("\"backflag\": \"0\"", "\"backflag\": \"1\"");
        JSONObject out = runData(data, "call", RecEleBillStorageService.class.getName(), "storage", ARGS);
        Map<Long, JSONObject> ele = byId(out.getJSONObject("changed").getJSONArray("t_cdm_electronicbill"));
        assertEquals(null, ele.get(5101L));
        assertEquals(5190L, ele.get(5103L).getLongValue("sourceid"));
    }

    @Test
    void twoSignDealsOfOneRegisteredBillAreStoredTogether() throws Exception {
        JSONObject data = sampleJson("elc-rec-storage.json");
        // Copies the third sign deal through a JSON round trip as twin 5104, so the sample's own
        // row stays unchanged.
        JSONObject twin = JSONObject.parseObject(data.getJSONArray("cdm_electronic_sign_deal").getJSONObject(2).toJSONString());
        data.getJSONArray("cdm_electronic_sign_deal").add(twin.fluentPut("id", 5104));
        JSONObject out = runData(data.toJSONString(), "call", RecEleBillStorageService.class.getName(), "storage",
                "[[5103,5104],{\"entity\":\"bos_org\",\"id\":100}]");
        // Storing both deals must not throw, and the first result must point at registered bill
        // 5190.
        assertEquals(null, out.getString("exception"));
        assertEquals(5190L, out.getJSONArray("result").getJSONObject(0).getLongValue("billId"));
    }
}
