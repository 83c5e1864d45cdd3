/*
 * One result of a draft operation: the (parent) draft, the log that records the deal, the dealt
 * amount and, when the draft was split, the sub bill carved off it.
 */
package kd.tmc.cdm.business.lock;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class DraftOperateResultInfo {

    // 票据ID（拆分时为母票）
    private long draftId;

    // 日志ID
    private long logid;

    // 清分金额
    private BigDecimal dealAmount;

    // 拆分生成的子票据
    private DynamicObject subBillDy;

    public long getDraftId() {
        return draftId;
    }

    public void setDraftId(long draftId) {
        this.draftId = draftId;
    }

    public long getLogid() {
        return logid;
    }

    public void setLogid(long logid) {
        this.logid = logid;
    }

    public void setDealAmount(BigDecimal dealAmount) {
        this.dealAmount = dealAmount;
    }

    public DynamicObject getSubBillDy() {
        return subBillDy;
    }

    public void setSubBillDy(DynamicObject subBillDy) {
        this.subBillDy = subBillDy;
    }
}
