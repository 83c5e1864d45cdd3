/*
 * Pushes pairs of receivable drafts into a collection trade bill and checks the header the
 * conversion fills: trade type, bill type, total, currency and payee bank. It also checks that
 * currency and payee stay empty when the two drafts disagree on them.
 */
package kd.tmc.cdm.business.convert;

import static kd.tmc.cdm.business.RunnerSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

class DraftBillToTradeBillConvertPluginTest {

    /**
     * Runs the push with tradeType=collect and returns the first trade bill row the runner reports
     * as changed, so each test inspects one target bill.
     */
    private static JSONObject push(String first, String second) throws Exception {
        return run("drafts-to-trade.json", "push", "cdm_receivablebill", "cdm_drafttradebill", first, second, "tradeType=collect")
                .getJSONObject("changed").getJSONArray("t_cdm_drafttradebill").getJSONObject(0);
    }

    @Test
    void buildsACollectionBillOverTheAvailableAmounts() throws Exception {
        JSONObject bill = push("5001", "5002");

        assertEquals("collect", bill.getString("tradetype"));
        assertEquals(1003L, bill.getJSONObject("billtype").getLongValue("id"));
        // The total of 1300 and the first entry's 800 come from the drafts' available amounts, not
        // their face values.
        assertEquals(0, bill.getBigDecimal("amount").compareTo(new java.math.BigDecimal("1300")));
        assertEquals(0, bill.getJSONArray("entrys").getJSONObject(0).getBigDecimal("billamt").compareTo(new java.math.BigDecimal("800")));
        assertEquals(1L, bill.getJSONObject("currency").getLongValue("id"));
        assertEquals("First bank", bill.getString("recbodyname"));
    }

    @Test
    void commercialDraftsOfTwoAcceptorsAndCurrenciesLeaveNoPayeeNorCurrency() throws Exception {
        JSONObject bill = push("5004", "5005");

        // Drafts 5004 and 5005 have different acceptors and currencies, so neither field is taken
        // from one of them: both are absent from the bill.
        assertNull(bill.get("recbodyname"));
        assertNull(bill.get("currency"));
    }
}
