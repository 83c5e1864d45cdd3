/*
 * Creates draft trade bills (cdm_drafttradebill) from a draft allocation bill when one of its
 * entries reaches an endorsement step, then completes and processes them. validate() may fill the
 * bill's createpoolaccount before the main run. doExecute() first finds trade bills that already
 * exist for the bill's entries and skips pushing those entries. It flags the rest with isneedpush
 * and pushes the bill. It then sets endorsee, company and payer bank data, fills the counterparty
 * account name, and runs save, submit and audit. Last, it writes the trade bill ids back onto the
 * entries. The instance fields are lookup caches filled by predealBankAccountInfoBatch and
 * findByAmAccount and read later in doExecute's bank-fill loop. A field is overwritten only when
 * its query returns rows, so a reused instance keeps values from an earlier run.
 */
package kd.tmc.cdm.business.pool.actions.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.business.pool.state.TransferStateEnums;
import kd.tmc.cdm.common.enums.DispatchRuleEnum;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.enums.TransBillOpStatusEnum;
import kd.tmc.cdm.common.helper.BankAccountHelper;
import kd.tmc.cdm.common.helper.BaseDataHelper;
import kd.tmc.cdm.common.helper.BotpHelper;
import kd.tmc.cdm.common.helper.RecEleDraftHelper;
import kd.tmc.cdm.common.helper.SystemParameterHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 调拨单背书状态变更时，生成相应的背书业务处理单
 */
public class EndorseCreateAction extends AbstractTransferAction {
    private static final Log logger = LogFactory.getLog(EndorseCreateAction.class);


    /** 直连信息表中被背书人的兜底账号，用于给业务处理单赋值 **/
    private String remainBankNumberStr = "";

    //am_accountbank 中被背书人的兜底账号
    private String remainBankNumberStrByAm = "";

    /**
     * bd_finorginfo row (bebank, union_number) for the bank of the account in remainBankNumberStr.
     * It is set by predealBankAccountInfoBatch and stays null when no such row is found.
     */
    private DynamicObject remainBankAccount = null;

    /**
     * bd_finorginfo row for the bank of the account in remainBankNumberStrByAm. It is set only by
     * findByAmAccount.
     */
    private DynamicObject remainBankAccountByAm = null;

    /**
     * Maps a cdm_receivablebill id to the id of its bankaccount.bank. doExecute uses it to go from
     * a trade bill's first draft to that draft's opening bank.
     */
    private Map<Long, Long> draftIdAndBankIdMap = new HashMap<>();

    /**
     * Maps a bd_finorginfo id to its bank_cate id, which is the second step from draft bank to
     * bank category.
     */
    private Map<Long, Long> bdFinOrgIdAndCateIdMap = new HashMap<>();

    /**
     * Maps a directconnchannel id to the endorsee's cdm_electicdirconset row. When several rows
     * share a channel, the first one queried is kept.
     */
    private Map<Long, DynamicObject> directConnChannelIdAndDyMap = new HashMap<>();

    /**
     * Maps a bd_finorginfo id to its row (bebank, union_number). It covers only the banks of the
     * default accounts found in the direct-connection configs.
     */
    private Map<Long, DynamicObject> bdfinorginfoByConsetMap = new HashMap<>();

    /**
     * Maps a bank category id to the endorsee's first am_accountbank row of that category. Only
     * findByAmAccount fills it.
     */
    private Map<Long, DynamicObject> bankCateAndDyMapByAm = new HashMap<>();

    /**
     * Maps a bd_finorginfo id to its row, loaded for the "bank" values of the endorsee's
     * am_accountbank rows.
     */
    private Map<Long, DynamicObject> bdfinorginfoByAmMap = new HashMap<>();




    /**
     * Runs the parent check first and stops with false when it fails. When isSubmitEle() holds,
     * the draft must carry a bank account, or a KDBizException is thrown. Then, if the bill has a
     * source bill, its dispatch rule is not DIRECT, and RecEleDraftHelper confirms the case,
     * createpoolaccount is filled on the in-memory transfer bill. Nothing is saved here. In every
     * other case the method returns true.
     */
    @Override
    public boolean validate() {
        boolean validate = super.validate();
        if(!validate){
            logger.info("EndorseCreateAction validate is false");
            return false;
        }

        DynamicObject transferBill = context.getTransferBill();
        DynamicObject transferEntry = context.getTransferEntry();
        DynamicObject draftBill = transferEntry.getDynamicObject("e_draftbill");

        if (isSubmitEle()) {
            DynamicObject bankAccount = draftBill.getDynamicObject("bankaccount");
            //票据介质为电票时，银行账户为必填项
            if (Objects.isNull(bankAccount)) {
                throw new KDBizException(ResManager.loadKDString("票据介质为电票时，银行账户为必填项。", "EndorseCreateAction_1", "tmc-cdm-business", new Object[0]));
            }

            // The dispatch rule is compared as a raw string with DispatchRuleEnum.DIRECT's value.
            // A null rule therefore counts as not direct.
            Long resourceId = transferBill.getLong("sourcebillid");
            String dispatchrule = transferBill.getString("dispatchrule");
            boolean isDirect = Objects.equals(dispatchrule, DispatchRuleEnum.DIRECT.getValue());

            //有来源单据且非直连调度时，补充票据池创建单位的账户
            if (EmptyUtil.isNoEmpty(resourceId) && !isDirect) {
                boolean judgeOfEleOrPaperBill = RecEleDraftHelper.judgeOfEleOrPaperBill(transferBill, draftBill);
                logger.info("judgeOfEleOrPaperBill is:" + judgeOfEleOrPaperBill);
                if (judgeOfEleOrPaperBill) {
                    // The account is reloaded in full as bd_accountbanks so that getCreatePoolOrg
                    // can walk bank.bank_cate on it.
                    DynamicObject bankAccountDy = TmcDataServiceHelper.loadSingle(bankAccount.getPkValue(), "bd_accountbanks");

                    getCreatePoolOrg(transferBill, bankAccountDy);
                }
            }
        }
        return true;
    }

