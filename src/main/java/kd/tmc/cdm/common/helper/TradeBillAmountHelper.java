/*
 * Amounts of draft trade bills: the header totals from the entries, and the amounts a draft
 * already has on other trade bills of a trade type.
 */
package kd.tmc.cdm.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 业务处理单金额帮助类
 */
public class TradeBillAmountHelper {

    /**
     * 计算业务处理单合计：表头金额(amount)为计入分录的转让金额(billamt)之和，票据张数(draftcount)为计入
     * 分录数，本位币金额(locamt)按汇率(exchangerate，未设时按1)折算。交易失败的分录不计入；重新付款的
     * 单据(isrepay)各分录都要重新交易，全部计入。
     *
     * @param tradeBill 业务处理单
     */
    public static void calcTradeBillAmount(DynamicObject tradeBill) {
        // Repay status is read once. When it is set, failed entries are summed like the others.
        boolean isRepay = tradeBill.getBoolean("isrepay");
        BigDecimal amount = BigDecimal.ZERO;
        int draftCount = 0;
        for (DynamicObject entry : tradeBill.getDynamicObjectCollection("entrys")) {
            // An entry without a draft counts neither in the amount nor in the draft count.
            if (entry.getDynamicObject("draftbill") == null) {
                continue;
            }
            if (!isRepay && DraftTranStatusEnum.FAILING.getValue().equals(entry.getString("transtatus"))) {
                continue;
            }
            BigDecimal billAmt = entry.getBigDecimal("billamt");
            // A null billamt adds zero, but the entry still counts. For example, entries 100, null
            // and a failed 50 on a non-repay bill give amount 100 and draftcount 2.
            amount = amount.add(billAmt == null ? BigDecimal.ZERO : billAmt);
            draftCount++;
        }
        tradeBill.set("amount", amount);
        tradeBill.set("draftcount", draftCount);
        BigDecimal exchangeRate = tradeBill.getBigDecimal("exchangerate");
        // A missing or zero rate is taken as 1, so locamt equals amount. Amount 100 at rate 7.1
        // gives 710.0.
        if (exchangeRate == null || exchangeRate.signum() == 0) {
            exchangeRate = BigDecimal.ONE;
        }
        tradeBill.set("locamt", amount.multiply(exchangeRate));
    }

    /**
     * 保存时按分录重算合计（见calcTradeBillAmount）
     *
     * @param tradeBill 业务处理单
     */
    public static void setAllBillAmount(DynamicObject tradeBill) {
        // Saving uses the same rules as calcTradeBillAmount and has no logic of its own.
        calcTradeBillAmount(tradeBill);
    }

    /**
     * 票据的可用金额，无可用金额时为票面金额
     */
    static BigDecimal getDraftAmount(DynamicObject draft) {
        BigDecimal amount = draft.getBigDecimal("availableamount");
        // A zero or null available amount falls back to the face amount, which may itself be null.
        return amount == null || amount.signum() == 0 ? draft.getBigDecimal("amount") : amount;
    }

    /**
     * 汇总票据在某一业务类型的业务处理单上已经占用的转让金额（交易失败的分录不计）
     *
     * @param tradeType    业务类型
     * @param draftBillIds 票据id
     * @param tradeBillId  不参与汇总的业务处理单（当前单据），可为null
     * @return 票据id -> 已占用金额；没有占用的票据不在结果中
     */
    public static Map<Long, BigDecimal> getTradeAmountByTradeType(String tradeType, Set<Long> draftBillIds, Long tradeBillId) {
        Map<Long, BigDecimal> amountMap = new HashMap<>(16);
        // No ids returns an empty map without querying.
        if (EmptyUtil.isEmpty(draftBillIds)) {
            return amountMap;
        }
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("tradetype", "=", tradeType));
        filters.add(new QFilter("entrys.draftbill", "in", draftBillIds));
        // The current bill is excluded only when its id is non-empty, so a null id sums all bills
        // of the type.
        if (EmptyUtil.isNoEmpty(tradeBillId)) {
            filters.add(new QFilter("id", "!=", tradeBillId));
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("cdm_drafttradebill",
                "id,entrys.draftbill as draftbill,entrys.billamt as billamt,entrys.transtatus as transtatus",
                filters.toArray(new QFilter[0]));
        for (DynamicObject row : rows) {
            long draftId = row.getLong("draftbill");
            // Rows are kept only when the entry's own draft is among the requested ids and the
            // entry is not failed.
            if (!draftBillIds.contains(draftId)
                    || DraftTranStatusEnum.FAILING.getValue().equals(row.getString("transtatus"))) {
                continue;
            }
            BigDecimal billAmt = row.getBigDecimal("billamt");
            // Amounts of the same draft on several bills are summed. Draft 1 with 30 on one bill
            // and 20 on another gives 50.
            amountMap.merge(draftId, billAmt == null ? BigDecimal.ZERO : billAmt, BigDecimal::add);
        }
        return amountMap;
    }
}
