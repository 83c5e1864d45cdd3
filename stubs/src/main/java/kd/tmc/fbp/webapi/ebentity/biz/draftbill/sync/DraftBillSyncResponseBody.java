/* Stand-in of the treasury framework's draft operation sync response body. */
package kd.tmc.fbp.webapi.ebentity.biz.draftbill.sync;

public class DraftBillSyncResponseBody {

    private String batchSeqId;
    private java.util.List<DraftBillSyncDetail> details;

    public String getBatchSeqId() {
        return batchSeqId;
    }

    public void setBatchSeqId(String batchSeqId) {
        this.batchSeqId = batchSeqId;
    }

    public java.util.List<DraftBillSyncDetail> getDetails() {
        return details;
    }

    public void setDetails(java.util.List<DraftBillSyncDetail> details) {
        this.details = details;
    }
}
