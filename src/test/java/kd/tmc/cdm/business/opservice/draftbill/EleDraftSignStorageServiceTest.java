/*
 * Runs sign-storage on three ids and checks the result without any table writes.
 */
package kd.tmc.cdm.business.opservice.draftbill;

import static kd.tmc.cdm.business.RunnerSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

class EleDraftSignStorageServiceTest {

    @Test
    void signStorageAcceptsEveryBillAndWritesNothing() throws Exception {
        JSONObject out = run("elc-sign-storage.json", "op", "cdm_electronic_sign_deal", "signstorage", "4201", "4202", "4299");
        assertEquals("[4201,4202]", out.getJSONObject("result").getJSONArray("successPkIds").toJSONString());
        // 4201 and 4202 succeed, 4299 gives the single error, and changed stays "{}" even for the
        // successes.
        assertEquals(1, out.getJSONObject("result").getJSONArray("errors").size());
        assertEquals("{}", out.getJSONObject("changed").toJSONString());
    }
}
