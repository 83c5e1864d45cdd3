/*
 * Checks a batch of draft trade bills before write-off starts. Per bill, validate runs an ordered
 * chain of checks on trade type, bill status, draft transaction status and write-off status, then
 * applies extra rules for PAYOFF and full-discount DISCOUNT bills. The loop also collects company,
 * currency, trade type and bank account, and after it the batch must agree on all four. Finally it
 * queries cas_recbill and cas_paybill for bills whose sourcebillid is a bill of this batch, and
 * blocks write-off when such bills already exist. Every batch-level error is reported on the first
 * entity.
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
 * @description 汇票综合处理单-预核销操作校验
 */
public class TradePreWriteOffValidator extends AbstractTmcBizOppValidator {

    /**
     * Trade types allowed into write-off; any other type gets the trade-type message and no
     * further checks.
     */
    private static final List<String> canWriteOffTypeArr = Arrays.asList(DraftTradeTypeEnum.DISCOUNT.getValue(), DraftTradeTypeEnum.COLLECT.getValue(),
            DraftTradeTypeEnum.PAYOFF.getValue(), DraftTradeTypeEnum.REDEEM.getValue());

    @Override
    public List<String> getSelector() {
        List<String> sic = new ArrayList<>(24);
        sic.add("billstatus");
        sic.add("company");
        sic.add("currency");
        sic.add("bankaccount");
        sic.add("tradetype");
        sic.add("draftbilltranstatus");
        sic.add("writeoffstatus");
        sic.add("billstatus");
        sic.add("billno");
        sic.add("isalldiscount");
        sic.add("entrys");
        sic.add("entrys.draftbill");
        sic.add("writeoffedrecamountsum");//已核销应收
        sic.add("unwriteoffedrecamountsum");//未核销应收
        sic.add("writeoffedpayamountsum");//已核销应付
        sic.add("unwriteoffpayamountsum");//未核销应付
        sic.add("writeoffentry");//核销分录
        return sic;
    }

    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
        Set<Long> companyIdSet = new HashSet<>(8);
        Set<Long> accountIdSet = new HashSet<>(8);
        Set<Long> currencyIdSet = new HashSet<>(8);
        Set<String> tradeTypeSet = new HashSet<>(8);
        // Holds the id of every bill in the batch, whatever its outcome; the downstream queries
        // use it as the sourcebillid filter.
        Set<Long> tradeTypeIdSet = new HashSet<>(8);
        // Ids of DISCOUNT bills flagged isalldiscount. When this set is non-empty, the discount
        // check after the loop blocks only bills that have both a receipt bill and a payment bill.
        Set<Long> discountNeedCheckPayBillIdSet = new HashSet<>(8);
        for (ExtendedDataEntity tradeBillDataEn : dataEntities) {
            DynamicObject tradeBill = tradeBillDataEn.getDataEntity();

            long companyId = tradeBill.getDynamicObject("company").getLong("id");
            long currencyId = tradeBill.getDynamicObject("currency").getLong("id");
            String tradeTypeStr = tradeBill.getString("tradetype");
            String billnoStr = tradeBill.getString("billno");
            companyIdSet.add(companyId);
            currencyIdSet.add(currencyId);
            tradeTypeSet.add(tradeTypeStr);
            tradeTypeIdSet.add(tradeBill.getLong("id"));

            String billStatusStr = tradeBill.getString("billstatus");
            String draftbilltranstatusStr = tradeBill.getString("draftbilltranstatus");
            String writeoffstatusStr = tradeBill.getString("writeoffstatus");

            // Each bill gets at most one error from this chain. The later checks run only when
            // billstatus is C and the draft transaction status is success or porsuccess, compared
            // ignoring case.
            if (!canWriteOffTypeArr.contains(tradeTypeStr)) {
                addErrorMessage(tradeBillDataEn, new CdmBizResource().getTipWriteOffTrperow(billnoStr));
            } else if (!("C".equalsIgnoreCase(billStatusStr) && ("success".equalsIgnoreCase(draftbilltranstatusStr) || "porsuccess".equalsIgnoreCase(draftbilltranstatusStr)))) {
                addErrorMessage(tradeBillDataEn, new CdmBizResource().getTipWriteOffStatusrow(billnoStr));
            } else if (!(WriteOffStatusEnum.DONE.getValue().equalsIgnoreCase(writeoffstatusStr) || WriteOffStatusEnum.PROCESS.getValue().equalsIgnoreCase(writeoffstatusStr))) {
                // Every entry of a PAYOFF bill must point to a draft bill with a draweraccount. A
                // single entry without one fails the bill, and continue skips its remaining
                // checks.
                if (DraftTradeTypeEnum.PAYOFF.getValue().equals(tradeTypeStr)) {
                    DynamicObjectCollection entrys = tradeBill.getDynamicObjectCollection("entrys");
                    Set<DynamicObject> emptyDraftAccountBankSet = entrys.stream().filter(e -> EmptyUtil.isEmpty(e.getDynamicObject("draftbill").getDynamicObject("draweraccount"))).collect(Collectors.toSet());
                        if (EmptyUtil.isNoEmpty(emptyDraftAccountBankSet)) {
                            addErrorMessage(tradeBillDataEn, new CdmBizResource().getTipWriteOffPayOffBanksrow());
                            continue;
                        }
                } else {
                    // Only non-PAYOFF bills contribute a bank account, so the account check after
                    // the loop compares those bills alone.
                    accountIdSet.add(tradeBill.getDynamicObject("bankaccount").getLong("id"));
                }
                //贴现单需要判断是否全票贴现
                if (DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradeTypeStr)) {
                    // A full-discount bill is recorded here; a partial-discount bill follows the
                    // plain receipt-bill rule below.
                    boolean isAllDiscount = tradeBill.getBoolean("isalldiscount");
                    if (isAllDiscount) {
                        long tradeBillId = tradeBill.getLong("id");
                        discountNeedCheckPayBillIdSet.add(tradeBillId);
                    }
                }
            } else {
                addErrorMessage(tradeBillDataEn, new CdmBizResource().getTipWriteOffrow());
            }
        }

        // A batch that mixes companies, currencies, trade types or bank accounts gets one shared
        // error on dataEntities[0].
        if (companyIdSet.size() > 1 || currencyIdSet.size() > 1 || tradeTypeSet.size() > 1 || accountIdSet.size() > 1) {
            addErrorMessage(dataEntities[0], new CdmBizResource().getTipWriteOffrow());
        }

        // Only the first matching branch runs. A mixed batch has already failed above, so this
        // normally matches the batch's single trade type. For COLLECT, any receipt bill sourced
        // from the batch blocks write-off.
        if (tradeTypeSet.contains(DraftTradeTypeEnum.COLLECT.getValue())) {
            DynamicObjectCollection casBillColl = QueryServiceHelper.query("cas_recbill", "id,sourcebillid",
                    new QFilter[]{new QFilter("sourcebillid", "in", tradeTypeIdSet)});
            if (EmptyUtil.isNoEmpty(casBillColl)) {
                addErrorMessage(dataEntities[0], new CdmBizResource().getTipWriteOffCasrow());
            }
        } else if (tradeTypeSet.contains(DraftTradeTypeEnum.DISCOUNT.getValue())) {
            DynamicObjectCollection casBillColl = QueryServiceHelper.query("cas_recbill", "id,sourcebillid",
                    new QFilter[]{new QFilter("sourcebillid", "in", tradeTypeIdSet)});
            // Starts empty and is replaced by the source ids of receipt bills when any exist.
            Set<Long> hasPushRecTradeIdSet = new HashSet<>(16);
            if (EmptyUtil.isNoEmpty(casBillColl)) {
                hasPushRecTradeIdSet = casBillColl.stream().map(e -> e.getLong("sourcebillid")).collect(Collectors.toSet());
            }
            if (EmptyUtil.isNoEmpty(discountNeedCheckPayBillIdSet)) {
                // The payment query filters on all batch ids, and intersecting its sources with
                // the receipt sources leaves the bills that have both. Example: receipt sources
                // {1,2} and payment sources {2} leave {2} and raise the error. If no payment bills
                // or no receipt bills exist, nothing is reported.
                DynamicObjectCollection casPayBillColl = QueryServiceHelper.query("cas_paybill","id,sourcebillid",
                        new QFilter[]{new QFilter("sourcebillid", "in", tradeTypeIdSet)});
                if (EmptyUtil.isNoEmpty(casPayBillColl)) {
                    Set<Long> hasPusCasPayTradeIdSet = casPayBillColl.stream().map(e -> e.getLong("sourcebillid")).collect(Collectors.toSet());
                    if (EmptyUtil.isNoEmpty(hasPushRecTradeIdSet)) {
                        // retainAll changes hasPushRecTradeIdSet in place, so after this line it
                        // holds only the intersection.
                        hasPushRecTradeIdSet.retainAll(hasPusCasPayTradeIdSet);
                        if (EmptyUtil.isNoEmpty(hasPushRecTradeIdSet)) {
                            addErrorMessage(dataEntities[0], new CdmBizResource().getTipWriteOffDiscountCasrow());
                        }
                    }
                }
            } else {
                // With no full-discount bill in the batch, one receipt bill is enough to block
                // write-off.
                if (EmptyUtil.isNoEmpty(hasPushRecTradeIdSet)) {
                    addErrorMessage(dataEntities[0], new CdmBizResource().getTipWriteOffCasrow());
                }
            }
        } else if (tradeTypeSet.contains(DraftTradeTypeEnum.PAYOFF.getValue()) || tradeTypeSet.contains(DraftTradeTypeEnum.REDEEM.getValue())) {
            //如果选择了“付款”或者“赎回”，不能下推应付单
            DynamicObjectCollection casBillColl = QueryServiceHelper.query("cas_paybill", "id,sourcebillid",
                    new QFilter[]{new QFilter("sourcebillid", "in", tradeTypeIdSet)});
            // Any payment bill sourced from the batch blocks it, reported once on the first
            // entity.
            if (EmptyUtil.isNoEmpty(casBillColl)) {
                addErrorMessage(dataEntities[0], new CdmBizResource().getTipWriteOffCasrow());
            }
        }
    }
}
