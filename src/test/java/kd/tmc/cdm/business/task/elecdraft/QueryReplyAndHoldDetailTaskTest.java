package kd.tmc.cdm.business.task.elecdraft;

import static kd.tmc.cdm.business.RunnerSupport.task;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

class QueryReplyAndHoldDetailTaskTest {

    @Test
    void queriesEachBankCategoryGroupOnlyForTheOldInterfaceAndYuan() throws Exception {
        JSONObject out = task("task-queryhold.json", QueryReplyAndHoldDetailTask.class,
                "querySignal=hold", "accountIdSet=[1001,1002]", "draftTypeEnums=[\"AC01\"]",
                "interfaceTypeMap={\"0\":[\"all\"],\"1\":[\"all\"]}");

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
        // the note held at account 1001 is stored as a held sign deal (storagerecbill defaults to off)
        assertEquals("hold", changed.getJSONArray("t_cdm_electronicbill").getJSONObject(0).getString("querydrafttype"));
    }
}
