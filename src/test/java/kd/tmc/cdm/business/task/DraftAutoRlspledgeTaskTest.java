package kd.tmc.cdm.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.Runner;

class DraftAutoRlspledgeTaskTest {

    @Test
    void releasesPledgesEndingOnTheTargetDayAfterPushingPoolBillsOut() throws Exception {
        String data = new String(Files.readAllBytes(Paths.get("stubs/samples/task-autorlspledge.json")), StandardCharsets.UTF_8);
        long day = ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.of(2027, 6, 30));

        JSONObject out = JSON.parseObject(Runner.run(data, "task", DraftAutoRlspledgeTask.class.getName(), "day=" + day));

        // 803 is locked by another org, 804 ends a day later
        assertEquals("[\"operation cdm_receivablebill pushout [802]\",\"operation cdm_billpoolbiz submit [611]\","
                + "\"operation cdm_billpoolbiz audit [611]\",\"operation cdm_receivablebill autorlspledge [801, 802]\"]",
                out.getJSONArray("log").toJSONString());
    }
}
