/*
 * Checks payable bills being registered and rejects any whose draft bill number clashes with a
 * payable bill that is already registered. validate first calls preDealDbData, which loads three
 * things in batches and keeps two of them in instance maps: the per-company ignore parameter,
 * existing payable bills grouped by draft bill number, and drawer bank accounts. The per-bill
 * checks then read only these maps. When the drawer account's bank has a nonzero bank category,
 * clashes are matched by settlement type and bank category. Otherwise isExist matches them by
 * settlement type and by the first three characters of the bank's joint-bank number or of the
 * drawer bank number. For split bills, a clash also depends on whether the sub-bill ranges
 * overlap.
 */
package kd.tmc.cdm.business.validate.payablebill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.cdm.common.helper.SystemParameterHelper;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 登记票据校验器
 */
public class PayableBillDrawValidator extends AbstractTmcBizOppValidator {
    private static Log logger = LogFactory.getLog(PayableBillDrawValidator.class);

    // 支持拆票的结算类型
    private final Set<String> draftTypeSet = Stream.of(
            SettleMentTypeEnum.BUSINESS.getValue(),
            SettleMentTypeEnum.BANK.getValue()
    ).collect(Collectors.toSet());

    // 银行账户id与账户信息的对应关系
    private Map<Long, DynamicObject> accountIdAndCateIdMap = new HashMap<Long, DynamicObject>(16);

    /**
     * Existing registered payable bills keyed by draft bill number, with the fields queried in
     * preDealDbData. It is replaced only when that query returns rows, and both validate and
     * isExist read it after preDealDbData has run.
     */
    private Map<String, List<DynamicObject>> subbillrangeDyMap = new HashMap<>(16);

    @Override
    public List<String> getSelector() {
        // Fields loaded onto each entity before validate runs. validate and isExist read
        // draftbilltype, draweraccount, draftbillno, subbillrange, issplit and drawerbankno from
        // this list.
        List<String> sic = new ArrayList<String>(42);
        sic.add("draftbilltranstatus");
        sic.add("electag");
        sic.add("isendorsepay"); // 是否可转让
        sic.add("draweraccount"); // 计划借方银行账号字段名称
        sic.add("billstatus");
        sic.add("draftbillstatus");
        sic.add("draftbilltype"); // 票据大类字段名称
        sic.add("source");
        sic.add("draftbillno"); // 票据号码字段名称
        sic.add("basedraftbillno");
        sic.add("sourcebillid");
        sic.add("receiver");
        sic.add("draftbillno");  //票据号码字段名称
        sic.add("draweraccount"); // 计划借方银行账号字段名称
        sic.add("amount");//金额字段名称
        sic.add("drawercompany");
        sic.add("subbillrange");
        sic.add("issplit");
        sic.add("subbillendflag");
        sic.add("subbillstartflag");
        sic.add("amount");//金额字段名称
        sic.add("supperbillamount");
        sic.add("drawerbankno"); //银行账号字段名称
        sic.add("draftbillno"); //票据号码字段名称
        sic.add("casamount"); //金额字段名称
        sic.add("receiverbankno"); //银行账号字段名称
        sic.add("accepterbankno"); //银行账号字段名称
        sic.add("accepteraccount"); //计划贷方银行账号字段名称
        sic.add("receivername");//收款人名称字段名称
        sic.add("payeetype");//收款人类型字段名称
        sic.add("receiveraccount");//银行账号字段名称
        sic.add("billno");//单据编号字段名称
        sic.add("paybilltype"); //单据类型_dataentity字段名称
        sic.add("creditlimit");
        sic.add("guaranteeinfoentry");
        sic.add("entry_surety");
        sic.add("billpoolinfoentry");//票池登记分录字段名称
        sic.add("subbillendflag");
        sic.add("subbillstartflag");
        sic.add("subbillquantity");
        return sic;
    }

    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
        logger.info("PayableBillConfirmDrawService validate is start:");
        // The ischekrepeat option defaults to "false". When it is not set, only the empty draft
        // bill number check runs, and no clash check runs.
        boolean ischekrepeat = Boolean.parseBoolean(this.getOption().getVariableValue("ischekrepeat", "false"));
        //获取系统参数的数据，以及预处理重复票据后台取的值
        Map<Long, String> openParamOrgIdMap = preDealDbData(dataEntitys);

