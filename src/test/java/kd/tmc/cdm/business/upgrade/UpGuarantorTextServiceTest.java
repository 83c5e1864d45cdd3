/*
 * Runs the guarantor-text upgrade on its sample data. It checks that guarantee bills get
 * guarantortext filled from the customer or supplier their guarantee type points to. Only the
 * bills that change appear under changed, in the order checked here.
 */
package kd.tmc.cdm.business.upgrade;

import static kd.tmc.cdm.business.RunnerSupport.upgrade;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

class UpGuarantorTextServiceTest {

    @Test
    void fillsTheGuarantorNameFromTheEntityTheGuaranteeTypeNames() throws Exception {
        JSONObject out = upgrade("upgrade-guarantortext.json", UpGuarantorTextService.class);

        // 423 has no guarantor and 424's customer does not exist: both stay as they were
        JSONArray changed = out.getJSONObject("changed").getJSONArray("t_cdm_guarantee_discount");
        assertEquals(2, changed.size());
        assertEquals("Customer One", changed.getJSONObject(0).getString("guarantortext"));
        assertEquals("Supplier Two", changed.getJSONObject(1).getString("guarantortext"));
    }
}
