package kd.tmc.cdm.business.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.Runner;

class CdmImportExportPermUpgradeServiceTest {

    static JSONObject upgrade(String file, Class<?> step) throws Exception {
        String data = new String(Files.readAllBytes(Paths.get("stubs/samples/" + file)), StandardCharsets.UTF_8);
        return JSON.parseObject(Runner.run(data, "upgrade", step.getName()));
    }

    @Test
    void grantsImportFromAddNewAndExportFromQuery() throws Exception {
        JSONObject out = upgrade("empty.json", CdmImportExportPermUpgradeService.class);

        assertTrue(out.getJSONObject("result").getJSONObject("after").getBooleanValue("success"));
        JSONArray log = out.getJSONArray("log");
        // one import grant from query (sign deal), three from add-new, fourteen export grants
        assertEquals(18, log.size());
        assertEquals("permission upgrade: grant cdm_electronic_sign_deal/4730fc9f000003ae to holders of "
                + "cdm_electronic_sign_deal/47150e89000000ac entries [3]", log.getString(0));
        assertEquals("permission upgrade: grant cdm_pledge_apply/4730fc9f000003ae to holders of "
                + "cdm_pledge_apply/47156aff000000ac entries [3]", log.getString(1));
        assertEquals(18, out.getJSONObject("changed").getJSONArray("t_perm_upgradegrant").size());
    }
}
