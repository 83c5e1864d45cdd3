/*
 * Calls PayBillWriteBackTradeService.execute with a CommonParam of two pay write-backs and a null
 * second argument, using svc-paybill-writeback.json. Both source trade bills run drawbillsave in
 * order. The call ends with an exception, and only 7301000000001 and its draft appear among the
 * changed rows.
 */
package kd.tmc.cdm.business.service;

import static kd.tmc.cdm.business.RunnerSupport.call;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

class PayBillWriteBackTradeServiceTest {

    @Test
    void completesEachPaidTradeBillAndFailsTheStepForTheRejectedOne() throws Exception {
        // The first argument is a CommonParam given by its @class key. Each param item carries the
        // operate and the sourcepk of a trade bill.
        JSONObject out = call("svc-paybill-writeback.json", PayBillWriteBackTradeService.class,
                "execute", "[{\"@class\":\"kd.bos.kdtx.common.CommonParam\",\"param\":["
                        + "{\"operate\":\"pay\",\"sourcepk\":7301000000001},{\"operate\":\"pay\",\"sourcepk\":7302000000002}]},null]");

        // The message means "only audited bills can be confirmed complete".
        assertEquals("kd.bos.exception.KDBizException: 单据状态为已审核才可确认完成。", out.getString("exception"));
        assertEquals("[\"operation cdm_drafttradebill drawbillsave [7301000000001]\","
                + "\"operation cdm_drafttradebill drawbillsave [7302000000002]\"]", out.getJSONArray("log").toJSONString());
        // 7302000000002 is not audited: rejected, nothing of it written
        JSONArray trades = out.getJSONObject("changed").getJSONArray("t_cdm_drafttradebill");
        assertEquals(1, trades.size());
        assertEquals(7301000000001L, trades.getJSONObject(0).getLongValue("id"));
        // The draft of the completed bill ends with draftbillstatus endorsed.
        assertEquals("endorsed", out.getJSONObject("changed").getJSONArray("t_cdm_draftbill").getJSONObject(0).getString("draftbillstatus"));
    }
}
