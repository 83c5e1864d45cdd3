/*
 * Checks draft trade bills before missing cash bills are pushed for them. validate first gathers
 * every bill id. It then runs one cas_paybill query and one cas_recbill query for bills sourced
 * from those ids, reducing each result to the set of source ids that already have such a bill. A
 * second loop then checks each bill against those sets in memory. getSelector loads the write-off
 * entries whose e_direction values the second loop reads.
 */
package kd.tmc.cdm.business.validate.tradebill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.enums.WriteOffStatusEnum;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 补推资金单据 操作校验器，仅已完成核销且尚未下推对应资金单据的汇票综合处理单可进行补推
 *
 */
public class TradeSuppleCasBillValidator extends AbstractTmcBizOppValidator {

    private static final List<String> canWriteOffTypeArr = Arrays.asList(DraftTradeTypeEnum.DISCOUNT.getValue(), DraftTradeTypeEnum.COLLECT.getValue(),
            DraftTradeTypeEnum.PAYOFF.getValue(), DraftTradeTypeEnum.REDEEM.getValue());

    @Override
    public List<String> getSelector() {
        List<String> sic = new ArrayList<>(28);
        sic.add("billstatus");
        sic.add("company");
        sic.add("currency");
        sic.add("bankaccount");
        sic.add("tradetype");
        sic.add("draftbilltranstatus");
        sic.add("writeoffstatus");
        sic.add("billstatus");
        sic.add("billno");

        sic.add("writeoffedpayamountsum"); //已核销应付
        sic.add("writeoffedrecamountsum"); //已核销应收

        sic.add("writeoffedrecamountsum");//已核销应收
        sic.add("unwriteoffedrecamountsum");//未核销应收
        sic.add("unwriteoffpayamountsum");//未核销应付

        sic.add("writeoffentry.e_writeofftime");//核销时间
        sic.add("writeoffentry.e_writeoffamount");//核销金额
        sic.add("writeoffentry.e_batchid");//关联批次号
        sic.add("writeoffentry.e_direction");//关联方向
        sic.add("writeoffentry");//核销分录
        return sic;
    }

    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
        // Holds the id of each bill in the batch; it is the sourcebillid filter for both queries.
        Set<Long> tradeTypeIdSet = new HashSet<>(8);
        for (ExtendedDataEntity tradeBillDataEn : dataEntities) {
            DynamicObject tradeBill = tradeBillDataEn.getDataEntity();
            tradeTypeIdSet.add(tradeBill.getLong("id"));
        }
        // The two queries run once for the whole batch rather than once per bill. Their results
        // are read only through the id sets built below.
        DynamicObjectCollection casPayBillColl = QueryServiceHelper.query("cas_paybill", "id,sourcebillid",
                new QFilter[]{new QFilter("sourcebillid", "in", tradeTypeIdSet)});

        DynamicObjectCollection casRecBillColl = QueryServiceHelper.query("cas_recbill", "id,sourcebillid",
                new QFilter[]{new QFilter("sourcebillid", "in", tradeTypeIdSet)});
        Set<Long> hasPushPayBillTradeId = new HashSet<>(16);
        Set<Long> hasPushRecBillTradeId = new HashSet<>(16);
        // The sets stay empty when a query returns nothing, so a contains check on them never
        // fails.
        if (EmptyUtil.isNoEmpty(casPayBillColl)) {
            hasPushPayBillTradeId = casPayBillColl.stream().map(e -> e.getLong("sourcebillid")).collect(Collectors.toSet());
        }
        if (EmptyUtil.isNoEmpty(casRecBillColl)) {
            hasPushRecBillTradeId = casRecBillColl.stream().map(e -> e.getLong("sourcebillid")).collect(Collectors.toSet());
        }
        for (ExtendedDataEntity tradeBillDataEn : dataEntities) {
            DynamicObject tradeBill = tradeBillDataEn.getDataEntity();
            long tradeBillId = tradeBill.getLong("id");
            String writeoffstatusStr = tradeBill.getString("writeoffstatus");
            // Only a DONE write-off status (ignoring case) may push; PART, null and every other
            // value fail here, and that bill's direction checks are skipped.
            if (!WriteOffStatusEnum.DONE.getValue().equalsIgnoreCase(writeoffstatusStr)) {
                addErrorMessage(tradeBillDataEn, new CdmBizResource().getTipPushCasStatusrow());
            } else {
                DynamicObjectCollection writeOffEntrys = tradeBill.getDynamicObjectCollection("writeoffentry");
                // Collects the distinct directions recorded on the bill's write-off entries,
                // naming which cash bill type the write-off involves.
                Set<String> directionsSet = writeOffEntrys.stream().map(e -> e.getString("e_direction")).collect(Collectors.toSet());
                // A bill is rejected when a direction it needs is already covered. Example: bill 5
                // with directions {cas_paybill} and an existing pay bill sourced from 5 fails. If
                // it has only {cas_recbill} and no receipt bill is sourced from 5, it passes.
                // Because the branches are exclusive, a bill gets at most one message.
                if (directionsSet.contains("cas_paybill") && hasPushPayBillTradeId.contains(tradeBillId)) {
                    addErrorMessage(tradeBillDataEn, new CdmBizResource().getTipHasPushCasrow());
                } else if (directionsSet.contains("cas_recbill") && hasPushRecBillTradeId.contains(tradeBillId)) {
                    addErrorMessage(tradeBillDataEn, new CdmBizResource().getTipHasPushCasrow());
                }
            }
        }
    }
}
