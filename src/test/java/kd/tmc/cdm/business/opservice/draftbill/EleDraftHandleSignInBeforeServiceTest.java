/*
 * Runs handlesignin and reads the log, in which each nested operation appears with the ids sent to
 * it. The log shows how the bills are split between the plain and workflow sign-in operations.
 */
package kd.tmc.cdm.business.opservice.draftbill;

import static kd.tmc.cdm.business.RunnerSupport.run;
import static kd.tmc.cdm.business.RunnerSupport.runData;
import static kd.tmc.cdm.business.RunnerSupport.sampleJson;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

class EleDraftHandleSignInBeforeServiceTest {

    @Test
    void billsGoToTheSignInFlowTheirCompanyChose() throws Exception {
        JSONObject out = run("elc-handle-signin.json", "op", "cdm_electronic_sign_deal",
                "handlesignin", "4301", "4302", "4303");
        // The outer call is logged first, then notesignin for 4302, then notesigninwf for 4301 and
        // 4303; the split follows the sys_appparameter rows of the sample.
        assertEquals("[\"operation cdm_electronic_sign_deal handlesignin [4301, 4302, 4303]\","
                + "\"operation cdm_electronic_sign_deal notesignin [4302]\","
                + "\"operation cdm_electronic_sign_deal notesigninwf [4301, 4303]\"]", out.getJSONArray("log").toJSONString());
    }

    @Test
    void withNoParameterSetBillsGoToPlainSignIn() throws Exception {
        JSONObject data = sampleJson("elc-handle-signin.json");
        // Without sys_appparameter, all three bills are routed the same way.
        data.remove("sys_appparameter");
        JSONObject out = runData(data.toJSONString(), "op", "cdm_electronic_sign_deal", "handlesignin", "4301", "4302", "4303");
        // Log index 1 is the first nested call after the outer handlesignin entry, and here it
        // covers all three ids.
        assertEquals("operation cdm_electronic_sign_deal notesignin [4301, 4302, 4303]", out.getJSONArray("log").getString(1));
    }
}
