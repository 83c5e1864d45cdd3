package kd.tmc.cdm.business.service;

import static kd.tmc.cdm.business.RunnerSupport.call;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

class PayableBillBatchPushAttachmentTest {

    @Test
    void copiesHeaderAndEntryAttachmentsToThePayableOfEachEntry() throws Exception {
        JSONObject out = call("svc-push-attachment.json", PayableBillBatchPushAttachment.class,
                "pushAttachment", "[[{\"entity\":\"cdm_payablebill_ap_manual\",\"id\":781},{\"entity\":\"cdm_payablebill_ap_manual\",\"id\":782}]]");

        // entry 78102 has no payable bill; 78103's payable gets the header file only (the entry has no attachment rows),
        // as does 78201's, the only entry of 782 (read as an empty attachment entry, since other bills' rows hold one)
        assertEquals("[\"attachment upload cdm_payablebill 791 attachmentpanel: contract-781.pdf\","
                + "\"attachment upload cdm_payablebill 791 attachmentpanel: invoice-78101.pdf\","
                + "\"attachment upload cdm_payablebill 793 attachmentpanel: contract-781.pdf\","
                + "\"attachment upload cdm_payablebill 794 attachmentpanel: contract-782.pdf\"]", out.getJSONArray("log").toJSONString());
        JSONArray attachments = out.getJSONObject("changed").getJSONArray("t_bos_attachment");
        // the header file's download URL is turned back into its stored path
        assertEquals("/cdm/contract-781.pdf", attachments.getJSONObject(0).getString("url"));
        // the entry file is copied into the temp file cache
        JSONObject copy = out.getJSONObject("changed").getJSONArray("t_bos_file").getJSONObject(0);
        assertEquals(copy.getString("path"), attachments.getJSONObject(1).getString("url"));
        assertEquals("invoice of entry 78101", copy.getString("content"));
    }
}
