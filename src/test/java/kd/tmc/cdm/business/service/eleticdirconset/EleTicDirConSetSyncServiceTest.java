/*
 * Exercises the service that keeps electronic-draft direct-connection settings in step with bank
 * accounts, using one sample data file. Each test passes a list of account references and an
 * operation type. It then reads the JSON status text under result and the rows written to
 * t_cdm_electicdirconset under changed. Two tests edit the sample text before running it: one
 * removes a bank category, the other adds a second account.
 */
package kd.tmc.cdm.business.service.eleticdirconset;

import static kd.tmc.cdm.business.RunnerSupport.call;
import static kd.tmc.cdm.business.RunnerSupport.runData;
import static kd.tmc.cdm.business.RunnerSupport.sample;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

class EleTicDirConSetSyncServiceTest {

    /**
     * Builds the two-element argument array: the accounts joined into a JSON list, then the type
     * as a JSON string. accounts must already be comma-separated JSON objects. type is quoted
     * without escaping, so it must not contain a double quote.
     */
    private static JSONObject sync(String accounts, String type) throws Exception {
        return call("svc-eleticdirconset.json", EleTicDirConSetSyncService.class, "eleTicDirConSetSync",
                "[[" + accounts + "],\"" + type + "\"]");
    }

    @Test
    void saveAddsSettingsForDraftAccountsAndDeletesTheOthers() throws Exception {
        JSONObject out = sync("{\"entity\":\"bd_accountbanks\",\"id\":1101},{\"entity\":\"bd_accountbanks\",\"id\":1102},"
                + "{\"entity\":\"bd_accountbanks\",\"id\":1103}", "save");

        // the last account (1103) has its setting already
        assertEquals("exist", JSON.parseObject(out.getString("result")).getString("message"));
        JSONArray rows = out.getJSONObject("changed").getJSONArray("t_cdm_electicdirconset");
        // Index 0 and 1 are the two new settings for account 1101, which differ only in
        // isnewgenerbill. Index 2 and 3 hold settings 1201 and 1202, and the delete mark is
        // checked on 1202.
        assertEquals(4, rows.size());
        assertEquals(1101L, rows.getJSONObject(0).getLongValue("defaultaccount"));
        assertEquals(21L, rows.getJSONObject(0).getLongValue("directconnchannel"));
        assertEquals("[true,false]", JSON.toJSONString(new Object[] {rows.getJSONObject(0).get("isnewgenerbill"),
                rows.getJSONObject(1).get("isnewgenerbill")}));
        assertEquals("[1201,1202]", JSON.toJSONString(new Object[] {rows.getJSONObject(2).get("id"), rows.getJSONObject(3).get("id")}));
        assertEquals(true, rows.getJSONObject(3).getBooleanValue("_deleted"));
    }

    @Test
    void anOperationTypeOtherThanSaveAddOrDeleteIsAnError() throws Exception {
        JSONObject result = JSON.parseObject(sync("{\"entity\":\"bd_accountbanks\",\"id\":1101}", "modify").getString("result"));

        assertEquals("error", result.getString("statusCode"));
        assertEquals("不支持的操作类型：modify", result.getString("message"));
    }

    @Test
    void anAccountWhoseBankHasNoCategoryGetsSettingsWithoutAChannel() throws Exception {
        // The target must match the sample text exactly, spacing included. If it matched nothing,
        // the test would run on unchanged data.
        String data = sample("svc-eleticdirconset.json").replace("\"bank_cate\": {\"id\": 21}", "\"bank_cate\": null");
        JSONObject out = runData(data, "call", EleTicDirConSetSyncService.class.getName(), "eleTicDirConSetSync",
                "[[{\"entity\":\"bd_accountbanks\",\"id\":1101}],\"add\"]");
        assertEquals("success", JSON.parseObject(out.getString("result")).getString("statusCode"));
        assertEquals(2, out.getJSONObject("changed").getJSONArray("t_cdm_electicdirconset").size());
    }

    @Test
    void anAccountWhoseSyncFailsKeepsTheBatchResultAnErrorAfterALaterSuccess() throws Exception {
        // String.replace changes every match. The account that held this text keeps bebankfunc but
        // loses its bank. A new account 1105 in company 100 takes bank 31, along with whatever
        // fields followed in the original object.
        String data = sample("svc-eleticdirconset.json").replace("\"bank\": {\"id\": 31}, \"bebankfunc\": \"ecd,pay\"",
                "\"bebankfunc\": \"ecd,pay\"},\n{\"id\": 1105, \"company\": {\"id\": 100}, \"bank\": {\"id\": 31}");
        JSONObject out = runData(data, "call", EleTicDirConSetSyncService.class.getName(), "eleTicDirConSetSync",
                "[[{\"entity\":\"bd_accountbanks\",\"id\":1101},{\"entity\":\"bd_accountbanks\",\"id\":1105}],\"add\"]");
        // Rows from the account that succeeds are still written, but the batch status stays error.
        assertEquals("error", JSON.parseObject(out.getString("result")).getString("statusCode"));
        assertEquals(2, out.getJSONObject("changed").getJSONArray("t_cdm_electicdirconset").size());
    }
}
