/* Stand-in of the treasury framework's draft operation request body: the batch with its count and total amount. */
package kd.tmc.fbp.webapi.ebentity.biz.draftbill.op;

public class DraftOpRequestBody<D> extends DraftBatchBody<D> {

    private int totalCount;
    private String totalAmount;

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
}
