/*
 * Completes draft trade bills generated from selected drafts after field mapping. For each target
 * bill it sets the trade type and bill type from the "tradeType" option, then initFeilds reloads
 * each entry's draft and sets entry amounts, the header currency and the payee name, and totals
 * are recomputed. When the "isPledged" option is "true", entry amounts and bill log ids are
 * rebuilt from an existing trade bill. Last, for an automatic payoff with deposit deduction, the
 * deposit deduction entry is built: one row per deposit through createDpDataRow, then
 * calcDepositData sums them. The deposit step depends on the entries already holding the fully
 * loaded drafts that initFeilds puts there.
 */
package kd.tmc.cdm.business.convert;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.cdm.common.helper.TradeBillAmountHelper;
import kd.tmc.cdm.common.helper.TradeBillHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 票据生成票据处理单转换插件
 */
public class DraftBillToTradeBillConvertPlugin extends AbstractConvertPlugIn {

    private static Log logger = LogFactory.getLog(DraftBillToTradeBillConvertPlugin.class);

    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        super.afterBuildQueryParemeter(e);

    }

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        super.afterFieldMapping(e);
        // tradeType drives the bill type, the entry amount rule and the deposit step; for
        // "isfromauto" only the variable's presence counts, never its value.
        String tradeType = (String) getOption().getVariableValue("tradeType");
        boolean isFromAuto = getOption().containsVariable("isfromauto");
        logger.info("tradeType is:" + tradeType + ",isFromAuto:" + isFromAuto);

        String targetEntityNumber = getTgtMainType().getName();
        // One extended data entity per generated target bill of the main entity type.
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            DynamicObject targetBill = (DynamicObject) billDataEntity.getDataEntity();
            targetBill.set("tradetype", tradeType);
            // The bill type id comes from DraftTradeTypeEnum.getType(tradeType) and is loaded as a
            // bos_billtype object.
            DynamicObject billType = TmcDataServiceHelper.loadSingle(DraftTradeTypeEnum.getType(tradeType), "bos_billtype");
            targetBill.set("billtype", billType);
            targetBill.set("payeetypetext", "bd_supplier");
            targetBill.set("payeetype", "bd_supplier");
            targetBill.set("beendorsor", null);// 收票方
            // 填充分录信息
            initFeilds(targetBill);
            // 计算票据处理单合计金额
            TradeBillAmountHelper.calcTradeBillAmount(targetBill);
            //特殊处理入账托收
            String isPledged = (String) getOption().getVariableValue("isPledged", "false");
            // The option is compared as the string "true"; when it is absent the default "false"
            // skips this block.
            if ("true".equals(isPledged)) {
                // Id of the existing trade bill whose entries supply the bill log ids.
                long tradeBillId = Long.parseLong((String)getOption().getVariableValue("tradeBillId", "0"));
                DynamicObject tradeBill = TmcDataServiceHelper.loadSingle(tradeBillId, EntityMetadataCache.getDataEntityType("cdm_drafttradebill"));
                DynamicObjectCollection entry = tradeBill.getDynamicObjectCollection("entrys");
                // Maps each draft id to its bill log id in the existing trade bill; if a draft
                // appears twice, the first entry's log id wins.
                Map<Long,Long> draftIdToBillLogIdMap = entry.stream().collect(Collectors.toMap(o -> o.getDynamicObject("draftbill").getLong("id"), o -> o.getLong("billlogid"), (a, b)-> a));
                DynamicObjectCollection sourceEntry = targetBill.getDynamicObjectCollection("entrys");
                BigDecimal amount = BigDecimal.ZERO;
                // Each entry's billamt is overwritten with the draft's face amount, and the amount
                // set below replaces the total that calcTradeBillAmount computed. For example,
                // drafts of 5000 and 3000 give amount 8000.
                for (DynamicObject dynamicObject : sourceEntry) {
                    //设置票据履历id
                    dynamicObject.set("billlogid",draftIdToBillLogIdMap.get(dynamicObject.getDynamicObject("draftbill").getLong("id")));
                    dynamicObject.set("billamt",dynamicObject.getDynamicObject("draftbill").getBigDecimal("amount"));
                    amount = amount.add(dynamicObject.getBigDecimal("billamt"));
                }
                // The target is marked as coming from collection and is linked to the trade bill
                // it was rebuilt from.
                targetBill.set("source","fromcollect");
                targetBill.set("sourcebillid",tradeBillId);
                targetBill.set("amount",amount);
            }

            //特殊定制,自动调用时，按担保方填充dpbillnos字段
            fillDepositEntryWhenAutoCall(tradeType,isFromAuto,targetBill);

        }

    }

    /**
     * 自动调用解付且选择了保证金抵扣时，按关联应付票据的担保保证金填充抵扣分录
     *
     * @param tradeType   票据处理类型
     * @param isFromAuto  自动调用标志
     * @param targetBill  目标单
     */
    public void fillDepositEntryWhenAutoCall(String tradeType, boolean isFromAuto, DynamicObject targetBill) {
        //设定是否全部贴现标志
        DraftHelper.setIsAllDiscountValue(targetBill);
        // setIsAllDiscountValue above runs for every call; everything after this guard runs only
        // for an automatic payoff.
        if (!(isFromAuto && "payoff".equals(tradeType))){
            return;
        }
        boolean depositDeduct = targetBill.getBoolean("depositdeduct");
        if (!depositDeduct){
            return;
        }
        DynamicObjectCollection selectEntrys = targetBill.getDynamicObjectCollection("entrys");
        // No selected entries means no deposits to deduct, so the deposit entry stays untouched.
        if (!EmptyUtil.isNoEmpty(selectEntrys)){
            return;
        }
        List<Long> draftListIds = new ArrayList();
        // Entry draft ids, used as ids when querying cdm_payablebill.
        draftListIds = selectEntrys.stream().filter(Objects::nonNull)
                .map(o -> o.getDynamicObject("draftbill").getLong("id")).collect(Collectors.toList());
        DynamicObject[] billsList = TmcDataServiceHelper.load("cdm_payablebill",
                "id,draftbillno,sourcebillid,source",
                new QFilter[]{new QFilter("id", "in", draftListIds)});
        logger.info("draftListIds is that is:" + SerializationUtils.toJsonString(draftListIds));
        // 该数据 一张票一条记录
        Map<Long, DynamicObject> billIdAndBillMap = Arrays.stream(billsList).collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
        // Per payable bill id, the list of deposit objects that guarantee it; each deposit is read
        // below for its id and surplusamount.
        Map<Long, List<DynamicObject>> billIdAndSuretyIdMap = TradeBillHelper.loadSurety(billsList);
        Map<Long, Set<String>> dpBillMap = new HashMap<>();
        Map<Long, DynamicObject> dpBillDyMap = new HashMap<>();
        // Inverts the surety map into deposit id to a set of draft numbers, so a deposit
        // guaranteeing several drafts yields one row listing all of them; the HashSet drops
        // repeated numbers.
        for (Map.Entry<Long, List<DynamicObject>> entry : billIdAndSuretyIdMap.entrySet()) {
            Long key = entry.getKey();
            logger.info("key is that:" + key);
            DynamicObject draft = billIdAndBillMap.get(key);
            if (null == draft) {// 未查到对应票据时跳过
                logger.info("draft is null:" + key);
                continue;
            }
            String billno = draft.getString("draftbillno");
            List<DynamicObject> dpEntrys = entry.getValue();
            // 多条
            for (DynamicObject depositDyj : dpEntrys) {// 按保证金计算字段
                long dpId = depositDyj.getLong("id");
                if (dpBillMap.containsKey(dpId)) {
                    dpBillMap.get(dpId).add(billno);
                } else {
                    Set<String> set = new HashSet<>();
                    set.add(billno);
                    dpBillMap.put(dpId, set);
                }
                // Only the first deposit object seen for an id is kept and passed to
                // createDpDataRow.
                if (!dpBillDyMap.containsKey(dpId)) {// 该担保保证金单据 只取第一行记录
                    dpBillDyMap.put(dpId, depositDyj);
                }
            }
        }
        // 该数据 一张保证金 对应多张票据doc
        Set<Long> longSet = dpBillMap.keySet();
        // The keys come from a HashMap, so the order of the deposit rows is not fixed.
        ArrayList<Long> dpIdList = new ArrayList<>(longSet);
        DynamicObjectCollection depositentrys = targetBill.getDynamicObjectCollection("depositentry");
        for (int i = 0; i < dpIdList.size(); i++) {// 某一张 保证金单据
            Long dpId = dpIdList.get(i);
            Set<String> billNos = dpBillMap.get(dpId);//该保证金关联的票据doc
            //拼接票据
            StringJoiner billnoStr = new StringJoiner(";");
            for (String billNo : billNos) {
                billnoStr.add(billNo);
            }
            // Numbers are joined with ";" and a trailing ";" is added, so {A, B} becomes "A;B;" in
            // set order.
            String billnosString = billnoStr.toString() + ";";

            DynamicObject depositentry = depositentrys.addNew();

            // 填充关联票据号，超长时截断显示
            depositentry.set("dpbillnos_tag", billnosString);
            String substr = billnosString;
            // The full text stays in dpbillnos_tag; only dpbillnos is cut. A 300-character string
            // becomes its first 245 characters plus "...", 248 in all, while a string of exactly
            // 255 is kept whole.
            if (billnosString.length() > 255) {
                substr = billnosString.substring(0, 245) + "...";
            }
            depositentry.set("dpbillnos", substr);

            // 去查找该保证金单，带出其余相关数据信息
            createDpDataRow(billNos,dpBillDyMap.get(dpId), depositentry);
        }
        //计算抵扣总金额
        calcDepositData(targetBill);
    }

    /**
     * 计算抵扣金额
     *
     * @param targetBill 目标单
     */
    private void calcDepositData(DynamicObject targetBill) {
        DynamicObjectCollection dpEntrys = targetBill.getDynamicObjectCollection("depositentry");
        BigDecimal deductamount = BigDecimal.ZERO;
        // Sums every row in the deposit entry, including any rows that were already there before
        // this call.
        for (DynamicObject dpEntry : dpEntrys) {
            BigDecimal dpdeductamount = dpEntry.getBigDecimal("dpdeductamount");
            BigDecimal dinterestamount = dpEntry.getBigDecimal("dinterestamount");
            if (EmptyUtil.isEmpty(dpdeductamount)) {
                dpdeductamount = BigDecimal.ZERO;
            }
            if (EmptyUtil.isEmpty(dinterestamount)) {
                dinterestamount = BigDecimal.ZERO;
            }
            // Null amounts count as zero. For example, rows of 800 + 20 and 500 + null give
            // deductamount 1320.
            deductamount = deductamount.add(dpdeductamount).add(dinterestamount);
        }
        targetBill.set("deductamount", deductamount);
    }

    /**
     * 添加保证金至抵扣分录
     *
     * @param billNos      票据单号
     * @param depositDyj   保证金单据
     * @param depositentry 目标单抵扣分录数据行
     */
    private void createDpDataRow(Set<String> billNos,DynamicObject depositDyj, DynamicObject depositentry) {
        // 查找票据对应的已审核、已登记的应付票据
        QFilter draftBillNoFilter = new QFilter("draftbillno", "in", billNos);
        QFilter rpTypeFilter = new QFilter("rptype", "=", "paybill");
        QFilter billStatusFilter = new QFilter("billstatus", "=", "C");
        QFilter draftBillStatusFilter = new QFilter("draftbillstatus", "=", "registered");
        // Surety money of the matching payable bills is looked up by draft number, not by the ids
        // used in fillDepositEntryWhenAutoCall.
        DynamicObject[] payableBills = TmcDataServiceHelper.load("cdm_payablebill",
                "id,suretymoney", new QFilter[]{draftBillNoFilter, rpTypeFilter, billStatusFilter, draftBillStatusFilter});
        // 合计这几张票子做担保的担保金额
        BigDecimal suretyMoneyTotal = BigDecimal.ZERO;
        for (DynamicObject payableBill : payableBills) {
            suretyMoneyTotal = suretyMoneyTotal.add(payableBill.getBigDecimal("suretymoney"));
        }
        // An empty surplus counts as zero, so that deposit gets a deduction of zero.
        BigDecimal surplusAmount = EmptyUtil.isEmpty(depositDyj.getBigDecimal("surplusamount")) ?
                BigDecimal.ZERO : depositDyj.getBigDecimal("surplusamount");
        // 判断剩余金额是否大于担保金额
        BigDecimal defaultSuretyAmount = surplusAmount.compareTo(suretyMoneyTotal) >= 0 ? suretyMoneyTotal : surplusAmount;
        // 设置抵扣分录
        depositentry.set("guarantway", "deposit");// 担保方式
        depositentry.set("dpbillno", depositDyj);// 付款保证金单号
        // Stores the raw surplusamount, which can still be null here even though the comparison
        // above used zero.
        depositentry.set("dpremainamount", depositDyj.getBigDecimal("surplusamount"));// 剩余保证金/质押品金额
        depositentry.set("dpsource", "gm");// 保证金/质押品来源
        // calcDepositData adds this value to the bill's deductamount.
        depositentry.set("dpdeductamount", defaultSuretyAmount);// 抵扣金额
    }

    /**
     * 处理选择票据的分录金额、币别等信息
     *
     * @param targetBill
     */
    private void initFeilds(DynamicObject targetBill) {
        Set<Object> currencyIds = new HashSet<>();
        Set<Object> recBodyNames = new HashSet<>();
        DynamicObjectCollection entrys = targetBill.getDynamicObjectCollection("entrys");
        String tradeType = targetBill.getString("tradetype");
        if (!EmptyUtil.isEmpty(entrys)) {
            // Distinct draft ids, so every draft is loaded once in a single batch.
            Set<Long> draftbillId = entrys.stream().map(e -> e.getDynamicObject("draftbill").getLong("id")).collect(Collectors.toSet());
            // 付息/兑付时查询票据已处理的金额
            Map<Long, BigDecimal> amountMap = new HashMap<>(16);
            // Only payinterest and redeem look up already processed amounts; for other types the
            // map stays empty.
            if (DraftTradeTypeEnum.PAYINTEREST.getValue().equals(tradeType) || DraftTradeTypeEnum.REDEEM.getValue().equals(tradeType)) {
                amountMap = TradeBillAmountHelper
                        .getTradeAmountByTradeType(tradeType, draftbillId, null);
            }
            // Drafts are loaded through the cdm_draftbillf7 entity type, and each entry's draft
            // reference is replaced with the loaded object below.
            DynamicObject[] draftBills = TmcDataServiceHelper.load(draftbillId.toArray(new Object[0]), EntityMetadataCache.getDataEntityType("cdm_draftbillf7"));
            Map<Long, DynamicObject> draftIdAndDyMap = Arrays.stream(draftBills)
                    .collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
            for (DynamicObject entry : entrys) {
                DynamicObject selectDraftBill = entry.getDynamicObject("draftbill");
                if (EmptyUtil.isNoEmpty(selectDraftBill)){
                    DynamicObject draftBill = (DynamicObject) draftIdAndDyMap.get(selectDraftBill.getLong("id"));
                    entry.set("draftbill",draftBill);
                    selectDraftBill = entry.getDynamicObject("draftbill");
                    Object curreyId = selectDraftBill.getDynamicObject("currency").getPkValue();
                    currencyIds.add(curreyId);
                    recBodyNames.add(selectDraftBill.getString("acceptername"));
                    if(DraftTradeTypeEnum.PAYINTEREST.getValue().equals(tradeType) || DraftTradeTypeEnum.REDEEM.getValue().equals(tradeType)) {
                        // 付息/兑付：票据金额减去已处理金额
                        BigDecimal amount = selectDraftBill.getBigDecimal("amount");
                        // A draft with no processed amount counts zero. For example, an amount of
                        // 10000 with 3000 already processed gives billamt 7000.
                        BigDecimal dataBaseBillAmt = (BigDecimal) amountMap.getOrDefault(draftBill.getLong("id"), BigDecimal.ZERO);
                        entry.set("billamt", amount.subtract(dataBaseBillAmt));
                    } else {
                        // 票据处理登记时设置表体中 票据金额为票据可用金额
                        entry.set("billamt", selectDraftBill.getBigDecimal("availableamount"));
                    }
                }
            }
            // 兑付登记-设置票据处理单的收款单位为票据承兑方
            if (DraftTradeTypeEnum.REDEEM.getValue().equals(tradeType)) {
                // The receiving company is the accepter company of the first loaded draft.
                targetBill.set("company", draftBills[0].getDynamicObject("acceptercompany").getPkValue());
            }
        }
        logger.info("currencyIds.size():" + currencyIds.size());
        // The header currency is set only when the entries share exactly one currency; no entries
        // or mixed currencies leave it null.
        if (currencyIds.size() != 1) {
            targetBill.set("currency", null);
        } else {
            DynamicObject currency = entrys.get(0).getDynamicObject("draftbill").getDynamicObject("currency");
            targetBill.set("currency", currency);
        }
        DynamicObject draftType = targetBill.getDynamicObject("drafttype");
        if (null != draftType) {
            String setTlementType = draftType.getString("settlementtype");
            // 托收/贴现的商业票据，选择票据的承兑人不一致时不带出收款方名称
            if ((tradeType.equals(DraftTradeTypeEnum.COLLECT.getValue()) || tradeType.equals(DraftTradeTypeEnum.DISCOUNT.getValue()))
                    && SettleMentTypeEnum.BUSINESS.getValue().equals(setTlementType) && recBodyNames.size() != 1) {
                // The payee name is cleared when the selected drafts have zero or several distinct
                // accepter names.
                targetBill.set("recbodyname", null);
            }
        }
    }

    private void calcDeInterestAmountAllEntry(DynamicObject targetBill) {
    }

}
