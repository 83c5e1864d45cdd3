package kd.tmc.cdm.business.task.trade;

import org.junit.jupiter.api.Test;

class ReceiveDraftUnGuaranteeTaskTest {

    @Test
    void releasesTheGuaranteeOfTheEndorsedReceivableDueToday() throws Exception {
        // 722 is not endorsed, 723 is due tomorrow
        PayDraftUnGuaranteeTaskTest.assertReleased(
                PayDraftUnGuaranteeTaskTest.run("task-recunguarantee.json", ReceiveDraftUnGuaranteeTask.class),
                "operation cdm_receivablebill autoguarantee [721]", 721L);
    }
}
