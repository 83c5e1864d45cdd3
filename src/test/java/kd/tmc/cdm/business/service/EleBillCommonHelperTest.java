/*
 * Covers two parts of the electronic-bill helpers using elc-work-time.json. The first test sends a
 * noteendorse request for drafts 5401 and 5402 through EBServiceFacadeImpl.draftBillOp, where a
 * day off in one company's calendar stops that draft while the other succeeds. The second test
 * calls EleBillCommonHelper.isInternalUnit through the internal helper for several names and
 * companies.
 */
package kd.tmc.cdm.business.service;

import static kd.tmc.cdm.business.RunnerSupport.byId;
import static kd.tmc.cdm.business.RunnerSupport.call;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.tmc.cdm.business.ebservice.api.EBServiceFacadeImpl;

class EleBillCommonHelperTest {

    @Test
    void aDayOffInTheCompanysCalendarStopsTheBankRequest() throws Exception {
        JSONObject out = call("elc-work-time.json", EBServiceFacadeImpl.class, "draftBillOp", "[\"noteendorse\",[5401,5402]]");
        // The result array is keyed by id, so each draft's outcome is read without depending on
        // its position.
        Map<Long, JSONObject> results = byId(out.getJSONArray("result"));
        // The message means "please operate during working hours".
        assertEquals("请在工作时间操作。", results.get(5401L).getString("errMsg"));
        assertEquals("SUCCESS", results.get(5402L).getString("statusCode"));
        // Only one log entry is expected across the two drafts.
        assertEquals(1, out.getJSONArray("log").size());
    }

    @Test
    void internalUnitOnlyWhenAutoSignInIsOn() throws Exception {
        // For company 100, Customer A and Plant are internal while Customer B is not. Customer A
        // is not internal for company 300.
        assertEquals(true, internal("Customer A", 100));
        assertEquals(false, internal("Customer B", 100));
        assertEquals(true, internal("Plant", 100));
        assertEquals(false, internal("Customer A", 300));
    }

    private static boolean internal(String name, long company) throws Exception {
        // Builds a two-item argument list: the name as a string and the company as a bos_org
        // reference by id.
        return call("elc-work-time.json", EleBillCommonHelper.class, "isInternalUnit",
                "[\"" + name + "\",{\"entity\":\"bos_org\",\"id\":" + company + "}]").getBooleanValue("result");
    }
}
