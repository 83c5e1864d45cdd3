/*
 * Input of a draft operation (confirm, cancel, split) built from a trade bill: the bill and its
 * type and number, the trade type, flags for electronic update, draw failure, equal split,
 * reject-refund generation, allocation source and change bill, the bank status of an electronic
 * sync, the per-entry sub infos, and the drafts that confirm hands on to split.
 */
package kd.tmc.cdm.business.lock;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DraftOperateInfo {

    // 交易单ID
    private long tradeBillId;

    // 电票同步时指定的票据ID（0为整单）
    private long draftBillIdFromEle;

    // 是否电票更新
    private boolean formEleUpdate;

    // 单据编号
    private String number;

    // 单据类型
    private String dyTypename;

    // 交易类型
    private String tradetype;

    // 是否出票失败
    private boolean drawfail;

    // 是否等分
    private boolean isequalsplit;

    // 是否驳回退票生成
    private boolean rejectRefundGen;

    // 来源调拨且交易类型不在支持的范围内
    private boolean fKTypeAlloc;

    // 是否需要换票
    private boolean isneedchangebill;

    // 电票状态
    private String ebStatusStr;

    // 子信息
    private List<DraftOperateSubInfo> draftOperateSubInfoList = new ArrayList<>(8);

    // 需要处理（拆分）的票据ID
    private Set<Long> needDealDraftIdSet = new HashSet<>(8);

    public long getTradeBillId() {
        return tradeBillId;
    }

    public void setTradeBillId(long tradeBillId) {
        this.tradeBillId = tradeBillId;
    }

    public long getDraftBillIdFromEle() {
        return draftBillIdFromEle;
    }

    public void setDraftBillIdFromEle(long draftBillIdFromEle) {
        this.draftBillIdFromEle = draftBillIdFromEle;
    }

    public boolean isFormEleUpdate() {
        return formEleUpdate;
    }

    public void setFormEleUpdate(boolean formEleUpdate) {
        this.formEleUpdate = formEleUpdate;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getDyTypename() {
        return dyTypename;
    }

    public void setDyTypename(String dyTypename) {
        this.dyTypename = dyTypename;
    }

    public String getTradetype() {
        return tradetype;
    }

    public void setTradetype(String tradetype) {
        this.tradetype = tradetype;
    }

    public boolean isDrawfail() {
        return drawfail;
    }

    public void setDrawfail(boolean drawfail) {
        this.drawfail = drawfail;
    }

    public boolean getIsequalsplit() {
        return isequalsplit;
    }

    public void setIsequalsplit(boolean isequalsplit) {
        this.isequalsplit = isequalsplit;
    }

    public boolean isRejectRefundGen() {
        return rejectRefundGen;
    }

    public void setRejectRefundGen(boolean rejectRefundGen) {
        this.rejectRefundGen = rejectRefundGen;
    }

    public boolean isFKTypeAlloc() {
        return fKTypeAlloc;
    }

    public void setFKTypeAlloc(boolean fKTypeAlloc) {
        this.fKTypeAlloc = fKTypeAlloc;
    }

    public boolean isIsneedchangebill() {
        return isneedchangebill;
    }

    public void setIsneedchangebill(boolean isneedchangebill) {
        this.isneedchangebill = isneedchangebill;
    }

    public String getEbStatusStr() {
        return ebStatusStr;
    }

    public void setEbStatusStr(String ebStatusStr) {
        this.ebStatusStr = ebStatusStr;
    }

    public List<DraftOperateSubInfo> getDraftOperateSubInfoList() {
        return draftOperateSubInfoList;
    }

    public void setDraftOperateSubInfoList(List<DraftOperateSubInfo> draftOperateSubInfoList) {
        this.draftOperateSubInfoList = draftOperateSubInfoList;
    }

    public Set<Long> getNeedDealDraftIdSet() {
        return needDealDraftIdSet;
    }

    public void setNeedDealDraftIdSet(Set<Long> needDealDraftIdSet) {
        this.needDealDraftIdSet = needDealDraftIdSet;
    }
}
