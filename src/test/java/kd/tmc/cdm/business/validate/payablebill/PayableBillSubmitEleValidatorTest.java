/*
 * Runs the submit-to-electronic-draft operation on payable drafts over sample data and reads the
 * outcome of each draft back. Each run returns a JSON object whose result lists the ids that
 * passed and, for each broken rule, an error with its pkValue and message. The second test edits
 * the system parameter row before running, so that the switch rule and the work-time rule both
 * fail.
 */
package kd.tmc.cdm.business.validate.payablebill;

import static kd.tmc.cdm.business.RunnerSupport.run;
import static kd.tmc.cdm.business.RunnerSupport.runData;
import static kd.tmc.cdm.business.RunnerSupport.sampleJson;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

class PayableBillSubmitEleValidatorTest {

    @Test
    void submitEleKeepsOnlyTheDraftWithADirectConnectAccount() throws Exception {
        JSONObject out = run("payable-submitele.json", "op", "cdm_payablebill", "submitele",
                "3801", "3802", "3803", "3804", "3805", "3806");

        JSONObject result = out.getJSONObject("result");
        assertEquals("[3801]", result.getJSONArray("successPkIds").toJSONString());
        JSONArray errors = result.getJSONArray("errors");
        // There are six errors for five rejected drafts (3802 to 3806), so errors do not map one
        // to one onto drafts, and index 4 is left unchecked.
        assertEquals(6, errors.size());
        assertEquals("已经提交电票，不允许再次提交。", errors.getJSONObject(0).getString("message"));
        assertEquals("电票的出票日期不能早于当前日期。", errors.getJSONObject(1).getString("message"));
        assertEquals("提交电票的票据必须在电票直连设置内维护出票人账号。", errors.getJSONObject(2).getString("message"));
        assertEquals(3805L, errors.getJSONObject(3).getLongValue("pkValue"));
        assertEquals("招商银行电子银承时需要填写承兑类型。", errors.getJSONObject(3).getString("message"));
        assertEquals("提交电票，票据类型的票据介质必须为电票。", errors.getJSONObject(5).getString("message"));
    }

    @Test
    void outsideTheWorkTimeWindowTheDraftIsRejected() throws Exception {
        JSONObject data = sampleJson("payable-submitele.json");
        JSONObject param = data.getJSONArray("sys_appparameter").getJSONObject(0);
        param.put("iselectronicbill", false);
        param.put("elebillworktime_start", "0");
        param.put("elebillworktime_end", "0");

        JSONObject out = runData(data.toJSONString(), "op", "cdm_payablebill", "submitele", "3801");

        // A single draft gets both errors, so the failed parameter switch does not stop the
        // work-time check. Start and end values of "0" come out as 00:00:00 in the message.
        JSONArray errors = out.getJSONObject("result").getJSONArray("errors");
        assertEquals("未启用提交电票参数，不能操作。", errors.getJSONObject(0).getString("message"));
        assertEquals("请在工作时间“00:00:00-00:00:00” 操作。", errors.getJSONObject(1).getString("message"));
    }
}
