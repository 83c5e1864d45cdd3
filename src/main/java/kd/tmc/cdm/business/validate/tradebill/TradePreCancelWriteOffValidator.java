/*
 * Checks a batch of draft trade bills before their write-off is cancelled. validate walks every
 * entity in dataEntities and runs an ordered chain of checks that reports at most one error per
 * bill. Along the way it collects each bill's company, currency and trade type. After the loop it
 * requires the whole batch to share one company, one currency and one trade type, and reports that
 * batch error on the first entity. getSelector lists the fields validate reads, so any new field
 * used there must also be added to the selector.
 */
package kd.tmc.cdm.business.validate.tradebill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.enums.WriteOffStatusEnum;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * @description 汇票综合处理单-取消核销操作校验
 */
public class TradePreCancelWriteOffValidator extends AbstractTmcBizOppValidator {

    /**
     * Trade types that can take part in write-off; a bill of any other type fails the first check
     * and gets the trade-type message.
     */
    private static final List<String> canWriteOffTypeArr = Arrays.asList(DraftTradeTypeEnum.DISCOUNT.getValue(), DraftTradeTypeEnum.COLLECT.getValue(),
            DraftTradeTypeEnum.PAYOFF.getValue(), DraftTradeTypeEnum.REDEEM.getValue());

    @Override
    public List<String> getSelector() {
        List<String> sic = new ArrayList<>();
        sic.add("billstatus");
        sic.add("company");
        sic.add("currency");
        sic.add("bankaccount");
        sic.add("tradetype");
        sic.add("draftbilltranstatus");
        sic.add("writeoffstatus");
        sic.add("billstatus");
        sic.add("billno");
        return sic;
    }

    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
        Set<Long> companyIdSet = new HashSet<>(8);
        Set<Long> currencyIdSet = new HashSet<>(8);
        Set<String> tradeTypeSet = new HashSet<>(8);
        for (ExtendedDataEntity tradeBillDataEn : dataEntities) {
            DynamicObject tradeBill = tradeBillDataEn.getDataEntity();

            long companyId = tradeBill.getDynamicObject("company").getLong("id");
            long currencyId = tradeBill.getDynamicObject("currency").getLong("id");
            String tradeTypeStr = tradeBill.getString("tradetype");
            String billnoStr = tradeBill.getString("billno");
            companyIdSet.add(companyId);
            currencyIdSet.add(currencyId);
            tradeTypeSet.add(tradeTypeStr);

            String billStatusStr = tradeBill.getString("billstatus");
            String draftbilltranstatusStr = tradeBill.getString("draftbilltranstatus");
            String writeoffstatusStr = tradeBill.getString("writeoffstatus");
            // The branches are exclusive. A bill of an allowed type is then checked for status,
            // and only a bill that passes is checked for write-off status, so each bill gets one
            // message at most.
            if (!canWriteOffTypeArr.contains(tradeTypeStr)) {
                addErrorMessage(tradeBillDataEn, new CdmBizResource().getTipWriteOffTrperow(billnoStr));
            } else if (!("C".equalsIgnoreCase(billStatusStr) && ("success".equalsIgnoreCase(draftbilltranstatusStr)
                    || "porsuccess".equalsIgnoreCase(draftbilltranstatusStr)))) {
                // Reached when billstatus is not C, or when the draft transaction status is
                // neither success nor porsuccess; all three comparisons ignore case.
                addErrorMessage(tradeBillDataEn, new CdmBizResource().getTipWriteOffStatusrow(billnoStr));
            } else if (!(WriteOffStatusEnum.DONE.getValue().equalsIgnoreCase(writeoffstatusStr) || WriteOffStatusEnum.PART.getValue().equalsIgnoreCase(writeoffstatusStr))) {
                // Only a bill whose write-off status is DONE or PART can be cancelled; any other
                // value, including null, lands here.
                addErrorMessage(tradeBillDataEn, new CdmBizResource().getTipCancelWriteOffrow());
            }
        }

        // The sets are filled for every bill, including bills that already failed above. For
        // example, two bills from different companies raise this error once, reported against
        // dataEntities[0].
        if (companyIdSet.size() > 1 || currencyIdSet.size() > 1 || tradeTypeSet.size() > 1) {
            addErrorMessage(dataEntities[0], new CdmBizResource().getTipCancelWriteOffrow());
        }
    }
}
