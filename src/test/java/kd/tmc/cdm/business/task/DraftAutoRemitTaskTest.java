package kd.tmc.cdm.business.task;

import static kd.tmc.cdm.business.RunnerSupport.task;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

class DraftAutoRemitTaskTest {

    @Test
    void remitsDueBillsButDelaysTheCompanyWhoseCalendarHasTodayOff() throws Exception {
        JSONObject out = task("task-autoremit.json", DraftAutoRemitTask.class);

        // 702 belongs to the company whose calendar has today off; 703 has nothing available
        assertEquals("[\"operation cdm_payablebill autoremit [701]\"]", out.getJSONArray("log").toJSONString());
    }
}
