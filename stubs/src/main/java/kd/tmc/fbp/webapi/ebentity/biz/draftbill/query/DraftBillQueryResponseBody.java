/* Stand-in of the treasury framework's note detail query response body (one page). */
package kd.tmc.fbp.webapi.ebentity.biz.draftbill.query;

public class DraftBillQueryResponseBody {

    private String keepFlag;
    private String totalPage;
    private String concurrent;
    private java.util.List<DraftBillInfo> details;

    public String getKeepFlag() {
        return keepFlag;
    }

    public void setKeepFlag(String keepFlag) {
        this.keepFlag = keepFlag;
    }

    public String getTotalPage() {
        return totalPage;
    }

    public void setTotalPage(String totalPage) {
        this.totalPage = totalPage;
    }

    public String getConcurrent() {
        return concurrent;
    }

    public void setConcurrent(String concurrent) {
        this.concurrent = concurrent;
    }

    public java.util.List<DraftBillInfo> getDetails() {
        return details;
    }

    public void setDetails(java.util.List<DraftBillInfo> details) {
        this.details = details;
    }
}
