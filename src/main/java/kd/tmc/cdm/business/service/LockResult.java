/*
 * Outcome of one draft lock request (one DraftLockInfo): the source bill it was made for, whether
 * it succeeded, the log id written for each draft, and for re-locked drafts the amount the log held
 * before.
 */
package kd.tmc.cdm.business.service;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class LockResult {

    private Long sourceBillId;

    private boolean success;

    // 票据ID -> 日志ID
    private Map<Long, Long> billIdLogIdMap = new HashMap<>(8);

    // 票据ID -> 日志原占用金额（新日志为0）
    private Map<Long, BigDecimal> billIdDiffAmountMap = new HashMap<>(8);

    public Long getSourceBillId() {
        return sourceBillId;
    }

    public void setSourceBillId(Long sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Map<Long, Long> getBillIdLogIdMap() {
        return billIdLogIdMap;
    }

    public void setBillIdLogIdMap(Map<Long, Long> billIdLogIdMap) {
        this.billIdLogIdMap = billIdLogIdMap;
    }

    public Map<Long, BigDecimal> getBillIdDiffAmountMap() {
        return billIdDiffAmountMap;
    }
}
