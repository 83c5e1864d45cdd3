/*
 * Covers the submitendorse operation on draft allocations. Each entry is endorsed through a trade
 * bill and then taken out of the bill pool, and indirect allocations endorse twice through the
 * pool company. Electronic drafts wait for the bank's answer, and the endorsee account comes from
 * its direct-connect settings when the allocation has none. The last test checks which drafts the
 * pool executor takes out.
 */
package kd.tmc.cdm.business.opservice.allocation;

import static kd.tmc.cdm.business.RunnerSupport.byId;
import static kd.tmc.cdm.business.RunnerSupport.run;
import static kd.tmc.cdm.business.RunnerSupport.runData;
import static kd.tmc.cdm.business.RunnerSupport.sampleJson;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.tmc.cdm.business.pool.executor.TransferExecutor;

class DraftAllocationSubmitEndorseServiceTest {

    @Test
    void endorsesEachEntryThenTakesTheDraftsOutOfThePool() throws Exception {
        // 7001 passes, while 7002 is refused because its allocation status is neither empty nor
        // initial, so the result is not a full success.
        JSONObject out = run("allocation-submit-endorse.json",
                "op", "cdm_draftallocation", "submitendorse", "7001", "7002");

        JSONObject result = out.getJSONObject("result");
        assertFalse(result.getBooleanValue("success"));
        assertEquals("[7001]", result.getJSONArray("successPkIds").toJSONString());
        assertEquals("只有调度状态为“空”或者“初始化”时，才能提交背书。",
                result.getJSONArray("errors").getJSONObject(0).getString("message"));

        JSONObject alloc = out.getJSONObject("changed").getJSONArray("t_cdm_draftallocation").getJSONObject(0);
        assertEquals("finished", alloc.getString("transstatus"));
        // The allocation is finished with 1500 counted as successful once every entry reaches
        // poolout with success.
        assertEquals(0, alloc.getBigDecimal("sucamount").compareTo(new java.math.BigDecimal("1500")));
        for (Object o : alloc.getJSONArray("entryentity")) {
            JSONObject entry = (JSONObject) o;
            assertEquals("poolout", entry.getString("e_opbilltsteps"));
            assertEquals("success", entry.getString("e_transoptionstatus"));
        }
        // There are two trade bills, one per entry, endorsed to company 300 and marked as coming
        // from allocation, and two pool business rows record the pool-out.
        JSONArray trades = out.getJSONObject("changed").getJSONArray("t_cdm_drafttradebill");
        assertEquals(2, trades.size());
        assertEquals(300L, trades.getJSONObject(0).getJSONObject("beendorsor").getLongValue("id"));
        assertEquals("cdm-draftallocate", trades.getJSONObject(0).getString("source"));
        assertEquals(2, out.getJSONObject("changed").getJSONArray("t_cdm_billpoolbiz").size());
        // The log is joined into one string, so each check finds its operation anywhere in it, in
        // any order.
        String log = String.join("\n", out.getJSONArray("log").toJavaList(String.class));
        assertTrue(log.contains("operation cdm_drafttradebill drawbillsave"));
        assertTrue(log.contains("operation cdm_billpoolbiz audit"));
    }

    @Test
    void indirectAllocationEndorsesUpToThePoolCompanyThenDownToTheReceivingCompany() throws Exception {
        // In the indirect fixture, pool company 100 stands between the draft's holder and
        // receiving company 300.
        JSONObject out = run("allocation-indirect.json", "op", "cdm_draftallocation", "submitendorse", "7001");

        assertTrue(out.getJSONObject("result").getBooleanValue("success"));
        JSONObject entry = out.getJSONObject("changed").getJSONArray("t_cdm_draftallocation").getJSONObject(0)
                .getJSONArray("entryentity").getJSONObject(0);
        assertEquals("poolout", entry.getString("e_opbilltsteps"));
        Map<Long, JSONObject> trades = byId(out.getJSONObject("changed").getJSONArray("t_cdm_drafttradebill"));
        // inendorsebill holds the endorsement up to company 100 and outendorsebill the one down to
        // 300, and the down bill's transfer status is success.
        JSONObject up = trades.get(entry.getLong("inendorsebill"));
        JSONObject down = trades.get(entry.getLong("outendorsebill"));
        assertEquals(100L, up.getJSONObject("beendorsor").getLongValue("id"));
        assertEquals(300L, down.getJSONObject("beendorsor").getLongValue("id"));
        assertEquals("success", down.getString("draftbilltranstatus"));
    }