    /**
     * Chooses createpoolaccount from the direct-connection configs (cdm_electicdirconset) of the
     * transfer bill's company. The first try matches configs of that company whose directconnchannel
     * equals the bank_cate id of the account's bank. If none match, the method looks at all of the
     * company's configs: the first one with istransbank set wins, and otherwise the first config
     * found is used. Example: the company has three configs, none match, and only the second has
     * istransbank. Its defaultaccount is used. With no config at all, createpoolaccount is left as
     * it was.
     */
    private void getCreatePoolOrg(DynamicObject transferBill, DynamicObject bankAccount) {
        DynamicObject createPoolOrg = transferBill.getDynamicObject("company");
        DynamicObject bankCate = bankAccount.getDynamicObject("bank").getDynamicObject("bank_cate");
        long bankId = bankCate == null ? 0L : bankCate.getLong("id");
        QFilter billBankIdIdFilter = new QFilter("directconnchannel", "=", bankId);
        QFilter createOrgIdFilter = new QFilter("company", "=", createPoolOrg.getPkValue());

        /**
         * 票据池创建单位对应 且开户行对应：取该配置的默认账号
         * 票据池创建单位对应 但开户行不对应：优先使用托管行的配置，否则使用第一条配置的默认账号
         * **/
        DynamicObject[] eleDirectSetListByBank =
                BusinessDataServiceHelper.load("cdm_electicdirconset", "id,defaultaccount",
                        new QFilter[]{createOrgIdFilter, billBankIdIdFilter});

        // An empty result from the bank-specific query sends the lookup to the company-wide
        // fallback.
        if (EmptyUtil.isEmpty(eleDirectSetListByBank)) {

            //按开户行查不到时，取该单位的直连配置，托管行优先
            DynamicObject[] eleDirectSetListByCreateOrg =
                    BusinessDataServiceHelper.load("cdm_electicdirconset", "id,defaultaccount,istransbank",
                            new QFilter[]{createOrgIdFilter});


            if(EmptyUtil.isNoEmpty(eleDirectSetListByCreateOrg)){
                List<DynamicObject> istransbankList =
                        Arrays.stream(eleDirectSetListByCreateOrg).filter(x -> x.getBoolean("istransbank")).collect(Collectors.toList());

                if(EmptyUtil.isNoEmpty(istransbankList)){
                    transferBill.set("createpoolaccount",
                            istransbankList.get(0).getDynamicObject("defaultaccount"));
                }else {
                    transferBill.set("createpoolaccount",
                            eleDirectSetListByCreateOrg[0].getDynamicObject("defaultaccount"));
                }
            }
        } else {
            // When several configs match the bank, the first one returned is used.
            transferBill.set("createpoolaccount",
                    eleDirectSetListByBank[0].getDynamicObject("defaultaccount"));
        }
    }


