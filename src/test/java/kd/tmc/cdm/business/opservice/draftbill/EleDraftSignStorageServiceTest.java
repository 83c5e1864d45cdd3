package kd.tmc.cdm.business.opservice.draftbill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.Runner;

class EleDraftSignStorageServiceTest {

    static JSONObject run(String sample, String... command) throws Exception {
        String data = new String(Files.readAllBytes(Paths.get("stubs/samples/" + sample)), StandardCharsets.UTF_8);
        return JSON.parseObject(Runner.run(data, command));
    }

    @Test
    void signStorageAcceptsEveryBillAndWritesNothing() throws Exception {
        JSONObject out = run("elc-sign-storage.json", "op", "cdm_electronic_sign_deal", "signstorage", "4201", "4202", "4299");
        assertEquals("[4201,4202]", out.getJSONObject("result").getJSONArray("successPkIds").toJSONString());
        assertEquals(1, out.getJSONObject("result").getJSONArray("errors").size());
        assertEquals("{}", out.getJSONObject("changed").toJSONString());
    }
}
