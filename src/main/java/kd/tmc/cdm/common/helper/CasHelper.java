/*
 * Cashier bill helpers: builds the red reversal of a paid payment whose drafts are refunded, and
 * adds draft-info rows for receivable drafts to a receipt.
 */
package kd.tmc.cdm.common.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.CodeRuleHelper;

/**
 * 出纳单据帮助类：付款单冲销与收款单汇票信息
 */
public class CasHelper {

    private static final Log logger = LogFactory.getLog(CasHelper.class);

    /**
     * 付款单表头上需要取反的金额字段
     */
    private static final String[] HEAD_AMOUNT_FIELDS = {"actpayamt", "fee", "localamt", "dpamt", "dplocalamt",
            "unmatchamountpay"};

    /**
     * 付款单付款明细(entry)上需要取反的金额字段
     */
    private static final String[] ENTRY_AMOUNT_FIELDS = {"e_payableamt", "e_payablelocamt", "e_unsettledlocalamt",
            "e_discountamt", "e_discountlocamt", "e_actamt", "e_localamt", "e_unlockamt", "e_unsettledamt"};

    /**
     * 生成已付款付款单的冲销单（红字付款单）：复制原单，金额取反，重新编号，状态为暂存，并记下被冲销的原单。
     * 原单未付款，或原单的汇票信息中没有给定票据时不需要冲销，返回null。冲销单未保存。
     *
     * @param oldPayBill 原付款单（完整对象）
     * @param draftIdSet 退票的票据id
     * @return 冲销付款单，无需冲销时为null
     */
    public static DynamicObject dealReverse(DynamicObject oldPayBill, Set<Long> draftIdSet) {
        // Only a bill whose billstatus equals PAYED is reversed; a null bill or any other status
        // returns null before anything is read or copied.
        if (oldPayBill == null || !BillStatusEnum.PAYED.getValue().equals(oldPayBill.getString("billstatus"))) {
            return null;
        }
        // Scans the draftbill rows and stops at the first one whose draft (fbasedataid) is in
        // draftIdSet; rows without a draft are skipped.
        boolean hasDraft = false;
        for (DynamicObject draftRow : oldPayBill.getDynamicObjectCollection("draftbill")) {
            DynamicObject draft = draftRow.getDynamicObject("fbasedataid");
            if (draft != null && draftIdSet.contains(draft.getLong("id"))) {
                hasDraft = true;
                break;
            }
        }
        if (!hasDraft) {
            logger.info("dealReverse: no refunded draft on pay bill " + oldPayBill.getString("billno"));
            return null;
        }
        // The reversal starts as a clone of the original bill, and every change below is made on
        // newPayBill.
        DynamicObject newPayBill = (DynamicObject) OrmUtils.clone(oldPayBill, oldPayBill.getDataEntityType(), true, true);
        for (String field : HEAD_AMOUNT_FIELDS) {
            // A null amount becomes zero rather than null, so an actpayamt of 500 becomes -500 and
            // a missing fee becomes 0.
            newPayBill.set(field, negate(newPayBill.getBigDecimal(field)));
        }
        for (DynamicObject entry : newPayBill.getDynamicObjectCollection("entry")) {
            for (String field : ENTRY_AMOUNT_FIELDS) {
                entry.set(field, negate(entry.getBigDecimal(field)));
            }
            // The locked amount is cleared to zero instead of being negated like the other entry
            // amounts.
            entry.set("e_lockamt", BigDecimal.ZERO);
        }
        // Every draft-info row is negated, including rows for drafts that are not in draftIdSet.
        for (DynamicObject draftInfo : newPayBill.getDynamicObjectCollection("cas_draftinfo")) {
            draftInfo.set("transamount", negate(draftInfo.getBigDecimal("transamount")));
        }
        // The clone would otherwise keep the original bill number, so a new one is taken from the
        // cas_paybill code rule.
        newPayBill.set("billno", CodeRuleHelper.generateNumber("cas_paybill", newPayBill, null, null));
        newPayBill.set("billstatus", BillStatusEnum.SAVE.getValue());
        newPayBill.set("isreverse", true);
        // reversebillid ties the red bill back to the bill it reverses, and isreverse marks it as
        // a reversal.
        newPayBill.set("reversebillid", oldPayBill.getLong("id"));
        newPayBill.set("createtime", new Date());
        return newPayBill;
    }

    /**
     * 为收款单的汇票信息分录(cas_draftinfo)按应收票据各加一行：票据、交易金额（票面金额）、币种、
     * 子票区间和源单序号。
     *
     * @param draftInfoEntries 收款单的汇票信息分录
     * @param recBills         应收票据
     */
    public static void addCasRecDraftInfoEntry(DynamicObjectCollection draftInfoEntries, DynamicObject[] recBills) {
        if (recBills == null) {
            return;
        }
        // Numbering continues after the existing rows: with 2 rows already there and 3 drafts,
        // srcbillindex becomes 3, 4 and 5.
        int index = draftInfoEntries.size();
        for (DynamicObject recBill : recBills) {
            DynamicObject row = draftInfoEntries.addNew();
            row.set("draftbillinfo", recBill);
            row.set("transamount", recBill.getBigDecimal("amount"));
            row.set("recbillcurrency", recBill.getDynamicObject("currency"));
            row.set("subbillrange", recBill.getString("subbillrange"));
            row.set("srcbillindex", ++index);
        }
    }

    /**
     * Returns zero for a null amount, so the negated fields are never left null.
     */
    private static BigDecimal negate(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value.negate();
    }
}
