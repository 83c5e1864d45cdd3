/*
 * Carries the per-draft details of one lock, candidate-claim or release request: which draft bill,
 * the amount involved, the log record it ties to and flags for the kind of lock. It holds plain
 * fields with getters and setters, and nothing is checked or derived.
 */
package kd.tmc.cdm.business.service;

import java.math.BigDecimal;

/**
 * Flags start false and object fields start null, and no setter validates, so a null dealAmount or
 * billId passes through unchanged.
 */
public class DraftAmountLockSubInfo {
    // 票据ID
    private Long billId;
    // 锁定（领用候选/释放）票号对应合计金额
    private BigDecimal dealAmount;
    // 票据日志借贷方信息ID
    private Long billLogId;

    // 是否重新生成（锁定场景）
    private boolean isReGenerate;
    //锁定生成 来源 交易买卖状态与方式
    private String billTradeStatus;
    /**
     * Paired with billTradeStatus under the comment above; both are plain strings with nothing
     * tying them together.
     */
    private String billTrade;

    // 交易类型
    private String operateType;

    //不需要进行拆分
    private boolean isNotNeedSplit;
    //是否来自贴现失败
    private boolean isfromdiscountfail;
    //预锁定
    private boolean isPreLock;
    //变更释放
    private boolean isChangeRelease;

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public BigDecimal getDealAmount() {
        return dealAmount;
    }

    public void setDealAmount(BigDecimal dealAmount) {
        this.dealAmount = dealAmount;
    }

    public Long getBillLogId() {
        return billLogId;
    }

    public void setBillLogId(Long billLogId) {
        this.billLogId = billLogId;
    }

    public boolean isReGenerate() {
        return isReGenerate;
    }

    /**
     * Setter names drop the field's is prefix, as setReGenerate does for isReGenerate.
     */
    public void setReGenerate(boolean reGenerate) {
        isReGenerate = reGenerate;
    }

    public String getOperateType() {
        return operateType;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }

    public String getBillTrade() {
        return billTrade;
    }

    public void setBillTrade(String billTrade) {
        this.billTrade = billTrade;
    }

    public String getBillTradeStatus() {
        return billTradeStatus;
    }

    public void setBillTradeStatus(String billTradeStatus) {
        this.billTradeStatus = billTradeStatus;
    }
    /**
     * Unlike the other flags, this one is read through a get prefix, so callers must use
     * getNotNeedSplit.
     */
    public boolean getNotNeedSplit() {
        return isNotNeedSplit;
    }

    public void setNotNeedSplit(boolean notNeedSplit) {
        isNotNeedSplit = notNeedSplit;
    }

    public boolean isIsfromdiscountfail() {
        return isfromdiscountfail;
    }

    public void setIsfromdiscountfail(boolean isfromdiscountfail) {
        this.isfromdiscountfail = isfromdiscountfail;
    }

    public boolean isPreLock() {
        return isPreLock;
    }

    public void setPreLock(boolean preLock) {
        isPreLock = preLock;
    }

    public boolean isChangeRelease() {
        return isChangeRelease;
    }

    public void setChangeRelease(boolean changeRelease) {
        isChangeRelease = changeRelease;
    }

}
