/*
 * Validates a bill exchange on save against the draft trade bill it belongs to. validate collects
 * every tradebillno, loads the matching cdm_drafttradebill records and keys them by bill number.
 * It then runs two independent checks, and both add errors without stopping the other. The first
 * blocks exchanging drafts already marked repaid or rejected-refunded, and limits
 * allocation-sourced endorsements to one-to-one exchanges. The second requires the exchanged and
 * replaced totals to match.
 */
package kd.tmc.cdm.business.validate.tradebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class TradeBillChangeSaveValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        List<String> selector = new ArrayList<>();
        selector.add("havechangeamount");
        selector.add("bechangeamount");
        selector.add("tradetype");
        selector.add("tradebillno");
        selector.add("bechange_entry");
        selector.add("b_draftbill");
        selector.add("havechange_entry");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        Object[] tradeNos = Arrays.stream(dataEntities).map(changeBill ->
                changeBill.getDataEntity().getString("tradebillno")).toArray();
        // The first load fetches only ids by bill number. The second loads the records by those
        // ids with the cdm_drafttradebill entity type, which supplies the entrys rows and source
        // read later.
        DynamicObject[] draftTradeBills = TmcDataServiceHelper.load("cdm_drafttradebill", "id",
                new QFilter[]{new QFilter("billno", "in", tradeNos)});

        Object[] tradeIds = Arrays.stream(draftTradeBills).map(DataEntityBase::getPkValue).toArray();
        DynamicObject[] draftTradeBillList = TmcDataServiceHelper.load(tradeIds,
                EntityMetadataCache.getDataEntityType("cdm_drafttradebill"));
        // Collectors.toMap throws IllegalStateException if two loaded trade bills share a billno,
        // so bill numbers are assumed unique here.
        Map<String, DynamicObject> tradeNoToTradeBillMap = Arrays.stream(draftTradeBillList).collect(Collectors.toMap(
                tradeBill -> tradeBill.getString("billno"),
                Function.identity()
        ));
        validateRepayOrRejectRefund(dataEntities, tradeNoToTradeBillMap);
        validateChangeTotalAmount(dataEntities);
    }

    /**
     * 校验是否在票据处理单中，被换票据中有重付票据或拒收退票票据
     */
    private void validateRepayOrRejectRefund(ExtendedDataEntity[] dataEntities, Map<String,
            DynamicObject> tradeNoToTradeBillMap) {
        Arrays.stream(dataEntities).forEach(dataEntity -> {
            DynamicObject data = dataEntity.getDataEntity();
            DynamicObjectCollection beChangeEntries = data.getDynamicObjectCollection("bechange_entry");
            // Ids of the drafts being replaced. Each bechange_entry row must have a b_draftbill,
            // or getLong is called on null.
            Set<Long> beChangeBillIds = beChangeEntries.stream()
                    .map(beChangeEntry -> beChangeEntry.getDynamicObject("b_draftbill").getLong("id"))
                    .collect(Collectors.toSet());
            // A trade bill number with no loaded record yields null, and then both checks in this
            // block are skipped for that bill.
            DynamicObject tradeBill = tradeNoToTradeBillMap.get(data.getString("tradebillno"));
            if (EmptyUtil.isNoEmpty(tradeBill)) {
                DynamicObjectCollection entries = tradeBill.getDynamicObjectCollection("entrys");
                for(DynamicObject e : entries) {
                    if (beChangeBillIds.contains(e.getDynamicObject("draftbill").getLong("id"))) {
                        // The error is added once per matching entry. Two flagged drafts therefore
                        // produce the message twice.
                        if (e.getBoolean("entryisrepay") || e.getBoolean("entryisrejectrefund")) {
                            this.addMessage(dataEntity, ResManager.loadKDString("已经失败重付或拒收退票的票据不支持换票操作。",
                                    "TradeBillChangeSaveValidator_1", "tmc-cdm-business",
                                    new Object[0]), ErrorLevel.Error);
                        }
                    }
                }
                DynamicObjectCollection changedDraftColl = data.getDynamicObjectCollection("havechange_entry");
                // Because size() > 1 already implies non-empty, this holds when either the
                // exchanged or the replaced side has more than one row.
                if (EmptyUtil.isNoEmpty(changedDraftColl)
                        && changedDraftColl.size() > 1 || beChangeEntries.size() > 1) {
                    String tradeTypeStr = data.getString("tradetype");
                    // tradetype comes from the exchange bill, but source comes from the related
                    // trade bill.
                    if (DraftTradeTypeEnum.ENDORSE.getValue().equals(tradeTypeStr)) {
                        String source = tradeBill.getString("source");
                        if ("cdm-draftallocate".equals(source)) {
                            this.addMessage(dataEntity, ResManager.loadKDString("来源是票据池调度的业务处理单只允许一对一换票。",
                                    "TradeBillChangeSaveValidator_2", "tmc-cdm-business",
                                    new Object[0]), ErrorLevel.Error);
                        }
                    }
                }
            }
        });
    }

    private void validateChangeTotalAmount(ExtendedDataEntity[] dataEntities) {
        Arrays.stream(dataEntities).forEach(dataEntity -> {
            DynamicObject data = dataEntity.getDataEntity();
            BigDecimal haveChangeAmount = data.getBigDecimal("havechangeamount");
            BigDecimal beChangeAmount = data.getBigDecimal("bechangeamount");
            // A missing amount counts as zero, so leaving both blank passes.
            haveChangeAmount = EmptyUtil.isEmpty(haveChangeAmount) ? BigDecimal.ZERO : haveChangeAmount;
            beChangeAmount = EmptyUtil.isEmpty(beChangeAmount) ? BigDecimal.ZERO : beChangeAmount;
            // compareTo ignores scale, so 100.00 and 100 are equal, while 100 against 99.99 adds
            // the error.
            if (haveChangeAmount.compareTo(beChangeAmount) != 0) {
                this.addMessage(dataEntity, ResManager.loadKDString("已换票据金额必须与被换票据金额相同。",
                        "TradeBillChangeSaveValidator_0", "tmc-cdm-business",
                        new Object[0]), ErrorLevel.Error);
            }

        });
    }
}
