package kd.tmc.cdm.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.Runner;

class DraftAutoRlspledgeTaskTest {

    @Test
    void releasesPledgesEndingOnTheTargetDayAfterPushingPoolBillsOut() throws Exception {
        String data = new String(Files.readAllBytes(Paths.get("stubs/samples/task-autorlspledge.json")), StandardCharsets.UTF_8);

        JSONObject out = JSON.parseObject(Runner.run(data, "task", DraftAutoRlspledgeTask.class.getName(), "day=3"));

        // 803 is locked by another org, 804 ends a day later
        JSONArray log = out.getJSONArray("log");
        assertEquals("operation cdm_receivablebill pushout [802]", log.getString(0));
        assertEquals("operation cdm_receivablebill autorlspledge [801, 802]", log.getString(log.size() - 1));
    }
}
