/*
 * Saves bill-issue applications and checks the validation messages and the drawer bank filled on
 * each entry row. The bank name and number come from an account-maintenance record when one
 * exists, and from the drawer account's bank otherwise. messageOf joins the messages of one
 * application for direct comparison.
 */
package kd.tmc.cdm.business.opservice.payablebill;

import static kd.tmc.cdm.business.RunnerSupport.messageOf;
import static kd.tmc.cdm.business.RunnerSupport.run;
import static kd.tmc.cdm.business.RunnerSupport.runData;
import static kd.tmc.cdm.business.RunnerSupport.sampleJson;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

class PayableBillApBatchSaveOrSubmitServiceTest {

    @Test
    void saveFillsDrawerBankAndRejectsTheFaultyApplication() throws Exception {
        // Only 6001 saves; the faulty application 6003 yields four errors.
        JSONObject out = run("payable-apply.json", "op", "cdm_payablebill_ap_manual", "save", "6001", "6003");

        JSONObject result = out.getJSONObject("result");
        assertEquals("[6001]", result.getJSONArray("successPkIds").toJSONString());
        JSONArray errors = result.getJSONArray("errors");
        assertEquals(4, errors.size());
        // Error 0 says the drawing fund organisation of each row must be the applying
        // organisation.
        assertEquals("同一开票申请单分录的出票资金组织需与申请组织一致。", errors.getJSONObject(0).getString("message"));
        // Error 3 says the occupied credit amount differs from the sum over the non-void rows.
        assertEquals("实际占用授信金额与明细分录非废弃的行授信占用金额累加不相等，请检查。", errors.getJSONObject(3).getString("message"));
        JSONArray rows = out.getJSONObject("changed").getJSONArray("t_cdm_payablebill_ap_manual").getJSONObject(0)
                .getJSONArray("entryentity");
        // row 1: no account maintenance, taken from the drawer account's bank
        assertEquals("First bank, city branch", rows.getJSONObject(0).getString("drawerbankname"));
        assertEquals("102100000001", rows.getJSONObject(0).getString("drawerbankno"));
        // row 2: from the account maintenance record
        assertEquals("Second bank", rows.getJSONObject(1).getString("drawerbankname"));
        assertEquals("103100000009", rows.getJSONObject(1).getString("drawerbankno"));
    }

    @Test
    void aDrawerAccountWithoutBankLeavesOnlyItsOwnRowUnfilled() throws Exception {
        JSONObject data = sampleJson("payable-apply.json");
        // Account 803 has a number but no bank, and it becomes the drawer account of row 1.
        data.getJSONArray("bd_accountbanks").add(JSON.parseObject("{\"id\": 803, \"bankaccountnumber\": \"6222000000000003\", \"name\": \"No bank\"}"));
        data.getJSONArray("cdm_payablebill_ap_manual").getJSONObject(0).getJSONArray("entryentity").getJSONObject(0)
                .put("draweraccount", JSON.parseObject("{\"id\": 803}"));

        JSONObject out = runData(data.toJSONString(), "op", "cdm_payablebill_ap_manual", "save", "6001");

        JSONArray rows = out.getJSONObject("changed").getJSONArray("t_cdm_payablebill_ap_manual").getJSONObject(0)
                .getJSONArray("entryentity");
        // Row 2 is still filled from its maintenance record, so one account without a bank does
        // not stop the others.
        assertEquals("Second bank", rows.getJSONObject(1).getString("drawerbankname"));
        assertEquals("103100000009", rows.getJSONObject(1).getString("drawerbankno"));
    }

    @Test
    void anApplicationWithoutCompanyAndDraftTypeGetsItsMessages() throws Exception {
        JSONObject data = sampleJson("payable-apply.json");
        JSONObject bill = data.getJSONArray("cdm_payablebill_ap_manual").getJSONObject(1);
        bill.remove("company");
        bill.remove("draftbilltype");
        JSONObject result = runData(data.toJSONString(), "op", "cdm_payablebill_ap_manual", "save", "6002").getJSONObject("result");
        // Missing company and draft type give two required-field messages, joined in that order.
        assertEquals("请按要求填写“申请组织”。请按要求填写“票据类型”。", messageOf(result, 6002));
        // an imported application gets the same messages, not a failure of the import checks
        result = runData(data.toJSONString(), "op", "cdm_payablebill_ap_manual", "save", "6002", "importtag_of_datasource=1")
                .getJSONObject("result");
        assertEquals("请按要求填写“申请组织”。请按要求填写“票据类型”。", messageOf(result, 6002));
    }
}
