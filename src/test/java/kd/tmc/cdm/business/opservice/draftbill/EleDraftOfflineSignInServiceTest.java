/*
 * Runs offline sign-in for three electronic bills and indexes the changed electronic bills and
 * receivable ledger rows by id. This checks which bills get a ledger row, the fields copied onto
 * it, and the status changes made on related electronic rows.
 */
package kd.tmc.cdm.business.opservice.draftbill;

import static kd.tmc.cdm.business.RunnerSupport.byId;
import static kd.tmc.cdm.business.RunnerSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

class EleDraftOfflineSignInServiceTest {

    @Test
    void signedBillsAreStoredAsReceivablesAndTheEndorserIsUpdated() throws Exception {
        JSONObject out = run("elc-offline-signin.json", "op", "cdm_electronic_sign_deal",
                "offlinesignin", "4401", "4402", "4404");
        // byId gives map lookups by row id, so the checks do not depend on row order.
        Map<Long, JSONObject> ele = byId(out.getJSONObject("changed").getJSONArray("t_cdm_electronicbill"));
        Map<Long, JSONObject> rec = byId(out.getJSONObject("changed").getJSONArray("t_cdm_draftbill"));
        assertEquals("recitesigned", ele.get(4401L).getString("ticketstatus"));
        // bankmsg is the signer's name followed by a fixed offline-sign-in text.
        assertEquals("Alice 离线签收", ele.get(4401L).getString("bankmsg"));
        assertEquals("CS03", ele.get(4402L).getString("notestatus"));
        assertEquals("acceptnote", ele.get(4402L).getString("querydrafttype"));
        // The ledger row is found through the electronic bill's sourceid and points back through
        // sourcebillid, so the link runs both ways.
        JSONObject ledger = rec.get(ele.get(4401L).getLong("sourceid"));
        assertEquals(4401L, ledger.getLongValue("sourcebillid"));
        assertEquals(300L, ledger.getJSONObject("deliver").getLongValue("id"));
        // The sub-bill range of the second draft is carried onto its ledger row unchanged.
        assertEquals("1-50000", rec.get(ele.get(4402L).getLong("sourceid")).getString("subbillrange"));
        // the previous holder's endorsement record of the same draft becomes history
        assertEquals("historyhold", ele.get(4403L).getString("querydrafttype"));
        // a bill not meant for the ledger is signed but not stored
        assertEquals("pledgesigned", ele.get(4404L).getString("ticketstatus"));
        assertNull(ele.get(4404L).get("sourceid"));
        // Two ledger rows prove that only 4401 and 4402 were stored; 4404 is signed but has no
        // ledger row.
        assertEquals(2, rec.size());
    }
}
