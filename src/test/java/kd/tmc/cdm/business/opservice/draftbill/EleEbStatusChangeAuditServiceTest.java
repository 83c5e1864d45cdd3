/*
 * Audits status-change document 4551. The audit copies the new statuses onto its electronic bills,
 * stores accepted sign-ins as ledger rows with a business date, and moves the document to status
 * C. A second document that names bill 4502 again makes the audit stop with an exception.
 */
package kd.tmc.cdm.business.opservice.draftbill;

import static kd.tmc.cdm.business.RunnerSupport.byId;
import static kd.tmc.cdm.business.RunnerSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

class EleEbStatusChangeAuditServiceTest {

    @Test
    void auditCopiesStatusesStoresSuccessesAndWritesTheFinishDate() throws Exception {
        JSONObject out = run("elc-ebstatus-change.json", "op", "cdm_ebstatuschange", "audit", "4551");
        JSONObject changed = out.getJSONObject("changed");
        Map<Long, JSONObject> ele = byId(changed.getJSONArray("t_cdm_electronicbill"));
        assertEquals("recitesigned", ele.get(4501L).getString("ticketstatus"));
        assertEquals("hold", ele.get(4501L).getString("querydrafttype"));
        // The ledger row is reached through the electronic bill's sourceid; its bizdate is written
        // by the audit.
        JSONObject ledger = byId(changed.getJSONArray("t_cdm_draftbill")).get(ele.get(4501L).getLong("sourceid"));
        assertEquals("2024-05-06 00:00:00", ledger.getString("bizdate"));
        // a rejected sign-in is saved with the new status but not stored
        assertEquals("BANK_SUCCESS", ele.get(4502L).getString("ebstatus"));
        // With no sourceid on 4502, no ledger row was made for it, although its new ebstatus was
        // saved.
        assertNull(ele.get(4502L).get("sourceid"));
        JSONObject doc = changed.getJSONArray("t_cdm_ebstatuschange").getJSONObject(0);
        assertEquals("C", doc.getString("billstatus"));
        // Entry row 1 of the document is marked success in operatestatus.
        assertEquals("success", doc.getJSONArray("entryentity").getJSONObject(1).getString("operatestatus"));

        JSONObject twice = run("elc-ebstatus-change.json", "op", "cdm_ebstatuschange", "audit", "4552");
        // Only the prefix is checked, so any detail after the key 4502 does not matter.
        assertTrue(twice.getString("exception").startsWith("java.lang.IllegalStateException: Duplicate key 4502"));
    }
}
