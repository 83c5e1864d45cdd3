/* Stand-in of the treasury framework's credit-use request: which bill draws how much on which credit limit, and whether it is only pre-occupied. */
package kd.tmc.fbp.common.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

public class CreditLimitUseBean implements Serializable {

    private Long pkId;
    private String entityName;
    private Long creditLimitId;
    private String creditLimitNo;
    private BigDecimal bizAmt;
    private boolean preOccupy;

    public Long getPkId() {
        return pkId;
    }

    public void setPkId(Long pkId) {
        this.pkId = pkId;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    /**
     * In this stub this setter and the other void setters without a matching field (setOrgId
     * through setCreditVariety, setMaxAmt, setStartDate, setEndDate) drop their value; the
     * framework's bean keeps each value.
     */
    public void setSourceBillId(Long sourceBillId) {
    }

    public void setOrgId(Long orgId) {
    }

    public void setFinOrgId(Long finOrgId) {
    }

    public void setCreditFinType(String creditFinType) {
    }

    public void setCurrencyId(Long currencyId) {
    }

    public void setCreditTypeId(Long creditTypeId) {
    }

    public void setCreditVariety(String creditVariety) {
    }

    public Long getCreditLimitId() {
        return creditLimitId;
    }

    public void setCreditLimitId(Long creditLimitId) {
        this.creditLimitId = creditLimitId;
    }

    public String getCreditLimitNo() {
        return creditLimitNo;
    }

    public void setCreditLimitNo(String creditLimitNo) {
        this.creditLimitNo = creditLimitNo;
    }

    public void setMaxAmt(BigDecimal maxAmt) {
    }

    public BigDecimal getBizAmt() {
        return bizAmt;
    }

    public void setBizAmt(BigDecimal bizAmt) {
        this.bizAmt = bizAmt;
    }

    public void setStartDate(Date startDate) {
    }

    public void setEndDate(Date endDate) {
    }

    public boolean isPreOccupy() {
        return preOccupy;
    }

    public void setPreOccupy(boolean preOccupy) {
        this.preOccupy = preOccupy;
    }
}
