/*
 * Tests save of receivable drafts, run with the fromdraftschedule=Y option. The changed draft rows
 * are read by position: first row 4299, then the saved drafts in turn. Their receipts are handled
 * in two ways, by patching t_cas_recbill directly or by a receivingrec call that shows in the log.
 */
package kd.tmc.cdm.business.opservice.receivablebill;

import static kd.tmc.cdm.business.RunnerSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

class ReceivableBillSaveServiceTest {

    @Test
    void saveCompletesDraftsAndLinksTheirReceipts() throws Exception {
        // The trailing fromdraftschedule=Y comes after the ids in key=value form, not as an id.
        JSONObject out = run("receivable-save.json", "op", "cdm_receivablebill", "save", "4201", "4202", "4203",
                "fromdraftschedule=Y");

        JSONArray drafts = out.getJSONObject("changed").getJSONArray("t_cdm_draftbill");
        JSONObject orig = drafts.getJSONObject(0);
        // Row 0 is draft 4299, which is not among the saved ids. It gets isendorsepay "0" and is
        // written with no billpool key.
        assertEquals(4299L, orig.getLongValue("id"));
        assertEquals("0", orig.getString("isendorsepay"));
        assertFalse(orig.containsKey("billpool"));
        JSONObject first = drafts.getJSONObject(1);
        // The expected identity code begins with the same number later asserted as the receipt's
        // settletnumber.
        assertEquals("160000000000000000000000000001-1-500000", first.getString("billidentitycode"));
        assertEquals("TF0301", first.getString("elccirculatestatus"));
        // supperbillamount 5000 and a related-bill row pointing at 9401 tie this draft to receipt
        // 9401.
        assertEquals(0, first.getBigDecimal("supperbillamount").compareTo(new java.math.BigDecimal("5000")));
        assertEquals(9401L, first.getJSONArray("releatedcasbillentrys").getJSONObject(0).getLongValue("rel_billid"));
        assertEquals("endorsed", drafts.getJSONObject(2).getString("draftbillstatus"));
        // a saved draft keeps its identity code; a paper draft gets no circulation status
        assertEquals("OLD-CODE", drafts.getJSONObject(3).getString("billidentitycode"));
        assertFalse(drafts.getJSONObject(3).containsKey("elccirculatestatus"));
        // paid receipt 9401 is patched, unpaid 9402 goes through receivingrec
        JSONObject receipt = out.getJSONObject("changed").getJSONArray("t_cas_recbill").getJSONObject(0);
        // The patched receipt 9401 gets the draft number as settletnumber and a cas_draftinfo row
        // pointing at draft 4201.
        assertEquals("160000000000000000000000000001", receipt.getString("settletnumber"));
        assertEquals(4201L, receipt.getJSONArray("cas_draftinfo").getJSONObject(0).getJSONObject("draftbillinfo").getLongValue("id"));
        assertEquals("operation cas_recbill receivingrec [9402]", out.getJSONArray("log").getString(1));
    }
}
