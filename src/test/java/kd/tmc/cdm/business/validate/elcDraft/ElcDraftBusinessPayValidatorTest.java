/*
 * Checks validators for electronic draft issuing operations: remitaccept, remitcancle,
 * remitrevocation and ticketguarantee. One data file holds bills 3701 to 3709 in different states.
 * Each test runs an operation on chosen ids, then reads the passing ids and, through messageOf,
 * the message each rejected bill gets.
 */
package kd.tmc.cdm.business.validate.elcDraft;

import static kd.tmc.cdm.business.RunnerSupport.messageOf;
import static kd.tmc.cdm.business.RunnerSupport.result;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

class ElcDraftBusinessPayValidatorTest {

    @Test
    void remitAcceptPassesRegisteredBillsOnly() throws Exception {
        JSONObject result = result("elc-business-check.json", "op", "cdm_electronicbill", "remitaccept",
                "3701", "3702", "3703", "3704", "3705", "3706");
        // Rejections: 3703 needs the previous operation's result updated first, 3704 was revoked,
        // 3705 is not issued with a pending receipt, and 3706 is voided.
        assertEquals("[3701,3702]", result.getJSONArray("successPkIds").toJSONString());
        assertEquals("请先更新操作结果后再进行下次操作", messageOf(result, 3703));
        assertEquals("撤销的单据不能再次发起提示承兑。", messageOf(result, 3704));
        assertEquals("只有票据状态为“已出票”且流通标识为“待收票”的票据才能进行提示承兑。", messageOf(result, 3705));
        assertEquals("票据已作废不能进行业务操作", messageOf(result, 3706));
    }

    @Test
    void cancelAndRevocationRulesWhileTheBankIsProcessing() throws Exception {
        // a pending bank result does not stop a cancel; a registration that succeeded does
        JSONObject cancel = result("elc-business-check.json", "op", "cdm_electronicbill", "remitcancle", "3707", "3708");
        assertEquals("[3708]", cancel.getJSONArray("successPkIds").toJSONString());
        assertEquals("已经开票登记交易成功的票据不能发起撤销操作。", messageOf(cancel, 3707));
        JSONObject revoke = result("elc-business-check.json", "op", "cdm_electronicbill", "remitrevocation", "3705", "3708", "3709");
        // 3705 passes revocation although it failed remitaccept, while 3708, which passed the
        // cancel, fails here. Each operation applies its own status rule.
        assertEquals("[3705]", revoke.getJSONArray("successPkIds").toJSONString());
        assertEquals("只有出票已登记、提示承兑已签收状态可以撤销出票。", messageOf(revoke, 3708));
        assertEquals("当前票据未完成出票，不能撤销出票。", messageOf(revoke, 3709));
    }

    @Test
    void ticketGuaranteePassesIssuedRegisteredBillsOnly() throws Exception {
        JSONObject result = result("elc-business-check.json", "op", "cdm_electronicbill", "ticketguarantee", "3701", "3702", "3705");
        assertEquals("[3701,3702]", result.getJSONArray("successPkIds").toJSONString());
        assertEquals("只有出票已登记状态的电票才可操作出票保证。", messageOf(result, 3705));
    }
}
