/*
 * One draft of a discount calculation: the note data sent to the bank and the interest days,
 * interest and discount amount it answers with.
 */
package kd.tmc.cdm.common.bean;

import java.io.Serializable;

/**
 * One draft of a discount calculation: what is sent to the bank and the interest and
 * discount amount the bank works out.
 */
public class EleBillDiscountCalDetail implements Serializable {

    /**
     * Because the number is fixed, a detail written before fields were added or removed can still
     * be read back, and fields missing from the stream come back null.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Every field is a String and starts null, including amounts, rates, dates and day counts.
     * Nothing here checks their format or range, so whoever fills or reads a detail has to parse
     * them.
     */
    private String noteNo;
    /**
     * The amount is kept as text with no scale or rounding applied, so the caller's formatting is
     * what is carried.
     */
    private String amount;
    private String draftType;
    private String currency;
    /**
     * The issue and due dates are plain strings too. No date type or pattern is enforced here.
     */
    private String issueDate;
    private String dueDate;
    /**
     * The discount amount, interest days and interest are only stored through setters. This class
     * never works them out from the amount or the rate.
     */
    private String discountAmount;
    private String payRateType;
    private String increaseRate;
    private String startNo;
    private String endNo;
    /**
     * intDaysAdjust and intDays are separate fields, and nothing here combines or checks one
     * against the other.
     */
    private String intDaysAdjust;
    private String intDays;
    private String discountRate;
    private String payeeCnapsCode;
    private String interest;

    /**
     * The accessors only pass values through, with no trimming, copying or default for null.
     */
    public String getNoteNo() {
        return noteNo;
    }

    public void setNoteNo(String noteNo) {
        this.noteNo = noteNo;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getDraftType() {
        return draftType;
    }

    public void setDraftType(String draftType) {
        this.draftType = draftType;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getIssueDate() {
        return issueDate;
    }

    public void setIssueDate(String issueDate) {
        this.issueDate = issueDate;
    }

    public String getDueDate() {
        return dueDate;
    }

    public void setDueDate(String dueDate) {
        this.dueDate = dueDate;
    }

    public String getDiscountAmount() {
        return discountAmount;
    }

    public void setDiscountAmount(String discountAmount) {
        this.discountAmount = discountAmount;
    }

    public String getPayRateType() {
        return payRateType;
    }

    public void setPayRateType(String payRateType) {
        this.payRateType = payRateType;
    }

    public String getIncreaseRate() {
        return increaseRate;
    }

    public void setIncreaseRate(String increaseRate) {
        this.increaseRate = increaseRate;
    }

    public String getStartNo() {
        return startNo;
    }

    public void setStartNo(String startNo) {
        this.startNo = startNo;
    }

    public String getEndNo() {
        return endNo;
    }

    public void setEndNo(String endNo) {
        this.endNo = endNo;
    }

    public String getIntDaysAdjust() {
        return intDaysAdjust;
    }

    public void setIntDaysAdjust(String intDaysAdjust) {
        this.intDaysAdjust = intDaysAdjust;
    }

    public String getIntDays() {
        return intDays;
    }

    public void setIntDays(String intDays) {
        this.intDays = intDays;
    }

    public String getDiscountRate() {
        return discountRate;
    }

    public void setDiscountRate(String discountRate) {
        this.discountRate = discountRate;
    }

    public String getPayeeCnapsCode() {
        return payeeCnapsCode;
    }

    public void setPayeeCnapsCode(String payeeCnapsCode) {
        this.payeeCnapsCode = payeeCnapsCode;
    }

    public String getInterest() {
        return interest;
    }

    /**
     * Setting a value overwrites any earlier one, null included.
     */
    public void setInterest(String interest) {
        this.interest = interest;
    }
}
