/* Stand-in of the treasury framework's receivable-side draft operation request body. */
package kd.tmc.fbp.webapi.ebentity.biz.draftbill.op;

public class DraftBillOpRequestBody {

    private String batchSeqId;
    private int totalCount;
    private String totalAmount;
    private java.util.List<DraftRecBillNoteDetail> details;

    public String getBatchSeqId() {
        return batchSeqId;
    }

    public void setBatchSeqId(String batchSeqId) {
        this.batchSeqId = batchSeqId;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public String getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(String totalAmount) {
        this.totalAmount = totalAmount;
    }

    public java.util.List<DraftRecBillNoteDetail> getDetails() {
        return details;
    }

    public void setDetails(java.util.List<DraftRecBillNoteDetail> details) {
        this.details = details;
    }
}
