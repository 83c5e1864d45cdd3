/*
 * Runs delete on bank draft records 2001 and 2002 from the shared sample data. It checks both the
 * operation result and what is left in the in-memory store. Record 2002 belongs to an account and
 * data date that already have an inventory result. Its delete is refused with a message naming the
 * account and date, so 2002 stays in the store while 2001 is removed.
 */
package kd.tmc.cdm.business.validate.bankdrafts;

import static kd.tmc.cdm.business.RunnerSupport.runData;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.MemStore;

class BankDraftsDeleteValidatorTest {

    @Test
    void deleteKeepsTheInventoriedBillAndRemovesTheOther() throws Exception {
        // The path is relative, so the test must run with the project root as the working
        // directory.
        String data = new String(Files.readAllBytes(Paths.get("stubs/sample-data.json")), StandardCharsets.UTF_8);

        JSONObject out = runData(data, "op", "cdm_bankdrafts", "delete", "2001", "2002");

        JSONObject result = out.getJSONObject("result");
        assertFalse(result.getBooleanValue("success"));
        assertEquals("[2001]", result.getJSONArray("successPkIds").toJSONString());
        JSONObject error = result.getJSONArray("errors").getJSONObject(0);
        assertEquals(2002L, error.getLongValue("pkValue"));
        assertEquals("删除失败，票据盘点结果已存在银行账号“Head office settlement account”的数据日期为“2024-03-16”的记录，"
                + "请在商业汇票盘点功能内取消盘点后再试。", error.getString("message"));
        List<Long> left = MemStore.all("cdm_bankdrafts").stream().map(o -> o.getLong("id")).collect(Collectors.toList());
        assertEquals("[2002]", left.toString());
    }
}