    /**
     * Main step, run after validate. It collects trade bills that already exist and pushes new
     * ones only for entries that still lack them. It sets endorsee, company and bank data
     * according to the current transfer state, fills missing payer bank data for electronic
     * drafts, and sets the counterparty name. It then drives save, submit and audit, and finally
     * links the trade bills back to the transfer entries. Any failure is thrown as an exception.
     * The method returns true only when every step succeeded.
     */
    @Override
    protected boolean doExecute() {

        /**
         * 1，重试时，只处理出错的分录
         * 2，第一次执行，全部执行
         * 
         * 无论从上边哪个方式进入，都通过业务处理单判断是否下推过
         * 假如已经下推过，拿到已经下推的单据  继续下边的流程，并更新业务处理单和源单据
         */
        DynamicObject transferBill = context.getTransferBill();
        DynamicObject transferEntry = context.getTransferEntry();
        // Set when this run is a resend after an earlier failure. It is one of two triggers for
        // the lookup of existing trade bills below.
        boolean fromFailResend = context.getFromFailResend();
        //调拨单分录ID的集合
        Set<Long> entryIdSet =
                (Set<Long>)transferBill.getDynamicObjectCollection("entryentity").stream().map(e1 -> e1.getLong("id")).collect(Collectors.toSet());
        logger.info("EndorseCreateAction doExecute start that。" + fromFailResend + ",entryIdSet size:"
                + entryIdSet.size());

        //票据交易供下边其他单据使用
        List<DynamicObject> tradeBillList = new ArrayList<>(16);
        //调度规则
        String dispatchRule = transferBill.getString("dispatchrule");
        String bizType = transferBill.getString("biztype");
        String e_opbilltsteps = transferEntry.getString("e_opbilltsteps");
        //间接调度的调拨业务在下拨背书时，按当前分录单行处理
        boolean isSingleDeal = DispatchRuleEnum.INDIRECT.getValue().equals(dispatchRule) && "allocate".equals(bizType) && "endorsedown_create".equals(e_opbilltsteps);

        // Ids of trade bills found on retry. Later, a non-empty set sends processing into the
        // status-based save, submit and audit branch instead of the plain chain.
        Set<Long> hashPushedIdSet = new HashSet<>(16);
        //存放下推了这条数据的调拨单分录id
        Set<Long>pushEntryIdSet=new HashSet<>(16);

        try {
            String e_transoptionstatus = transferEntry.getString("e_transoptionstatus");
            // The lookup runs when the run is a resend or when the current entry's status already
            // equals TransBillOpStatusEnum.FAIL.
            if (fromFailResend || TransBillOpStatusEnum.FAIL.getValue().equals(e_transoptionstatus)) {
                //查出调拨分录对应的业务处理单：
                //1，来源单据类型
                //2，来源单据pkid
                //3，被背书人
                QFilter qFilters =new QFilter("sourcebilltype", "=", "cdm_draftallocation")
                        .and(new QFilter("allocbillentryid", "in", entryIdSet))
                        .and(new QFilter("sourcebillid", "=", transferBill.getLong("id")));
                // The endorsee filter depends on the step. For any other step value, trade bills
                // for every endorsee match.
                switch (e_opbilltsteps){
                    case "endorseup_create":
                        // For the upward endorsement, the endorsee is the company that owns the
                        // bill pool.
                        qFilters.and(new QFilter("beendorsor", "=", transferBill.getDynamicObject("billpool").getDynamicObject("company").getLong("id")));
                        break;
                    case "endorsedown_create":
                    case "endorse_create":
                        // For the downward and plain endorsement, the endorsee is the transfer
                        // bill's incompany.
                        qFilters.and(new QFilter("beendorsor", "=", transferBill.getDynamicObject("incompany").getLong("id")));
                        break;
                    default:
                        break;
                }
                // Only id and allocbillentryid are read at first. Full objects are loaded below
                // only when matches exist.
                DynamicObjectCollection tradeBillArr =
                        QueryServiceHelper.query("cdm_drafttradebill", "id,allocbillentryid", new QFilter[] {qFilters});

                if (EmptyUtil.isNoEmpty(tradeBillArr)) {
                    // 如果已经查找到了，跳过下推这一步，下推这一步本身比较慢
                    logger.info("EndorseCreateAction doExecute tradeBillArr is not null。"
                            + tradeBillArr.get(0).getLong("id"));

                    hashPushedIdSet =
                            (Set<Long>)tradeBillArr.stream().map(e1 -> e1.getLong("id")).collect(Collectors.toSet());
                    // The found trade bills are loaded in full so their fields can be changed and
                    // saved later.
                    DynamicObject[] tradeBills = BusinessDataServiceHelper.load(hashPushedIdSet.toArray(),
                            MetadataServiceHelper.getDataEntityType("cdm_drafttradebill"));
                    if (EmptyUtil.isNoEmpty(tradeBills)) {
                        tradeBillList.addAll(Arrays.stream(tradeBills).collect(Collectors.toList()));
                    }
                    Set<Long> allocbillentryidSet = (Set<Long>)tradeBillArr.stream()
                            .map((e1) -> e1.getLong("allocbillentryid")).collect(Collectors.toSet());
                    // Example: the bill has entries {1,2,3} and trade bills already exist for 1
                    // and 2. entryIdSet becomes {3}, so only entry 3 can be pushed again.
                    entryIdSet.removeAll(allocbillentryidSet);
                }
            }
            // When every entry already has a trade bill, pushing is skipped and processing goes on
            // with the retry bills alone.
            if (EmptyUtil.isNoEmpty(entryIdSet)) {
                logger.info("EndorseCreateAction doExecute tradeBillArr is null。");

                Map<String, String> tCustomParam = new HashMap<>();
                // Custom parameters passed to the BOTP push. isfromcas is added only when the
                // source bill id matches a cas_paybill record.
                tCustomParam.put("autoallocation", "true");
                long sourceBillId = transferBill.getLong("sourcebillid");
                if (EmptyUtil.isNoEmpty(sourceBillId)) {
                    DynamicObject casPayBillDy = QueryServiceHelper.queryOne("cas_paybill", "id",
                            new QFilter[]{new QFilter("id", "=", sourceBillId)});


                    if (EmptyUtil.isNoEmpty(casPayBillDy)) {
                        tCustomParam.put("isfromcas", "true");
                    }

                }
                //下推后所有业务处理单的id
                Set<Long> pushedTradeBillIdSet=new HashSet<>(16);
                if (isSingleDeal ) {
                    //如果行的数据没下推，则下推，否则跳过。
                    if(   EmptyUtil.isEmpty(transferEntry.getLong("outendorsebill")) && entryIdSet.contains(transferEntry.getLong("id"))){
                        //1，通过调拨分录未下推判断
                        Long entryId = transferEntry.getLong("id");
                        Set<Long> tradeBillAllocEntryIdSet = queryPushedAllocEntryId(entryId,pushedTradeBillIdSet);
                        //如果下推过，此事务的没有完成，则返回已经下推的单据
                        if(!tradeBillAllocEntryIdSet.contains(entryId)){
                            //给行打个需要下推标记，如果保存事务回滚了，更新不上。
                            transferEntry.set("isneedpush", true);
                            pushEntryIdSet.add(entryId);
                            // The whole transfer bill is saved to persist the flag on the current
                            // entry.
                            SaveServiceHelper.save(new DynamicObject[] {transferBill});
                        }
                    }
                } else {
                    DynamicObjectCollection entitys = transferBill.getDynamicObjectCollection("entryentity");
                    boolean isNeedUpdate=false;
                    for (DynamicObject entity : entitys) {
                        Long entryId = entity.getLong("id");
                        //按背书行进行下推，背书行，如果已经下推过，则跳过
                        if("endorsedown_create".equals(e_opbilltsteps)){
                            if(EmptyUtil.isEmpty(entity.getLong("outendorsebill")) && entryIdSet.contains(entryId)){
                                Set<Long> tradeBillAllocEntryIdSet = queryPushedAllocEntryId(entryId, pushedTradeBillIdSet);
                                //如果下推过，此事务的没有完成，则返回已经下推的单据
                                if(!tradeBillAllocEntryIdSet.contains(entryId)){
                                    entity.set("isneedpush", true);
                                    pushEntryIdSet.add(entryId);
                                    isNeedUpdate=true;
                                }
                            }
                        }else{
                            if(EmptyUtil.isEmpty(entity.getLong("inendorsebill")) && entryIdSet.contains(entryId)){

                                Set<Long> tradeBillAllocEntryIdSet = queryPushedAllocEntryId(entryId, pushedTradeBillIdSet);
                                //如果下推过，此事务的没有完成，则返回已经下推的单据
                                if(!tradeBillAllocEntryIdSet.contains(entryId)){
                                    entity.set("isneedpush", true);
                                    pushEntryIdSet.add(entryId);
                                    isNeedUpdate=true;
                                }
                            }
                        }
                    }
                    if(isNeedUpdate){
                        // The bill is saved once after the loop, and only when at least one entry
                        // was flagged.
                        SaveServiceHelper.save(new DynamicObject[] {transferBill});
                    }
                }
                // The whole transfer bill is pushed to cdm_drafttradebill. The push runs even when
                // no entry was flagged in this run, as long as entryIdSet is not empty.
                DynamicObject[] tradeBillsByPushNow = BotpHelper.push(transferBill, "cdm_drafttradebill", tCustomParam);
                if (EmptyUtil.isNoEmpty(tradeBillsByPushNow)) {
                    //业务处理单下推成功后，清除下推分录的需要下推标记
                    setPushInfo(transferBill,pushEntryIdSet);
                    tradeBillList.addAll((Collection<? extends DynamicObject>)Arrays.stream(tradeBillsByPushNow)
                            .collect(Collectors.toList()));
                }
                if(!pushedTradeBillIdSet.isEmpty()){
                    // Trade bills that existed before this run, found through
                    // queryPushedAllocEntryId, join the list so they are processed and linked like
                    // new ones.
                    DynamicObject[] pushedTradeBills = BusinessDataServiceHelper.load(pushedTradeBillIdSet.toArray(),
                            MetadataServiceHelper.getDataEntityType("cdm_drafttradebill"));
                    tradeBillList.addAll((Collection<? extends DynamicObject>)Arrays.stream(pushedTradeBills)
                            .collect(Collectors.toList()));
                }
            }
        } catch (Exception e) {
            logger.error("调拨单下推业务处理单异常。", e);
            //业务处理单下推异常，清除下推分录的需要下推标记
            setPushInfo(transferBill,pushEntryIdSet);
            throw e;
        }
        // This throws when neither the retry lookup nor the push produced any trade bill.
        if (EmptyUtil.isEmpty(tradeBillList)) {
            setPushInfo(transferBill,pushEntryIdSet);
            throw new KDBizException(
                    ResManager.loadKDString("票据池调度单下推的业务处理单为空。", "EndorseCreateAction_0", "tmc-cdm-business", new Object[0]));
        }
        TransferStateEnums currState = context.getCurrState();
        //单行处理时，只保留当前分录对应的业务处理单
        if(isSingleDeal){
            // In single-entry mode, every trade bill whose sourcebillentryid differs from the
            // current entry's pk is dropped, including any loaded on retry.
            tradeBillList.removeIf(tb->!Objects.equals(tb.getLong("sourcebillentryid"),transferEntry.getPkValue()));
        }
        DynamicObject createPoolCompany = transferBill.getDynamicObject("billpool").getDynamicObject("company");
        // This second check covers the case where the single-entry filter removed every trade
        // bill.
        if (tradeBillList.isEmpty()) {
            logger.info("tradeBillList 为空。");
            throw new KDBizException(
                    ResManager.loadKDString("票据池调度单下推的业务处理单为空。", "EndorseCreateAction_0", "tmc-cdm-business", new Object[0]));
        }
        logger.info("tradeBillList size is:" + tradeBillList.size());

        // The endorsee depends on the state. In ENDORSEUP_CREATE it is the pool company. In
        // ENDORSEDOWN_CREATE and ENDORSE_CREATE it is incompany. Other states change nothing. Each
        // trade bill's company comes from the draft of its first entry only.
        if (currState == TransferStateEnums.ENDORSEUP_CREATE) {
            //被背书人：票据池创建单位
            DynamicObject createAccount = transferBill.getDynamicObject("createpoolaccount");
            // The bank institution row is looked up once per run, not once per trade bill, because
            // every trade bill gets the same account.
            DynamicObject bankAcctByAm  = getBankAcctByAm(createAccount);
            for (DynamicObject tradeBillDy : tradeBillList) {
                DynamicObject cpmpanyDy = tradeBillDy.getDynamicObjectCollection("entrys").get(0)
                        .getDynamicObject("draftbill").getDynamicObject("company");
                tradeBillDy.set("beendorsor", createPoolCompany);
                tradeBillDy.set("company", cpmpanyDy);
                // Payer bank data comes from the pool account only under INDIRECT dispatch.
                if(Objects.equals(dispatchRule, DispatchRuleEnum.INDIRECT.getValue())){
                    fillTradeTypeDy(createAccount, bankAcctByAm, tradeBillDy);
                }
            }
        } else if (currState == TransferStateEnums.ENDORSEDOWN_CREATE) {
            //被背书人：调入单位
            DynamicObject inAccount = transferBill.getDynamicObject("inaccount");
            DynamicObject inAccountByAm  = getBankAcctByAm(inAccount);
            for (DynamicObject tradeBillDy : tradeBillList) {
                DynamicObject cpmpanyDy = tradeBillDy.getDynamicObjectCollection("entrys").get(0)
                        .getDynamicObject("draftbill").getDynamicObject("company");
                tradeBillDy.set("beendorsor", transferBill.get("incompany"));
                tradeBillDy.set("company", cpmpanyDy);
                // The downward endorsement fills payer bank data from inaccount only under
                // INDIRECT dispatch.
                if(Objects.equals(dispatchRule, DispatchRuleEnum.INDIRECT.getValue())){
                    fillTradeTypeDy(inAccount, inAccountByAm, tradeBillDy);
                }
            }
        } else if (currState == TransferStateEnums.ENDORSE_CREATE) {
            //被背书人：调入单位
            DynamicObject inAccount = transferBill.getDynamicObject("inaccount");
            DynamicObject inAccountByAm  = getBankAcctByAm(inAccount);
            for (DynamicObject tradeBillDy : tradeBillList) {
                DynamicObject cpmpanyDy = tradeBillDy.getDynamicObjectCollection("entrys").get(0)
                        .getDynamicObject("draftbill").getDynamicObject("company");
                tradeBillDy.set("beendorsor", transferBill.getDynamicObject("incompany"));
                tradeBillDy.set("company", cpmpanyDy);
                // Unlike the two branches above, the plain endorsement fills bank data only under
                // DIRECT dispatch.
                if(Objects.equals(dispatchRule, DispatchRuleEnum.DIRECT.getValue())){
                    fillTradeTypeDy(inAccount, inAccountByAm, tradeBillDy);
                }
            }
        }
        //电票的业务处理单付款方银行账户为空时，按直连信息表、am_accountbank 补充付款方银行信息
        Set<Long> closeSubmEleByBatch = isCloseSubmEleByBatch(tradeBillList);
        if (EmptyUtil.isNoEmpty(closeSubmEleByBatch)) {
            // Selects the trade bills of those types whose bankacct is still empty after the
            // state-specific fill above.
            List<DynamicObject> tradeBillBankEmptyList = tradeBillList.stream().filter(e1 -> {
                return closeSubmEleByBatch.contains(e1.getDynamicObject("drafttype").getLong("id"))
                        && EmptyUtil.isEmpty(e1.getString("bankacct"));
            }).collect(Collectors.toList());
            if (EmptyUtil.isNoEmpty(tradeBillBankEmptyList)) {
                // Gathers the draft ids of every entry of those trade bills.
                // predealBankAccountInfoBatch maps them to banks.
                Set<Long> draftBillIdSet =
                        tradeBillBankEmptyList.stream().map(e1 -> e1.getDynamicObjectCollection("entrys"))
                        .filter(o -> !CollectionUtils.isEmpty(o)).flatMap(Collection::stream)
                        .map(e -> e.getDynamicObject("draftbill").getLong("id")).collect(Collectors.toSet());

                // Fills the lookup fields before the loop reads them. The endorsee of the first
                // trade bill in the list is used for all of them.
                predealBankAccountInfoBatch(tradeBillBankEmptyList, draftBillIdSet);
                for (DynamicObject tradeBillDy : tradeBillBankEmptyList) {
                    String bankAcctStr = tradeBillDy.getString("bankacct");
                    DynamicObject draftBillDy =
                            tradeBillDy.getDynamicObjectCollection("entrys").get(0).getDynamicObject("draftbill");
                    long bankId = draftIdAndBankIdMap.get(draftBillDy.getLong("id"));
                    // A trade bill is skipped when it already has an account or when its draft has
                    // no opening bank.
                    if (EmptyUtil.isNoEmpty(bankAcctStr) || EmptyUtil.isEmpty(bankId)) {
                        continue;
                    }
                    //根据开户行id 在金融组织信息中查到对应的银行类别
                    long cateId = bdFinOrgIdAndCateIdMap.get(bankId);
                    //直连信息表中查默认账号 只更新银行账户 银行联行号 银行名称
                    DynamicObject consetDy = directConnChannelIdAndDyMap.get(cateId);
                    //直连账号表中查找到了信息
                    if (EmptyUtil.isNoEmpty(consetDy)) {
                        tradeBillDy.set("bankacct",
                                consetDy.getString("defaultaccount.bankaccountnumber"));
                        // bankcode and bank are set only when the default account's bank has a
                        // bd_finorginfo row. Otherwise only bankacct changes.
                        long bconsetBnkId = consetDy.getLong("defaultaccount.bank");
                        DynamicObject bdfinorginfoDy = bdfinorginfoByConsetMap.get(bconsetBnkId);
                        if (EmptyUtil.isNoEmpty(bdfinorginfoDy)) {
                            tradeBillDy.set("bankcode", bdfinorginfoDy.getString("union_number"));
                            tradeBillDy.set("bank", bdfinorginfoDy.getDynamicObject("bebank"));
                        }
                    } else {
                        //直连账号表中的兜底账号
                        if(EmptyUtil.isNoEmpty(remainBankNumberStr)) {
                            tradeBillDy.set("bankacct", remainBankNumberStr);
                            if(EmptyUtil.isNoEmpty(remainBankAccount)){
                                tradeBillDy.set("bankcode",
                                        remainBankAccount.getString("union_number"));
                                tradeBillDy.set("bank", remainBankAccount.getDynamicObject("bebank"));
                            }
                        }else {
                            //都没有查到，则取 am_accountbank 中同银行类别的账户
                            DynamicObject bankByAmDy = bankCateAndDyMapByAm.get(cateId);
                            if(EmptyUtil.isNoEmpty(bankByAmDy)){
                                tradeBillDy.set("bankacct", bankByAmDy.getString("bankaccountnumber"));
                                long bankIdByAm = bankByAmDy.getLong("bank");
                                //查出银行联行号的
                                DynamicObject bdfinorginfoByAm = bdfinorginfoByAmMap.get(bankIdByAm);
                                if(EmptyUtil.isNoEmpty(bdfinorginfoByAm)) {
                                    tradeBillDy.set("bankcode", bdfinorginfoByAm.getString("union_number"));
                                    tradeBillDy.set("bank", bdfinorginfoByAm.getDynamicObject("bebank"));
                                }
                            }else {
                                //都没有找到银行账号则取 am_accountbank 的兜底账号
                                tradeBillDy.set("bankacct",remainBankNumberStrByAm);
                                if(EmptyUtil.isNoEmpty(remainBankAccountByAm)) {
                                    tradeBillDy.set("bankcode", remainBankAccountByAm.getString("union_number"));
                                    tradeBillDy.set("bank", remainBankAccountByAm.getDynamicObject("bebank"));
                                }
                            }
                        }
                    }
                }
            }
        }


        // 批量填充对手方户名
        setOppAccNameBatch(tradeBillList);
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("autoallocation", "true");
        // isindrect carries the single-entry flag as the string "true" or "false".
        operateOption.setVariableValue("isindrect",String.valueOf(isSingleDeal));
        OperationResult result = null;
        try {
            logger.info("isFromReFail is:");
            // On retry, bills found earlier may already be saved or submitted. They are handled by
            // status instead of going through the full chain again.
            if (EmptyUtil.isNoEmpty(hashPushedIdSet)) {
                final Set<Long> finalHashPushedIdSet = hashPushedIdSet;
                List<DynamicObject> newPushTradeBillColl = tradeBillList.stream()
                        .filter((e1) -> !finalHashPushedIdSet.contains(e1.getLong("id"))).collect(Collectors.toList());
                List<DynamicObject> hasPushTradeBillColl = tradeBillList.stream()
                        .filter((e1) -> finalHashPushedIdSet.contains(e1.getLong("id"))).collect(Collectors.toList());
                // Newly pushed bills are saved first. The successful ones are reloaded and added
                // to the existing list, so the status grouping below sends them on to submit and
                // audit.
                if (EmptyUtil.isNoEmpty(newPushTradeBillColl)) {
                    //新下推的先保存
                    result = doOperate("save", "cdm_drafttradebill",
                            (DynamicObject[])newPushTradeBillColl.toArray(new DynamicObject[0]), operateOption);
                    if (result.isSuccess()) {
                        DynamicObject[] saveDys =
                                BusinessDataServiceHelper.load(result.getSuccessPkIds().stream().map((o) -> Long.parseLong(o.toString()))
                                        .toArray(), MetadataServiceHelper.getDataEntityType("cdm_drafttradebill"));
                        if (EmptyUtil.isNoEmpty(newPushTradeBillColl)) {
                            hasPushTradeBillColl.addAll((Collection<? extends DynamicObject>)Arrays.stream(saveDys)
                                    .collect(Collectors.toList()));
                        }
                    }
                }
                //按单据状态分组
                Map<String, List<DynamicObject>> tradeListByStatus = hasPushTradeBillColl.stream()
                        .collect(Collectors.groupingBy(e1 -> e1.getString("billstatus")));
                List<DynamicObject> saveTradeList = tradeListByStatus.get("A");
                List<DynamicObject> submitTradeList = tradeListByStatus.getOrDefault("B", new ArrayList<>());

                //暂存的再进行提交审核
                if (EmptyUtil.isNoEmpty(saveTradeList)) {
                    // Saved bills are submitted. The successful ones are reloaded and added to the
                    // submit group so they are audited in the same pass.
                    result = doOperate("submit", "cdm_drafttradebill",
                            (DynamicObject[])saveTradeList.toArray(new DynamicObject[0]), operateOption);
                    if (result.isSuccess()) {
                        DynamicObject[] submitDys =
                                BusinessDataServiceHelper.load(result.getSuccessPkIds().stream().map((o) -> Long.parseLong(o.toString()))
                                        .toArray(), MetadataServiceHelper.getDataEntityType("cdm_drafttradebill"));
                        submitTradeList
                                .addAll((Collection<? extends DynamicObject>)Arrays.stream(submitDys).collect(Collectors.toList()));
                    }
                }
                //提交的进行审核
                if (EmptyUtil.isNoEmpty(submitTradeList)) {
                    result = doOperate("audit", "cdm_drafttradebill",
                            (DynamicObject[])submitTradeList.toArray(new DynamicObject[0]), operateOption);
                }
            } else {
                // First run: save, then submit, then audit. Each step works only on the bills that
                // succeeded in the step before it, reloaded by their success pks. The first step
                // that fails ends the chain, and its result is kept.
                result = doOperate("save", "cdm_drafttradebill",
                        (DynamicObject[])tradeBillList.toArray(new DynamicObject[0]), operateOption);
                if (result.isSuccess()) {
                    //执行提交 在判断是否成功 执行审核操作
                    DynamicObject[] saveDys =
                            BusinessDataServiceHelper.load(result.getSuccessPkIds().stream().map((o) -> Long.parseLong(o.toString()))
                                    .toArray(), MetadataServiceHelper.getDataEntityType("cdm_drafttradebill"));

                    result = doOperate("submit", "cdm_drafttradebill", saveDys, operateOption);
                    if (result.isSuccess()) {
                        DynamicObject[] submitDys =
                                BusinessDataServiceHelper.load(result.getSuccessPkIds().stream().map((o) -> Long.parseLong(o.toString()))
                                        .toArray(), MetadataServiceHelper.getDataEntityType("cdm_drafttradebill"));
                        result = doOperate("audit", "cdm_drafttradebill", submitDys, operateOption);
                    }
                }
            }
        } catch (Exception e) {
            logger.error("业务处理单创建异常。", e);
            throw e;
        }
        // result holds the outcome of the last operation run, or null when none ran. A failed
        // outcome is turned into a KDBizException carrying the decoded messages.
        if (result != null && !result.isSuccess()) {
            throw new KDBizException(TmcOperateServiceHelper.decodeErrorMsg(result));
        }

        // Maps each transfer entry id to its trade bill id. Two trade bills with the same
        // sourcebillentryid would make toMap throw an IllegalStateException.
        Map<Long, Long> entryIdAndTradeBillMap = tradeBillList.stream().collect(
            Collectors.toMap(e1 -> e1.getLong("sourcebillentryid"), e1 -> e1.getLong("id")));

        // Single-entry mode links only the current entry through outendorsebill and clears its
        // flag. Its other status fields are not touched.
        if (isSingleDeal ) {
            Long tradeBillId = entryIdAndTradeBillMap.get(transferEntry.getLong("id"));
            //对应调拨分录修改为，生成背书时，填充业务处理单
            if (EmptyUtil.isNoEmpty(tradeBillId)) {
                transferEntry.set("outendorsebill", tradeBillId);
                transferEntry.set("isneedpush",false);
            }
        } else {
            DynamicObjectCollection entryColl = transferBill.getDynamicObjectCollection("entryentity");
            Map<Long, DynamicObject> entryIdAndDyMap = entryColl.stream()
                    .collect(Collectors.toMap(e1 -> e1.getLong("id"), e1 -> e1));

            for (Map.Entry<Long, DynamicObject> entry : entryIdAndDyMap.entrySet()) {
                long key = entry.getKey();
                Long tradeBillId = entryIdAndTradeBillMap.get(key);
                // Entries without a trade bill in this run keep their previous values.
                if (EmptyUtil.isNoEmpty(tradeBillId)) {
                    DynamicObject entryDy = entry.getValue();
                //对应调拨分录修改为，生成背书时，填充业务处理单
                    if("endorsedown_create".equals(e_opbilltsteps)) {
                        // The downward step links through outendorsebill, and every other step
                        // through inendorsebill. This matches the check made before pushing.
                        entryDy.set("outendorsebill", tradeBillId);
                    }else{
                        entryDy.set("inendorsebill", tradeBillId);
                    }
                    entryDy.set("e_opbilltype", "cdm_drafttradebill");
                    entryDy.set("e_opbilltsteps", e_opbilltsteps);

                    // The entry is marked successful and unflagged. These changes are made in
                    // memory, and this method does not save the transfer bill after them.
                    entryDy.set("e_transoptionstatus",  TransBillOpStatusEnum.SUCCESS.getValue());
                    entryDy.set("isneedpush",false);
                }
            }
        }
        return true;
    }

