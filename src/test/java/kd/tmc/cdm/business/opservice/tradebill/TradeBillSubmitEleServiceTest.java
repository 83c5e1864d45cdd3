package kd.tmc.cdm.business.opservice.tradebill;

import static kd.tmc.cdm.business.RunnerSupport.find;
import static kd.tmc.cdm.business.RunnerSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.MemStore;

class TradeBillSubmitEleServiceTest {

    @Test
    void submitEleSendsTheAuditedBillToTheBankAndRejectsTheUnaudited() throws Exception {
        JSONObject out = run("tradebill-submitele.json", "op", "cdm_drafttradebill", "submitele", "7201", "7202");

        JSONObject result = out.getJSONObject("result");
        assertEquals("[7201]", result.getJSONArray("successPkIds").toJSONString());
        assertEquals("单据状态为已审核才允许提交电票。", result.getJSONArray("errors").getJSONObject(0).getString("message"));
        DynamicObject bill = find("cdm_drafttradebill", 7201L);
        assertEquals("handleing", bill.getString("draftbilltranstatus"));
        for (DynamicObject ele : MemStore.all("cdm_electronicbill")) {
            if (ele.getLong("sourceid") == 5003L) {
                continue;
            }
            assertEquals("BANK_PROCESSING", ele.getString("ebstatus"));
            assertEquals("noteendorse", ele.getString("tradetype"));
        }
        assertTrue(out.getJSONArray("log").getString(1).contains("note_endorse"));
    }
}