    @Test
    void electronicDraftIsSentToTheBankAndTheEntryWaitsForItsAnswer() throws Exception {
        // The draft is electronic, so the entry stops at endorse_submitele with processing instead
        // of pooling out, and the trade bill stays in handling.
        JSONObject changed = run("allocation-submit-ele.json", "op", "cdm_draftallocation", "submitendorse", "7001")
                .getJSONObject("changed");
        JSONObject entry = changed.getJSONArray("t_cdm_draftallocation").getJSONObject(0)
                .getJSONArray("entryentity").getJSONObject(0);
        assertEquals("endorse_submitele", entry.getString("e_opbilltsteps"));
        assertEquals("processing", entry.getString("e_transoptionstatus"));
        assertEquals("handleing", changed.getJSONArray("t_cdm_drafttradebill").getJSONObject(0).getString("draftbilltranstatus"));
        assertEquals("BANK_PROCESSING", changed.getJSONArray("t_cdm_electronicbill").getJSONObject(0).getString("ebstatus"));
        // The bank deal is stored with subtype note_endorse.
        assertEquals("note_endorse", changed.getJSONArray("t_stub_bank_deal").getJSONObject(0).getString("subbiztype"));
    }

    @Test
    void aDraftOfABankTheEndorseeHasNoSettingForGetsTheEndorseesFirstSettingsAccount() throws Exception {
        JSONObject data = sampleJson("allocation-submit-ele.json");
        // Adds banks 61 and 62 of categories 71 and 72, moves the first account to bank 61 and
        // adds account 1002 of company 200 on bank 62.
        data.put("bd_finorginfo", JSON.parseArray("[{\"id\":61,\"union_number\":\"102100000061\",\"bebank\":{\"id\":61},\"bank_cate\":{\"id\":71}},"
                + "{\"id\":62,\"union_number\":\"102100000062\",\"bebank\":{\"id\":62},\"bank_cate\":{\"id\":72}}]"));
        data.getJSONArray("bd_accountbanks").getJSONObject(0).put("bank", JSON.parseObject("{\"id\":61}"));
        data.getJSONArray("bd_accountbanks").add(JSON.parseObject("{\"id\":1002,\"company\":{\"id\":200},\"bank\":{\"id\":62}}"));
        // Endorsee 300 gets a direct-connect setting for channel 71 only, with default account
        // 1300.
        data.getJSONArray("cdm_electicdirconset").add(JSON.parseObject(
                "{\"id\":96,\"company\":{\"id\":300},\"defaultaccount\":{\"id\":1300},\"directconnchannel\":{\"id\":71}}"));
        JSONObject second = JSON.parseObject(data.getJSONArray("cdm_receivablebill").getJSONObject(0).toJSONString());
        // A second draft, 5002, is copied from the first and tied to account 1002, whose bank
        // category 72 has no setting for company 300.
        second.fluentPut("id", 5002).fluentPut("draftbillno", "530000000000000000000000005002").put("bankaccount", JSON.parseObject("{\"id\":1002}"));
        data.getJSONArray("cdm_receivablebill").add(second);
        JSONObject alloc = data.getJSONArray("cdm_draftallocation").getJSONObject(0);
        // Without inaccount the endorsee account must come from the settings, so both trade bills,
        // 5002's included, carry account 1300's number.
        alloc.remove("inaccount");
        alloc.getJSONArray("entryentity").add(JSON.parseObject("{\"id\":7102,\"e_draftbill\":{\"id\":5002},\"e_subbillamt\":1000,\"e_billamt\":1000}"));

        JSONArray trades = runData(data.toJSONString(), "op", "cdm_draftallocation", "submitendorse", "7001")
                .getJSONObject("changed").getJSONArray("t_cdm_drafttradebill");
        assertEquals(2, trades.size());
        for (int i = 0; i < trades.size(); i++) {
            assertEquals("6222000000001300", trades.getJSONObject(i).getString("bankacct"));
        }
    }

    @Test
    void aPooledDraftWithoutChildrenIsTakenOutBesideTheChildOfAnother() throws Exception {
        // Draft 13 is registered with sourcedraft 11, so 11 has a child and 12 has none;
        // allocation 7001 lists 11 and 12.
        String data = "{\"cdm_receivablebill\":[{\"id\":11,\"draftbillstatus\":\"endorsed\",\"billpool\":{\"id\":900}},"
                + "{\"id\":12,\"draftbillstatus\":\"endorsed\",\"billpool\":{\"id\":900}},"
                + "{\"id\":13,\"draftbillstatus\":\"registered\",\"billpool\":{\"id\":900},\"sourcedraft\":11}],"
                + "\"cdm_draftallocation\":[{\"id\":7001,\"entryentity\":[{\"id\":7101,\"e_draftbill\":{\"id\":11}},"
                + "{\"id\":7102,\"e_draftbill\":{\"id\":12}}]}]}";
        JSONObject out = runData(data, "call", TransferExecutor.class.getName(), "getNeedPoolOutDraftIdSet",
                "[{\"entity\":\"cdm_draftallocation\",\"id\":7001}]");
        // The result holds 12 itself and 13 in place of its parent 11.
        assertEquals("[12,13]", out.getJSONArray("result").toJSONString());
    }
}
