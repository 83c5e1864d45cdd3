/*
 * One entry of a draft operation: the draft, the traded amount, the log it is locked under, the
 * draft's and the entry's trade status, whether it must be split, and the draft's source and
 * sub-range end.
 */
package kd.tmc.cdm.business.lock;

import java.math.BigDecimal;

public class DraftOperateSubInfo {

    // 票据ID
    private long draftbillId;

    // 交易金额
    private BigDecimal billamt;

    // 关联日志ID
    private long billlog;

    // 票据交易状态
    private String draftbilltranstatus;

    // 交易状态
    private String transtatus;

    // 是否需要拆分
    private boolean isneedsplit;

    // 票据来源票据ID
    private long sourcebillid;

    // 子票区间截止
    private long subbillendflag;

    // 是否贴现失败
    private boolean isfromdiscountfail;

    public long getDraftbillId() {
        return draftbillId;
    }

    public void setDraftbillId(long draftbillId) {
        this.draftbillId = draftbillId;
    }

    public BigDecimal getBillamt() {
        return billamt;
    }

    public void setBillamt(BigDecimal billamt) {
        this.billamt = billamt;
    }

    public long getBilllog() {
        return billlog;
    }

    public void setBilllog(long billlog) {
        this.billlog = billlog;
    }

    public String getDraftbilltranstatus() {
        return draftbilltranstatus;
    }

    public void setDraftbilltranstatus(String draftbilltranstatus) {
        this.draftbilltranstatus = draftbilltranstatus;
    }

    public String getTranstatus() {
        return transtatus;
    }

    public void setTranstatus(String transtatus) {
        this.transtatus = transtatus;
    }

    public boolean isIsneedsplit() {
        return isneedsplit;
    }

    public void setIsneedsplit(boolean isneedsplit) {
        this.isneedsplit = isneedsplit;
    }

    public long getSourcebillid() {
        return sourcebillid;
    }

    public void setSourcebillid(long sourcebillid) {
        this.sourcebillid = sourcebillid;
    }

    public long getSubbillendflag() {
        return subbillendflag;
    }

    public void setSubbillendflag(long subbillendflag) {
        this.subbillendflag = subbillendflag;
    }

    public boolean isIsfromdiscountfail() {
        return isfromdiscountfail;
    }

    public void setIsfromdiscountfail(boolean isfromdiscountfail) {
        this.isfromdiscountfail = isfromdiscountfail;
    }
}
