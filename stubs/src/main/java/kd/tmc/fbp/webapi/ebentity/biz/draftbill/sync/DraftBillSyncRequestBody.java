/* Stand-in of the treasury framework's draft operation sync request body: the batch to ask about. */
package kd.tmc.fbp.webapi.ebentity.biz.draftbill.sync;

public class DraftBillSyncRequestBody {

    private String batchSeqId;

    public String getBatchSeqId() {
        return batchSeqId;
    }

    public void setBatchSeqId(String batchSeqId) {
        this.batchSeqId = batchSeqId;
    }
}
