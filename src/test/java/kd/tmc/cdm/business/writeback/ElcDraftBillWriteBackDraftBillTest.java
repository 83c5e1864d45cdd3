/*
 * Calls ElcDraftBillWriteBackDraftBill.validateAndWriteBack with receivable ids and then reads the
 * stored objects back by entity and id with find. The first test follows a successful bank result
 * into the trade bill, its entry, the receivable and the draft log, and shows that a bill already
 * at partial success is refused. The second test adds a discount bill paid by agreement and checks
 * the interest amount set on its discount row.
 */
package kd.tmc.cdm.business.writeback;

import static kd.tmc.cdm.business.RunnerSupport.call;
import static kd.tmc.cdm.business.RunnerSupport.find;
import static kd.tmc.cdm.business.RunnerSupport.runData;
import static kd.tmc.cdm.business.RunnerSupport.sampleJson;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

class ElcDraftBillWriteBackDraftBillTest {

    @Test
    void bankSuccessCompletesTheTradeBillAndAFinalBillIsNotTouched() throws Exception {
        JSONObject out = call("tradebill-writeback.json", ElcDraftBillWriteBackDraftBill.class, "validateAndWriteBack", "[5001]");

        assertEquals(Boolean.TRUE, out.getJSONObject("result").getBoolean("issuccess"));
        // The third log line is the drawbillsave save of trade bill 8301; earlier lines are not
        // checked.
        assertEquals("operation cdm_drafttradebill drawbillsave [8301]", out.getJSONArray("log").getString(2));
        DynamicObject bill = find("cdm_drafttradebill", 8301L);
        assertEquals("success", bill.getString("draftbilltranstatus"));
        assertEquals("signed by the endorsee", bill.getDynamicObjectCollection("entrys").get(0).getString("e_bankmsg"));
        assertEquals("endorsed", find("cdm_receivablebill", 5001L).getString("draftbillstatus"));
        assertEquals("success", find("cdm_draftbill_log", 8401L).getString("bizstatus"));

        // Receivable 5004 leads to a trade bill whose transaction status is already partial
        // success, so the call answers with a message instead of writing back.
        JSONObject refused = call("tradebill-writeback.json", ElcDraftBillWriteBackDraftBill.class, "validateAndWriteBack", "[5004]");
        assertEquals("票据管理业务处理单的票据交易状态为部分成功，不允许再次修改。", refused.getJSONObject("result").getString("message"));
    }

    @Test
    void agreementInterestIsWorkedOutToTheCentOfAWholeBankInterest() throws Exception {
        JSONObject data = sampleJson("tradebill-writeback.json");
        // The first currency's amount precision is set to 2, matching the two decimals of the
        // 466.67 expected below.
        data.getJSONArray("bd_currency").getJSONObject(0).put("amtprecision", 2);
        data.getJSONArray("cdm_receivablebill").add(JSON.parseObject("{\"id\": 5005, \"billno\": \"R-0005\", \"amount\": 10000.0, \"subbillrange\": \"\"}"));
        // Bill 8304 is a discount paid by agreement at rate 30 that is still handling at the bank.
        // Its one discount row for receivable 5005 starts with an interest of 0.
        data.getJSONArray("cdm_drafttradebill").add(JSON.parseObject("{\"id\": 8304, \"billno\": \"TB-1304\", \"billstatus\": \"C\","
                + " \"tradetype\": \"discount\", \"company\": {\"id\": 100}, \"currency\": {\"id\": 1}, \"electag\": true,"
                + " \"draftbilltranstatus\": \"handleing\", \"iseditdiscountentry\": true, \"ispaybyagree\": true, \"agreerate\": 30,"
                + " \"entrys\": [{\"draftbill\": {\"id\": 5005}, \"billamt\": 10000.0, \"transtatus\": \"handleing\", \"entryisrepay\": false}],"
                + " \"discountentry\": [{\"dis_selectbillid\": {\"id\": 5005}, \"dis_interest\": 0, \"dis_subamount\": 10000.0}]}"));
        // The bank deal for 5005 reports a whole interest of 200, held as a string; the agreement
        // amount on the discount row is worked out from it.
        data.getJSONArray("cdm_electronic_rec_deal").add(JSON.parseObject("{\"id\": 6005, \"sourceid\": 5005, \"ebstatus\": \"BANK_PROCESSING\","
                + " \"tradetype\": \"notediscount\", \"interest\": \"200\", \"subrange\": \"\"}"));
        // runData takes the edited data as text, so the mode "call" and the class name are passed
        // in place of a file name.
        runData(data.toJSONString(), "call", ElcDraftBillWriteBackDraftBill.class.getName(), "validateAndWriteBack", "[5005]");

        DynamicObject row = find("cdm_drafttradebill", 8304L).getDynamicObjectCollection("discountentry").get(0);
        assertEquals("466.67", row.getBigDecimal("dis_payinterestamount").toPlainString());
    }
}
