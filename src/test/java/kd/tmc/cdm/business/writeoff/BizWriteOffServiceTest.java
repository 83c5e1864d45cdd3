/*
 * Takes draft trade bills through the write-off steps by calling BizWriteOffService and the async
 * services with batch JSON. Each call returns a result, a log of the operations it ran, and the
 * rows it changed, keyed by table. The first test verifies, camps on and completes batch B1. The
 * second covers a too-large amount, a refused and an accepted cancel-verify, and the after-cancel
 * step. The last test feeds the state left by a write-off into the cancel steps, so the receipt
 * deleted on cancel is the one the write-off pushed.
 */
package kd.tmc.cdm.business.writeoff;

import static kd.tmc.cdm.business.RunnerSupport.after;
import static kd.tmc.cdm.business.RunnerSupport.call;
import static kd.tmc.cdm.business.RunnerSupport.runData;
import static kd.tmc.cdm.business.RunnerSupport.sampleJson;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.tmc.cdm.business.writeoff.async.InvokeAfterCancelWriteOffAsyncService;
import kd.tmc.cdm.business.writeoff.async.InvokeCancelWriteOffAsyncService;
import kd.tmc.cdm.business.writeoff.async.InvokerAfterWriteOffAsyncService;

class BizWriteOffServiceTest {

    /**
     * Batch B1 writes off 800 against trade bill 7601 under trans id 8901. Against the plain
     * sample, cancelling it fails further down.
     */
    private static final String B1 = "{\"batchId\":\"B1\",\"billType\":\"cdm_drafttradebill\",\"transIds\":[8901],"
            + "\"billList\":[{\"billId\":7601,\"billType\":\"cdm_drafttradebill\",\"billAmount\":800}]}";

    /**
     * Batch B3 names 400 on trade bill 7603, which cancel-verify accepts against the plain sample.
     */
    private static final String B3 = "{\"batchId\":\"B3\",\"billType\":\"cdm_drafttradebill\",\"transIds\":[8903],"
            + "\"billList\":[{\"billId\":7603,\"billType\":\"cdm_drafttradebill\",\"billAmount\":400}]}";

    @Test
    void verifiesCampsOnAndWritesOffATradeBillAgainstItsReceipt() throws Exception {
        JSONObject verify = call("writeoff.json", BizWriteOffService.class, "invokeVerify", "[" + B1 + "]");
        assertEquals("success", verify.getJSONObject("result").getString("code"));
        // Verify runs only the beforewriteoff operation on bill 7601.
        assertEquals("[\"operation cdm_drafttradebill beforewriteoff [7601]\"]", verify.getJSONArray("log").toJSONString());

        JSONObject campOn = call("writeoff.json", BizWriteOffService.class, "invokeCampOn", "[" + B1 + "]");
        // Camping on sets the bill's write-off status to J.
        assertEquals("J", campOn.getJSONObject("changed").getJSONArray("t_cdm_drafttradebill").getJSONObject(0).getString("writeoffstatus"));

        // The after-write-off step takes the batch and a null second argument. Writing off the
        // whole 800 leaves 0 unwritten-off and status C, and the entry records cas_recbill as its
        // direction.
        JSONObject bill = call("writeoff.json", InvokerAfterWriteOffAsyncService.class, "doExecute", "[" + B1 + ",null]")
                .getJSONObject("changed").getJSONArray("t_cdm_drafttradebill").getJSONObject(0);
        assertEquals("C", bill.getString("writeoffstatus"));
        assertEquals(800, bill.getIntValue("writeoffedrecamountsum"));
        assertEquals(0, bill.getIntValue("unwriteoffedrecamountsum"));
        assertEquals("cas_recbill", bill.getJSONArray("writeoffentry").getJSONObject(0).getString("e_direction"));
    }

    @Test
    void refusesMoreThanTheBillHasLeftAndCancelsOnlyWrittenOffBills() throws Exception {
        // This batch has no batchId and asks for 500 on bill 7602, which is more than the bill has
        // left, so verify answers with a message.
        String tooMuch = "[{\"billType\":\"cdm_drafttradebill\",\"transIds\":[8902],"
                + "\"billList\":[{\"billId\":7602,\"billType\":\"cdm_drafttradebill\",\"billAmount\":500}]}]";
        assertEquals("本次核销金额大于业务单据的剩余可核销金额，请检查。",
                call("writeoff.json", BizWriteOffService.class, "invokeVerify", tooMuch).getJSONObject("result").getString("message"));
        // Cancel-verify gives error for B1, which is not written off in the plain sample, and
        // success for B3.
        assertEquals("error", call("writeoff.json", BizWriteOffService.class, "invokeCancelVerify", "[" + B1 + "]")
                .getJSONObject("result").getString("code"));
        assertEquals("success", call("writeoff.json", BizWriteOffService.class, "invokeCancelVerify", "[" + B3 + "]")
                .getJSONObject("result").getString("code"));

        // The after-cancel step for B3 deletes receipt 8603, returns the status to A and puts the
        // 400 back as unwritten-off.
        JSONObject cancel = call("writeoff.json", InvokeAfterCancelWriteOffAsyncService.class, "doExecute", "[" + B3 + ",null]");
        assertEquals("[\"operation cas_recbill delete [8603]\"]", cancel.getJSONArray("log").toJSONString());
        JSONObject bill = cancel.getJSONObject("changed").getJSONArray("t_cdm_drafttradebill").getJSONObject(0);
        assertEquals("A", bill.getString("writeoffstatus"));
        assertEquals(400, bill.getIntValue("unwriteoffedrecamountsum"));
    }

    @Test
    void cancellingAWriteOffDeletesTheReceiptTheWriteOffPushed() throws Exception {
        JSONObject data = sampleJson("writeoff.json");
        // With the sample's receipts removed, the only receipt in the changed rows after the
        // write-off is the one it pushed, and its id is taken from there.
        data.remove("cas_recbill");
        JSONObject writeOff = runData(data.toJSONString(), "call", InvokerAfterWriteOffAsyncService.class.getName(), "doExecute", "[" + B1 + ",null]");
        long receipt = writeOff.getJSONObject("changed").getJSONArray("t_cas_recbill").getJSONObject(0).getLongValue("id");
        // written carries the state the write-off left, so cancel-verify on B1 now succeeds where
        // it failed against the plain sample.
        String written = after(data.toJSONString(), writeOff);

        assertEquals("success", runData(written, "call", BizWriteOffService.class.getName(), "invokeCancelVerify", "[" + B1 + "]")
                .getJSONObject("result").getString("code"));
        // The cancel step itself logs no operation; the pushed receipt is deleted only in the
        // after-cancel step.
        assertEquals("[]", runData(written, "call", InvokeCancelWriteOffAsyncService.class.getName(), "doExecute", "[" + B1 + ",null]")
                .getJSONArray("log").toJSONString());
        JSONObject cancel = runData(written, "call", InvokeAfterCancelWriteOffAsyncService.class.getName(), "doExecute", "[" + B1 + ",null]");
        assertEquals("[\"operation cas_recbill delete [" + receipt + "]\"]", cancel.getJSONArray("log").toJSONString());
        assertEquals("A", cancel.getJSONObject("changed").getJSONArray("t_cdm_drafttradebill").getJSONObject(0).getString("writeoffstatus"));
    }
}
