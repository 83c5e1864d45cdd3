/*
 * Checks payable bills before they are submitted as electronic drafts, and records each problem as
 * an error message on that bill instead of throwing. validate first runs four batch queries:
 * direct-connect settings keyed by drawer account, financial-institution records keyed by the
 * drawer account's bank, and bank-category and bank-name records keyed by the acceptor's
 * references. It then takes each bill through an ordered chain of checks. A `continue` ends the
 * checks for that bill only. getSelector must list every field that validate reads from the bill.
 */
package kd.tmc.cdm.business.validate.payablebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.ksql.util.StringUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.business.service.EleBillCommonHelper;
import kd.tmc.cdm.common.enums.BillMediumEnum;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.BeBankHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.data.NoteResult;

/**
 * 应付票据提交电票校验器
 */
public class PayableBillSubmitEleValidator extends AbstractTmcBizOppValidator {
    /**
     * Lists the bill fields loaded for this validator. A field read in validate but missing here
     * would not be available on the data entity, so both lists must change together.
     */
    @Override
    public List<String> getSelector() {
        // The capacity of 16 is only a starting size. The list holds twenty entries and grows as
        // they are added.
        List<String> fields = new ArrayList<>(16);
        fields.add("draftbilltranstatus");
        fields.add("electag");
        fields.add("isendorsepay");
        fields.add("draweraccount");
        fields.add("draftbilltype");
        fields.add("drawercompany");
        fields.add("draftbillno");
        fields.add("basedraftbillno");
        fields.add("billstatus");
        fields.add("contractno");
        fields.add("accepterfinorg");
        fields.add("company");
        fields.add("issuedate");
        // 承兑类型
        fields.add("acpflg");
        // 承兑手续费率
        fields.add("acpfer");
        // 保证金类型
        fields.add("baltyp");
        // 保证金账号
        fields.add("baleac");
        // 承兑行是否要求电票生成
        fields.add("elemustcontrol");
        //是否在线开立保证金
        fields.add("suretyonline");
        //保证金付款账号
        fields.add("suretypayacct");
        //保证金金额
        fields.add("suretymoney");
        return fields;
    }

    /**
     * Runs the checks in a fixed order for each bill. Within the main else-chain, only the first
     * failing condition among "already submitted", "wrong medium" and "not audited" is reported,
     * and the remaining checks run only when all three pass.
     */
    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
        // A null or empty batch returns before any query is made.
        if (EmptyUtil.isEmpty(dataEntitys)) {
            return;
        }
        //查询电票直连设置
        Map<Long, DynamicObject> eleConSets = getIshaveConset(dataEntitys);

        //查询出票人账号开户行的金融机构信息
        Map<Long, DynamicObject> finorginfos = getFinOrginfo(dataEntitys);

        //查询承兑行的银行类别
        Map<Long, DynamicObject> bankcgsettings = getBankcgsetting(dataEntitys);

        //查询承兑行的行名行号，用于校验是否维护了其他代码
        Map<Long, DynamicObject> beBanks = getBeBanks(dataEntitys);

        // Each bill is judged on its own. Every `continue` below skips only the remaining checks
        // for the current bill.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject payableBill = dataEntity.getDataEntity();

            /*应付票据【参数设置】*/
            DynamicObject drawerCompany = payableBill.getDynamicObject("drawercompany");
            DynamicObject company = payableBill.getDynamicObject("company");
            // The application id is looked up on every pass. The parameter itself is read per
            // drawer company, so bills from different companies can get different results.
            String appId = AppMetadataCache.getAppInfo("cdm").getId();
            // The value is cast to Boolean and unboxed; a drawer company is required here.
            boolean isElectronicBill = (Boolean) TmcParameterHelper.getAppParameter(appId, drawerCompany.getLong("id"), "iselectronicbill");
            // There is no `continue` after this error, so a bill with the parameter off can still
            // collect the later messages.
            if (!isElectronicBill) {
                addErrorMessage(dataEntity, ResManager.loadKDString("未启用提交电票参数，不能操作。", "PayableBillSubmitEleValidator_5", "tmc-cdm-business", new Object[0]));
            }

