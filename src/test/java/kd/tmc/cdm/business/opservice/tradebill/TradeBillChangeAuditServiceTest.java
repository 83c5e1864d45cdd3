package kd.tmc.cdm.business.opservice.tradebill;

import static kd.tmc.cdm.business.RunnerSupport.find;
import static kd.tmc.cdm.business.RunnerSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

class TradeBillChangeAuditServiceTest {

    @Test
    void exchangeSwapsTheDraftOnTheTradeBillAndReleasesTheOldOne() throws Exception {
        JSONObject saved = run("tradebill-change.json", "op", "cdm_draftbillchange", "save", "9001", "9002");
        assertEquals("已换票据金额必须与被换票据金额相同。",
                saved.getJSONObject("result").getJSONArray("errors").getJSONObject(0).getString("message"));

        JSONObject out = run("tradebill-change.json", "op", "cdm_draftbillchange", "audit", "9001");

        assertTrue(out.getJSONObject("result").getBooleanValue("success"));
        DynamicObject entry = find("cdm_drafttradebill", 7501L).getDynamicObjectCollection("entrys").get(0);
        assertEquals(5004L, entry.getDynamicObject("draftbill").getLong("id"));
        assertTrue(entry.getBoolean("changeflag"));
        DynamicObject old = find("cdm_receivablebill", 5001L);
        assertEquals(0, old.getBigDecimal("lockedamount").signum());
        assertEquals("success", old.getString("draftbilltranstatus"));
        assertTrue(find("cdm_draftbill_log", 8201L).getBoolean("deleteflag"));
    }
}
