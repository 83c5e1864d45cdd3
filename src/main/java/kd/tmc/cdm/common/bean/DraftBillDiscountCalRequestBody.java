/*
 * Request body of a discount calculation: the batch number, the draft count, the interface type
 * and one detail per draft.
 */
package kd.tmc.cdm.common.bean;

import java.io.Serializable;
import java.util.List;

/**
 * Request of a discount calculation for a batch of electronic drafts.
 */
public class DraftBillDiscountCalRequestBody implements Serializable {

    private static final long serialVersionUID = 1L;

    private String batchSeqId;
    private int totalCount;
    private String isNewECDS;
    private List<EleBillDiscountCalDetail> details;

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

    public String getIsNewECDS() {
        return isNewECDS;
    }

    public void setIsNewECDS(String isNewECDS) {
        this.isNewECDS = isNewECDS;
    }

    public List<EleBillDiscountCalDetail> getDetails() {
        return details;
    }

    public void setDetails(List<EleBillDiscountCalDetail> details) {
        this.details = details;
    }
}