            Date issuedate = payableBill.getDate("issuedate");
            Date currentDate = DateUtils.getCurrentDate();
            // A null issue date passes. Example: an issue date of yesterday is before the current
            // date, so the bill gets this error and no further checks run.
            if (issuedate != null && issuedate.before(currentDate)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("电票的出票日期不能早于当前日期。", "PayableBillSubmitEleValidator_10", "tmc-cdm-business", new Object[0]));
                continue;
            }

            DynamicObject draftBillType = payableBill.getDynamicObject("draftbilltype");
            String settleTypeStr = draftBillType.getString("settlementtype");
            // Only when the settlement type is "5" is the proof-of-credit flag read. Other
            // settlement types never reach the flag.
            if ("5".equals(settleTypeStr)) {
                // 是否债权凭证
                boolean isproofofCredit = draftBillType.getBoolean("isproofofcredit");
                if (isproofofCredit) {
                    //对应的票据类型为“债权凭证”，该类型票据不支持“提交电票”。
                    addErrorMessage(dataEntity, ResManager.loadKDString("对应的票据类型为“债权凭证”，该类型票据不支持“提交电票”。", "PayableBillSubmitEleValidator_4_1", "tmc-cdm-business", new Object[0]));
                    continue;
                }
            }
            String billMedium = draftBillType.getString("billmedium");
            // A bill already marked as submitted is rejected at once, so the same bill cannot be
            // submitted twice.
            boolean elecTag = payableBill.getBoolean("electag");
            if (elecTag) {
                addErrorMessage(dataEntity, ResManager.loadKDString("已经提交电票，不允许再次提交。", "PayableBillSubmitEleValidator_4", "tmc-cdm-business", new Object[0]));
            } else if (!billMedium.equals("2")) {
                addErrorMessage(dataEntity, ResManager.loadKDString("提交电票，票据类型的票据介质必须为电票。", "PayableBillSubmitEleValidator_0", "tmc-cdm-business", new Object[0]));
            } else if (!"C".equals(payableBill.getString("billstatus"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("提交电票，单据状态必须为已审核。", "PayableBillSubmitEleValidator_1", "tmc-cdm-business", new Object[0]));
            } else {
                DynamicObject data = dataEntity.getDataEntity();
                // This primary key is the same account id that getIshaveConset reads under "ID",
                // so the containsKey test below matches keys of the same kind.
                Long drawerAccountId = (Long) data.getDynamicObject("draweraccount").getPkValue();
                String draftTranStatus = (String) data.get("draftbilltranstatus");
                // An empty status passes, and so does the FAILING status, which lets a failed
                // transaction be retried. Any other status is rejected.
                if (!EmptyUtil.isEmpty(draftTranStatus) && !DraftTranStatusEnum.FAILING.getValue().equals(draftTranStatus)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("只有票据交易状态为空或交易失败时的未出票的电票可以点击提交电票。", "PayableBillSubmitEleValidator_2", "tmc-cdm-business", new Object[0]));
                } else if (!eleConSets.containsKey(drawerAccountId)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("提交电票的票据必须在电票直连设置内维护出票人账号。", "PayableBillSubmitEleValidator_3", "tmc-cdm-business", new Object[0]));
                } else {
                    //光大银行来源的，合同号必填，不填给出防呆提示。
                    DynamicObject drawerAccount = data.getDynamicObject("draweraccount");
                    // When the drawer account's bank has no prefetched record, or that record has
                    // no bank category, `continue` skips every later check for this bill,
                    // including the time-window check.
                    if (!ObjectUtils.isEmpty(drawerAccount)) {
                        // 银行网点
                        Long bankId = drawerAccount.getDynamicObject("bank").getLong("id");
                        DynamicObject bank = finorginfos.get(bankId);
                        if (EmptyUtil.isEmpty(bank) || bank.getDynamicObject("bank_cate") == null) {
                            continue;
                        }
                        Long bankCatId = bank.getDynamicObject("bank_cate").getLong("id");
                        DynamicObject beBank = bank.getDynamicObject("bebank");
                        // The drawer bank's category is loaded one at a time. The prefetched
                        // category map holds only acceptor categories, so it cannot serve this
                        // lookup.
                        DynamicObject bankCat = BusinessDataServiceHelper.loadSingle(bankCatId, "bd_bankcgsetting");
                        String number = bankCat.getString("number");
                        String contractNo = data.getString("contractno");
                        // Only category number "BC-0030" requires a contract number. An empty
                        // contract number ends the checks for this bill.
                        if ("BC-0030".equals(number) && StringUtil.isEmpty(contractNo)) {
                            addErrorMessage(dataEntity, ResManager.loadKDString("光大银行电票交易合同号必填", "PayableBillSubmitEleValidator_8", "tmc-cdm-business", new Object[0]));
                            continue;
                        }

                        //行名行号基础数据省市（银企）为空，不让提交电票；
                        boolean flag = BeBankHelper.isBeBankProvinceCityFromBankEmpty(beBank);
                        if (flag) {
                            addErrorMessage(dataEntity, ResManager.loadKDString("合作金融机构“%s”对应行名行号基础数据的省份（银企）、城市（银企）字段为空，请先前往“基础服务云>基础资料>公共数据>行名行号”维护。", "CDM-E-207783", "tmc-cdm-business", beBank.getString("name")));
                            continue;
                        }
                    }

                    DynamicObject accepterFinOrg = data.getDynamicObject("accepterfinorg");
                    // 结算方式
                    String settlementType = draftBillType.getString("settlementtype");
                    // Acceptor checks need an acceptor with a positive id and a settlement type
                    // equal to the BANK value. These are the same conditions the prefetch methods
                    // filter on.
                    if (!ObjectUtils.isEmpty(accepterFinOrg) &&
                            accepterFinOrg.getLong("id") > 0 &&
                            SettleMentTypeEnum.BANK.getValue().equals(settlementType)) {
                        // A missing acceptor bank category or bank-name record ends this bill's
                        // checks, so the time-window and field checks below are skipped.
                        if (accepterFinOrg.getDynamicObject("bank_cate") == null) {
                            continue;
                        }
                        Long bankCatId = accepterFinOrg.getDynamicObject("bank_cate").getLong("id");
                        // The map was filled by getBankcgsetting with the same filter, so a
                        // category referenced here was part of that query.
                        DynamicObject bankCat = bankcgsettings.get(bankCatId);
                        String number = bankCat.getString("number");

                        if (accepterFinOrg.getDynamicObject("bebank") == null) {
                            continue;
                        }
                        Long beBankId = accepterFinOrg.getDynamicObject("bebank").getLong("id");
                        DynamicObject beBank = beBanks.get(beBankId);
                        String otherCode = beBank.getString("other_code");

                        // Category "BC-0030" with an empty other_code on the acceptor's bank-name
                        // record is rejected, and the checks stop. The settlement-type test
                        // repeats the enclosing condition.
                        if ("BC-0030".equals(number) && SettleMentTypeEnum.BANK.getValue().equals(settlementType) && StringUtil.isEmpty(otherCode)) {
                            addErrorMessage(dataEntity, ResManager.loadKDString("请在行名行号的其他代码处维护承兑行的机构号。如需具体机构号，请咨询承兑行。", "PayableBillSubmitEleValidator_9", "tmc-cdm-business", new Object[0]));
                            continue;
                        }

                        // Category "BC-0026" adds an error but does not `continue`, so the
                        // time-window and field checks still run and may add more messages.
                        if ("BC-0026".equals(number) && SettleMentTypeEnum.BANK.getValue().equals(settlementType)) {
                            addErrorMessage(dataEntity, ResManager.loadKDString("建行电子银行汇票不能直接提交电票，需要先至网银预出票后再通过关联预出票票据操作与应付票据关联!", "PayableBillSubmitEleValidator_7", "tmc-cdm-business", new Object[0]));
                        }
                    }


                    //校验当前时间是否在电票接口的有效时间内
                    NoteResult noteResult = new NoteResult();
                    noteResult.setBillId(payableBill.getLong("id"));
                    List<NoteResult> result = new ArrayList<>(1);
                    result.add(noteResult);
                    // The time window is judged against the bill's company, not the drawer company
                    // that was used for the parameter check.
                    boolean isCorrectTime = EleBillCommonHelper.isCorrectTimeToEB(result, company.getLong("id"));
                    if (!isCorrectTime) {
                        addErrorMessage(dataEntity, noteResult.getErrMsg());
                    }

                    //承兑行若要求电票生成，那电票切换就是必须电票生成
                    boolean eleMustControl = payableBill.getBoolean("elemustcontrol");
                    if (eleMustControl) {
                        String typeCode = "";
                        if (EmptyUtil.isNoEmpty(accepterFinOrg)) {
                            DynamicObject bankCate = accepterFinOrg.getDynamicObject("bank_cate");
                            if (EmptyUtil.isNoEmpty(bankCate)) {
                                // type_code is loaded separately because getBankcgsetting queries
                                // only id and number. typeCode stays "" when there is no category
                                // or no record, and then neither branch below matches.
                                DynamicObject[] bankCgSettings = TmcDataServiceHelper.load(new Object[]{bankCate.getLong("id")}, EntityMetadataCache.getDataEntityType("bd_bankcgsetting"));
                                if (EmptyUtil.isNoEmpty(bankCgSettings)) {
                                    typeCode = bankCgSettings[0].getString("type_code");
                                }
                            }
                            // The field requirements apply only to BANK settlement with the
                            // ELECTRIC medium. Other combinations add nothing here.
                            if (StringUtils.equals(settlementType, SettleMentTypeEnum.BANK.getValue()) && StringUtils.equals(billMedium, BillMediumEnum.ELECTRIC.getValue())) {
                                //电票 - 招商银行电子银承
                                String balTyp = payableBill.getString("baltyp");
                                // Under type code "308", acpflg and acpfer are always required.
                                // baltyp and baleac are required only when acpflg is "0". Example:
                                // acpflg "1" with an empty baleac raises no account error.
                                if (StringUtils.equals(typeCode, "308")) {
                                    String acpFlg = payableBill.getString("acpflg");
                                    BigDecimal acpFer = payableBill.getBigDecimal("acpfer");
                                    String balEac = payableBill.getString("baleac");
                                    // Each requirement adds its own message, so one bill can
                                    // collect several errors in a single pass.
                                    if (EmptyUtil.isEmpty(acpFlg)) {
                                        addErrorMessage(dataEntity, ResManager.loadKDString("招商银行电子银承时需要填写承兑类型。", "PayableBillSubmitEleValidator_11", "tmc-cdm-business", new Object[0]));
                                    }
                                    if (EmptyUtil.isEmpty(acpFer)) {
                                        addErrorMessage(dataEntity, ResManager.loadKDString("招商银行电子银承时需要填写承兑手续费率。", "PayableBillSubmitEleValidator_12", "tmc-cdm-business", new Object[0]));
                                    }
                                    if (StringUtils.equals(acpFlg, "0") && EmptyUtil.isEmpty(balTyp)) {
                                        addErrorMessage(dataEntity, ResManager.loadKDString("招商银行电子银承时需要填写保证金类型。", "PayableBillSubmitEleValidator_13", "tmc-cdm-business", new Object[0]));
                                    }
                                    if (StringUtils.equals(acpFlg, "0") && EmptyUtil.isEmpty(balEac)) {
                                        addErrorMessage(dataEntity, ResManager.loadKDString("招商银行电子银承时需要填写保证金账号。", "PayableBillSubmitEleValidator_14", "tmc-cdm-business", new Object[0]));
                                    }
                                } else if (StringUtils.equals(typeCode, "309")) {
                                    boolean isOnlineBal = payableBill.getBoolean("suretyonline");
                                    if (EmptyUtil.isEmpty(balTyp) && isOnlineBal) {
                                        addErrorMessage(dataEntity, ResManager.loadKDString("兴业银行电子银承在线开立保证金时需要填写保证金类型。", "PayableBillSubmitEleValidator_15", "tmc-cdm-business",
                                                new Object[0]));
                                    }
                                    if (EmptyUtil.isEmpty(payableBill.getDynamicObject("suretypayacct")) && isOnlineBal) {
                                        addErrorMessage(dataEntity, ResManager.loadKDString("兴业银行电子银承在线开立保证金时需要填写保证金付款账号。", "PayableBillSubmitEleValidator_16", "tmc-cdm-business",
                                                new Object[0]));
                                    }
                                    if (EmptyUtil.isEmpty(payableBill.getBigDecimal("suretymoney")) && isOnlineBal) {
                                        addErrorMessage(dataEntity, ResManager.loadKDString("兴业银行电子银承在线开立保证金时需要填写保证金金额。", "PayableBillSubmitEleValidator_17", "tmc-cdm-business",
                                                new Object[0]));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    //查询承兑行的行名行号
    private Map<Long, DynamicObject> getBeBanks(ExtendedDataEntity[] dataEntitys) {
        Map<Long, DynamicObject> map = new HashMap<>();
        // The filter keeps only bills with an acceptor, BANK settlement, a bank category and a
        // bank-name record. The Set removes duplicate ids, so bills that share an acceptor produce
        // one id.
        Set<Long> beBankIds = Arrays.stream(dataEntitys).filter(k -> EmptyUtil.isNoEmpty(k.getDataEntity().getDynamicObject("accepterfinorg")) && SettleMentTypeEnum.BANK.getValue().equals(k.getDataEntity().getDynamicObject("draftbilltype").getString("settlementtype"))
                && EmptyUtil.isNoEmpty(k.getDataEntity().getDynamicObject("accepterfinorg").getDynamicObject("bank_cate")) && EmptyUtil.isNoEmpty(k.getDataEntity().getDynamicObject("accepterfinorg").getDynamicObject("bebank")))
                .map(o -> o.getDataEntity().getDynamicObject("accepterfinorg").getDynamicObject("bebank").getLong("id")).collect(Collectors.toSet());
        if (EmptyUtil.isNoEmpty(beBankIds)) {
            QFilter qFilter = new QFilter("id", "in", beBankIds.toArray(new Long[]{}));
            // Only id and other_code are loaded, because other_code is the only field validate
            // reads from these records.
            DynamicObject[] bebanks = BusinessDataServiceHelper.load("bd_bebank", "id,other_code", new QFilter[]{qFilter});
            if (EmptyUtil.isNoEmpty(bebanks)) {
                map = Arrays.stream(bebanks).collect(Collectors.toMap(k -> k.getLong("id"), o -> o));
            }
        }
        return map;
    }

    //查询承兑行的银行类别
    private Map<Long, DynamicObject> getBankcgsetting(ExtendedDataEntity[] dataEntitys) {
        Map<Long, DynamicObject> map = new HashMap<>();
        Set<Long> bankCatIds = Arrays.stream(dataEntitys).filter(k -> EmptyUtil.isNoEmpty(k.getDataEntity().getDynamicObject("accepterfinorg")) && SettleMentTypeEnum.BANK.getValue().equals(k.getDataEntity().getDynamicObject("draftbilltype").getString("settlementtype"))
                && EmptyUtil.isNoEmpty(k.getDataEntity().getDynamicObject("accepterfinorg").getDynamicObject("bank_cate")))
                .map(o -> o.getDataEntity().getDynamicObject("accepterfinorg").getDynamicObject("bank_cate").getLong("id")).collect(Collectors.toSet());
        if (EmptyUtil.isNoEmpty(bankCatIds)) {
            QFilter qFilter = new QFilter("id", "in", bankCatIds.toArray(new Long[]{}));
            // Only id and number are loaded. type_code is not available from this map.
            DynamicObject[] bankcgsettings = BusinessDataServiceHelper.load("bd_bankcgsetting", "id,number", new QFilter[]{qFilter});
            if (EmptyUtil.isNoEmpty(bankcgsettings)) {
                map = Arrays.stream(bankcgsettings).collect(Collectors.toMap(k -> k.getLong("id"), o -> o));
            }
        }
        return map;
    }

    //查询出票人 现金对公银行账号 的基础数据
    private Map<Long, DynamicObject> getFinOrginfo(ExtendedDataEntity[] dataEntitys) {
        Map<Long, DynamicObject> map = new HashMap<>();
        Set<Long> bankIds = Arrays.stream(dataEntitys)
                .filter(k -> EmptyUtil.isNoEmpty(k.getDataEntity().getDynamicObject("draweraccount")))
                .map(o -> o.getDataEntity().getDynamicObject("draweraccount").getDynamicObject("bank").getLong("id")).collect(Collectors.toSet());
        if (EmptyUtil.isNoEmpty(bankIds)) {
            QFilter qFilter = new QFilter("id", "in", bankIds.toArray(new Long[]{}));
            // bank_cate and bebank are included because validate reads both from these records for
            // the category-number and province/city checks.
            DynamicObject[] finorginfos = BusinessDataServiceHelper.load("bd_finorginfo", "id,number,bank_cate,bebank", new QFilter[]{qFilter});
            if (EmptyUtil.isNoEmpty(finorginfos)) {
                map = Arrays.stream(finorginfos).collect(Collectors.toMap(k -> k.getLong("id"), o -> o));
            }
        }
        return map;
    }

    //查询电票直连设置
    private Map<Long, DynamicObject> getIshaveConset(ExtendedDataEntity[] dataEntitys) {
        Map<Long, DynamicObject> map = new HashMap<>();
        Set<Long> drawerAccountIds = Arrays.stream(dataEntitys)
                .filter(e -> EmptyUtil.isNoEmpty(e.getDataEntity().getDynamicObject("draweraccount")))
                .map(o -> o.getDataEntity().getDynamicObject("draweraccount").getLong("ID")).collect(Collectors.toSet());
        if (EmptyUtil.isNoEmpty(drawerAccountIds)) {
            // Settings are matched on defaultaccount.id, so only settings whose default account is
            // one of the batch's drawer accounts are returned.
            QFilter qFilter = new QFilter("defaultaccount.id", "in", drawerAccountIds.toArray(new Long[]{}));
            DynamicObject[] eleConSets = BusinessDataServiceHelper.load("cdm_electicdirconset", "id,defaultaccount", new QFilter[]{qFilter});
            if (EmptyUtil.isNoEmpty(eleConSets)) {
                for (DynamicObject eleConSet : eleConSets) {
                    Long defaultaccountid = eleConSet.getDynamicObject("defaultaccount").getLong("id");
                    // put overwrites, so if two settings share a default account, the one that
                    // comes later in the result is kept.
                    map.put(defaultaccountid, eleConSet);
                }
            }
        }
        return map;
    }
}
