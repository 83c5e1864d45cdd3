/*
 * Checks payable bills selected for redemption. One query first sums, per draft bill, the bill
 * amounts from successful redeem trade bills. Each bill must then be audited, in successful
 * transaction status, not already fully redeemed, and of BUSINESS settlement type. Across the
 * batch, all bills must share one accepter and one currency.
 */
package kd.tmc.cdm.business.validate.payablebill;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.enums.BillStatusEnum;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 票据兑付校验
 */
public class PayableBillRedeemValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Adds to the parent selector the fields this validator reads from each bill.
        List<String> sic = super.getSelector();
        sic.add("draftbilltype");
        sic.add("acceptercompany");//承兑人
        sic.add("currency");//币种
        sic.add("billstatus");//单据状态
        sic.add("draftbilltranstatus");//票据交易状态
        sic.add("id");
        sic.add("amount");//金额
        return sic;
    }

    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        Set<Long> accepterIds = new HashSet<>(16);
        Set<Long> cuurrencyIds = new HashSet<>(16);
        //汇总交易成功的兑付交易单据金额
        Set<Object> draftIds = Arrays.stream(dataEntities).map(s -> s.getDataEntity().getPkValue()).collect(Collectors.toSet());
        QFilter filter = new QFilter("entrys.draftbill.id", "in", draftIds);
        filter.and("tradetype", "=", DraftTradeTypeEnum.REDEEM.getValue());
        filter.and("draftbilltranstatus", "=", "success");
        Map<Long, BigDecimal> amountMap = new HashMap<>(16);
        // try-with-resources closes the DataSet. The rows are summed per draft bill id: for
        // example, rows of 300 and 700 for the same draft give 1000.
        try (DataSet rows = QueryServiceHelper.queryDataSet("PayableBillRedeemValidator", "cdm_drafttradebill", "entrys.draftbill.id,entrys.billamt", filter.toArray(), null)) {
            for (Row row : rows) {
                Long draftBillId = row.getLong("entrys.draftbill.id");
                BigDecimal orDefault = amountMap.getOrDefault(draftBillId, BigDecimal.ZERO);
                amountMap.put(draftBillId, orDefault.add(row.getBigDecimal("entrys.billamt")));
            }
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            Long draftId = bill.getLong("id");
            BigDecimal sumBillAmt = amountMap.getOrDefault(draftId, BigDecimal.ZERO);
            BigDecimal amount = bill.getBigDecimal("amount");
            // The bill counts as already redeemed when the redeemed sum is nonzero and equals its
            // amount. For example, amount 1000 with a sum of 1000 is rejected. A sum of 0 never
            // triggers this.
            boolean isNoAmount = (sumBillAmt.compareTo(BigDecimal.ZERO) != 0) && (amount.compareTo(sumBillAmt) == 0);
            String billStatus = bill.getString("billstatus");//单据状态
            String draftbillTranstatus = bill.getString("draftbilltranstatus");//票据交易状态
            // Any of the three conditions adds the same single message.
            if (!BillStatusEnum.AUDIT.getValue().equals(billStatus) || !DraftTranStatusEnum.SUCCESS.getValue().equals(draftbillTranstatus) || isNoAmount) {
                addErrorMessage(dataEntity, ResManager.loadKDString("\u5355\u636e\u72b6\u6001\u4e3a\u201c\u5df2\u5ba1\u6838\u201d\u4e14\u7968\u636e\u4ea4\u6613\u72b6\u6001\u4e3a\u201c\u4ea4\u6613\u6210\u529f\u201d\u7684\u672a\u5151\u4ed8\u7968\u636e\u624d\u80fd\u64cd\u4f5c\u7968\u636e\u5151\u4ed8\u3002", "CDM-E-670801", "tmc-cdm-business", new Object[0]));
            }
            String settlementType = bill.getDynamicObject("draftbilltype").getString("settlementtype");
            if (!SettleMentTypeEnum.BUSINESS.getValue().equals(settlementType)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("\u4ec5\u652f\u6301\u201c\u7968\u636e\u7c7b\u578b\u201d\u6240\u5c5e\u7c7b\u522b\u4e3a\u201c\u5546\u4e1a\u627f\u5151\u6c47\u7968\u201d\u7684\u5e94\u4ed8\u7968\u636e\u64cd\u4f5c\u7968\u636e\u5151\u4ed8\uff0c\u8bf7\u786e\u8ba4\u3002", "CDM-E-856205", "tmc-cdm-business", new Object[0]));
            }
            DynamicObject accepterCompany = bill.getDynamicObject("acceptercompany");
            if (EmptyUtil.isNoEmpty(accepterCompany)) {
                accepterIds.add(accepterCompany.getLong("id"));
                // The accepter set grows across the batch. From the first bill with a second
                // accepter onward, every bill gets this message, even bills matching the first
                // accepter. Bills without an accepter are skipped.
                if (accepterIds.size() > 1) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("\u8bf7\u9009\u62e9\u540c\u4e00\u627f\u5151\u4eba\u7684\u5e94\u4ed8\u7968\u636e\u53d1\u8d77\u7968\u636e\u5151\u4ed8\u3002", "CDM-E-016331", "tmc-cdm-business", new Object[0]));
                }
            }
            DynamicObject currency = bill.getDynamicObject("currency");
            cuurrencyIds.add(currency.getLong("id"));
            // Currencies are tracked the same way as accepters, but every bill must have a
            // currency, since its id is read without a check.
            if (cuurrencyIds.size() > 1) {
                addErrorMessage(dataEntity, ResManager.loadKDString("\u8bf7\u9009\u62e9\u540c\u4e00\u5e01\u79cd\u7684\u5e94\u4ed8\u7968\u636e\u53d1\u8d77\u7968\u636e\u5151\u4ed8\u3002", "CDM-E-873215", "tmc-cdm-business", new Object[0]));
            }
        }
    }
}
