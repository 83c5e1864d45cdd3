/*
 * Checks which sign deals the syncrec operation accepts: those whose bank result is pending or
 * unconfirmed, and cancel deals whose result is one of those or failed. 3903, 3904 and 3905 each
 * get the message for their case.
 */
package kd.tmc.cdm.business.validate.elcDraft;

import static kd.tmc.cdm.business.RunnerSupport.messageOf;
import static kd.tmc.cdm.business.RunnerSupport.result;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

class ElcDraftSyncRecValidatorTest {

    @Test
    void onlyPendingResultsOrFailedCancelsAreSynced() throws Exception {
        JSONObject result = result("elc-sync-rec.json", "op", "cdm_electronic_sign_deal", "syncrec",
                "3901", "3902", "3903", "3904", "3905", "3906");
        assertEquals("[3901,3902]", result.getJSONArray("successPkIds").toJSONString());
        assertEquals("只有银企处理中/银行处理中/交易未确认的单据才能更新操作结果", messageOf(result, 3903));
        assertEquals("只有银企处理中、银行处理中、交易未确认、交易失败的撤销单据才能更新操作结果。", messageOf(result, 3904));
        assertEquals("已打回的票据不能进行业务操作", messageOf(result, 3905));
    }
}