        CdmBizResource cdmBizResource = new CdmBizResource();
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject data = dataEntity.getDataEntity();
            DynamicObject draftBillType = data.getDynamicObject("draftbilltype");
            String billMedium = draftBillType.getString("billmedium");
            // Only bills whose draft bill type has billmedium "2" are checked here. preDealDbData
            // collects numbers and accounts from the same bills only.
            if ("2".equals(billMedium)) {
                String draftbillno = data.getString("draftbillno");
                if (EmptyUtil.isEmpty(draftbillno)) {
                    // An empty draft bill number gets this message, and the clash checks for that
                    // bill are skipped.
                    this.addMessage(dataEntity, ResManager.loadKDString("\u8bf7\u586b\u5199\u7968\u636e\u53f7\u7801!", "PayableBillEdit_7", "tmc-cdm-business", new Object[0]), ErrorLevel.Error);
                } else {
                    // 检查在应付单元里票据号码是否重复，参数为控制是否重复
                    if (ischekrepeat) {
                        // The company's ignorejudgere value controls the check. If it contains
                        // "pay" (for example "pay"), clashes are not judged for that company. A
                        // null value, or a value without "pay", keeps the check on.
                        String ignorejudgereArr = openParamOrgIdMap.get(data.getLong("company.id"));
                        //是否需要判重,默认为需要判重
                        boolean needJudgeRep = EmptyUtil.isEmpty(ignorejudgereArr) || !ignorejudgereArr.contains("pay");
                        DynamicObject drawerAccount = data.getDynamicObject("draweraccount");
                        // bankCate stays 0 when the bill has no drawer account or the account is
                        // not in accountIdAndCateIdMap. A zero value sends the bill to isExist
                        // further down.
                        long bankCate = 0;
                        if (EmptyUtil.isNoEmpty(drawerAccount)) {
                            DynamicObject deawAcc = accountIdAndCateIdMap.get(drawerAccount.getLong("id"));
                            if (null != deawAcc) {
                                bankCate = deawAcc.getLong("bank.bank_cate");
                            }
                        }
                        //子票面范围
                        String subBillRange = data.getString("subbillrange");
                        boolean issplit = data.getBoolean("issplit");
                        DynamicObject draftBillTypeDy = data.getDynamicObject("draftbilltype");
                        String settlementType = draftBillTypeDy.getString("settlementtype");
                        boolean isSupportSplit = draftTypeSet.contains(settlementType);
                        // With a known bank category, a candidate must have the same bank category
                        // as this bill's drawer account. It must also be in the same
                        // settlement-type group.
                        if (0 != bankCate) {
                            List<DynamicObject> payableBills = new ArrayList<>(16);
                            String draftBillNo = data.getString("draftbillno");
                            List<DynamicObject> payableBillsFromMap = subbillrangeDyMap.get(draftBillNo);
                            long bankCateId = bankCate;
                            // BUSINESS and BANK settlement types form one group. A new bill of
                            // either type matches an existing bill of either type with the same
                            // number. Every other settlement type matches only an identical type.
                            if (settlementType.equals(SettleMentTypeEnum.BUSINESS.getValue())
                                    || settlementType.equals(SettleMentTypeEnum.BANK.getValue())) {
                                if (EmptyUtil.isNoEmpty(payableBillsFromMap)) {
                                    payableBills = payableBillsFromMap.stream().filter(e -> draftTypeSet.contains(e.getString("draftbilltype.settlementtype")) && bankCateId == e.getLong("draweraccount.bank.bank_cate")).collect(Collectors.toList());
                                }
                            } else {
                                if (EmptyUtil.isNoEmpty(payableBillsFromMap)) {
                                    payableBills = payableBillsFromMap.stream().filter(e -> settlementType.equals(e.getString("draftbilltype.settlementtype")) && bankCateId == e.getLong("draweraccount.bank.bank_cate")).collect(Collectors.toList());
                                }
                            }
                            // 不支持拆票的票据
                            if (needJudgeRep && !isSupportSplit && (payableBills.size() > 0)) {
                                // The settlement type cannot be split, so any candidate with the
                                // same number is a clash.
                                this.addErrorMessage(dataEntity, cdmBizResource.getExistsDraftBillNo());
                            }
                            // 支持拆票但未拆票的票据
                            if ((needJudgeRep && isSupportSplit) && (!issplit && (payableBills.size() > 0))) {
                                // The type can be split but this bill is not split. The whole bill
                                // therefore overlaps any existing bill with the same number.
                                this.addErrorMessage(dataEntity, cdmBizResource.getExistsDraftBillNo());
                            }
                            // 判断已存在未拆票的情况
                            boolean isExistNoSplit = false;
                            // Looks for an existing unsplit bill. A split bill cannot sit next to
                            // an unsplit one with the same number, whatever their ranges.
                            for (DynamicObject dynamicObject : payableBills) {
                                boolean isSplitDb = dynamicObject.getBoolean("issplit");
                                if (!isSplitDb) {
                                    isExistNoSplit = true;
                                    break;
                                }
                            }
                            if ((needJudgeRep && isSupportSplit) && (issplit && isExistNoSplit)) {
                                this.addErrorMessage(dataEntity, cdmBizResource.getExistsDraftBillNo());
                            }
                            // 判断需要拆票的情况，校验子票面范围是否重复
                            if ((needJudgeRep && isSupportSplit) && (issplit && (StringUtils.isNotEmpty(subBillRange) && subBillRange.contains("-")))) {
                                // subbillrange has the form "start-end". For example, "1-100"
                                // gives startFlag 1 and endFlag 100. Each candidate's stored range
                                // is then passed to DraftHelper.isRepeatDraftBillNo together with
                                // these two bounds.
                                Long startFlag = Long.valueOf(subBillRange.split("-")[0]);
                                Long endFlag = Long.valueOf(subBillRange.split("-")[1]);
                                for (DynamicObject payableBill : payableBills) {
                                    String subBillRangeDb = payableBill.getString("subbillrange");
                                    if (DraftHelper.isRepeatDraftBillNo(subBillRangeDb, startFlag, endFlag)) {
                                        this.addErrorMessage(dataEntity, cdmBizResource.getExistsDraftBillNo());
                                    }
                                }
                            }
                        } else {
                            // With no bank category, the clash is decided in isExist from
                            // joint-bank number prefixes instead.
                            if (needJudgeRep && isExist(drawerAccount, data)) {
                                this.addErrorMessage(dataEntity, cdmBizResource.getExistsDraftBillNo());
                            }
                        }
                    }
                }
            }
        }
        logger.info("PayableBillConfirmDrawService validate is end:");
    }


    // 获取系统参数的数据，以及预处理重复票据后台取的值
    private Map<Long, String> preDealDbData(ExtendedDataEntity[] dataEntitys) {
        // Returns company id mapped to its ignorejudgere value. It also fills subbillrangeDyMap
        // and accountIdAndCateIdMap, so it must run before any per-bill check reads them.
        Map<Long, String> openParamOrgIdMap = new HashMap<>(16);
        Set<Long> companyIdSet = new HashSet<>(16);
        Set<Long> accIdBySet = new HashSet<>(16);
        Set<String> draftbillnoSet = new HashSet<>(16);
        Set<Long> dataIdSet = new HashSet<>(16);
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject data = dataEntity.getDataEntity();
            DynamicObject draftBillType = data.getDynamicObject("draftbilltype");
            String billMedium = draftBillType.getString("billmedium");
            if ("2".equals(billMedium)) {
                DynamicObject drawerAccount = data.getDynamicObject("draweraccount");
                if (null != drawerAccount) {
                    long drawAccountId = drawerAccount.getLong("id");
                    accIdBySet.add(drawAccountId);
                }
                draftbillnoSet.add(data.getString("draftbillno"));
                dataIdSet.add(data.getLong("id"));
            }
            // Companies are collected for every bill, not just those with billmedium "2". The
            // company object is therefore read for all bills.
            long companyId = data.getDynamicObject("company").getLong("id");
            companyIdSet.add(companyId);
        }
        // 获取公司的忽略重复判断参数
        if (EmptyUtil.isNoEmpty(companyIdSet)) {
            Map<String, Map<String, Object>> paraMaps = SystemParameterHelper.getSysParamMap(companyIdSet);
            for (Map.Entry<String, Map<String, Object>> paraMap : paraMaps.entrySet()) {
                String keyId = paraMap.getKey();
                Map<String, Object> valueMap = paraMap.getValue();
                String ignorejudgere = (String) valueMap.get("ignorejudgere");
                if (EmptyUtil.isNoEmpty(ignorejudgere)) {
                    // Companies with an empty parameter are left out of the map. validate then
                    // gets null for them and judges clashes.
                    openParamOrgIdMap.put(Long.parseLong(keyId), ignorejudgere);
                }
            }
        }
        //获取单据中存在的付款应付单,批量
        QFilter draftBillNoFilter = new QFilter("draftbillno", "in", draftbillnoSet);
        // Candidates must have one of the batch's draft numbers, registered draft status,
        // billstatus other than "H" and the payment receive/pay type. Ids of the bills being
        // validated are excluded, so a bill never matches itself.
        QFilter draftBillStatusFilter = new QFilter("draftbillstatus", "=", DraftBillStatusEnum.REGISTERED.getValue());
        QFilter draftStatusFilter = new QFilter("billstatus", "!=", "H");
        QFilter exceptFilter = new QFilter("id", "not in", dataIdSet);
        //筛选收付类型为付款的单据
        QFilter payBillFilter = new QFilter("rptype", "=", ReceivePayTypeEnum.PAYBILL.getValue());
        QFilter allAfilter = draftBillNoFilter.and(draftBillStatusFilter).and(draftStatusFilter).and(exceptFilter).and(payBillFilter);
        DynamicObjectCollection payableBillsColl = QueryServiceHelper.query(
                "cdm_payablebill",
                "id,issplit,subbillrange,draftbillno,draweraccount,draweraccount.bank.bank_cate,draftbilltype,draftbilltype.settlementtype",
                new QFilter[]{allAfilter});
        if (EmptyUtil.isNoEmpty(payableBillsColl)) {
            // Groups candidates by draft bill number. One number can map to several split bills,
            // each with its own sub-bill range.
            subbillrangeDyMap = payableBillsColl.stream().collect(Collectors.groupingBy(e -> e.getString("draftbillno")));
            // The drawer accounts of existing bills are added to the account lookup. isExist can
            // then read their joint-bank numbers when comparing ranges.
            Set<Long> payBillAccountIDSet = payableBillsColl.stream().map(e -> e.getLong("draweraccount")).collect(Collectors.toSet());
            if (EmptyUtil.isNoEmpty(payBillAccountIDSet)) {
                accIdBySet.addAll(payBillAccountIDSet);
            }
        }
        // 获取所有借方银行账户 ==>  银行类别
        if (EmptyUtil.isNoEmpty(accIdBySet)) {
            DynamicObjectCollection drawerAccountColl = QueryServiceHelper.query("bd_accountbanks",
                    "id,bank,bank.bank_cate,bank.bebank,bank.bebank.number",
                    new QFilter[]{new QFilter("id", "in", accIdBySet)});
            // Keys each account row by id. The rows come from an id "in" query, so each id appears
            // once.
            accountIdAndCateIdMap = drawerAccountColl.stream().
                    collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
        }

        logger.info("PayableBillDrawService validator preDealDbData is end:");
        return openParamOrgIdMap;
    }

    /**
     * 判断是否存在重复的票据号码
     *
     * @param drawerAccount
     * @param data
     */
    private boolean isExist(DynamicObject drawerAccount, DynamicObject data) {
        // Takes the joint-bank number from the drawer account's bank through the preloaded account
        // map. It stays empty when there is no drawer account.
        String bebankNumStr = "";
        if (EmptyUtil.isNoEmpty(drawerAccount)) {
            long accountId = drawerAccount.getLong("id");
            DynamicObject accountDb = accountIdAndCateIdMap.get(accountId);
            bebankNumStr = accountDb.getString("bank.bebank.number");
        }
        String drawerBankno = data.getString("drawerbankno");
        //子票面范围
        String subBillRange = data.getString("subbillrange");
        boolean issplit = data.getBoolean("issplit");
        DynamicObject draftBillType = data.getDynamicObject("draftbilltype");
        String settlementType = draftBillType.getString("settlementtype");
        boolean isSupportSplit = draftTypeSet.contains(settlementType);
        List<DynamicObject> payableBills = new ArrayList<>(16);
        String draftBillNo = data.getString("draftbillno");
        //过滤同一票面号码其他信息
        List<DynamicObject> payableBillsFromMap = subbillrangeDyMap.get(draftBillNo);
        // Uses the same settlement-type grouping as validate, but candidates are not filtered by
        // bank category.
        if (settlementType.equals(SettleMentTypeEnum.BUSINESS.getValue())
                || settlementType.equals(SettleMentTypeEnum.BANK.getValue())) {
            if (EmptyUtil.isNoEmpty(payableBillsFromMap)) {
                payableBills = payableBillsFromMap.stream().filter(e -> draftTypeSet.contains(e.getString("draftbilltype.settlementtype"))).collect(Collectors.toList());
            }
        } else {
            if (EmptyUtil.isNoEmpty(payableBillsFromMap)) {
                payableBills = payableBillsFromMap.stream().filter(e -> settlementType.equals(e.getString("draftbilltype.settlementtype"))).collect(Collectors.toList());
            }
        }
        String number = "";
        // With no joint-bank number, the drawer bank number is used instead. If that is empty too,
        // any candidate counts as a clash.
        if (EmptyUtil.isEmpty(bebankNumStr)) {
            // 在联行号未取到的情况，如果付款行号也是没填的情况
            if (EmptyUtil.isEmpty(drawerBankno)) {
                if (EmptyUtil.isNoEmpty(payableBills) && payableBills.size() > 0) {
                    return true;
                }
            }
            number = EmptyUtil.isEmpty(drawerBankno) ? "" : drawerBankno;
        } else {
            // Only the first up to three characters of the number are compared. For example,
            // "12345" gives "123", and "12" stays "12".
            number = bebankNumStr;
        }
        // 支持拆票的票据需要联行号的前面3个字符相同
        String substring = number.substring(0, Math.min(3, number.length()));
        // 支票的处理
        if (!isSupportSplit) {
            // The settlement type cannot be split, so any candidate is a clash whatever bank it
            // belongs to.
            if (EmptyUtil.isNoEmpty(payableBills) && payableBills.size() > 0) {
                return true;
            }
        }
        // 支持拆票但未拆票的处理
        if (isSupportSplit && !issplit) {
            // The type can be split but this bill is not split, so any candidate with the same
            // number is a clash.
            if (EmptyUtil.isNoEmpty(payableBills) && payableBills.size() > 0) {
                return true;
            }
        }
        // 判断已存在未拆票的情况
        boolean isExistNoSplit = false;
        for (DynamicObject dynamicObject : payableBills) {
            boolean isSplitDb = dynamicObject.getBoolean("issplit");
            if (!isSplitDb) {
                isExistNoSplit = true;
                break;
            }
        }
        // A split bill clashes with any existing unsplit bill of the same number, before ranges
        // are looked at.
        if (isSupportSplit && issplit) {
            if (isExistNoSplit) {
                return true;
            }
        }

        // 需要拆票的汇票，需同时验证是否与已存在汇票子票面范围重复
        if (isSupportSplit && issplit) {
            // A candidate clashes only when two things hold: isRepeatDraftBillNo reports its range
            // against startFlag and endFlag, and its joint-bank number starts with the same
            // prefix. Candidates with no account, or no joint-bank number, never match here.
            if (StringUtils.isNotEmpty(subBillRange) && subBillRange.contains("-")) {
                Long startFlag = Long.valueOf(subBillRange.split("-")[0]);
                Long endFlag = Long.valueOf(subBillRange.split("-")[1]);
                for (DynamicObject dynamicObject : payableBills) {
                    //借方
                    long drawerAccountFromDB = dynamicObject.getLong("draweraccount");
                    String subBillRangeFrombase = dynamicObject.getString("subbillrange");
                    String bebankNumberStr = "";
                    if (0L != drawerAccountFromDB) {
                        long accountId = drawerAccountFromDB;
                        DynamicObject accountDy = accountIdAndCateIdMap.get(accountId);
                        if (null != accountDy) {
                            bebankNumberStr = accountDy.getString("bank.bebank.number");
                        }
                    }
                    boolean isSameSubBillRange = DraftHelper.isRepeatDraftBillNo(subBillRangeFrombase, startFlag, endFlag);
                    if (EmptyUtil.isNoEmpty(bebankNumberStr)) {
                        if (bebankNumberStr.startsWith(substring) && isSameSubBillRange) {
                            return true;
                        }
                    }
                }
            }
        }
        // No rule matched. This includes split bills whose range is empty or has no "-".
        return false;
    }
}
