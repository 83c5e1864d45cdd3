/*
 * Runs the receivable-draft guarantee release task and reuses the payable test's assertReleased.
 * Both tasks must therefore give the same release bill fields, the same credit-return line for
 * bill 401, and the same draft row shape.
 */
package kd.tmc.cdm.business.task.trade;

import static kd.tmc.cdm.business.RunnerSupport.task;

import org.junit.jupiter.api.Test;

class ReceiveDraftUnGuaranteeTaskTest {

    @Test
    void releasesTheGuaranteeOfTheEndorsedReceivableDueToday() throws Exception {
        // 722 is not endorsed, 723 is due tomorrow
        PayDraftUnGuaranteeTaskTest.assertReleased(
                task("task-recunguarantee.json", ReceiveDraftUnGuaranteeTask.class),
                "operation cdm_receivablebill autoguarantee [721]", 721L);
    }
}
