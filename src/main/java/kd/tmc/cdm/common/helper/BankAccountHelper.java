/*
 * Filter for bank accounts that are in normal use.
 */
package kd.tmc.cdm.common.helper;

import kd.bos.orm.query.QFilter;

/**
 * 银行账户帮助类
 */
public class BankAccountHelper {

    /**
     * Account status of a bank account (bd_accountbanks.acctstatus) that may still be used.
     */
    public static final String ACCT_STATUS_NORMAL = "normal";

    /**
     * 正常状态银行账户过滤条件：账户状态为正常（非销户、冻结等）
     *
     * @return 可与其他条件 and 的过滤条件，每次调用返回新对象
     */
    public static QFilter getNormalBankStatusFilter() {
        return new QFilter("acctstatus", "=", ACCT_STATUS_NORMAL);
    }
}
