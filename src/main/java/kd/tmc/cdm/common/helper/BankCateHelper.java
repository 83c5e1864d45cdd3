/*
 * Finds the bank category of a bank account, by account number or by account, through the
 * account's bank.
 */
package kd.tmc.cdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 银行类别帮助类：由银行账户找到其开户行所属的银行类别
 */
public class BankCateHelper {

    /**
     * 根据银行账号取银行类别id
     *
     * @param bankAccountNumber 银行账号(bd_accountbanks.bankaccountnumber)
     * @return 银行类别id，账号不存在或开户行未设类别时为null
     */
    public static Long getBankCateId(String bankAccountNumber) {
        if (EmptyUtil.isEmpty(bankAccountNumber)) {
            return null;
        }
        DynamicObject account = BusinessDataServiceHelper.loadSingle("bd_accountbanks", "id,bank",
                new QFilter[]{new QFilter("bankaccountnumber", "=", bankAccountNumber)});
        return getCateIdOfAccount(account);
    }

    /**
     * 根据银行账户取银行类别id；账户按主键重新加载，以读取开户行上的类别
     *
     * @param bankAccount 银行账户(bd_accountbanks)
     * @return 银行类别id，无法确定时为null
     */
    public static Long getBankCateId(DynamicObject bankAccount) {
        return bankAccount == null ? null
                : getCateIdOfAccount(BusinessDataServiceHelper.loadSingle(bankAccount.getPkValue(), "bd_accountbanks"));
    }

    private static Long getCateIdOfAccount(DynamicObject account) {
        DynamicObject bank = account == null ? null : account.getDynamicObject("bank");
        DynamicObject bankCate = bank == null ? null : bank.getDynamicObject("bank_cate");
        return bankCate == null ? null : bankCate.getLong("id");
    }
}
