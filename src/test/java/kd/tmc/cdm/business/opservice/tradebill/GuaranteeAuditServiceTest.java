package kd.tmc.cdm.business.opservice.tradebill;

import static kd.tmc.cdm.business.RunnerSupport.find;
import static kd.tmc.cdm.business.RunnerSupport.result;
import static kd.tmc.cdm.business.RunnerSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

class GuaranteeAuditServiceTest {

    @Test
    void guaranteeSaveAuditAndDeleteKeepTheDraftRowsAndTheCreditInStep() throws Exception {
        JSONObject saved = result("tradebill-guarantee.json", "op", "cdm_guarantee_discount", "save", "9101", "9203");
        assertEquals("[9101]", saved.getJSONArray("successPkIds").toJSONString());
        assertEquals("票据已经存在对应保贴的解除保贴记录，请检查。", saved.getJSONArray("errors").getJSONObject(0).getString("message"));

        JSONObject audited = run("tradebill-guarantee.json", "op", "cdm_guarantee_discount", "audit", "9101", "9202");
        assertEquals("1", find("cdm_receivablebill", 5001L).getString("guarantflag"));
        assertTrue(find("cdm_receivablebill", 5001L).getDynamicObjectCollection("guarantinfo").get(0).getBoolean("g_guarantsuccess"));
        assertEquals("0", find("cdm_receivablebill", 5002L).getString("guarantflag"));
        assertTrue(find("cdm_receivablebill", 5002L).getDynamicObjectCollection("guarantinfo").get(0).getBoolean("g_isunguarantee"));
        JSONArray log = audited.getJSONArray("log");
        assertTrue(log.getString(1).startsWith("credit occupy cdm_guarantee_discount#9101 limit=CL-01 amount=1000.0"));
        assertTrue(log.getString(3).startsWith("credit return cdm_guarantee_discount#9201 by=cdm_guarantee_discount#9202"));

        run("tradebill-guarantee.json", "op", "cdm_guarantee_discount", "delete", "9101");
        assertTrue(find("cdm_receivablebill", 5001L).getDynamicObjectCollection("guarantinfo").isEmpty());
    }
}
