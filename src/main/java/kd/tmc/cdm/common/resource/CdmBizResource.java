/*
 * Messages of the draft module, loaded through the resource manager with their Chinese default
 * texts.
 */
package kd.tmc.cdm.common.resource;

import kd.bos.dataentity.resource.ResManager;

/**
 * Messages of the draft module. Each is its Chinese default text, loaded through
 * the resource manager; the ones holding %s are formatted by the caller or with
 * the given argument.
 */
public class CdmBizResource {

    /**
     * Project key handed to every lookup together with a resource id unique to each getter
     * (CdmBizResource_201 to _257, then _301 to _303) and the Chinese default text.
     */
    private static final String APP = "tmc-cdm-common";

    /**
     * Every getter repeats the lookup on each call, with nothing cached in the object; getters
     * whose text has no placeholder pass an empty argument array, so nothing is substituted into
     * the text.
     */
    public String getBatchAmount() {
        return ResManager.loadKDString("单笔票据金额不能超过批量开票设置的最大金额。", "CdmBizResource_201", APP, new Object[0]);
    }

    /**
     * The returned text still carries %s for the draft number, since no argument is passed here;
     * getRbTradeUnauditCheck below follows the same pattern.
     */
    public String getBillLockCheck() {
        return ResManager.loadKDString("票据%s已关联收款单，不允许反审核。", "CdmBizResource_202", APP, new Object[0]);
    }

    public String getBillPoolCheck() {
        return ResManager.loadKDString("票据已入票据池，不允许反审核。", "CdmBizResource_203", APP, new Object[0]);
    }

    public String getBillSettlementValidatorMsg() {
        return ResManager.loadKDString("电子票据交易处理中，不允许进行票据结算。", "CdmBizResource_204", APP, new Object[0]);
    }

    public String getBillTypeCheck() {
        return ResManager.loadKDString("票据类型为本票或支票的票据不能付息。", "CdmBizResource_205", APP, new Object[0]);
    }

    public String getCancelSameDraftBillCheck() {
        return ResManager.loadKDString("存在已登记状态的相同票据号码的应收票据，不允许取消完成。", "CdmBizResource_206", APP, new Object[0]);
    }

    public String getCancelTipExistTargetBill() {
        return ResManager.loadKDString("存在有效的下游单据，不允许取消完成。", "CdmBizResource_207", APP, new Object[0]);
    }

    public String getCancelTraDraftAllocationCheck() {
        return ResManager.loadKDString("票据调度产生的背书交易不能取消完成。", "CdmBizResource_208", APP, new Object[0]);
    }

    public String getDeductAmountThanZero() {
        return ResManager.loadKDString("保证金扣款金额必须大于0。", "CdmBizResource_209", APP, new Object[0]);
    }

    public String getDepositAccountNonNull() {
        return ResManager.loadKDString("出票保证金账户没有设置，不能执行兑付。", "CdmBizResource_210", APP, new Object[0]);
    }

    public String getDepositAmountGreaterThanAmount() {
        return ResManager.loadKDString("出票保证金金额不能超过合计金额。", "CdmBizResource_211", APP, new Object[0]);
    }

    /**
     * Zero is rejected too: the stated rule is strictly greater than 0, as in
     * getDeductAmountThanZero, while getDepositAmountGreaterThanAmount states the upper bound, the
     * total amount.
     */
    public String getDepositAmountGreaterThanZero() {
        return ResManager.loadKDString("出票保证金金额必须大于0。", "CdmBizResource_212", APP, new Object[0]);
    }

    /**
     * Says the sum of the sub-draft amounts must equal the draft amount; the equal-split case has
     * its own two texts further down: split amount equal to the draft amount, and exactly two
     * sub-drafts.
     */
    public String getDraftBillSubAmountWrong() {
        return ResManager.loadKDString("子票据金额合计与票据金额不相等。", "CdmBizResource_213", APP, new Object[0]);
    }

    public String getDraftBillTranStatusWrong() {
        return ResManager.loadKDString("只有票据交易状态为交易成功的票据才能操作。", "CdmBizResource_214", APP, new Object[0]);
    }

    public String getDrawerAcctDiff() {
        return ResManager.loadKDString("选择使用出票保证金，票据出票人账户必须一致，请分批操作！", "CdmBizResource_215", APP, new Object[0]);
    }

    public String getEleFlagValidatorMsg() {
        return ResManager.loadKDString("电子票据交易处理中，不允许付息。", "CdmBizResource_216", APP, new Object[0]);
    }

    public String getEleReceiveBillUnAuditMsg() {
        return ResManager.loadKDString("状态为处理中的电子票据单据不允许反审核。", "CdmBizResource_217", APP, new Object[0]);
    }

    public String getEqualSplitAmountWrong() {
        return ResManager.loadKDString("等额拆分时，拆分金额必须等于票据金额。", "CdmBizResource_218", APP, new Object[0]);
    }

