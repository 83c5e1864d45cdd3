/*
 * Describes one request to lock, claim as candidates or release drafts on behalf of a business
 * bill. It holds the source and target bill types and ids, flags for in-transit data and draw
 * failure, the business bill number, and the per-draft DraftAmountLockSubInfo list. It is a plain
 * holder with getters and setters, and the older id lists sit beside the detail list but are
 * marked deprecated.
 */
package kd.tmc.cdm.business.service;

import java.util.ArrayList;
import java.util.List;

import kd.sdk.annotation.SdkDeprecated;

/**
 * The detail list and both id lists start as empty ArrayLists, so their getters return non-null
 * lists unless a setter stores null.
 */
public class DraftLockInfo {

    //来源单据类型
    private String sourceBillType;

    //来源单据ID
    private Long sourceBillId;

    //目标单据类型
    private String targetBillType;

    //目标单据ID、一般为保存或生成的单据ID
    private Long targetBillId;
    //是否在途数据
    private Boolean isOnwayData;
    //是否出票失败
    private boolean isDrawfail;


    // 业务单据编号
    private  String bizBillNo;

    //锁定(领用候选/释放)票据明细
    private List<DraftAmountLockSubInfo> lockSubInfoList = new ArrayList<>();

    //锁定票据ID集合
    @Deprecated
    private List<Long> lockBillIdList = new ArrayList<>();
    //释放票据ID集合
    @Deprecated
    private List<Long> releaseBillIdList = new ArrayList<>();

    //锁定生成 来源 交易买卖状态与方式
    private String billTradeStatus;
    /**
     * Paired with billTradeStatus under the comment above; no check ties the two together.
     */
    private String billTrade;


    private String operateType;


    public String getSourceBillType() {
        return sourceBillType;
    }

    /**
     * The source-bill setters are marked SdkDeprecated while their getters are not.
     */
    @SdkDeprecated
    public void setSourceBillType(String sourceBillType) {
        this.sourceBillType = sourceBillType;
    }

    public Long getSourceBillId() {
        return sourceBillId;
    }

    @SdkDeprecated
    public void setSourceBillId(Long sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public String getTargetBillType() {
        return targetBillType;
    }

    public void setTargetBillType(String targetBillType) {
        this.targetBillType = targetBillType;
    }

    public Long getTargetBillId() {
        return targetBillId;
    }

    public void setTargetBillId(Long targetBillId) {
        this.targetBillId = targetBillId;
    }

    @Deprecated
    public List<Long> getLockBillIdList() {
        return lockBillIdList;
    }

    @Deprecated
    public void setLockBillIdList(List<Long> lockBillIdList) {
        this.lockBillIdList = lockBillIdList;
    }

    @Deprecated
    @SdkDeprecated
    public List<Long> getReleaseBillIdList() {
        return releaseBillIdList;
    }

    @Deprecated
    public void setReleaseBillIdList(List<Long> releaseBillIdList) {
        this.releaseBillIdList = releaseBillIdList;
    }

    public List<DraftAmountLockSubInfo> getLockSubInfoList() {
        return lockSubInfoList;
    }

    /**
     * Stores the caller's list reference itself, so later changes made through that list show here
     * too.
     */
    public void setLockSubInfoList(List<DraftAmountLockSubInfo> lockSubInfoList) {
        this.lockSubInfoList = lockSubInfoList;
    }

    /**
     * isOnwayData is a Boolean wrapper that starts null, unlike isDrawfail, so a caller that
     * unboxes this value must allow for null.
     */
    public Boolean getOnwayData() {
        return isOnwayData;
    }

    public void setOnwayData(Boolean onwayData) {
        isOnwayData = onwayData;
    }

    public String getBizBillNo() {
        return bizBillNo;
    }

    public void setBizBillNo(String bizBillNo) {
        this.bizBillNo = bizBillNo;
    }


    public String getBillTradeStatus() {
        return billTradeStatus;
    }

    public void setBillTradeStatus(String billTradeStatus) {
        this.billTradeStatus = billTradeStatus;
    }


    public String getBillTrade() {
        return billTrade;
    }

    public void setBillTrade(String billTrade) {
        this.billTrade = billTrade;
    }


    public String getOperateType() {
        return operateType;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }

    public boolean isDrawfail() {
        return isDrawfail;
    }

    public void setDrawfail(boolean drawfail) {
        isDrawfail = drawfail;
    }

}
