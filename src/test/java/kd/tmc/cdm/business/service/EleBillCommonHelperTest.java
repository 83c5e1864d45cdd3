package kd.tmc.cdm.business.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.tmc.cdm.business.ebservice.api.EBServiceFacadeImplTest;

class EleBillCommonHelperTest {

    @Test
    void aDayOffInTheCompanysCalendarStopsTheBankRequest() throws Exception {
        JSONObject out = EBServiceFacadeImplTest.run("elc-work-time.json", "call",
                "kd.tmc.cdm.business.ebservice.api.EBServiceFacadeImpl", "draftBillOp", "[\"noteendorse\",[5401,5402]]");
        Map<Long, JSONObject> results = EBServiceFacadeImplTest.byId(out.getJSONArray("result"));
        assertEquals("请在工作时间操作。", results.get(5401L).getString("errMsg"));
        assertEquals("SUCCESS", results.get(5402L).getString("statusCode"));
        assertEquals(1, out.getJSONArray("log").size());
    }

    @Test
    void internalUnitOnlyWhenAutoSignInIsOn() throws Exception {
        assertEquals(true, internal("Customer A", 100));
        assertEquals(false, internal("Customer B", 100));
        assertEquals(true, internal("Plant", 100));
        assertEquals(false, internal("Customer A", 300));
    }

    private static boolean internal(String name, long company) throws Exception {
        return EBServiceFacadeImplTest.run("elc-work-time.json", "call", EleBillCommonHelper.class.getName(), "isInternalUnit",
                "[\"" + name + "\",{\"entity\":\"bos_org\",\"id\":" + company + "}]").getBooleanValue("result");
    }
}
