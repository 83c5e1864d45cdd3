/*
 * Calls ReturnNoteSetService.isReturnNote with a single bean against svc-returnnote.json and reads
 * the boolean result. Org 100 has the setting on for its own bill 7401 but not for 7402. Org 101
 * has it off.
 */
package kd.tmc.cdm.business.service;

import static kd.tmc.cdm.business.RunnerSupport.call;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ReturnNoteSetServiceTest {

    /**
     * Wraps the bean's JSON text in a one-item argument list, so each check passes only the
     * object.
     */
    private static boolean isReturnNote(String bean) throws Exception {
        return call("svc-returnnote.json", ReturnNoteSetService.class, "isReturnNote",
                "[" + bean + "]").getBooleanValue("result");
    }

    @Test
    void returnNoteIsOnForTheOrgThatSetItAndOnlyForItsOwnBills() throws Exception {
        assertTrue(isReturnNote("{\"orgId\":100,\"entityName\":\"cdm_drafttradebill\",\"billId\":7401}"));
        // the bill belongs to another company
        assertFalse(isReturnNote("{\"orgId\":100,\"entityName\":\"cdm_drafttradebill\",\"billId\":7402}"));
        // the org has it off
        assertFalse(isReturnNote("{\"orgId\":101}"));
    }
}
