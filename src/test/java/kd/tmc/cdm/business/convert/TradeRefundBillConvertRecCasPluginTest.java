/*
 * Covers the reject-refund flow of trade bills. The rejectrefund operation accepts only bills
 * whose trade status is failed or partly successful, and refundpushreccasbill turns a refunded
 * trade bill into a cash receipt bill.
 */
package kd.tmc.cdm.business.convert;

import static kd.tmc.cdm.business.RunnerSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

class TradeRefundBillConvertRecCasPluginTest {

    @Test
    void rejectRefundChecksTheStatusAndTheRefundBecomesAReceipt() throws Exception {
        // 7701 has an allowed status and passes; 7702 is refused with the status message.
        JSONObject checked = run("tradebill-rejectrefund.json", "op", "cdm_drafttradebill", "rejectrefund", "7701", "7702");
        assertEquals("[7701]", checked.getJSONObject("result").getJSONArray("successPkIds").toJSONString());
        assertEquals("仅允许操作票据交易状态是“交易失败”或“部分成功”的数据。",
                checked.getJSONObject("result").getJSONArray("errors").getJSONObject(0).getString("message"));

        JSONObject out = run("tradebill-rejectrefund.json", "op", "cdm_drafttradebill", "refundpushreccasbill", "7703");

        JSONObject receipt = out.getJSONObject("changed").getJSONArray("t_cas_recbill").getJSONObject(0);
        // The settlement numbers of the two refunded drafts are joined with a semicolon, and the
        // receipt carries one draft-info row for each.
        assertEquals("R-0001;R-0002", receipt.getString("settletnumber"));
        assertEquals(2, receipt.getJSONArray("cas_draftinfo").size());
        // The description is the source text behind the refund tag, and the receipt entry keeps
        // the core bill number FK-0001.
        assertEquals("【票据退票】Steel purchase", receipt.getString("txt_description"));
        assertEquals(62L, receipt.getJSONObject("receivingtype").getLongValue("id"));
        assertEquals("S01", receipt.getString("payernumber"));
        assertEquals("FK-0001", receipt.getJSONArray("entry").getJSONObject(0).getString("e_corebillno"));
    }
}
