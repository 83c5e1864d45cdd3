/*
 * Calls DraftBillAccountUpdateService.draftBillEntryInfoDataUpdate with an empty argument list on
 * the svc-draftbillaccount.json sample. The result is JSON text whose statusCode must be success.
 * The changed rows show trade-bill and pledge entries given account 1001 or 1002, and no discount
 * row is written.
 */
package kd.tmc.cdm.business.service;

import static kd.tmc.cdm.business.RunnerSupport.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

class DraftBillAccountUpdateServiceTest {

    @Test
    void fillsEmptyEntryAccountsFromTheDrawerOrBankAccount() throws Exception {
        // "[]" is the JSON argument list, so the method is called with no arguments.
        JSONObject out = call("svc-draftbillaccount.json", DraftBillAccountUpdateService.class, "draftBillEntryInfoDataUpdate", "[]");

        // result holds JSON text, so it is parsed again before statusCode is read.
        assertEquals("success", JSON.parseObject(out.getString("result")).getString("statusCode"));
        JSONObject changed = out.getJSONObject("changed");
        // a paying trade-bill entry takes the drawer account, the others the bank account
        JSONArray trade = changed.getJSONArray("t_cdm_drafttradebill").getJSONObject(0).getJSONArray("entrys");
        assertEquals(1001L, trade.getJSONObject(0).getJSONObject("draftbillacct").getLongValue("id"));
        assertEquals(1002L, trade.getJSONObject(1).getJSONObject("draftbillacct").getLongValue("id"));
        // The pledge apply entry takes bank account 1002, the same account as the second
        // trade-bill entry.
        assertEquals(1002L, changed.getJSONArray("t_cdm_pledge_apply").getJSONObject(0).getJSONArray("entrys")
                .getJSONObject(0).getJSONObject("draftbillacct").getLongValue("id"));
        // the discount entry already had an account
        assertNull(changed.get("t_cdm_discount_apply"));
    }
}
