/*
 * Runs the online-update operation on receivable drafts. Only 4501 passes; 4502 has no electronic
 * draft data, one draft's electronic data is not registered, and 4504 is refused as well.
 */
package kd.tmc.cdm.business.validate.receivablebill;

import static kd.tmc.cdm.business.RunnerSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

class ReceivableBillOnlineUpdateValidatorTest {

    @Test
    void onlineUpdateNeedsARegisteredElectronicDraftWithItsSignDeal() throws Exception {
        JSONObject out = run("receivable-onlineupdate.json", "op", "cdm_receivablebill", "onlineupdate", "4501", "4502", "4503", "4504");

        JSONObject result = out.getJSONObject("result");
        assertEquals("[4501]", result.getJSONArray("successPkIds").toJSONString());
        JSONArray errors = result.getJSONArray("errors");
        assertEquals(4502L, errors.getJSONObject(0).getLongValue("pkValue"));
        assertEquals("操作的该条应收票据不存在对应的电票数据。", errors.getJSONObject(0).getString("message"));
        // This message is matched by position only; its pkValue is not checked.
        assertEquals("只能在线更新已登记的电票数据。", errors.getJSONObject(1).getString("message"));
        assertEquals(4504L, errors.getJSONObject(2).getLongValue("pkValue"));
    }
}
