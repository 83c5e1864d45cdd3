/*
 * Saves three bill pools in one operation and checks the validator's errors: a pool name already
 * taken, and member companies already held in another pool. Only 902 is not saved, and it produces
 * all three errors. Errors are checked by position, so their order matters.
 */
package kd.tmc.cdm.business.validate.billpool;

import static kd.tmc.cdm.business.RunnerSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

class BillPoolSaveValidatorTest {

    @Test
    void aPoolWithATakenNameAndMembersOfOtherPoolsIsRejected() throws Exception {
        JSONObject result = run("billpool-save.json", "op", "cdm_billpool", "save", "900", "901", "902")
                .getJSONObject("result");

        assertEquals("[900,901]", result.getJSONArray("successPkIds").toJSONString());
        JSONArray errors = result.getJSONArray("errors");
        assertEquals(3, errors.size());
        assertEquals("已经存在名称为“Pool one”的票据池。", errors.getJSONObject(0).getString("message"));
        assertEquals("票据池“Pool one”已经存在“Holder company”，不能重复维护。", errors.getJSONObject(1).getString("message"));
        assertEquals("票据池“Pool two”已经存在“Branch company”，不能重复维护。", errors.getJSONObject(2).getString("message"));
    }
}
