package kd.tmc.cdm.business.convert;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.Runner;

class DraftBillToGuaranteeBillConvertPluginTest {

    @Test
    void fillsTheGuarantorTextAndSumsPerRowButCountsEachDraftOnce() throws Exception {
        String data = new String(Files.readAllBytes(Paths.get("stubs/samples/drafts-to-guarantee.json")), StandardCharsets.UTF_8);

        JSONObject out = JSON.parseObject(Runner.run(data, "push", "cdm_receivablebill", "cdm_guarantee_discount", "5001", "5002"));

        JSONObject bill = out.getJSONObject("changed").getJSONArray("t_cdm_guarantee_discount").getJSONObject(0);
        assertEquals(2, bill.getIntValue("count"));
        assertEquals(0, bill.getBigDecimal("amount").compareTo(new java.math.BigDecimal("2000")));
        JSONArray rows = bill.getJSONArray("billentries");
        assertEquals("Guarantor company", rows.getJSONObject(0).getString("entryguarantortext"));
        assertEquals("Outside guarantor Ltd", rows.getJSONObject(1).getString("entryguarantortext"));
    }
}
