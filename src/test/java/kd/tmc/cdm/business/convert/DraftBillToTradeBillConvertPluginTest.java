package kd.tmc.cdm.business.convert;

import static kd.tmc.cdm.business.RunnerSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

class DraftBillToTradeBillConvertPluginTest {

    private static JSONObject push(String... ids) throws Exception {
        String[] cmd = new String[ids.length + 4];
        cmd[0] = "push";
        cmd[1] = "cdm_receivablebill";
        cmd[2] = "cdm_drafttradebill";
        System.arraycopy(ids, 0, cmd, 3, ids.length);
        cmd[cmd.length - 1] = "tradeType=collect";
        return run("drafts-to-trade.json", cmd).getJSONObject("changed").getJSONArray("t_cdm_drafttradebill").getJSONObject(0);
    }

    @Test
    void buildsACollectionBillOverTheAvailableAmounts() throws Exception {
        JSONObject bill = push("5001", "5002");

        assertEquals("collect", bill.getString("tradetype"));
        assertEquals(1003L, bill.getJSONObject("billtype").getLongValue("id"));
        assertEquals(0, bill.getBigDecimal("amount").compareTo(new java.math.BigDecimal("1300")));
        assertEquals(0, bill.getJSONArray("entrys").getJSONObject(0).getBigDecimal("billamt").compareTo(new java.math.BigDecimal("800")));
        assertEquals(1L, bill.getJSONObject("currency").getLongValue("id"));
        assertEquals("First bank", bill.getString("recbodyname"));
    }

    @Test
    void commercialDraftsOfTwoAcceptorsAndCurrenciesLeaveNoPayeeNorCurrency() throws Exception {
        JSONObject bill = push("5004", "5005");

        assertFalse(bill.containsKey("recbodyname") && bill.get("recbodyname") != null);
        assertFalse(bill.containsKey("currency") && bill.get("currency") != null);
    }
}
