/*
 * Runs the business-inventory operation for requests 4501 and 4502 from the bank-reconciliation
 * sample. It then checks the reconciliation bills written to t_cdm_businessnventory and the bank
 * rows written to t_cdm_bankdraftdatasf7.
 */
package kd.tmc.cdm.business.opservice.bankdrafts;

import static kd.tmc.cdm.business.RunnerSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

class AddBussinessInventoryServiceTest {

    @Test
    void buildsOneReconciliationBillPerRequestAndMarksTheBankRows() throws Exception {
        // Both requests go through one run, and the changed bills are expected in request order:
        // index 0 is the request with pay rows, and index 1 has receivable rows only.
        JSONObject out = run("bank-reconciliation.json", "op", "cdm_addbussinessinventory", "addbussinessinventory", "4501", "4502");

        JSONArray bills = out.getJSONObject("changed").getJSONArray("t_cdm_businessnventory");
        JSONObject withPay = bills.getJSONObject(0);
        assertEquals(2, withPay.getIntValue("recbankdraftcount"));
        // Amounts are compared with compareTo, so a stored 600.00 still equals 600;
        // BigDecimal.equals would also compare the scale and fail.
        assertEquals(0, withPay.getBigDecimal("recdiffereamount").compareTo(new java.math.BigDecimal("600")));
        assertEquals(0, withPay.getBigDecimal("paydiffereamount").compareTo(new java.math.BigDecimal("-100")));
        JSONObject recOnly = bills.getJSONObject(1);
        assertEquals(0, recOnly.getJSONArray("bank_ncd_payentryentity").size());
        // billNos.inventoryBillId holds the id of the second bill, the last one built.
        assertEquals(recOnly.getString("id"), out.getJSONObject("result").getJSONObject("billNos").getString("inventoryBillId"));
        // the pay row of the second day is left alone when pay bills are not checked
        JSONArray rows = out.getJSONObject("changed").getJSONArray("t_cdm_bankdraftdatasf7");
        // All four bank rows come back with status B.
        assertEquals(4, rows.size());
        rows.forEach(r -> assertEquals("B", ((JSONObject) r).getString("e_inventorystatus")));
    }
}