    //背书时，给源单的 下推业务标记置为false
    private void setPushInfo(DynamicObject transferBill, Set<Long> pushEntryIdSet) {
        DynamicObjectCollection entryColl = transferBill.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entryColl) {
            long entryId = entry.getLong("id");
            if(pushEntryIdSet.contains(entryId)){
                entry.set("isneedpush",false);
            }
        }

    }
    //同时要填充业务票据的 相关付款行和银行账户
    private void fillTradeTypeDy(DynamicObject createAccount, DynamicObject bankAcctByAm, DynamicObject tradeBillDy) {
        if(null!= createAccount){
            tradeBillDy.set("bankacct", createAccount.getString("bankaccountnumber"));
            if(null!=bankAcctByAm){
                tradeBillDy.set("bankcode", bankAcctByAm.getString("union_number"));
                tradeBillDy.set("bank", bankAcctByAm.getDynamicObject("bebank"));
            }
        }
    }


    /**
     * Fills the lookup fields used by doExecute's bank-fill loop. It first maps drafts to their
     * opening banks, then banks to bank categories, then categories to the endorsee's
     * direct-connection configs and their banks' institution rows. When no config exists for those
     * categories, the endorsee's first config is stored as the fallback. When the endorsee has no
     * config at all, findByAmAccount fills the am_accountbank fields instead. An empty draft id
     * set leaves every field as it was.
     */
    private void predealBankAccountInfoBatch(List<DynamicObject> draftTrades, Set<Long> draftBillIdSet) {
        // The endorsee of the first trade bill is used for the whole list, so every list passed in
        // is expected to share one endorsee.
        long beendorsorId = draftTrades.get(0).getDynamicObject("beendorsor").getLong("id");
        QFilter companyFilter = new QFilter("company", "=", beendorsorId);
        if (EmptyUtil.isNoEmpty(draftBillIdSet)) {
            //根据票据id查到相关的银行账号id和开户行的id
            DynamicObjectCollection draftAccountIdColl =
                    QueryServiceHelper.query("cdm_receivablebill",
                            "id,bankaccount,bankaccount.bank",
                            new QFilter[] {new QFilter("id", "in", draftBillIdSet)});
            // Keys are cdm_receivablebill ids from an id-based query, so they are unique and toMap
            // needs no merge function here.
            this.draftIdAndBankIdMap =
                    draftAccountIdColl.stream().collect(Collectors.toMap(e -> e.getLong("id"), e ->
                            e.getLong("bankaccount.bank")));
            Set<Long> bankIdSet = new HashSet<>(this.draftIdAndBankIdMap.values());
            //查出金融组织的信息表的
            if (EmptyUtil.isNoEmpty(bankIdSet)) {
                DynamicObjectCollection bdfinorginfoColl =
                        QueryServiceHelper.query("bd_finorginfo",
                                "id,bebank,union_number,bank_cate",
                                new QFilter[] {new QFilter("id", "in", bankIdSet)});
                this.bdFinOrgIdAndCateIdMap = bdfinorginfoColl.stream()
                        .collect(Collectors.toMap(e -> e.getLong("id"),
                                e -> e.getLong("bank_cate")));
                Set<Long> bankCateIdSet = new HashSet<>(this.bdFinOrgIdAndCateIdMap.values());
                //查询被背书人按银行类别配置的直连信息
                QFilter channelFilter = new QFilter("directconnchannel", "in", bankCateIdSet);
                DynamicObjectCollection eleDirConSets = QueryServiceHelper.query("cdm_electicdirconset",
                         "id,defaultaccount,defaultaccount.bank,defaultaccount.bankaccountnumber,directconnchannel",
                        new QFilter[] {companyFilter, channelFilter});
                if (EmptyUtil.isNoEmpty(eleDirConSets)) {
                    Set<Long> defaultAccountBankIdSet =
                            eleDirConSets.stream().map(e -> e.getLong("defaultaccount.bank")).collect(Collectors.toSet());
                    Set<Long> directconnchannelIdSet =
                            eleDirConSets.stream().map(e -> e.getLong("directconnchannel")).collect(Collectors.toSet());
                    if (EmptyUtil.isNoEmpty(directconnchannelIdSet)) {
                        //key 是银行大类 value 是直连信息表的具体数据
                        this.directConnChannelIdAndDyMap = eleDirConSets.stream()
                                .collect(Collectors.toMap(e -> e.getLong("directconnchannel"), e -> e,
                                        (a, b) -> a));
                        boolean isAllContain = directconnchannelIdSet.containsAll(bankCateIdSet);
                        //如果直连信息表的银行和票据的银行集合不所有的都对应 则找到剩下的值填进去
                        if (!isAllContain) {
                            DynamicObjectCollection eleDirConSetsByCompanyColl = QueryServiceHelper.query("cdm_electicdirconset",
                                     "id,defaultaccount,defaultaccount.bank,defaultaccount.bankaccountnumber,directconnchannel",
                                    new QFilter[] {companyFilter});
                            if (EmptyUtil.isNoEmpty(eleDirConSetsByCompanyColl)) {
                                DynamicObject remainEleConsetDy = eleDirConSetsByCompanyColl.get(0);
                                long remainBankId =
                                        remainEleConsetDy.getLong("defaultaccount.bank");
                                this.remainBankNumberStr =
                                        remainEleConsetDy.getString("defaultaccount.bankaccountnumber");
                                DynamicObject[] bdfinorginfo =
                                        BusinessDataServiceHelper.load("bd_finorginfo",
                                                "bebank,union_number",
                                                new QFilter[] {new QFilter("id", "=", remainBankId)});
                                if (null != bdfinorginfo && bdfinorginfo.length > 0) {
                                    this.remainBankAccount = bdfinorginfo[0];
                                }
                            }else{
                                //都没有查到值，则找到am_accountbank
                                findByAmAccount(beendorsorId, bankCateIdSet);
                            }
                        }
                    }
                    // Institution rows are loaded for every default-account bank found, so
                    // bankcode and bank can be filled for any matched config.
                    if (EmptyUtil.isNoEmpty(defaultAccountBankIdSet)) {

                        DynamicObject[] bdfinorginfoByConsetColl =
                                BusinessDataServiceHelper.load("bd_finorginfo",
                                "bebank,union_number,id",
                                new QFilter[] {new QFilter("id", "in", defaultAccountBankIdSet)});
                        if (null != bdfinorginfoByConsetColl && bdfinorginfoByConsetColl.length > 0) {

                            bdfinorginfoByConsetMap = Arrays.stream(bdfinorginfoByConsetColl)
                                    .collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
                        }
                    }
                }else{
                    //按银行类别没有查到直连信息，则取该公司直连信息表的第一条
                    DynamicObjectCollection eleDirConSetsByCompanyColl =
                            QueryServiceHelper.query("cdm_electicdirconset",
                                    "id,defaultaccount,defaultaccount.bank,defaultaccount.bankaccountnumber,directconnchannel",
                                    new QFilter[] {companyFilter});
                    if (EmptyUtil.isNoEmpty(eleDirConSetsByCompanyColl)) {
                        this.remainBankNumberStr = eleDirConSetsByCompanyColl.get(0)
                                .getString("defaultaccount.bankaccountnumber");
                        long remainBankId =
                                eleDirConSetsByCompanyColl.get(0).getLong("defaultaccount.bank");
                        DynamicObject[] bdfinorginfoByConsetColl =
                                BusinessDataServiceHelper.load("bd_finorginfo",
                                "bebank,union_number,id",
                                new QFilter[] {new QFilter("id", "=", remainBankId)});
                        if (null != bdfinorginfoByConsetColl && bdfinorginfoByConsetColl.length > 0) {
                            this.remainBankAccount = bdfinorginfoByConsetColl[0];
                        }
                    }else {
                        //都没有查到值，则找到am_accountbank
                        findByAmAccount(beendorsorId, bankCateIdSet);
                    }
                }
            }
        }
    }

    /**
     * 按银行类别查询被背书人的 am_accountbank 账户，并取该单位第一个账户兜底
     */
    private void findByAmAccount(long beendorsorId, Set<Long> bankCateIdSet) {
        QFilter companyIdFilter = new QFilter("company", "=", beendorsorId);
        QFilter bankCateFilter = new QFilter("bank.bank_cate", "in", bankCateIdSet);
        DynamicObjectCollection amBanks =
                QueryServiceHelper.query("am_accountbank",
                        "id,bank,bank.bank_cate,bankaccountnumber",
                        new QFilter[] {companyIdFilter,bankCateFilter});
        if(EmptyUtil.isNoEmpty(amBanks)){
            // When several accounts share a category, the first one returned is kept.
            bankCateAndDyMapByAm = amBanks.stream()
                    .collect(Collectors.toMap(e -> e.getLong("bank.bank_cate"), e -> e,
                            (a, b) -> a));

            Set<Long> bankCateByAm =
                    amBanks.stream().map(e -> e.getLong("bank.bank_cate")).collect(Collectors.toSet());
            Set<Long> bankByAm = amBanks.stream().map(e -> e.getLong("bank")).collect(Collectors.toSet());
            DynamicObject[] bdfinorginfoByConsetCollByAM =
                    BusinessDataServiceHelper.load("bd_finorginfo",
                            "bebank,union_number,id",
                            new QFilter[] {new QFilter("id", "in", bankByAm)});
            if (null != bdfinorginfoByConsetCollByAM && bdfinorginfoByConsetCollByAM.length > 0) {

                bdfinorginfoByAmMap = Arrays.stream(bdfinorginfoByConsetCollByAM)
                        .collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
            }

            //如果am上的值 没有覆盖到票据上的所有银行
            if (!bankCateByAm.containsAll(bankCateIdSet)) {
                DynamicObjectCollection amBanksByCompany =
                        QueryServiceHelper.query("am_accountbank",
                                "id,bank,bank.bank_cate,bankaccountnumber",
                                new QFilter[] {companyIdFilter});
                this.remainBankNumberStrByAm = amBanksByCompany.get(0).getString("bankaccountnumber");
                long remainBankId = amBanksByCompany.get(0).getLong("bank");
                DynamicObject[] bdfinorginfoByConsetColl =
                        BusinessDataServiceHelper.load("bd_finorginfo",
                                "bebank,union_number,id",
                                new QFilter[] {new QFilter("id", "=", remainBankId)});
                if (null != bdfinorginfoByConsetColl && bdfinorginfoByConsetColl.length > 0) {
                    this.remainBankAccountByAm = bdfinorginfoByConsetColl[0];
                }
            }

        }else{
            // With no account in the drafts' categories, the first account of the endorsee is used
            // as the fallback.
            DynamicObjectCollection amBanksByCompany =
                    QueryServiceHelper.query("am_accountbank",
                            "id,bank,bank.bank_cate,bankaccountnumber",
                            new QFilter[] {companyIdFilter});
            this.remainBankNumberStrByAm = amBanksByCompany.get(0).getString("bankaccountnumber");
            long remainBankId = amBanksByCompany.get(0).getLong("bank");
            DynamicObject[] bdfinorginfoByConsetColl =
                    BusinessDataServiceHelper.load("bd_finorginfo",
                            "bebank,union_number,id",
                            new QFilter[] {new QFilter("id", "=", remainBankId)});
            if (null != bdfinorginfoByConsetColl && bdfinorginfoByConsetColl.length > 0) {
                this.remainBankAccountByAm = bdfinorginfoByConsetColl[0];
            }
        }
    }

    /**
     * 根据账户的开户行，找到对应的金融机构信息（联行号、行名）
     */
    private DynamicObject getBankAcctByAm(DynamicObject amBank) {
        if(EmptyUtil.isEmpty(amBank)){
            return null;
        }
        Object pkId = amBank.getDynamicObject("bank").getPkValue();

        DynamicObject[] bdfinorginfo =
                BusinessDataServiceHelper.load("bd_finorginfo",
                        "bebank,union_number",
                        new QFilter[] {new QFilter("id", "=", pkId)});
        if (null != bdfinorginfo && bdfinorginfo.length > 0) {
            return bdfinorginfo[0];
        }
        return null;
    }

    /**
     * 筛选出票据介质为电票的票据类型id
     */
    protected Set<Long> isCloseSubmEleByBatch(List<DynamicObject> tradebillList) {
        Set<Long> draftTypeIdSet =
                tradebillList.stream().map(e -> e.getDynamicObject("drafttype").getLong("id"))
                        .collect(Collectors.toSet());
        DynamicObjectCollection draftBillTypeColl =
                QueryServiceHelper.query("cdm_billtype", "id,billmedium",
                new QFilter[] {new QFilter("id", "in", draftTypeIdSet), new QFilter("billmedium", "=", "2")});
        Set<Long> eleDraftIdSet = draftBillTypeColl.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        return eleDraftIdSet;
    }


    /**
     * 背书时，按被背书人类型批量填充对手方户名
     */
    private void setOppAccNameBatch(List<DynamicObject> draftTradeList) {
        DynamicObject draftTrade = draftTradeList.get(0);
        String tradeTypeStr = draftTrade.getString("tradetype");
        if (DraftTradeTypeEnum.ENDORSE.getValue().equals(tradeTypeStr)) {
            String payeeTypeText = draftTrade.getString("payeetypetext");//收款方类型
            DynamicObject beenDorSor = draftTrade.getDynamicObject("beendorsor");//被背书人

            //存出票银行账号
            Set<String> bankAccSet = new HashSet<String>(16);
            for (DynamicObject draftTradeDy : draftTradeList) {
                String bankAcct = draftTradeDy.getString("bankacct");//付款方账户
                bankAccSet.add(bankAcct);
            }

            Map<String, String> bankNumAndNameMap = new HashMap<>(16);
            if (EmptyUtil.isNoEmpty(bankAccSet)) {
                QFilter accountBankFilter = new QFilter("bankaccountnumber", "in", bankAccSet);
                accountBankFilter.and(BankAccountHelper.getNormalBankStatusFilter());
                DynamicObjectCollection bankAccts = QueryServiceHelper.query("bd_accountbanks",
                        "bankaccountnumber,acctname", new QFilter[]{accountBankFilter});
                if (EmptyUtil.isNoEmpty(bankAccts)) {
                    // When the same account number appears more than once, the first name returned
                    // is kept.
                    bankNumAndNameMap =
                            bankAccts.stream().collect(
                                    Collectors.toMap(e -> e.getString("bankaccountnumber"), e -> e.getString("acctname"), (a, b) -> a));
                }
            }
            if ("bd_supplier".equals(payeeTypeText) || "bd_customer".equals(payeeTypeText)) {
                if (EmptyUtil.isNoEmpty(beenDorSor)) {


                    // The endorsee is reloaded in full under its own entity type so that its
                    // entry_bank rows can be read.
                    DynamicObject beendorsor = TmcDataServiceHelper.loadSingle(beenDorSor.getPkValue(), beenDorSor.getDataEntityType().getName());
                    DynamicObjectCollection banks = beendorsor.getDynamicObjectCollection("entry_bank");
                    boolean isInnerOrg = BaseDataHelper.isExistInternalBusinessUnit(beendorsor);
                    if (isInnerOrg) {
                        //如果是内部单位的，查询公司参数，赋值银行户名或者客商名称
                        Set<Long> companyIdSet = draftTradeList.stream().map(e -> e.getDynamicObject("company").getLong("id")).collect(Collectors.toSet());
                        // Company parameters are read once for every company in the list and
                        // looked up per trade bill by company id.
                        Map<Long, String> paraMaps = SystemParameterHelper.getCasSysParamMap(companyIdSet);
                        for (DynamicObject draftTradeDy : draftTradeList) {
                            long orgId = draftTradeDy.getDynamicObject("company").getLong("id");
                            String cs126 = paraMaps.get(orgId);
                            String bankAcctStr = draftTradeDy.getString("bankacct");
                            // If cs126 is "1", the name comes from the payer account's
                            // bd_accountbanks record, or is cleared when there is none. If it is
                            // "2", the endorsee's first bank entry is used. For any other value,
                            // oppaccname is not changed.
                            if ("1".equals(cs126) && EmptyUtil.isNoEmpty(bankAcctStr)) {
                                String nameStr = bankNumAndNameMap.get(bankAcctStr);
                                if (EmptyUtil.isNoEmpty(nameStr)) {
                                    draftTradeDy.set("oppaccname", nameStr);
                                } else {
                                    draftTradeDy.set("oppaccname", null);
                                }
                            } else if ("2".equals(cs126) && EmptyUtil.isNoEmpty(banks)) {
                                String accountName = banks.get(0).getString("accountname");
                                draftTradeDy.set("oppaccname", accountName);
                            }
                        }
                    } else if (EmptyUtil.isNoEmpty(banks)) {
                        //如果是外部单位的，默认取第一个银行账户的户名
                        String accountName = banks.get(0).getString("accountname");
                        for (DynamicObject draftTradeDy : draftTradeList) {
                            //对手方账户名称
                            draftTradeDy.set("oppaccname", accountName);
                        }
                    }
                }
            } else if ("bos_org".equals(payeeTypeText)) {//如果是企业组织，那么取企业组织的银行账户的户名
                if (EmptyUtil.isNoEmpty(beenDorSor)) {
                    // Only accounts of the endorsee organisation that pass the normal-status
                    // filter are considered.
                    QFilter accountBankFilter = new QFilter("company", "in", beenDorSor.getPkValue()).and(BankAccountHelper.getNormalBankStatusFilter());
                    DynamicObjectCollection bankAcctsByCompanyAndBankNumer = null;
                    if (EmptyUtil.isNoEmpty(bankAccSet)) {
                        QFilter qFilterBankNumBer = new QFilter("bankaccountnumber", "in", bankAccSet);
                        bankAcctsByCompanyAndBankNumer = QueryServiceHelper.query("bd_accountbanks", "bankaccountnumber,acctname,company", new QFilter[]{accountBankFilter, qFilterBankNumBer});
                    }
                    //找不到匹配的，采用第一个
                    DynamicObject bankAcctsByCompanyDy = getDynamicObject(accountBankFilter);
                    logger.info("bankAccSet is :" + SerializationUtils.toJsonString(bankAccSet));
                    Map<String, String> numAndNameMapByCompany = new HashMap<>(16);
                    if (null != bankAcctsByCompanyAndBankNumer) {
                        numAndNameMapByCompany = bankAcctsByCompanyAndBankNumer.stream()
                                .filter(e -> EmptyUtil.isNoEmpty(e.getString("bankaccountnumber")))
                                .collect(Collectors.toMap(e -> e.getString("bankaccountnumber"),
                                        e -> e.getString("acctname"), (a, b) -> a));
                    }
                    for (DynamicObject draftTradeDy : draftTradeList) {
                        String bankAcct = draftTradeDy.getString("bankacct");//付款方账户
                        // A payer account with no matching account of the endorsee clears
                        // oppaccname instead of falling back to the first account.
                        if (EmptyUtil.isNoEmpty(bankAcct)) {
                            String acctname = numAndNameMapByCompany.get(bankAcct);
                            if (EmptyUtil.isNoEmpty(acctname)) {
                                draftTradeDy.set("oppaccname", acctname);
                            } else {
                                draftTradeDy.set("oppaccname", null);
                            }
                        } else {
                            if (null != bankAcctsByCompanyDy) {
                                draftTradeDy.set("oppaccname", bankAcctsByCompanyDy.getString("acctname"));
                            } else {
                                draftTradeDy.set("oppaccname", null);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 查出bd_accountbanks里的第一条
     */
    private DynamicObject getDynamicObject(QFilter accountBankFilter) {
        DynamicObject bankAcctsByCompanyDy = null;
        DynamicObjectCollection bankAcctsByCompany = QueryServiceHelper.query("bd_accountbanks", "bankaccountnumber,acctname,company", new QFilter[]{accountBankFilter});
        if (EmptyUtil.isNoEmpty(bankAcctsByCompany)) {
            bankAcctsByCompanyDy = bankAcctsByCompany.get(0);
        }
        return bankAcctsByCompanyDy;
    }


    /**
     * 查找业务处理单是否有下推该调拨分录
     */
    private Set<Long> queryPushedAllocEntryId(Long allocBillEntryId,Set<Long> pushedTradeBillIdSet){
        Set<Long> tradeBillAllocEntryIdSet = new HashSet<>();
        //被背书人：上划背书为票据池创建单位，其余为调入单位（间接调度的上划单与下拨单同一分录）；
        //下推后未及填写被背书人（本步骤失败）的单据也是本步骤已下推的单据
        DynamicObject transferBill = context.getTransferBill();
        DynamicObject beendorsor = context.getCurrState() == TransferStateEnums.ENDORSEUP_CREATE
                ? transferBill.getDynamicObject("billpool").getDynamicObject("company") : transferBill.getDynamicObject("incompany");

        DynamicObjectCollection tradeBill = QueryServiceHelper.query("cdm_drafttradebill",
                "id,allocbillentryid",
                new QFilter[] {new QFilter("allocbillentryid", "=", allocBillEntryId),
                        new QFilter("beendorsor", "in", new Long[] {beendorsor.getLong("id"), 0L})});
        for (DynamicObject trade : tradeBill) {
            tradeBillAllocEntryIdSet.add(trade.getLong("allocbillentryid"));
            pushedTradeBillIdSet.add(trade.getLong("id"));
        }
        return tradeBillAllocEntryIdSet;
    }
}
