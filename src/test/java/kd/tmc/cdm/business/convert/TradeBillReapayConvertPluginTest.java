/*
 * Runs the repay operation on trade bills 7601 and 7602. 7602 is rejected because a
 * confirm-failure was already started on it, while only the failed row of 7601 is pushed into a
 * new receive trade bill.
 */
package kd.tmc.cdm.business.convert;

import static kd.tmc.cdm.business.RunnerSupport.find;
import static kd.tmc.cdm.business.RunnerSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

class TradeBillReapayConvertPluginTest {

    @Test
    void repayPushesOnlyTheFailedRowIntoANewTradeBill() throws Exception {
        JSONObject out = run("tradebill-repay.json", "op", "cdm_drafttradebill", "repay", "7601", "7602");

        JSONObject result = out.getJSONObject("result");
        assertEquals("[7601]", result.getJSONArray("successPkIds").toJSONString());
        assertEquals("已发起过确认失败，不能进行失败重付。", result.getJSONArray("errors").getJSONObject(0).getString("message"));
        JSONObject target = out.getJSONObject("changed").getJSONArray("t_cdm_drafttradebill").getJSONObject(0);
        JSONArray entrys = target.getJSONArray("entrys");
        assertEquals(1, entrys.size());
        // The single entry points at draft 5001, and the 1000 amount covers that row alone.
        assertEquals(5001L, entrys.getJSONObject(0).getJSONObject("draftbill").getLongValue("id"));
        assertEquals(0, target.getBigDecimal("amount").compareTo(new java.math.BigDecimal("1000")));
        assertEquals("receivebill", target.getString("rptype"));
        // The draft is read back from stored data: its endorse-pay flag is "0" and its lock source
        // id is 0 after the push.
        DynamicObject draft = find("cdm_receivablebill", 5001L);
        assertEquals("0", draft.getString("isendorsepay"));
        assertEquals(0L, draft.getLong("locksourcebillid"));
    }
}
