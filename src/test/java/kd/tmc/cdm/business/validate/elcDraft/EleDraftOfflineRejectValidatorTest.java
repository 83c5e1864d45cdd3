/*
 * Checks the offline reject operation on sign deals 4101 to 4106. A deal passes only when it is
 * pending signature, not voided or sent back, and its company's sign-notice parameter allows
 * rejection. Each rejected deal gets its own message, read through messageOf.
 */
package kd.tmc.cdm.business.validate.elcDraft;

import static kd.tmc.cdm.business.RunnerSupport.messageOf;
import static kd.tmc.cdm.business.RunnerSupport.result;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

class EleDraftOfflineRejectValidatorTest {

    @Test
    void rejectNeedsAPendingBillAndTheCompanysSignNoticeRule() throws Exception {
        JSONObject result = result("elc-offline-reject.json", "op", "cdm_electronic_sign_deal", "offlinereject",
                "4101", "4102", "4103", "4104", "4105", "4106");
        assertEquals("[4101,4102]", result.getJSONArray("successPkIds").toJSONString());
        assertEquals("未完成通知认领的待签收票据不能操作签收或拒收。系统参数控制签收通知单“同意拒收”时才能拒收票据。", messageOf(result, 4103));
        assertEquals("非待签收电票状态已打回的票据不能进行业务操作", messageOf(result, 4104));
        assertEquals("票据已作废不能进行业务操作", messageOf(result, 4105));
        assertEquals("该票据不能操作签收或拒收", messageOf(result, 4106));
    }
}
