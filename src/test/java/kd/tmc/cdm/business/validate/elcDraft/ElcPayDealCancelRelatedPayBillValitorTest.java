/*
 * Checks that unlinking a payable bill from a pre-issued pay deal is allowed only when the deal is
 * already linked to one. 4003 and 4004 get the same message, so the message alone does not tell
 * their cases apart.
 */
package kd.tmc.cdm.business.validate.elcDraft;

import static kd.tmc.cdm.business.RunnerSupport.messageOf;
import static kd.tmc.cdm.business.RunnerSupport.result;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

class ElcPayDealCancelRelatedPayBillValitorTest {

    @Test
    void onlyLinkedPreRegisteredDraftsAreUnlinked() throws Exception {
        JSONObject result = result("elc-cancel-related-paybill.json", "op", "cdm_electronic_pay_deal", "cancelrelatedpaybill",
                "4001", "4002", "4003", "4004");
        assertEquals("[4001,4002]", result.getJSONArray("successPkIds").toJSONString());
        assertEquals("只有已关联应付票据的预出票数据才能取消关联。", messageOf(result, 4003));
        assertEquals("只有已关联应付票据的预出票数据才能取消关联。", messageOf(result, 4004));
    }
}
