/* Stand-in of the treasury framework's draft operation response body: one answered detail per request detail. */
package kd.tmc.fbp.webapi.ebentity.biz.draftbill.op;

public class DraftBillOpResponseBody {

    private String batchSeqId;
    private java.util.List<DraftRecBillNoteDetail> details;

    public String getBatchSeqId() {
        return batchSeqId;
    }

    public void setBatchSeqId(String batchSeqId) {
        this.batchSeqId = batchSeqId;
    }

    public java.util.List<DraftRecBillNoteDetail> getDetails() {
        return details;
    }

    public void setDetails(java.util.List<DraftRecBillNoteDetail> details) {
        this.details = details;
    }
}
