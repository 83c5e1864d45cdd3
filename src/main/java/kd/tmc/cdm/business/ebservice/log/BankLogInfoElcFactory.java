/*
 * Builds the bank log info of an electronic draft request: the note numbers, the company and the
 * record ids; for a batch the numbers are joined and the company is the first record's.
 */
package kd.tmc.cdm.business.ebservice.log;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.service.ebservice.log.BankLogInfo;

/**
 * 电票银企日志信息：记录请求涉及的票号、公司与电票id。
 */
public class BankLogInfoElcFactory {

    public static BankLogInfo generateBankLogInfo(String billNo, long companyId, List<Long> billIds) {
        return new BankLogInfo(billNo, companyId, billIds);
    }

    /**
     * 批量日志：票号以逗号连接，公司取第一张电票的公司。
     */
    public static BankLogInfo generateBatchBankLog(List<DynamicObject> bills) {
        String billNos = bills.stream().map(o -> o.getString("billno")).collect(Collectors.joining(","));
        List<Long> billIds = bills.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
        DynamicObject company = bills.isEmpty() ? null : bills.get(0).getDynamicObject("company");
        return generateBankLogInfo(billNos, company == null ? 0L : company.getLong("id"), billIds);
    }
}
