/*
 * Carries one electronic draft query from page to page: what is asked (account, status, draft
 * type, dates, sub-type, organisation) and where the paging stands (page, keep flag, total pages,
 * pages the bank allows at once).
 */
package kd.tmc.cdm.common.bean;

import java.util.Date;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * State of one electronic draft query: what is asked for (account, status, draft type,
 * dates, sub-type) and where the paging stands (page number, keep flag "0" while more
 * pages follow, total pages, concurrency the bank allows).
 */
public class EleDraftBillQueryInfo {

    /**
     * The reference is held as given, so changes made to the object elsewhere show up here.
     */
    private DynamicObject obj;
    /**
     * The account is kept both as text here and as accountId below, and nothing keeps the two in
     * step. The same holds for currencyNumber and currencyId.
     */
    private String acct;
    private String status;
    private String currencyNumber;
    private String draftType;
    /**
     * Dates are mutable and held by reference, so changing a Date after it is set changes this
     * query's range.
     */
    private Date startDate;
    private Date endDate;
    private String bizSubType;
    private String queryBatchSeq;
    private String isNewECDS;
    /**
     * Nothing in this class resets keepFlag or pageNum. Reusing one instance for a second query
     * carries on from where the first stopped unless both are set back.
     */
    private String keepFlag = "0";
    /**
     * Pages count from 1, not 0.
     */
    private int pageNum = 1;
    /**
     * totalPage stays 0 until it is set. A loop comparing pageNum to it before then already finds
     * pageNum past it (1 > 0).
     */
    private int totalPage;
    /**
     * concurrent is 0 until it is set, and no minimum is enforced here.
     */
    private int concurrent;
    /**
     * The flag defaults to false, so a query counts as not from a bank import unless a caller says
     * so.
     */
    private boolean fromBankImport;
    private String draftBillType;
    private Date bizDate;
    /**
     * These ids are primitive longs, so they are 0 rather than null until set, and an unset id
     * cannot be told apart from an id of 0.
     */
    private long orgId;
    private long accountId;
    private long currencyId;

    /**
     * Returns the same object that is held, not a copy.
     */
    public DynamicObject getObj() {
        return obj;
    }

    public void setObj(DynamicObject obj) {
        this.obj = obj;
    }

    public String getAcct() {
        return acct;
    }

    public void setAcct(String acct) {
        this.acct = acct;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCurrencyNumber() {
        return currencyNumber;
    }

    public void setCurrencyNumber(String currencyNumber) {
        this.currencyNumber = currencyNumber;
    }

    public String getDraftType() {
        return draftType;
    }

    public void setDraftType(String draftType) {
        this.draftType = draftType;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getBizSubType() {
        return bizSubType;
    }

    public void setBizSubType(String bizSubType) {
        this.bizSubType = bizSubType;
    }

    public String getQueryBatchSeq() {
        return queryBatchSeq;
    }

    public void setQueryBatchSeq(String queryBatchSeq) {
        this.queryBatchSeq = queryBatchSeq;
    }

    public String getIsNewECDS() {
        return isNewECDS;
    }

    public void setIsNewECDS(String isNewECDS) {
        this.isNewECDS = isNewECDS;
    }

    public String getKeepFlag() {
        return keepFlag;
    }

    public void setKeepFlag(String keepFlag) {
        this.keepFlag = keepFlag;
    }

    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public int getTotalPage() {
        return totalPage;
    }

    public void setTotalPage(int totalPage) {
        this.totalPage = totalPage;
    }

    public int getConcurrent() {
        return concurrent;
    }

    public void setConcurrent(int concurrent) {
        this.concurrent = concurrent;
    }

    public boolean getFromBankImport() {
        return fromBankImport;
    }

    public void setFromBankImport(boolean fromBankImport) {
        this.fromBankImport = fromBankImport;
    }

    public String getDraftBillType() {
        return draftBillType;
    }

    public void setDraftBillType(String draftBillType) {
        this.draftBillType = draftBillType;
    }

    public Date getBizDate() {
        return bizDate;
    }

    public void setBizDate(Date bizDate) {
        this.bizDate = bizDate;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getAccountId() {
        return accountId;
    }

    public void setAccountId(long accountId) {
        this.accountId = accountId;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(long currencyId) {
        this.currencyId = currencyId;
    }
}