    public String getEqualSplitEntrySizeWrong() {
        return ResManager.loadKDString("等额拆分时，子票据必须为两条。", "CdmBizResource_219", APP, new Object[0]);
    }

    public String getExistsDraftBillNo() {
        return ResManager.loadKDString("已存在相同票据号码的票据。", "CdmBizResource_220", APP, new Object[0]);
    }

    public String getLockAmountCheck() {
        return ResManager.loadKDString("票据存在锁定金额，不允许反审核。", "CdmBizResource_221", APP, new Object[0]);
    }

    public String getLockAmountTradeCheck() {
        return ResManager.loadKDString("票据锁定金额不为0，不允许操作。", "CdmBizResource_222", APP, new Object[0]);
    }

    public String getNoReFund() {
        return ResManager.loadKDString("票据没有可退票的付款单，不能退票。", "CdmBizResource_223", APP, new Object[0]);
    }

    public String getNobatchReFund() {
        return ResManager.loadKDString("收票退票一次只能选择一张票据。", "CdmBizResource_224", APP, new Object[0]);
    }

    public String getPBTradeDraftBillStatusRemitCheck() {
        return ResManager.loadKDString("只有票据状态为已登记的票据才能操作。", "CdmBizResource_225", APP, new Object[0]);
    }

    public String getPBTradeRemitCheck() {
        return ResManager.loadKDString("票据已兑付，不允许操作。", "CdmBizResource_226", APP, new Object[0]);
    }

    /**
     * Stricter than getPBTradeDraftBillStatusRemitCheck: besides the registered draft status it
     * also demands a successful trade status, and it speaks of paying interest rather than of a
     * general operation.
     */
    public String getPITradeDraftBillStatusRemitCheck() {
        return ResManager.loadKDString("只有交易状态为交易成功且票据状态为已登记的票据才能付息。", "CdmBizResource_227", APP, new Object[0]);
    }

    public String getPayableBillTradeCheck() {
        return ResManager.loadKDString("票据存在未付款的付款单，不允许操作。", "CdmBizResource_228", APP, new Object[0]);
    }

    /**
     * Same condition as getTipCompanyDiff (selected drafts of different companies), but asks the
     * user to operate in separate batches, whereas getTipCompanyDiff asks to select again; the
     * currency pair getRbTradeCurrencyCheck and getTipCurrencyDiff differ the same way.
     */
    public String getRbTradeCompanyCheck() {
        return ResManager.loadKDString("所选票据的公司不一致，请分批操作。", "CdmBizResource_229", APP, new Object[0]);
    }

    public String getRbTradeCurrencyCheck() {
        return ResManager.loadKDString("所选票据的币种不一致，请分批操作。", "CdmBizResource_230", APP, new Object[0]);
    }

    public String getRbTradeDraftbillTypeCheck() {
        return ResManager.loadKDString("所选票据的票据类型不一致，请分批操作。", "CdmBizResource_231", APP, new Object[0]);
    }

    public String getRbTradeStausCheck() {
        return ResManager.loadKDString("只有已审核的票据才能操作。", "CdmBizResource_232", APP, new Object[0]);
    }

    public String getRbTradeUnauditCheck() {
        return ResManager.loadKDString("票据%s已被付款单背书支付，不允许反审核。", "CdmBizResource_233", APP, new Object[0]);
    }

    public String getRecDraftAllocationCheck() {
        return ResManager.loadKDString("票据调度生成的票据不允许反审核。", "CdmBizResource_234", APP, new Object[0]);
    }

    /**
     * Refund grouping: here the drafts must come from one payment bill, while getNobatchReFund
     * limits a receive-side refund to a single draft.
     */
    public String getSamePayBill() {
        return ResManager.loadKDString("所选票据来自不同的付款单，请分别退票。", "CdmBizResource_235", APP, new Object[0]);
    }

    public String getSplitBillCheck() {
        return ResManager.loadKDString("拆分生成的票据不允许反审核。", "CdmBizResource_236", APP, new Object[0]);
    }

    public String getTipAccepterNameDiff() {
        return ResManager.loadKDString("票据兑付，一次操作所选票据的“承兑人名称”必须一致。", "CdmBizResource_237", APP, new Object[0]);
    }

    /**
     * The bill number fills the %s through the argument array, so the text comes back complete:
     * for billNo "T001" it says that trade bill T001 has already produced receipt or payment bills
     * and its write-off can't be cancelled.
     */
    public String getTipCancelWriteOffCasBillrow(String billNo) {
        return ResManager.loadKDString("业务处理单%s已生成收付款单，不能取消核销。", "CdmBizResource_238", APP, new Object[]{billNo});
    }

    public String getTipCancelWriteOffrow() {
        return ResManager.loadKDString("请选择同一公司、币种、交易类型下已核销或部分核销的单据取消核销。", "CdmBizResource_239", APP, new Object[0]);
    }

    public String getTipCompanyDiff() {
        return ResManager.loadKDString("所选票据的公司不一致，请重新选择。", "CdmBizResource_240", APP, new Object[0]);
    }

