/* Stand-in of the treasury framework's draft batch body: a batch id and its details (an operation's answer, a sync's answer, and the base of an operation request). */
package kd.tmc.fbp.webapi.ebentity.biz.draftbill.op;

public class DraftBatchBody<D> {

    private String batchSeqId;
    private java.util.List<D> details;

    public String getBatchSeqId() {
        return batchSeqId;
    }

    public void setBatchSeqId(String batchSeqId) {
        this.batchSeqId = batchSeqId;
    }

    public java.util.List<D> getDetails() {
        return details;
    }

    public void setDetails(java.util.List<D> details) {
        this.details = details;
    }
}
