package kd.tmc.cdm.business.validate.bankdrafts;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.Runner;

class BankDraftsSaveValidatorTest {

    private static final String MESSAGE = "不能重复维护已盘点的数据：银行账户“Head office settlement account”，数据日期“2024-03-16”。";

    private static JSONObject run(String key) throws Exception {
        String data = new String(Files.readAllBytes(Paths.get("stubs/samples/bank-drafts.json")), StandardCharsets.UTF_8);
        return JSON.parseObject(Runner.run(data, "op", "cdm_bankdrafts", key, "2001", "2003", "2004")).getJSONObject("result");
    }

    @Test
    void savingTheAccountAndDayOfAnInventoriedBillIsRejected() throws Exception {
        JSONObject result = run("save");

        assertEquals("[2001,2003]", result.getJSONArray("successPkIds").toJSONString());
        assertEquals(2004L, result.getJSONArray("errors").getJSONObject(0).getLongValue("pkValue"));
        assertEquals(MESSAGE, result.getJSONArray("errors").getJSONObject(0).getString("message"));
    }

    @Test
    void queryingTheAccountAndDayOfAnInventoriedBillIsRejected() throws Exception {
        JSONObject result = run("querybankdrafts");

        assertEquals("[2001,2003]", result.getJSONArray("successPkIds").toJSONString());
        assertEquals(MESSAGE, result.getJSONArray("errors").getJSONObject(0).getString("message"));
    }
}
