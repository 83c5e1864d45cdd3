package kd.tmc.cdm.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.Runner;

class DraftAutoRemitTaskTest {

    @Test
    void remitsDueBillsButDelaysTheCompanyWhoseCalendarHasTodayOff() throws Exception {
        String data = new String(Files.readAllBytes(Paths.get("stubs/samples/task-autoremit.json")), StandardCharsets.UTF_8);

        JSONObject out = JSON.parseObject(Runner.run(data, "task", DraftAutoRemitTask.class.getName()));

        // 702 belongs to the company whose calendar has today off; 703 has nothing available
        assertEquals("[\"operation cdm_payablebill autoremit [701]\"]", out.getJSONArray("log").toJSONString());
    }
}
