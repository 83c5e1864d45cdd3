package kd.tmc.cdm.business.ebservice.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.Runner;

public class EBServiceFacadeImplTest {

    public static JSONObject run(String sample, String... command) throws Exception {
        String data = new String(Files.readAllBytes(Paths.get("stubs/samples/" + sample)), StandardCharsets.UTF_8);
        return JSON.parseObject(Runner.run(data, command));
    }

    public static Map<Long, JSONObject> byId(JSONArray records) {
        Map<Long, JSONObject> map = new HashMap<>();
        for (int i = 0; records != null && i < records.size(); i++) {
            JSONObject r = records.getJSONObject(i);
            map.put(r.containsKey("id") ? r.getLong("id") : r.getLong("billId"), r);
        }
        return map;
    }

    @Test
    void operationGoesToTheBankInWorkTimeOnly() throws Exception {
        JSONObject out = run("eb-facade.json", "call", EBServiceFacadeImpl.class.getName(), "draftBillOp",
                "[\"noteendorse\",[4701,4702,4703]]");
        Map<Long, JSONObject> results = byId(out.getJSONArray("result"));
        assertEquals("SUCCESS", results.get(4701L).getString("statusCode"));
        assertEquals("commitEBFail", results.get(4703L).getString("op"));
        assertEquals("请在工作时间“00:00:00-00:00:01” 操作。", results.get(4703L).getString("errMsg"));
        Map<Long, JSONObject> bills = byId(out.getJSONObject("changed").getJSONArray("t_cdm_electronicbill"));
        assertEquals("BANK_PROCESSING", bills.get(4702L).getString("ebstatus"));
        assertEquals("noteendorse", bills.get(4702L).getString("tradetype"));
        assertEquals(bills.get(4701L).getString("batchseqid"), bills.get(4702L).getString("batchseqid"));
        assertEquals("EB_PROCESSING", out.getJSONObject("changed").getJSONArray("t_cdm_draftbill").getJSONObject(0).getString("ebstatus"));
        assertEquals(2, out.getJSONObject("changed").getJSONArray("t_stub_bank_deal").size());
    }

    @Test
    void syncTakesEachDealsBankStateForTheWholeBatch() throws Exception {
        JSONObject out = run("eb-facade.json", "call", EBServiceFacadeImpl.class.getName(), "draftBillSync", "[[4711]]");
        Map<Long, JSONObject> bills = byId(out.getJSONObject("changed").getJSONArray("t_cdm_electronicbill"));
        assertEquals("BANK_SUCCESS", bills.get(4711L).getString("ebstatus"));
        assertEquals("BANK_FAIL", bills.get(4712L).getString("ebstatus"));
        assertEquals("sync_success", bills.get(4712L).getString("opstatus"));
    }

    @Test
    void discountIsCalculatedByTheBankAndAllocationSkipsDraftsOutsideThePool() throws Exception {
        JSONObject out = run("eb-facade.json", "call", EBServiceFacadeImpl.class.getName(), "getDraftBillDiscountCalResult",
                "[[{\"entity\":\"cdm_electronicbill\",\"id\":4721},{\"entity\":\"cdm_electronicbill\",\"id\":4722}]]");
        // 10000 x 3.6% x (90 + 3) / 360 and 5000 x 2.4% x 180 / 360
        assertEquals("9907.00", out.getJSONArray("result").getJSONObject(0).getString("discountAmount"));
        assertEquals("60.00", out.getJSONArray("result").getJSONObject(1).getString("interest"));

        JSONObject alloc = run("eb-facade.json", "call", EBServiceFacadeImpl.class.getName(), "doDraftAllocationService",
                "[{\"entity\":\"cas_paybill\",\"id\":4731}]").getJSONObject("result");
        assertEquals(false, alloc.getBoolean("key"));
        Map<Long, JSONObject> results = byId(alloc.getJSONArray("value"));
        assertEquals("SUCCESS", results.get(4790L).getString("statusCode"));
        assertEquals("票据“530000000000000000000000004791”不在票据池中，不能调度。", results.get(4791L).getString("errMsg"));
    }
}
