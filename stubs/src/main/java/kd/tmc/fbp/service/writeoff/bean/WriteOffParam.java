/*
 * Stand-in of the treasury framework's write-off parameter sent by the write-off centre: the batch,
 * the bill type being served, the bank transactions and the bill lines, and the generated direction.
 */
package kd.tmc.fbp.service.writeoff.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class WriteOffParam implements Serializable {

    private String batchId;
    private String billType;
    private List<Long> transIds = new ArrayList<>();
    private List<BillParam> billList = new ArrayList<>();
    private String genType;

    public String getBatchId() {
        return batchId;
    }

    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public List<Long> getTransIds() {
        return transIds;
    }

    public void setTransIds(List<Long> transIds) {
        this.transIds = transIds;
    }

    public List<BillParam> getBillList() {
        return billList;
    }

    public void setBillList(List<BillParam> billList) {
        this.billList = billList;
    }

    public String getGenType() {
        return genType;
    }

    public void setGenType(String genType) {
        this.genType = genType;
    }

    @Override
    public String toString() {
        return "WriteOffParam{batchId=" + batchId + ", billType=" + billType + ", transIds=" + transIds
                + ", billList=" + billList + ", genType=" + genType + "}";
    }
}
