package kd.tmc.cdm.business.opservice.payablebill;

import static kd.tmc.cdm.business.RunnerSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

class PayableBillApBatchSaveOrSubmitServiceTest {

    @Test
    void saveFillsDrawerBankAndRejectsTheFaultyApplication() throws Exception {
        JSONObject out = run("payable-apply.json", "op", "cdm_payablebill_ap_manual", "save", "6001", "6003");

        JSONObject result = out.getJSONObject("result");
        assertEquals("[6001]", result.getJSONArray("successPkIds").toJSONString());
        JSONArray errors = result.getJSONArray("errors");
        assertEquals(4, errors.size());
        assertEquals("同一开票申请单分录的出票资金组织需与申请组织一致。", errors.getJSONObject(0).getString("message"));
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
}
