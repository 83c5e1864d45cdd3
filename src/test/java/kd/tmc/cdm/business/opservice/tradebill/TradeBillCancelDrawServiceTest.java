package kd.tmc.cdm.business.opservice.tradebill;

import static kd.tmc.cdm.business.RunnerSupport.find;
import static kd.tmc.cdm.business.RunnerSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

class TradeBillCancelDrawServiceTest {

    @Test
    void cancelRelocksTheDraftsOfACompletedAndOfAFailedBill() throws Exception {
        JSONObject out = run("tradebill-canceldraw.json", "op", "cdm_drafttradebill", "canceldrawbill", "7301", "7302", "7303");

        JSONObject result = out.getJSONObject("result");
        assertEquals("[7301,7303]", result.getJSONArray("successPkIds").toJSONString());
        assertEquals("单据状态为已审核才允许取消完成", result.getJSONArray("errors").getJSONObject(0).getString("message"));
        DynamicObject draft = find("cdm_receivablebill", 5001L);
        assertEquals("registered", draft.getString("draftbillstatus"));
        assertEquals(0, draft.getBigDecimal("lockedamount").compareTo(new BigDecimal("1000")));
        assertEquals("process", find("cdm_draftbill_log", 8001L).getString("bizstatus"));
        assertEquals("process", find("cdm_draftbill_log", 8004L).getString("bizstatus"));
        assertEquals(0, find("cdm_receivablebill", 5005L).getBigDecimal("availableamount").signum());
        assertFalse(find("cdm_drafttradebill", 7303L).getBoolean("isdrawfail"));
    }
}
