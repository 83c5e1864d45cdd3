package kd.tmc.cdm.business.writeback;

import static kd.tmc.cdm.business.RunnerSupport.call;
import static kd.tmc.cdm.business.RunnerSupport.find;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

class ElcDraftBillWriteBackDraftBillTest {

    @Test
    void bankSuccessCompletesTheTradeBillAndAFinalBillIsNotTouched() throws Exception {
        JSONObject out = call("tradebill-writeback.json", ElcDraftBillWriteBackDraftBill.class, "validateAndWriteBack", "[5001]");

        assertEquals(Boolean.TRUE, out.getJSONObject("result").getBoolean("issuccess"));
        assertEquals("operation cdm_drafttradebill drawbillsave [8301]", out.getJSONArray("log").getString(2));
        DynamicObject bill = find("cdm_drafttradebill", 8301L);
        assertEquals("success", bill.getString("draftbilltranstatus"));
        assertEquals("signed by the endorsee", bill.getDynamicObjectCollection("entrys").get(0).getString("e_bankmsg"));
        assertEquals("endorsed", find("cdm_receivablebill", 5001L).getString("draftbillstatus"));
        assertEquals("success", find("cdm_draftbill_log", 8401L).getString("bizstatus"));

        JSONObject refused = call("tradebill-writeback.json", ElcDraftBillWriteBackDraftBill.class, "validateAndWriteBack", "[5004]");
        assertEquals("票据管理业务处理单的票据交易状态为部分成功，不允许再次修改。", refused.getJSONObject("result").getString("message"));
    }
}
