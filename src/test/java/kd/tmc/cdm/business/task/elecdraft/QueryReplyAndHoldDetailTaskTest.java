package kd.tmc.cdm.business.task.elecdraft;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.Runner;

class QueryReplyAndHoldDetailTaskTest {

    @Test
    void queriesEachBankCategoryGroupOnlyForTheOldInterfaceAndYuan() throws Exception {
        String data = new String(Files.readAllBytes(Paths.get("stubs/samples/task-queryhold.json")), StandardCharsets.UTF_8);

        JSONObject out = JSON.parseObject(Runner.run(data, "task", QueryReplyAndHoldDetailTask.class.getName(),
                "querySignal=hold", "accountIdSet=[1001,1002]", "draftTypeEnums=[\"AC01\"]",
                "interfaceTypeMap={\"0\":[\"all\"],\"1\":[\"all\"]}"));

        JSONObject changed = out.getJSONObject("changed");
        assertEquals("hold", changed.getJSONArray("t_cdm_querytaskinfo").getJSONObject(0).getString("querysignal"));
        // a holding query skips interface type 1 and the dollar account currency: one request per account
        JSONArray requests = changed.getJSONArray("t_cdm_queryrequestrecord");
        assertEquals(2, requests.size());
        for (int i = 0; i < requests.size(); i++) {
            assertEquals("success", requests.getJSONObject(i).getString("status"));
            assertEquals("0", requests.getJSONObject(i).getString("interfacetype"));
            assertEquals(11L, requests.getJSONObject(i).getJSONObject("currency").getLongValue("id"));
        }
        assertEquals(2, out.getJSONArray("log").size());
    }
}
