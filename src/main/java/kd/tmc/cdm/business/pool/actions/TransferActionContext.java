/*
 * Carries the per-step state that transfer actions share: the transfer bill, the entry being
 * processed, whether the run is a failure resend, and the current state. Actions read the bill and
 * entry from it. When a batch step fails, they add entry ids to the shared id set so that later
 * code can update those entries' statuses.
 */
package kd.tmc.cdm.business.pool.actions;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cdm.business.pool.state.TransferStateEnums;

public class TransferActionContext {

    private DynamicObject transferBill;

    private DynamicObject transferEntry;

    /**
     * Boxed, so it stays null until set, and toString then prints null.
     */
    private Boolean isFromFailResend;

    private TransferStateEnums currState;

    /**
     * 自动分配需要更新分录状态
     */
    private Set<Long> batchDealIdList = new HashSet<>(16);

    public TransferActionContext() {

    }

    public TransferStateEnums getCurrState() {
        return currState;
    }

    public void setCurrState(TransferStateEnums currState) {
        this.currState = currState;
    }

    public DynamicObject getTransferBill() {
        return transferBill;
    }

    public void setTransferBill(DynamicObject transferBill) {
        this.transferBill = transferBill;
    }

    public DynamicObject getTransferEntry() {
        return transferEntry;
    }

    public void setTransferEntry(DynamicObject transferEntry) {
        this.transferEntry = transferEntry;
    }

    /**
     * Reads the note number through the entry's e_draftbill reference and labels the current state
     * as prevState in the output.
     */
    @Override
    public String toString() {
        String transferBillNo = null;
        String noteNo = null;
        String currStatusStr = null;
        if (transferBill != null) {
            transferBillNo = transferBill.getString("billno");
        }
        if (this.transferEntry != null) {
            DynamicObject draftBill = this.transferEntry.getDynamicObject("e_draftbill");
            noteNo = draftBill.getString("draftbillno");
        }
        if (currState != null) {
            currStatusStr = currState.getName();
        }

        return "TransferActionContext{" +
                "transferBillBillNo=" + transferBillNo +
                ", transferEntryNoteNo=" + noteNo +
                ", prevState=" + currStatusStr +
                ", isFromFailResend=" + isFromFailResend +
                '}';
    }

    public Boolean getFromFailResend() {
        return isFromFailResend;
    }

    public void setFromFailResend(Boolean fromFailResend) {
        isFromFailResend = fromFailResend;
    }

    /**
     * Returns the live set, not a copy, so the endorse actions add failed entry ids straight into
     * it.
     */
    public Set<Long> getBatchDealIdList() {
        return batchDealIdList;
    }

    /**
     * Replaces the set outright, so an action still holding the old set would no longer write into
     * the one stored here.
     */
    public void setBatchDealIdList(Set<Long> batchDealIdList) {
        this.batchDealIdList = batchDealIdList;
    }
}