    public String getTipCurrencyDiff() {
        return ResManager.loadKDString("所选票据的币种不一致，请重新选择。", "CdmBizResource_241", APP, new Object[0]);
    }

    /**
     * Same condition as getCancelTipExistTargetBill (valid downstream bills exist), but it blocks
     * unaudit instead of cancelling completion.
     */
    public String getTipExistTargetbill() {
        return ResManager.loadKDString("存在有效的下游单据，不允许反审核。", "CdmBizResource_242", APP, new Object[0]);
    }

    public String getTipHasPushCasrow() {
        return ResManager.loadKDString("已生成收付款单，不能重复生成。", "CdmBizResource_243", APP, new Object[0]);
    }

    public String getTipNewBizHappen() {
        return ResManager.loadKDString("票据已发生新业务，不允许操作。", "CdmBizResource_244", APP, new Object[0]);
    }

    public String getTipOppAccNameDiff() {
        return ResManager.loadKDString("被背书人名称与对方账户名称不一致，请检查。", "CdmBizResource_245", APP, new Object[0]);
    }

    public String getTipPayerShortEd() {
        return ResManager.loadKDString("请填写被背书人。", "CdmBizResource_246", APP, new Object[0]);
    }

    public String getTipPushCasStatusrow() {
        return ResManager.loadKDString("只有已核销的单据才能生成收付款单。", "CdmBizResource_247", APP, new Object[0]);
    }

    public String getTipUnAuditClaim() {
        return ResManager.loadKDString("票据存在索偿通知单业务，不允许反审核。", "CdmBizResource_248", APP, new Object[0]);
    }

    public String getTipWriteOffCasrow() {
        return ResManager.loadKDString("已生成收付款单的业务处理单不能核销。", "CdmBizResource_249", APP, new Object[0]);
    }

    public String getTipWriteOffDiscountCasrow() {
        return ResManager.loadKDString("全额贴现的业务处理单已生成收款单和付款单，不能核销。", "CdmBizResource_250", APP, new Object[0]);
    }

    public String getTipWriteOffPayOffBanksrow() {
        return ResManager.loadKDString("兑付的票据没有出票人账户，不能核销。", "CdmBizResource_251", APP, new Object[0]);
    }

    /**
     * Formatted with billNo as getTipCancelWriteOffCasBillrow is; the rule it states is that the
     * trade bill must be audited and its trade must have succeeded fully or partly.
     */
    public String getTipWriteOffStatusrow(String billNo) {
        return ResManager.loadKDString("业务处理单%s须为已审核且交易成功或部分成功。", "CdmBizResource_252", APP, new Object[]{billNo});
    }

    public String getTipWriteOffTrperow(String billNo) {
        return ResManager.loadKDString("业务处理单%s的交易类型不支持核销。", "CdmBizResource_253", APP, new Object[]{billNo});
    }

    public String getTipWriteOffrow() {
        return ResManager.loadKDString("请选择同一公司、币种、交易类型、银行账户下未核销的单据核销。", "CdmBizResource_254", APP, new Object[0]);
    }

    public String getTraDraftAllocationCheck() {
        return ResManager.loadKDString("票据调度生成的业务处理单不允许反审核。", "CdmBizResource_255", APP, new Object[0]);
    }

    public String getTradeBillUnAuditMsg() {
        return ResManager.loadKDString("只有交易状态为空或交易失败的业务处理单才能反审核。", "CdmBizResource_256", APP, new Object[0]);
    }

    /**
     * The int row is boxed and substituted as given, with no offset added, so getZeroAmount(3)
     * names row 3; any shift from a 0-based index has to happen before the call.
     */
    public String getZeroAmount(int row) {
        return ResManager.loadKDString("第%s行的金额不能为0。", "CdmBizResource_257", APP, new Object[]{row});
    }

    /**
     * The message for a draft held by a bill of this entity; it holds %s for the draft number.
     */
    public String getOccupyMessageTipBySourceType(String sourceType) {
        // Matching calls equals on the literal, so a null sourceType never throws and falls
        // through to the generic text; the trade bill entity gets _301.
        if ("cdm_drafttradebill".equals(sourceType)) {
            return ResManager.loadKDString("票据%s已被业务处理单占用，不允许操作。", "CdmBizResource_301", APP, new Object[0]);
        }
        // Payable and receivable draft entities share one text, _302, which names draft business
        // as the holder.
        if ("cdm_payablebill".equals(sourceType) || "cdm_receivablebill".equals(sourceType)) {
            return ResManager.loadKDString("票据%s已被票据业务占用，不允许操作。", "CdmBizResource_302", APP, new Object[0]);
        }
        // Any other entity name, null included, gets _303, which names only some other bill as the
        // holder.
        return ResManager.loadKDString("票据%s已被其他单据占用，不允许操作。", "CdmBizResource_303", APP, new Object[0]);
    }
}
