/*
 * Conditions of a held-draft query, passed as JSON text: receive or pay side, organisation,
 * currency, date and, optionally, bank account.
 */
package kd.tmc.cdm.common.property;

import java.io.Serializable;
import java.util.Date;

/**
 * Conditions of a draft ledger query: receive or pay side, organization, currency,
 * the last date and, optionally, the bank account. It travels as JSON text.
 */
public class DraftDynamicQueryParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String rpType;
    private Long orgId;
    private Long currencyId;
    private Date queryEndDate;
    private Long bankAccountId;

    public String getRpType() {
        return rpType;
    }

    public void setRpType(String rpType) {
        this.rpType = rpType;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Date getQueryEndDate() {
        return queryEndDate;
    }

    public void setQueryEndDate(Date queryEndDate) {
        this.queryEndDate = queryEndDate;
    }

    public Long getBankAccountId() {
        return bankAccountId;
    }

    public void setBankAccountId(Long bankAccountId) {
        this.bankAccountId = bankAccountId;
    }
}
