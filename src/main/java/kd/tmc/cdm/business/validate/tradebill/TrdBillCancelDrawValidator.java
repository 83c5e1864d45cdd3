/*
 * Validates the cancel-completion and cancel-draw-failure operations on draft trade bills. It
 * throws at once if two trade bills in the batch share a draft. Otherwise it batch-loads the
 * referenced drafts and locks them through TradeBillHelper. It then runs per-bill checks by trade
 * type, adding error messages instead of throwing. Checks cover bill and transaction status,
 * electronic processing state, split sub bills, downstream documents, later trade bills and
 * duplicate registered drafts. The lock ids that succeeded are always appended, in a finally
 * block, to the list the caller passed to the constructor.
 */
package kd.tmc.cdm.business.validate.tradebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.sdk.annotation.SdkDeprecated;
import kd.tmc.cdm.business.service.LockDraftHelper;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.cdm.common.enums.SourceEnum;
import kd.tmc.cdm.common.enums.WriteOffStatusEnum;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.cdm.common.helper.TradeBillHelper;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 票据交易-取消完成时校验器
 */
public class TrdBillCancelDrawValidator extends AbstractTmcBizOppValidator {

    private static final Log logger = LogFactory.getLog(TrdBillCancelDrawValidator.class);
    /**
     * Receives the ids that TradeBillHelper locked successfully. The constructor replaces this
     * default with the caller's list, so the finally block in validate adds to a list the caller
     * still holds.
     */
    private List<String> successLockDraftIdList = new ArrayList<>(8);
    /**
     * Source bill types of draft logs that count as a later payment when a refund bill is checked
     * for activity after its own log entry.
     */
    private Set<String> casPayStr = Stream.of("cas_payapplybill", "cas_paybill").collect(Collectors.toSet());
    /**
     * Passed to TradeBillHelper.lockByBillId to tell it which operation is taking the locks.
     */
    public static final String BILLTYPE = "draw"; 

    /**
     * Adds the trade bill fields the checks below read, so the data entities handed to validate
     * carry them. That includes the nested draftbill.subbillstartflag. Any new field read from
     * tradeBill in validate has to be added here as well.
     */
    @Override
    @SdkDeprecated
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("allocbillentryid");
        selector.add("draftbilltranstatus");
        selector.add("electag");
        selector.add("billstatus");
        selector.add("tradetype");
        selector.add("entrys");
        selector.add("draftbill");
        selector.add("ispayinterest");
        selector.add("depositdeduct");
        selector.add("deductamount");
        selector.add("isrepay");
        selector.add("sourcebilltype");
        selector.add("isgenbysplit");
        selector.add("drafttype");
        selector.add("euqaldifferetype");
        selector.add("rptype");
        selector.add("isequalsplit");
        selector.add("source");
        selector.add("sourcebillid");
        selector.add("isrepaygen");
        selector.add("isdrawfail");
        selector.add("createtime");
        selector.add("writeoffstatus");
        selector.add("draftbill.subbillstartflag");
        return selector;
    }

    /**
     * The list given here is the one the finally block in validate appends locked ids to, so it
     * must be mutable.
     */
    public TrdBillCancelDrawValidator(List<String> lockDraftIdList) {
        this.successLockDraftIdList = lockDraftIdList;
    }

    /**
     * 进行校验
     */
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // Both sets start empty and outside the try, so the finally block can read succLockSet
        // even when an exception is thrown before locking runs.
        Set<String> succLockSet = new HashSet<>(8);
        Set<String> notNeedDealTradeBIllSet = new HashSet<>(8);

        OperateOption option = this.getOption();
        // When this option is true, several checks are skipped: the electronic-bill check, the
        // transaction-success check, the negative-available-amount check and the endorsed-status
        // count.
        boolean isFromRejectRefundGenDelete = Boolean.parseBoolean(option.getVariableValue("rejectRefundGenDelete", "false"));

        try {
            CdmBizResource cdmBizResource = new CdmBizResource();

            // cancelbycas is compared with "y" exactly, so "Y" or "true" leave isFromCasCancel
            // false. The flag is only read when the downstream loop reaches psd_schedulebill.
            boolean isFromCasCancel = false;
            String cancelbycas = getOption().getVariableValue("cancelbycas", "");
            if(null != cancelbycas && "y".equals(cancelbycas)){
                isFromCasCancel = true;
            }
            logger.info("isFromCasCancel is:"+isFromCasCancel);
            // 声明一个存放票据id的临时变量
            Set<Object> draftIds = new HashSet<>();
            // 票据id与业务处理单id的对应关系
            Map<Long, Long> billIdAndTradeBillIdMap = new HashMap<>();
            // Spans the whole batch rather than one trade bill, so the same draft appearing in two
            // different trade bills is caught below.
            Set<Long> draftAllBillIdSet = new HashSet<>(8);
            List<DynamicObject> tradeBillDyList = new ArrayList<>(8);
            // 循环校验的数据
            for (ExtendedDataEntity dataDy : dataEntity) {
                // 取出业务处理单
                DynamicObject data = dataDy.getDataEntity();
                // Collected in entry order for the single lock call made after this loop.
                tradeBillDyList.add(data);
                String billno = data.getString("billno");
                logger.info("TradeBillDrawBillValidator validate billno is"+billno);
                // 取出分录中的票据
                DynamicObjectCollection entrys = data.getDynamicObjectCollection("entrys");
                for (DynamicObject entry : entrys) {
                    DynamicObject draftbill = entry.getDynamicObject("draftbill");
                    long draftBillId = draftbill.getLong("id");
                    String draftBillno = draftbill.getString("billno");
                    // A repeated draft aborts the whole batch with an exception instead of adding
                    // a per-bill message. For example, if bills A and B both hold draft D, the
                    // exception names B's billno and D's billno. Because of this throw,
                    // billIdAndTradeBillIdMap maps each draft to exactly one trade bill.
                    if (draftAllBillIdSet.contains(draftBillId)) {
                        throw new KDBizException(String.format(
                                ResManager.loadKDString("%1$s同一批次的业务处理单确认完成时不能包含同一张票据%2$s。",
                                        "TradeBillDrawBillValidator_4", "tmc-cdm-business", new Object[0]),
                                billno, draftBillno));
                    }
                    draftAllBillIdSet.add(draftBillId);
                    billIdAndTradeBillIdMap.put(draftBillId, data.getLong("id"));
                }
            }
            // Filled from one batch load so the entry loop below reads each draft's live
            // transaction status, available amount, status and rptype without a query per entry.
            Map<Long, DynamicObject> draftIdToReceivableBillMap = new HashMap<>(8);
            // 批量加载票据，供循环批次时取出
            DynamicObject[] draftBillArr = TmcDataServiceHelper.load("cdm_draftbillf7",
                    "id,draftbilltranstatus,availableamount,draftbillstatus,rptype",
                    new QFilter[] { new QFilter("id", "in", draftAllBillIdSet) });
            for (DynamicObject draftBill : draftBillArr) {
                draftIdToReceivableBillMap.put(draftBill.getLong("id"), draftBill);
            }
            // 根据票据id加锁
            Map<String, Set<String>> resultMap = TradeBillHelper.lockByBillId(tradeBillDyList.toArray(new DynamicObject[0]), BILLTYPE);
            // lockByBillId returns two keyed sets. succLockSet holds the locks to hand back in
            // finally. notNeedDealTradeBIllSet holds trade bill ids, as strings, whose drafts are
            // busy in another operation.
            succLockSet = resultMap.get("succLockSet");
            notNeedDealTradeBIllSet = resultMap.get("notNeedDealTradeBIllSet");
            // 获取分化生成的子票据
            Set<Long> billIdSet = billIdAndTradeBillIdMap.keySet();
            Set<Long> tradeBillIdSet = new HashSet<>(billIdAndTradeBillIdMap.values());
            // Returned map keys are "tradeBillId_draftId", as built further down. Each value is a
            // split-generated sub bill carrying fields such as id, equaltradebillid, lockedamount,
            // subbillendflag, ispayinterest, rptype and claimnoticebillno.
            Map<String, DynamicObject> splittradebillidMap = TradeBillHelper.getTradeBillIdAndSubBillMap(billIdSet, tradeBillIdSet);
            // Collects ids of trade bills with a draft that is in electronic processing or has a
            // negative available amount. A non-empty set skips all deeper checks for the current
            // bill. Every path that adds to it reaches the clear at the end of the loop body, so
            // it never carries over to the next bill.
            Set<String> needSkpiSet = new HashSet<>(8);
            // Set by the inner entry loop before it breaks out. It is reset right after it is
            // read, so one bill's failure does not skip the next bill.
            boolean isNeedSkip = false;
            for (ExtendedDataEntity data : dataEntity) {
                DynamicObject tradeBill = data.getDataEntity();
                
                boolean isEqualSplit = tradeBill.getBoolean("isequalsplit");
                boolean isDrawFail = tradeBill.getBoolean("isdrawfail");
                String tradeTypeStr = tradeBill.getString("tradetype");
                // Draw-failure cancellation is allowed only for endorse, discount and pledge. Any
                // other trade type with isdrawfail gets one message, and continue skips every
                // other check for it.
                if (!DraftTradeTypeEnum.ENDORSE.getValue().equalsIgnoreCase(tradeTypeStr) 
                        && !DraftTradeTypeEnum.DISCOUNT.getValue().equalsIgnoreCase(tradeTypeStr)
                        && !DraftTradeTypeEnum.PLEDGE.getValue().equalsIgnoreCase(tradeTypeStr)
                        && isDrawFail) {
                    addErrorMessage(data, ResManager.loadKDString("该业务类型不支持执行“取消确认失败”。",
                            "TradeBillDrawBillValidator_5_1", "tmc-cdm-business", new Object[0]));
                    continue;
                }
                // 业务处理单锁定判断
                String draftTradeBillId = tradeBill.getString("id");
                // The bill's drafts are held by another completion or electronic submission. Only
                // this error is reported, and the bill is skipped.
                if (notNeedDealTradeBIllSet.contains(draftTradeBillId)) {
                    addErrorMessage(data,
                            ResManager.loadKDString("业务处理单对应的票据正在确认完成或者提交电票，请稍后再试",
                                    "TradeBillDrawBillValidator_5", "tmc-cdm-business", new Object[0]));
                    continue;
                }

                // 判断是否是电票,非电票才允许取消确认
                boolean elecTag = tradeBill.getBoolean("electag");
                String tradeBillBillno = tradeBill.getString("billno");

                // No continue follows, so an electronic bill still goes through the remaining
                // checks and may collect further messages. Only the reject-refund deletion path
                // bypasses this rule.
                if (!isFromRejectRefundGenDelete&&elecTag) {
                	if (!isDrawFail) {
                		addErrorMessage(data,
                            ResManager.loadKDString("未提交的电票才允许取消完成。", "TrdBillCancelDrawValidator_3", "tmc-cdm-business", new Object[0]));
                	} else {
                		addErrorMessage(data,
                				ResManager.loadKDString("“是否提交电票”为否才允许执行“取消确认失败”。", "TradeBillDrawBillValidator_3_1", "tmc-cdm-business", new Object[0]));
                	}
                }

                // 单据状态为已审核才允许取消完成
                String billStatus = tradeBill.getString("billstatus");
                // Per the comment above, "C" is the audited status. The message differs only by
                // whether this is a draw-failure cancellation.
                if (!"C".equals(billStatus)) {
                	if (isDrawFail) {
                		addErrorMessage(data, ResManager.loadKDString("单据状态为已审核才允许执行“取消确认失败”。",
                            "TrdBillCancelDrawValidator_1_1", "tmc-cdm-business", new Object[0]));
                	} else {
                		addErrorMessage(data, ResManager.loadKDString("单据状态为已审核才允许取消完成",
                            "TrdBillCancelDrawValidator_1", "tmc-cdm-business", new Object[0]));
                	}
                }
                
                String writeOffStatus = tradeBill.getString("writeoffstatus");
                // Any write-off status other than INIT blocks the cancel, whatever the trade type.
                if (!WriteOffStatusEnum.INIT.getValue().equals(writeOffStatus)) {
                    addErrorMessage(data, ResManager.loadKDString("已经发生核销的业务处理单不允洗取消完成。",
                            "TrdBillCancelDrawValidator_1_2", "tmc-cdm-business", new Object[0]));
                }

                // Only completed endorsements, not draw-failure cancellations, check for a linked
                // cashier payment bill.
                if (DraftTradeTypeEnum.ENDORSE.getValue().equalsIgnoreCase(tradeTypeStr) && !isDrawFail) {
                    // 背书业务
                    String souceStr = tradeBill.getString("source");
                    boolean isrepaygen = tradeBill.getBoolean("isrepaygen");// 是否由出纳还款生成的
                    Long sourcebillId = tradeBill.getLong("sourcebillid");
                    boolean isFromCasSource = SourceEnum.CAS.getValue().equals(souceStr);

                    // This existence query runs for every completed endorsement, even when source
                    // alone already marks the bill as coming from CAS.
                    boolean existsPayBill = QueryServiceHelper.exists("cas_paybill", sourcebillId);
                    // A bill counts as CAS-originated when its source is CAS, or when it was
                    // generated by a repayment whose sourcebillid still exists as a cas_paybill.
                    // Such bills skip the BOTP lookup below.
                    boolean isFromCas = isFromCasSource || (isrepaygen && existsPayBill) ;
                    // 数据来源如果是出纳管理可以直接跳过校验
                    if (!isFromCas) {
                        List<Long> idSet = new ArrayList<>();  
                        long drafttradeId = tradeBill.getLong("id");
                        idSet.add(drafttradeId);
                        // Returns a map keyed by trade bill id, then by entity number, to related
                        // bill ids. Only the presence of a cas_paybill key matters here; the ids
                        // themselves are not read.
                        Map<Long, Map<String,Set<Long>>> botpMapById = TmcBotpHelper.getSourceBillIdMap("cdm_drafttradebill", idSet, null, null, true);
                        if (EmptyUtil.isNoEmpty(botpMapById) && botpMapById.size() > 0) {
                            Map<String,Set<Long>> botpMap = botpMapById.get(drafttradeId);
                            if (EmptyUtil.isNoEmpty(botpMap) && botpMap.size() > 0) {
                                boolean isHasCasBill = botpMap.containsKey("cas_paybill");
                                if (isHasCasBill) {
                                    addErrorMessage(data, String.format(
                                            ResManager.loadKDString(
                                                    "单据%s已被出纳付款单关联，不允许“取消完成”。",
                                                    "TrdBillCancelDrawValidator_14", "tmc-cdm-business", new Object[0]),
                                            tradeBillBillno));
                                } 
                            }
                        }
                    } 
                }
                

                String draftBillTranStatus = tradeBill.getString("draftbilltranstatus");// 票据交易状态
                // 若交易状态不为成功,不能进行取消完成
                if (!isFromRejectRefundGenDelete&&!DraftTranStatusEnum.SUCCESS.getValue().equals(draftBillTranStatus)&&!isDrawFail) {
                    addErrorMessage(data,
                            ResManager.loadKDString("票据交易状态为交易成功才允许取消完成", "TrdBillCancelDrawValidator_0", "tmc-cdm-business", new Object[0]));
                }

                // For draw-failure cancellation the trade bill's transaction status must be
                // FAILING. Every other status adds the message.
                if (!DraftTranStatusEnum.FAILING.getValue().equals(draftBillTranStatus) && isDrawFail) {
                    addErrorMessage(data,
                    		ResManager.loadKDString("票据交易状态为交易成功才允许执行“取消确认失败”。", "TrdBillCancelDrawValidator_0_1", "tmc-cdm-business",
							new Object[0]));
                }

                // 关联的票据判断是否电票处理中
                DynamicObjectCollection entrys = tradeBill.getDynamicObjectCollection("entrys");
                // The draft type is read from the trade bill, not from each draft, so every entry
                // is judged by the same bill medium.
                DynamicObject drafttype = tradeBill.getDynamicObject("drafttype");
                // Holds this bill's draft ids. It is reused later by the refund log query, the
                // trusteeship checks and the sub-bill exemption in the receivable check.
                Set<Long> draftBillIdSet = new HashSet<>(16);// 分录票据id
                for (DynamicObject entry : entrys) {
                    DynamicObject draftbill = entry.getDynamicObject("draftbill");
                    long logId =  entry.getLong("billlogid");
                    long draftBillId = draftbill.getLong("id");
                    draftBillIdSet.add(draftBillId);
                    String billmedium = drafttype.getString("billmedium");
                    
                    // Taken from the batch-loaded map rather than the entry, so status and amounts
                    // reflect the database at validation time.
                    DynamicObject draftBillDy = draftIdToReceivableBillMap.get(draftBillId);
                    
                    String draftBillno = draftbill.getString("billno");// 明细中是票据号，不需要重新load
                    // 电子票据且处于电票处理中，不能取消
                    if ("2".equals(billmedium)) {
                        String draftBillTranstatus = draftBillDy.getString("draftbilltranstatus");
                        boolean isHandling = DraftTranStatusEnum.HANDLEING.getValue().equals(draftBillTranstatus);
                        if (isHandling) {
                        	if (isDrawFail) {
                        		 addErrorMessage(data,
                                         String.format(ResManager.loadKDString("业务处理单对应的票据 %s 状态为电票处理中，不能取消失败。",
                                                 "TradeBillDrawBillValidator_0_1_6", "tmc-cdm-business", new Object[0]), draftBillno));
                        	} else {
                        		 addErrorMessage(data,
                                         String.format(ResManager.loadKDString("业务处理单对应的票据%s状态为电票处理中，不能取消完成。",
                                                 "TradeBillDrawBillValidator_0_1_3", "tmc-cdm-business", new Object[0]), draftBillno));
                        	}                            
                            // Marks the whole trade bill, not just this draft, so every deeper
                            // check is skipped for it.
                            needSkpiSet.add(draftTradeBillId);
                        }
                    }
                    // 付息业务校验票据状态
                    if (DraftTradeTypeEnum.PAYINTEREST.getValue().equalsIgnoreCase(tradeTypeStr)) {
                        // For interest-payment bills, a receivable draft must be "endorsed". Any
                        // other rptype must be "registered". Each non-matching draft adds its own
                        // message.
                        String draftStatusStr = draftBillDy.getString("draftbillstatus");
                        String rpTypeStr = draftBillDy.getString("rptype");
                        if ("receivebill".equals(rpTypeStr)) {
                            if (!"endorsed".equals(draftStatusStr) ) {
                                addErrorMessage(data,
                                        String.format(ResManager.loadKDString("业务处理单对应的票据“%s”不为“已背书”状态，不允许“取消完成”。",
                                                "TradeBillDrawBillValidator_0_1_9", "tmc-cdm-business", new Object[0]), draftBillno));
                            }
                        } else if (!"registered".equals(draftStatusStr)) {
                            addErrorMessage(data, String.format(
                                    ResManager.loadKDString("业务处理单对应的票据“%s”不为“已登记”状态，不能“取消完成”。",
                                            "TradeBillDrawBillValidator_0_1_8", "tmc-cdm-business", new Object[0]), draftBillno));
                        }
                    }
                    // The amount comes from the batch-loaded draft.
                    BigDecimal availableamount = draftBillDy.getBigDecimal("availableamount");
                    // 查询可用金额小于0，不能取消失败
                    if (!isFromRejectRefundGenDelete&&BigDecimal.ZERO.compareTo(availableamount) > 0 ) {
                    	if (isDrawFail) {
                    		addErrorMessage(data,
                                    String.format(ResManager.loadKDString("业务处理单对应的票据 %s 可用金额小于0，不能取消失败。",
                                            "TradeBillDrawBillValidator_0_1_7", "tmc-cdm-business", new Object[0]), draftBillno)); 
                    	} else {
                    		addErrorMessage(data,
                                    String.format(ResManager.loadKDString("业务处理单对应的票据%s可用金额小于0，不能取消完成。",
                                            "TradeBillDrawBillValidator_0_1_2", "tmc-cdm-business", new Object[0]), draftBillno));
                    	}                       
                        // Flags the bill the same way as an electronic draft in processing.
                        needSkpiSet.add(draftTradeBillId);
                    }
                }
                // Runs only when none of this bill's drafts were flagged, since needSkpiSet was
                // empty before this bill and is cleared after it.
                if (!EmptyUtil.isNoEmpty(needSkpiSet)) {
                    // Reloads the entry drafts with billno, subbillstartflag, draftbillstatus and
                    // claimnoticebillno. The split checks below compare against these values
                    // instead of the entry snapshot.
                    Map<Long, DynamicObject> tradeDraftIdAndDyMap = getTradeDraftMap(entrys);
                    Map<Long, List<DynamicObject>> draftIdAndLogIdColl = new HashMap<>(16);
                    Map<Long, Date> logIdAndCreateMap =  new HashMap<>(16);
                    // Draft logs are queried only for refunds. For other trade types both maps
                    // stay empty, and the log comparison below is skipped.
                    if (DraftTradeTypeEnum.REFUND.getValue().equalsIgnoreCase(tradeTypeStr)) {
                        // 收集退票存在的日志信息
                        DynamicObjectCollection allDraftIdLogColl = QueryServiceHelper.query("cdm_draftbill_log",
                                "id,draftid,createtime,sourcebilltype,oldlogid",
                                new QFilter[] { new QFilter("draftid", "in", draftBillIdSet), 
                                        new QFilter("deleteflag", "!=", "1") });
                        // Groups the non-deleted logs by draft id. logIdAndCreateMap maps each log
                        // id to its create time, so the entry's own billlogid can be timed.
                        draftIdAndLogIdColl = allDraftIdLogColl.stream()
                                .collect(Collectors.groupingBy(item -> item.getLong("draftid")));
                        logIdAndCreateMap = allDraftIdLogColl.stream().collect(Collectors.toMap(item -> item.getLong("id"),item -> item.getDate("createtime")));
                    }
                    // Uses equals where the earlier check used equalsIgnoreCase, so a trade type
                    // that differs only in case is not an endorsement from here on.
                    boolean isEndorse = DraftTradeTypeEnum.ENDORSE.getValue().equals(tradeTypeStr);
                    // 从分化后的子票据对应的关系中过滤当前的交易是等金额业务的信息，获取所有子票据的 id
                    long tradebillId = tradeBill.getLong("id");
                    // Collects sub bill ids whose equaltradebillid is this trade bill, across
                    // every key in the batch map. They feed the CAS usage query below.
                    List<Long> subDraftIdList = splittradebillidMap.values().stream()
                            .filter(item -> tradebillId == item.getLong("equaltradebillid"))
                            .map(item -> item.getLong("id")).collect(Collectors.toList());
                    // Ensures the CAS usage query runs at most once per trade bill. tradeBillId is
                    // the same for every entry, so only the first entry that reaches that point
                    // triggers it.
                    Set<Long> hasJuadgeQuoteCasTradeBillIdSet = new HashSet<>(16);//判断拆收单子票据被使用，业务处理单id
                    for (DynamicObject entry : entrys) {
                        DynamicObject draftbill = entry.getDynamicObject("draftbill");
                        long logId =  entry.getLong("billlogid");
                        long draftBillId = draftbill.getLong("id");
                        // Swaps the entry's draft for the reloaded copy so later reads of
                        // subbillstartflag, draftbillstatus and claimnoticebillno use current
                        // data.
                        draftbill = tradeDraftIdAndDyMap.get(draftBillId);
                        String draftBillno = draftbill.getString("billno");// 明细中是票据号，不需要重新load
                        
                        if (EmptyUtil.isNoEmpty(draftIdAndLogIdColl)  && EmptyUtil.isNoEmpty((draftIdAndLogIdColl.get(draftBillId)))) {
                            List<DynamicObject> billLogColl = draftIdAndLogIdColl.get(draftBillId);
                            // A single log is taken to be the refund's own, so only drafts with at
                            // least two logs are examined.
                            if (billLogColl.size()  > 1 ) {
                                // Picks the newest log from a cashier payment or payment
                                // application whose oldlogid is empty or points to a log other
                                // than this entry's billlogid. Logs that reverse this entry's own
                                // log are therefore ignored.
                                DynamicObject maxCreateTimeDy = billLogColl.stream()
                                        .filter(item -> casPayStr.contains(item.getString("sourcebilltype"))
                                                && (EmptyUtil.isEmpty(item.getLong("oldlogid"))
                                                || (EmptyUtil.isNoEmpty(item.getLong("oldlogid")) && item.getLong("oldlogid") != logId)))
                                        .max(Comparator.comparing(item -> item.getDate("createtime"))).orElse(null);
                                if (null != maxCreateTimeDy) {
                                    Date createtime = maxCreateTimeDy.getDate("createtime");
                                    Date date = logIdAndCreateMap.get(logId);
                                    // Errors only when both times exist and the payment log is
                                    // strictly later. For example, an entry log at T1 and a
                                    // cas_paybill log at T2 after T1 blocks the cancel, while
                                    // equal times pass.
                                    if (null != createtime && null != date && createtime.after(date)) {
                                        addErrorMessage(data,
                                                String.format(
                                                        ResManager.loadKDString("已选票据 %s 在退票后又发生了业务，不能取消完成。",
                                                                "TradeBillDrawBillValidator_7_4", "tmc-cdm-business", new Object[0]),
                                                        draftBillno));
                                    }
                                }
                            }   
                        }
                        
                        // 查询是否存在分化后的子票据并且已经被锁定，如果已经被锁定则不允许取消完成并提示
                        // 根据分录上的业务处理单和票据关联分化生成的子票据
                        long tradeBillId = tradeBill.getLong("id");
                        long billId = entry.getDynamicObject("draftbill").getLong("id");
                        // Same "tradeBillId_draftId" key format as the map returned by
                        // getTradeBillIdAndSubBillMap.
                        String keyStr = tradeBillId + "_" + billId;
                        DynamicObject subRecBillDy = splittradebillidMap.get(keyStr);
                        // An entry with no split-generated sub bill has no sub-bill checks, so the
                        // rest of the loop body is skipped for it.
                        if (!EmptyUtil.isNoEmpty(subRecBillDy)) { // 不是分化票据不用判断
                            continue;
                        }
                        // All remaining entry checks apply only to equal-amount split bills.
                        if(!isEqualSplit) {
                            continue;
                        }
                        BigDecimal lockAmount = subRecBillDy.getBigDecimal("lockedamount");

                        // Any non-deleted log on the sub bill means it has taken part in some
                        // business.
                        DynamicObjectCollection hasDeal = QueryServiceHelper.query("cdm_draftbill_log",
                                "id,draftid,updatebizbillid",
                                new QFilter[] { new QFilter("draftid", "=", subRecBillDy.getLong("id")),
                                        new QFilter("deleteflag", "!=", "1") });
                        if (EmptyUtil.isNoEmpty(hasDeal)) {
                            // A used sub bill with a non-zero locked amount blocks both kinds of
                            // cancel. The break stops checking the other entries, and isNeedSkip
                            // skips the rest of the bill.
                            if (BigDecimal.ZERO.compareTo(lockAmount) != 0) {
                            	if (isDrawFail) {
                            		addErrorMessage(data,
                                            String.format(ResManager.loadKDString("已选票据 %s 等分化生成的票据被锁定，不能取消失败。",
                                                    "TradeBillDrawBillValidator_7_3", "tmc-cdm-business", new Object[0]), draftBillno));
                            	} else {
                            		addErrorMessage(data,
                                            String.format(ResManager.loadKDString("已选票据 %s 等分化生成的票据被锁定，不能取消完成",
                                                    "TradeBillDrawBillValidator_7", "tmc-cdm-business", new Object[0]), draftBillno));
                            	}                               
                                isNeedSkip = true;
                                break;
                            }
                            // For draw-failure cancellation any log on the sub bill blocks, even
                            // with nothing locked. A normal cancel with zero lock continues to the
                            // checks below.
                            if (isDrawFail) {
                            	 addErrorMessage(data,
                                         String.format(
                                                 ResManager.loadKDString("已选票据%s等分化生成的票据被使用，不能取消失败。",
                                                         "TradeBillDrawBillValidator_7_6", "tmc-cdm-business", new Object[0]),
                                                 draftBillno));
                                 isNeedSkip = true;
                                 break;
                            }
                        }
                        // In an endorsement, the sub bill's own interest flag or a completed
                        // interest-payment or endorsement trade on it blocks the cancel.
                        if (isEndorse) {
                            // 当前业务类型为背书,去判断等金额拆分后对应的交易中是否为付息
                            boolean ispayinterest = subRecBillDy.getBoolean("ispayinterest");
                            if (ispayinterest) {
                                addErrorMessage(data, ResManager.loadKDString("背书的票据已经买方付息，不能取消完成。",
                                        "TrdBillCancelDrawValidator_2_1", "tmc-cdm-business", new Object[0]));
                            } else {
                                checkIsHavePayInterestTradeBill(data, subRecBillDy);
                            }
                        }
                        
                        // 连号判断
                        long subBillEndFlag = subRecBillDy.getLong("subbillendflag");
                        long supBillStartFlag = draftbill.getLong("subbillstartflag");
                        // The sub bill must end right before the original's remaining range
                        // starts. For example, a sub bill ending at 500 with the original starting
                        // at 501 gives 500 + 1 = 501, which is serial. An original starting at 502
                        // would fail.
                        boolean isSerial = subBillEndFlag + 1 == supBillStartFlag;
                        if (!isSerial) {// 不连号
                        	if (isDrawFail) {
                        		addErrorMessage(data,
                                        String.format(ResManager.loadKDString("已选票据 %s 等分化生成的票据与原票据区间不连续，不能取消失败。",
                                                "TradeBillDrawBillValidator_8_4", "tmc-cdm-business", new Object[0]), draftBillno));
                        	} else {
                        		addErrorMessage(data, String.format(
                                        ResManager.loadKDString("已选票据 “%s”的等分化生成的票据与原票据区间不连续，不能“取消完成”。",
                                                "TradeBillDrawBillValidator_8", "tmc-cdm-business", new Object[0]),
                                        draftBillno));
                        	}                            
                            isNeedSkip = true;
                            break;
                        }

                        // Checks the reloaded original draft, not the sub bill.
                        String draftbillstatus = draftbill.getString("draftbillstatus");
                        if (!DraftBillStatusEnum.REGISTERED.getValue().equals(draftbillstatus)) {// 原票据不处于已登记
                        	if (isDrawFail) {
                        		addErrorMessage(data,
                                        String.format(
                                                ResManager.loadKDString("已选票据 %s 等分化拆分后单据状态不是已登记，不能取消失败。",
                                                        "TradeBillDrawBillValidator_9_1", "tmc-cdm-business", new Object[0]),
                                                draftBillno));
                        	} else {
                        		addErrorMessage(data,
                                        String.format(
                                                ResManager.loadKDString("已选票据 %s 等分化拆分后单据状态不是已登记，不能取消完成",
                                                        "TradeBillDrawBillValidator_9", "tmc-cdm-business", new Object[0]),
                                                draftBillno));
                        	}                            
                            isNeedSkip = true;
                            break;
                        }
                        
                        String rptype = subRecBillDy.getString("rptype");
                        // Receivable sub bills must keep the same claim notice bill number as
                        // their original. The sub bill's value is dereferenced, so a null there
                        // throws. No break follows, so later entries are still checked.
                        if ("receivebill".equals(rptype)) {// 应收票据才需要校验
                            String claimnoticebillnoSub = subRecBillDy.getString("claimnoticebillno");
                            String claimnoticebillnoSup = draftbill.getString("claimnoticebillno");
                            // 子票据与原票据的通知认领单据不一致，则不允许
                            if (!claimnoticebillnoSub.equals(claimnoticebillnoSup)) {
                                addErrorMessage(data,
                                        String.format(
                                                ResManager.loadKDString(
                                                        "已选票据“%s”的等分化拆分后单据已经操作通知认领，不能“取消完成”。",
                                                        "TradeBillDrawBillValidator_9_2", "tmc-cdm-business", new Object[0]),
                                                draftBillno));
                            }
                        }
                        
                        // Runs for bill-split trades and for any draw-failure cancellation.
                        if (DraftTradeTypeEnum.BILLSPLIT.getValue().equalsIgnoreCase(tradeTypeStr) || isDrawFail) {// 拆收
                            String subDraftbillstatus = subRecBillDy.getString("draftbillstatus");
                            String subBillno = subRecBillDy.getString("billno");
                            if (!DraftBillStatusEnum.REGISTERED.getValue().equals(subDraftbillstatus)) {// 子票据状态不为已登记
                                addErrorMessage(data,
                                        String.format(ResManager.loadKDString("等分化拆分后的子票“%s”的单据状态不为“已登记”，不能“取消完成”。",
                                                "TrdBillCancelDrawValidator_12", "tmc-cdm-business", new Object[0]), subBillno));
                                isNeedSkip = true;
                                break;
                            }
                            
                            // Set.add returns false after the first time for this trade bill id,
                            // so only the first entry that gets here runs the CAS usage query.
                            if (!hasJuadgeQuoteCasTradeBillIdSet.add(tradeBillId)) {  //判断拆收单子票据被使用，业务处理单id，保证只有一次到下级判断拆收单子票据被使用
                                continue;
                            } 
                            
                            //判断是否被出纳单据占用使用
                            String quoteByCasStr = LockDraftHelper.draftIsQuoteCasBill(subDraftIdList, tradeBill.getDynamicObject("company").getLong("id"),tradeBillId);
                            if (EmptyUtil.isNoEmpty(quoteByCasStr)) {
                                addErrorMessage(data, String.format(
                                        ResManager.loadKDString("拆分后的子票被 %s 使用，不能“取消完成”。",
                                                "TrdBillCancelDrawValidator_12_1", "tmc-cdm-business", new Object[0]),
                                        quoteByCasStr));
                                isNeedSkip = true;
                                break;
                            }
                        }
                        
                    }
                    // A break above set the flag. It is cleared first, so the next trade bill
                    // starts clean, and then all later checks are skipped for this one.
                    if (isNeedSkip) {
                        isNeedSkip = false;
                        logger.info("will skip this tradebill{}", tradeBillBillno);
                        continue;
                    }
                    
                    // A non-empty allocbillentryid marks an endorsement produced by draft
                    // allocation. Such endorsements cannot be cancelled either way.
                    Long draftEntryId = tradeBill.getLong("allocbillentryid");
                    String tradeType = tradeBill.getString("tradetype");
                    if (EmptyUtil.isNoEmpty(draftEntryId) && DraftTradeTypeEnum.ENDORSE.getValue().equals(tradeType)) {
						if (isDrawFail) {
							addErrorMessage(data,
									ResManager.loadKDString("票据调度产生的背书交易不能取消失败。", "TrdBillCancelDrawValidator_13", "tmc-cdm-business", new Object[0]));
						} else {
							 addErrorMessage(data, cdmBizResource.getCancelTraDraftAllocationCheck());
						}                       
                    }
                    
                    // 退票校验
                    boolean isReFund = DraftTradeTypeEnum.REFUND.getValue().equals(tradeType);
                    // 拆分
                    boolean isSplit = DraftTradeTypeEnum.BILLSPLIT.getValue().equals(tradeType);
                    // 付息
                    boolean isPayInterest = DraftTradeTypeEnum.PAYINTEREST.getValue().equals(tradeType);
                    // 赎票
                    boolean isRedeem = DraftTradeTypeEnum.REDEEM.getValue().equals(tradeType);
                    // 解付
                    boolean isPayOff = DraftTradeTypeEnum.PAYOFF.getValue().equals(tradeType);
                    // 追索
                    boolean isRetrieve = DraftTradeTypeEnum.RETRIEVE.getValue().equals(tradeType);

                    // 是否需抵扣保证金
                    boolean isDeductPosit = tradeBill.getBoolean("depositdeduct");
                    // Stops at the first draft that is already paid, adding one message. Unpaid
                    // drafts are checked against completed interest-payment and endorsement
                    // trades, and each hit adds its own message.
                    if (isEndorse) {
                        DynamicObjectCollection endorseEntryColl = tradeBill.getDynamicObjectCollection("entrys");
                        // 如果是背书还要查询付息情况
                        for (DynamicObject endorseEntry : endorseEntryColl) {
                            DynamicObject entryDy = endorseEntry.getDynamicObject("draftbill");
                            if(!entryDy.getBoolean("ispayinterest")){
                                checkIsHavePayInterestTradeBill(data, entryDy);
                            }else {
								if (isDrawFail) {
									addErrorMessage(data, ResManager.loadKDString("背书的票据已经买方付息，不能取消失败。",
											"TrdBillCancelDrawValidator_2_2", "tmc-cdm-business", new Object[0]));
								} else {
									addErrorMessage(data, ResManager.loadKDString("背书的票据已经买方付息，不能取消完成。",
											"TrdBillCancelDrawValidator_2_1", "tmc-cdm-business", new Object[0]));
								}                              
                                break;
                            }
                        }

                        if (!isFromRejectRefundGenDelete) {
                            // 还要由最后一个业务的状态来获取票据实际状态
                            Set<Long> billdSet = new HashSet<>(16);
                            // A completed endorsement expects its drafts to be endorsed, and a
                            // failed one expects them to be registered.
                            String draftStatusStr = "endorsed";
                			if (isDrawFail) {
                				draftStatusStr = "registered";
                            }
                            // getDraftBillStatus counts distinct drafts, or their split sub bills,
                            // in the expected status. The count must equal the entry count. For
                            // example, three entries with only two drafts endorsed gives 2 ≠ 3,
                            // which is an error.
                            int endorsedCount = getDraftBillStatus(endorseEntryColl, draftStatusStr, billdSet);
                            if (endorsedCount != endorseEntryColl.size()) {
                                addErrorMessage(data,
                                        ResManager.loadKDString("票据状态不正确，不能取消完成。", "TrdBillCancelDrawValidator_9_1", "tmc-cdm-business", new Object[0]));
                            }
                        }

                    }             
                   
                    // Refund and retrieve trades need every draft registered in
                    // cdm_receivablebill. Drafts missing from that entity do not count against the
                    // check.
                    if (isReFund || isRetrieve) {
                        DynamicObjectCollection endorseEntryColl = tradeBill.getDynamicObjectCollection("entrys");
                        Set<Long> draftIdSet = endorseEntryColl.stream()
                                .map(item -> item.getDynamicObject("draftbill").getLong("id"))
                                .collect(Collectors.toSet());
                        DynamicObjectCollection recBillSet = QueryServiceHelper.query("cdm_receivablebill", "id",
                                new QFilter[] { new QFilter("id", "in", draftIdSet),
                                        new QFilter("draftbillstatus", "!=", "registered") });
                        if (EmptyUtil.isNoEmpty(recBillSet)) {
                            addErrorMessage(data, ResManager.loadKDString("所选票据不是已登记状态，不能取消完成。",
                                    "TrdBillCancelDrawValidator_2_6_1", "tmc-cdm-business", new Object[0]));
                        }
                    }

                    // Only the first entry's draft is checked. It must be "splited" unless the
                    // bill is an equal split.
                    if (isSplit) {
                        DynamicObjectCollection entryColl = tradeBill.getDynamicObjectCollection("entrys");
                        if (EmptyUtil.isNoEmpty(entryColl)) {
                            DynamicObject entry = entryColl.get(0);
                            String draftBillStatus = entry.getDynamicObject("draftbill").getString("draftbillstatus");
                            if (!"splited".equals(draftBillStatus)) {
                                if(!isEqualSplit) {// 不是等分，不能存在拆分
                                    addErrorMessage(data,
                                            ResManager.loadKDString("被拆分的票据状态不是已拆分，不能取消完成",
                                                    "TrdBillCancelDrawValidator_2", "tmc-cdm-business", new Object[0]));
                                }
                            }
                        }
                    }

                    String rpType = tradeBill.getString("rptype");
                    // 应收业务处理单，判断票据是否被使用
                    Map<Long, BigDecimal> draftIdAndTranAmountMap = entrys.stream()
                            .collect(Collectors.toMap(item -> item.getDynamicObject("draftbill").getLong("id"),
                                    item -> item.getBigDecimal("billamt")));
                    Set<Long> draftbillIds = draftIdAndTranAmountMap.keySet();// 分录票据
                    // Receivable trade bills check the entry drafts and then every sub bill
                    // generated from this trade bill. All other rptypes check payable drafts
                    // instead.
                    if (ReceivePayTypeEnum.RECEIVEBILL.getValue().equals(rpType)) {
                        if (EmptyUtil.isNoEmpty(draftbillIds)) {
                            DynamicObject[] receivebills = TmcDataServiceHelper.load("cdm_receivablebill",
                                    "id,amount,availableamount,draftbillstatus", new QFilter[] { new QFilter("id", "in",
                                            draftbillIds.toArray(new Long[] {})) });
                            if (EmptyUtil.isNoEmpty(receivebills)) {
                                for (DynamicObject receivebill : receivebills) {
                                    BigDecimal amount = receivebill.getBigDecimal("amount");
                                    BigDecimal availableamount = receivebill.getBigDecimal("availableamount");
                                    logger.info("amount:" + amount + ",availableamount:" + availableamount);
                                    // Flags a draft whose available amount exceeds its face
                                    // amount. For example, amount 100 with available 120 fails,
                                    // and a null on either side skips the draft.
                                    if (amount != null && availableamount != null
                                            && amount.compareTo(availableamount) < 0) {
                                    	if (isDrawFail) {
                                    		addErrorMessage(data,
                                                    ResManager.loadKDString("业务处理单据内的票据已经被使用，不能执行“取消确认失败”。",
                                                            "TrdBillCancelDrawValidator_10_1", "tmc-cdm-business", new Object[0]));
                                    	} else {
                                    		addErrorMessage(data,
                                                    ResManager.loadKDString("业务处理单据内的票据已经被使用，不能取消完成",
                                                            "TrdBillCancelDrawValidator_10", "tmc-cdm-business", new Object[0]));
                                    	}                                        
                                    }
                                }
                            }
                        }
                        // Finds the sub bills whose equaltradebillid is this bill. A sub bill
                        // counts as used when its available amount differs from its amount in
                        // either direction.
                        DynamicObject[] receivebills = TmcDataServiceHelper.load("cdm_receivablebill",
                                "id,amount,availableamount,draftbillstatus", new QFilter[] { new QFilter("equaltradebillid", "=",
                                        tradeBill.getLong("id")) });
                        if (EmptyUtil.isNoEmpty(receivebills)) {
                            for (DynamicObject receivebill : receivebills) {
                                BigDecimal amount = receivebill.getBigDecimal("amount");
                                BigDecimal availableamount = receivebill.getBigDecimal("availableamount");
                                logger.info("sub amount:" + amount + ",availableamount:" + availableamount);
                                if (amount != null && availableamount != null && amount.compareTo(availableamount) != 0) {
                                	if (isDrawFail) {
                                		addErrorMessage(data,
                                                ResManager.loadKDString("业务处理单据内的被拆分票据已经被使用，不能“取消确认失败”。",
                                                        "TrdBillCancelDrawValidator_11_1", "tmc-cdm-business", new Object[0]));
                                	} else {
                                		// For a normal cancel, sub bills that are also entries of
                                		// this bill are exempt, so a split-receive bill may carry
                                		// its own split draft.
                                		if (!draftBillIdSet.contains(receivebill.getLong("id"))) { // 拆收时允许被拆分票据参与该业务
                                			addErrorMessage(data,
                                					ResManager.loadKDString("业务处理单据内的被拆分票据已经被使用，不能取消完成",
                                							"TrdBillCancelDrawValidator_11", "tmc-cdm-business", new Object[0]));
                                        }
                                	}                                   
                                }
                            }
                        }
                    } else {
                        if (EmptyUtil.isNoEmpty(draftbillIds)) {
                            DynamicObjectCollection paybills = QueryServiceHelper.query("cdm_payablebill",
                                    "id,amount,billno,availableamount", new QFilter[] { new QFilter("id", "in",
                                            draftbillIds.toArray(new Long[] {})) });
                            if (EmptyUtil.isNoEmpty(paybills)) {
                                for (DynamicObject paybill : paybills) {
                                    BigDecimal availableamount = paybill.getBigDecimal("availableamount");
                                    BigDecimal transAmount = draftIdAndTranAmountMap.get(paybill.getLong("id"));
                                    logger.info("sub availableamount:" + availableamount + ",transAmount :"
                                            + transAmount);
                                    // The draft counts as used when its available amount is below
                                    // the amount this bill moved. For example, available 30 and
                                    // billamt 50 gives -20, which fails, while 50 gives 0 and
                                    // passes.
                                    boolean isUnAvaiable = availableamount.subtract(transAmount)
                                            .compareTo(BigDecimal.ZERO) < 0;
                                    if (isUnAvaiable) {// 可用金额不足，票据已被使用
                                        addErrorMessage(data,
                                                String.format(
                                                        ResManager.loadKDString("业务处理单据内的被拆分票据 %s 已经被使用，不能取消完成。",
                                                                "TrdBillCancelDrawValidator_11_2", "tmc-cdm-business", new Object[0]),
                                                        paybill.getString("billno")));
                                    }
                                }
                            }
                        }
                    }
                    // Returns the downstream bills of this trade bill, keyed by entity number.
                    // Most checks from here on read from this map.
                    Map<String, HashSet<Long>> botpMap = BFTrackerServiceHelper.findTargetBills("cdm_drafttradebill",
                            new Long[] { tradeBill.getLong("id") });
                    if (!EmptyUtil.isEmpty(botpMap) && botpMap.size() > 0) {

                        // For non-split trades, any downstream receivable whose billstatus is not
                        // 'A', which the comment calls the saved state, blocks the cancel.
                        if (!isSplit) {
                            // 查询是否存在关联的应收单据，如果存在则需要判断下游单据状态
                            HashSet<Long> ids = new HashSet<>(10);
                            HashSet<Long> pkValues = botpMap.get("cdm_receivablebill");
                            if (null != pkValues && pkValues.size() > 0) {
                                ids.addAll(pkValues);
                            }

                            // 判断下游应收单据是否都为暂存
                            if (null != ids && ids.size() > 0) {
                                QFilter qFilterId = new QFilter("id", "in", ids);
                                QFilter qFilterBillStatus = new QFilter("billstatus", "!=", 'A');
                                DynamicObject[] recBills = BusinessDataServiceHelper.load("cdm_receivablebill", "id", new QFilter[] { qFilterId, qFilterBillStatus });
                                if (EmptyUtil.isNoEmpty(recBills)) {
                                    if (isDrawFail) {
                                        addErrorMessage(data,
                                                ResManager.loadKDString("存在非暂存的下游应收票据，不能执行“取消确认失败”。",
                                                        "TrdBillCancelDrawValidator_9_2", "tmc-cdm-business", new Object[0]));
                                    } else {
                                        addErrorMessage(data,
                                                ResManager.loadKDString("存在非暂存的下游应收票据不能取消完成", "TrdBillCancelDrawValidator_9", "tmc-cdm-business", new Object[0]));
                                    }
                                }
                            }
                        }

                        // Checks downstream entities in the map's iteration order and usually
                        // stops at the first entity that is not skipped. Entities after that are
                        // never examined.
                        for (Map.Entry<String, HashSet<Long>> entry : botpMap.entrySet()) {
                            String entityNumber = entry.getKey();
                            HashSet<Long> targetBillIds = entry.getValue();
                            // Only downstream bills that are not in the SAVE status are loaded.
                            DynamicObject[] targetBills = TmcDataServiceHelper.load(entityNumber, "billno,billstatus",
                                    new QFilter[] { new QFilter("id", "in", targetBillIds),
                                            new QFilter("billstatus", "!=", BillStatusEnum.SAVE.getValue()) });
                            // 质押业务存在有效的下游质押单据
                            if (DraftTradeTypeEnum.PLEDGE.getValue().equals(tradeTypeStr) && "gm_pledgebill".equals(entityNumber) && EmptyUtil.isNoEmpty(targetBills)) {
                                if (isDrawFail) {
                                    addErrorMessage(data, ResManager.loadKDString("存在有效的下游单据，不允许取消失败。",
                                            "TrdBillCancelDrawValidator_9_3", "tmc-cdm-business", new Object[0]));
                                } else {
                                    addErrorMessage(data, cdmBizResource.getCancelTipExistTargetBill());
                                } 
                            }
                            // 判断是否属于已驳回的退票单据
                            if ((EmptyUtil.isEmpty(targetBills) && isReFund && "cas_paybill".equals(entityNumber)) || 
                                    EmptyUtil.isEmpty(targetBills) || "cas_bankjournal".equals(entityNumber) || isSplit || isPayInterest || (isDeductPosit && isPayOff) || isRedeem) {
                                continue;
                            }
                            // Per the comment, status "G" is rejected. Any other live cashier
                            // payment blocks the cancel, and the loop ends here whether or not one
                            // was found.
                            if ("cas_paybill".equals(entityNumber)) {
                                List<DynamicObject> billstatusList = Arrays.stream(targetBills)
                                        .filter(item -> !"G".equals(item.getString("billstatus")))// 已驳回的单据可以
                                        .collect(Collectors.toList());
                                if (EmptyUtil.isNoEmpty(billstatusList)) {
                                    Set<String> billno = billstatusList.stream().map(item -> item.getString("billno"))
                                            .collect(Collectors.toSet());
                                    logger.info("billno is:" + SerializationUtils.toJsonString(billno));
                                    if (isDrawFail) {
                                        addErrorMessage(data,
                                                ResManager.loadKDString("存在有效的下游单据，不允许取消失败。", "TrdBillCancelDrawValidator_9_3", "tmc-cdm-business", new Object[0]));
                                    } else {
                                        addErrorMessage(data,
                                                cdmBizResource.getCancelTipExistTargetBill());
                                    }
                                }
                                break;
                            }
                            logger.info(
                                    "entityNumber is:" + entityNumber + "id:" + SerializationUtils.toJsonString(targetBillIds));
                            
                            // isAllDiscardBill returns true for every entity except
                            // cdm_drafttradebill. So only downstream trade bills that are not all
                            // discarded can reach the error below, and any other entity ends the
                            // loop without one.
                            boolean isDiscard = isAllDiscardBill(entityNumber, targetBills);
                            // 判断是否是签收过来的，如果是则跳过验证下游调拨单据
                            if (isFromCasCancel && "psd_schedulebill".equals(entityNumber)) {
                                break;
                            }
                            
                            if(isDiscard) {
                                break;
                            }
                            if (isDrawFail) {
                                addErrorMessage(data, ResManager.loadKDString("存在有效的下游单据，不允许取消失败。",
                                        "TrdBillCancelDrawValidator_9_3", "tmc-cdm-business", new Object[0]));
                            } else {
                                addErrorMessage(data, cdmBizResource.getCancelTipExistTargetBill());
                            }
                            break;
                        }

                        // 拆分
                        if (isSplit) {
                            // 收集拆分生成的应收、应付子票据
                            List<Long> splitSubBills = new ArrayList<>(8);
                            // Gathers both receivable and payable children of the split, but loads
                            // them all from cdm_receivablebill. Payable ids only match if they
                            // exist in that entity.
                            HashSet<Long> recBillIds = botpMap.get("cdm_receivablebill");
                            HashSet<Long> payBillIds = botpMap.get("cdm_payablebill");
                            if (EmptyUtil.isNoEmpty(recBillIds)) {
                                splitSubBills.addAll(recBillIds);
                            }
                            if (EmptyUtil.isNoEmpty(payBillIds)) {
                                splitSubBills.addAll(payBillIds);
                            }
                            DynamicObject[] targetBills = TmcDataServiceHelper.load("cdm_receivablebill",
                                    "billno,rptype,billpool,locksourcebilltype,locksourcebillid,draftbillstatus,lockedamount,claimnoticebillno,supperbillid", new QFilter[] { new QFilter(
                                            "id", "in", splitSubBills) });
                            if (EmptyUtil.isNoEmpty(targetBills)) {

                                // Non-equal splits run the CAS usage query over every split child.
                                // A hit skips the remaining checks for this trade bill, and later
                                // trade bills in the batch are still checked.
                                if(!isEqualSplit) {
                                    //判断是否被出纳单据占用使用
                                    String quoteByCasStr = LockDraftHelper.draftIsQuoteCasBill(splitSubBills, tradeBill.getDynamicObject("company").getLong("id"),tradebillId);
                                    if (EmptyUtil.isNoEmpty(quoteByCasStr)) {
                                        addErrorMessage(data, String.format(
                                                ResManager.loadKDString("拆分后的子票被 %s 使用，不能“取消完成”。",
                                                        "TrdBillCancelDrawValidator_12_1", "tmc-cdm-business", new Object[0]),
                                                quoteByCasStr));
                                        continue;
                                    }
                                }
                                
                                for (DynamicObject targetBill : targetBills) {
                                    String draftbillstatus = targetBill.getString("draftbillstatus");
                                    BigDecimal lockedAmount = targetBill.getBigDecimal("lockedamount");
                                    String draftBillno = targetBill.getString("billno");// 明细中是票据号，不需要重新load
                                    // Any non-zero locked amount on a split child adds a message.
                                    // The loop does not break, so one message can be added per
                                    // child.
                                    if (EmptyUtil.isNoEmpty(lockedAmount) && (BigDecimal.ZERO.compareTo(lockedAmount) != 0)) {
                                        addErrorMessage(data,
                                                String.format(ResManager.loadKDString("已选票据 %s 等分化生成的票据被锁定，不能取消完成",
                                                        "TradeBillDrawBillValidator_7", "tmc-cdm-business", new Object[0]), draftBillno));
                                    }
                                    // A child that is not registered is allowed only when this
                                    // trade bill was generated by a split and the child's status
                                    // equals the end status that DraftHelper.tradeTypeStatus gives
                                    // for the bill's equal-difference type.
                                    if (!"registered".equals(draftbillstatus)) {
                                        boolean isgenbysplit = tradeBill.getBoolean("isgenbysplit");
                                        String euqaldifferetype = tradeBill.getString("euqaldifferetype");// 等金额拆分类型
                                        String tradeTypeStatus = DraftHelper.tradeTypeStatus(euqaldifferetype);
                                        // 等金额终止状态
                                        boolean isEqualStatus = draftbillstatus.equals(tradeTypeStatus);
                                        // 拆分后的票据是等金额生成的
                                        if (!isgenbysplit || !isEqualStatus) {
                                            addErrorMessage(data,
                                                    ResManager.loadKDString("拆分后的票据状态不是已登记，不能取消完成",
                                                            "TrdBillCancelDrawValidator_4", "tmc-cdm-business", new Object[0]));
                                        }

                                    }

                                    // Each lock source type adds its own message. A "cas_" prefix
                                    // means a cashier document holds the child.
                                    String lockBillTypeStr = targetBill.getString("locksourcebilltype");// 锁定单据（cas_开头已经被使用）
                                    if (EmptyUtil.isNoEmpty(lockBillTypeStr)) {
                                        if (lockBillTypeStr.startsWith("cas_")) {
                                            addErrorMessage(data, ResManager.loadKDString("拆分后的票据已被出纳单据使用，不能取消完成",
                                                    "TrdBillCancelDrawValidator_5", "tmc-cdm-business", new Object[0]));
                                        }
                                        if (lockBillTypeStr.equals("cdm_drafttradebill")) {
                                            addErrorMessage(data, ResManager.loadKDString("拆分后的票据已被票据业务处理单据使用，不能取消完成",
                                                    "TrdBillCancelDrawValidator_6", "tmc-cdm-business", new Object[0]));
                                        }
                                        if (lockBillTypeStr.equals("psd_schedulebill")) {
                                            addErrorMessage(data, ResManager.loadKDString("拆分后的票据已被付款排程单据使用，不能取消完成",
                                                    "TrdBillCancelDrawValidator_8", "tmc-cdm-business", new Object[0]));
                                        }
                                    }

                                    // 应收票据已加入票据池，不允许取消完成
                                    if ("receivebill".equals(targetBill.getString("rptype"))) {
                                        if (EmptyUtil.isNoEmpty(targetBill.getString("billpool"))) {
                                            addErrorMessage(data, ResManager.loadKDString("拆分后的票据已加入票据池，不能取消完成",
                                                    "TrdBillCancelDrawValidator_7", "tmc-cdm-business", new Object[0]));
                                        }
                                    }

                                    // 非等金额分化，需要判断子票据与原票据的通知认领单据是否一致
                                    if (!isEqualSplit) {
                                        // supperbillid is looked up among this bill's entry
                                        // drafts, so the parent must be one of the entries. The
                                        // child's claim notice bill number is dereferenced, so it
                                        // must be non-null.
                                        long supperbillid = targetBill.getLong("supperbillid");
                                        DynamicObject supperDy = tradeDraftIdAndDyMap.get(supperbillid);
                                        // 分化前票据上的claimnoticebillno
                                        String claimnoticebillnoSup = supperDy.getString("claimnoticebillno");
                                        // 子票据上的claimnoticebillno
                                        String claimnoticebillnoSub = targetBill.getString("claimnoticebillno");
                                        if(!claimnoticebillnoSub.equals(claimnoticebillnoSup)){
                                            addErrorMessage(data, String.format(
                                                    ResManager.loadKDString("已选票据“%s”的等分化拆分后单据已经操作通知认领，不能“取消完成”。", "TradeBillDrawBillValidator_9_2", "tmc-cdm-business", new Object[0]), draftBillno));
                                        }
                                    }
                                }

                                // 追加校验，校验拆分后的票据是否已被其他业务处理单使用
                                DynamicObject[] occOtherDedalBills = TmcDataServiceHelper.load("cdm_drafttradebill", "billno,tradetype",
                                        new QFilter[] {
                                                new QFilter("entrys.draftbill", "in", splitSubBills.toArray(new Object[0])),
                                                new QFilter("id", "not in", tradeBill.getPkValue()) });
                                if (!EmptyUtil.isEmpty(occOtherDedalBills)) {
                                    addErrorMessage(data, ResManager.loadKDString("拆分后的票据已发生新业务，不允许反审核。", "CdmBizResource_35_1", "tmc-cdm-common", new Object[0]));
                                }
                            }
                        }
                    }

                    // 校验票据是否已被其他未完成的业务处理单使用
                    DynamicObject[] occDraftsBills = TmcDataServiceHelper.load("cdm_drafttradebill", "billno",
                            new QFilter[] { new QFilter("entrys.draftbill", "in", draftBillIdSet.toArray(new Object[0])),
                                    new QFilter("id", "not in", tradeBill.getPkValue()),
                                    new QFilter("billstatus", "not in", new String[] { "C", "S" }) });
                    if (!EmptyUtil.isEmpty(occDraftsBills)) {
                    	if (isDrawFail) {
                    		addErrorMessage(data, ResManager.loadKDString("票据已发生新业务，不允许执行“取消确认失败”。",
                                    "TrdBillCancelDrawValidator_8_2", "tmc-cdm-business", new Object[0]));
                    	} else {
                            addErrorMessage(data, cdmBizResource.getTipNewBizHappen());
                    	}                           
                    }

                    // A payoff with deposit deduction is blocked by any downstream surety release
                    // bill not in status "A".
                    if (isPayOff && isDeductPosit) {
                        // 存在保证金释放单
                        HashSet<Long> fbd_suretyreleasebill = botpMap.get("fbd_suretyreleasebill");
                        if (EmptyUtil.isNoEmpty(fbd_suretyreleasebill)) {
                            QFilter qFilterStatus = new QFilter("billstatus", "!=", "A");
                            QFilter qFilterId = new QFilter("id", "in", fbd_suretyreleasebill);
                            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("fbd_suretyreleasebill",
                                    "billstatus", new QFilter[] { qFilterStatus, qFilterId });
                            if (EmptyUtil.isNoEmpty(dynamicObjects)) {
                                addErrorMessage(data, ResManager.loadKDString("存在下游单据不能取消完成",
                                        "TrdBillCancelDrawValidator_7_1", "tmc-cdm-business", new Object[0]));
                            }
                        }
                    }
                    // Trusteeship drafts must still be "collocated". Only when they all are does
                    // the query for a later retrieve trade bill run.
                    if (DraftTradeTypeEnum.TRUSTEESHIP.getValue().equals(tradeTypeStr)) {
                        DynamicObjectCollection recBillSet = QueryServiceHelper.query("cdm_receivablebill", "id",
                                new QFilter[] { new QFilter("id", "in", draftBillIdSet),
                                        new QFilter("draftbillstatus", "!=", "collocated") });
                        if (EmptyUtil.isNoEmpty(recBillSet)) {
                            addErrorMessage(data, ResManager.loadKDString("选票据不是已托管状态，不能取消完成。",
                                    "TrdBillCancelDrawValidator_2_5", "tmc-cdm-business", new Object[0]));
                        } else {
                            DynamicObjectCollection retrieveColl = getReleatedTradeBill(tradeBill, draftBillIdSet,
                                    "retrieve");// 判断托管取回
                            if (EmptyUtil.isNoEmpty(retrieveColl)) {
                                addErrorMessage(data,
                                        ResManager.loadKDString("所选票据存在后续的托管取回业务处理单，不能取消完成。",
                                                "TrdBillCancelDrawValidator_2_6", "tmc-cdm-business", new Object[0]));
                            }
                        }
                    }
                    // Discount and collect trades are blocked by any downstream cashier receipt
                    // not in status "A".
                    if (DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradeTypeStr)
                            || DraftTradeTypeEnum.COLLECT.getValue().equals(tradeTypeStr)) {
                        HashSet<Long> cas_recbillIdSet = botpMap.get("cas_recbill");
                        if (EmptyUtil.isNoEmpty(cas_recbillIdSet) && cas_recbillIdSet.size() > 0) {
                            QFilter qFilterStatus = new QFilter("billstatus", "!=", "A");
                            QFilter qFilterId = new QFilter("id", "in", cas_recbillIdSet);
                            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cas_recbill",
                                    "billstatus", new QFilter[] { qFilterStatus, qFilterId });
                            if (EmptyUtil.isNoEmpty(dynamicObjects)) {
                            	if (isDrawFail) {
                            		addErrorMessage(data, ResManager.loadKDString("存在非暂存的下游收款处理，不能取消失败。",
                                            "TrdBillCancelDrawValidator_7_3", "tmc-cdm-business", new Object[0]));
                            	} else {
                                    addErrorMessage(data,
                                            ResManager.loadKDString("存在非暂存的下游收款处理，不能取消完成。",
                                                    "TrdBillCancelDrawValidator_7_2", "tmc-cdm-business", new Object[0]));
                            	}                                
                            }
                        }
                    }

                    // 质押业务
                    boolean isPledge = DraftTradeTypeEnum.PLEDGE.getValue().equals(tradeBill.getString("tradetype"));
                    // Filled by getDraftBillStatus as a side effect, with the drafts or split sub
                    // bills of this pledge. It is reused further down to look for a later release.
                    Set<Long> billdSet = new HashSet<>(8);
                    if (isPledge) {
                        // 还要由最后一个业务的状态来获取票据实际状态
                		String draftStatusStr = "pledged";
                		
                		// A failed pledge is expected to leave its drafts registered rather than
                		// pledged.
                		if (isDrawFail) {
                			draftStatusStr = "registered";
                        }
                        int rlspledgeCount = getDraftBillStatus(entrys, draftStatusStr, billdSet);
                        if (rlspledgeCount != entrys.size()) {
                            addErrorMessage(data,
                                    ResManager.loadKDString("票据状态不正确，不能取消完成。", "TrdBillCancelDrawValidator_9_1", "tmc-cdm-business", new Object[0]));
                        }
                    }
                    
                    // Draw-failure cancellation ends here. The duplicate-number, release-pledge
                    // and later release checks below apply only to normal cancels.
                    if (isDrawFail) {
                    	continue;
                    }
                    // Acts only on endorsement bills. It checks each entry draft for another
                    // registered receivable with the same draft number.
                    checkSameDraftBillNo(data);

                    boolean isRlspledge = DraftTradeTypeEnum.RLSPLEDGE.getValue().equals(tradeBill.getString("tradetype"));
                    if (isRlspledge) {
                        // Reads status from the entry's draft as loaded with the trade bill, not
                        // from a fresh query. One non-registered draft fails the whole bill.
                        long registerCount = entrys.stream().filter(item -> DraftBillStatusEnum.REGISTERED.getValue().equals(item.getDynamicObject("draftbill").getString("draftbillstatus"))).count();
                        if(registerCount != entrys.size()) {
                            addErrorMessage(data,
                                    ResManager.loadKDString("票据状态不正确，不能取消完成。", "TrdBillCancelDrawValidator_9_1", "tmc-cdm-business", new Object[0]));
                            continue;
                        }
                    }

                    if (isPledge) {

                        // Looks for any later non-"S" release-pledge trade bill on the same drafts
                        // or sub bills, created after this pledge bill.
                        DynamicObjectCollection pledgebillArr = getReleatedTradeBill(tradeBill, billdSet, "rlspledge");// 判断质押是否有后续的解除质押操作

                        if (EmptyUtil.isNoEmpty(pledgebillArr)) {
                            addErrorMessage(data,
                                    ResManager.loadKDString("所选票据存在后续的质押解除业务处理单，不能取消完成。",
                                            "TrdBillCancelDrawValidator_2_4", "tmc-cdm-business", new Object[0]));
                        }

                    }
                }
                // Reached after every bill that added to needSkpiSet, so the next iteration starts
                // with it empty.
                needSkpiSet.clear();
            }
        } catch (Exception e) {
            // Logs and rethrows unchanged, so the KDBizException for duplicate drafts reaches the
            // caller as is.
            logger.error("TradeBillDrawBillValidator has error", e);
            throw e;
        } finally {
            // 将加锁成功的记录交给调用方
            if (EmptyUtil.isNoEmpty(succLockSet)) {
                logger.info("will add succLockSet");
                // Runs even when validation throws. If the duplicate-draft check throws, locking
                // has not run yet and succLockSet is still the empty set from the start of the
                // method.
                successLockDraftIdList.addAll(succLockSet);
            }
        }
    }

    /**
     * Runs two independent DraftHelper checks on the draft id. The interest check also gets the
     * draft amount. Both can add a message in the same call.
     */
    private void checkIsHavePayInterestTradeBill(ExtendedDataEntity data, DynamicObject draftBill) {
        // 是否存在完成的付息交易，存在则禁止操作。
        BigDecimal amount = draftBill.getBigDecimal("amount");
        boolean isHavePayInterest = DraftHelper.isHavePayInterestTradeBill(draftBill.getLong("id"), amount);
        if (isHavePayInterest) {
            addErrorMessage(data,
                    ResManager.loadKDString("背书的票据已经买方付息，不能取消完成。", "TrdBillCancelDrawValidator_2_1", "tmc-cdm-business", new Object[0]));
        }
        // 查询是否存在完成的背书业务
        boolean isEndorse = DraftHelper.isHaveEndorseTradeBill(draftBill.getLong("id"));
        if (isEndorse) {
            addErrorMessage(data,
                    ResManager.loadKDString("背书的票据已经保贴登记，不能取消完成。", "TrdBillCancelDrawValidator_2_3", "tmc-cdm-business", new Object[0]));
        }
    }

    /**
     * Returns how many distinct drafts are currently in draftStatus. Entries marked isneedsplit
     * contribute the split sub bill from their log instead of their own draft. As a side effect,
     * billdSet receives every id checked, and callers reuse it.
     */
    private int getDraftBillStatus(DynamicObjectCollection entrys, String draftStatus, Set<Long> billdSet) {
        int rlspledgeCount = 0;
        Set<Long> billLogIdSet = new HashSet<>(8);
        for (DynamicObject entry : entrys) {
            boolean isneedsplit = entry.getBoolean("isneedsplit"); // 是否要拆分
            if (isneedsplit) {
                long billlogid = entry.getLong("billlogid");// 日志id
                billLogIdSet.add(billlogid);
            } else {
                long draftBillId = entry.getDynamicObject("draftbill").getLong("id");
                billdSet.add(draftBillId);
            }
        }
        // 需拆分的分录由日志表获取拆分后的子票据
        if (EmptyUtil.isNoEmpty(billLogIdSet)) {
            DynamicObjectCollection billlogColl = QueryServiceHelper.query("cdm_draftbill_log",
                    "id,issplit,splitedsubbillid", new QFilter[] { new QFilter("id", "in", billLogIdSet) });
            // Only logs with issplit true yield a sub bill id. An entry whose log has not split
            // adds no id, so the count falls short of the entry count and the caller reports an
            // error.
            Set<Long> subBillIdSet = billlogColl.stream().filter(item -> item.getBoolean("issplit"))
                    .map(item -> item.getLong("splitedsubbillid")).collect(Collectors.toSet());
            if (EmptyUtil.isNoEmpty(subBillIdSet)) {// 子票据也需要加入判断
                billdSet.addAll(subBillIdSet);
            }
        }
        // With two entries, one direct draft and one split log pointing to a sub bill, both in
        // draftStatus, this returns 2. If the sub bill had another status, it would return 1.
        DynamicObjectCollection peldgeColl = QueryServiceHelper.query("cdm_draftbillf7", "id",
                new QFilter[] { new QFilter("id", "in", billdSet),
                		new QFilter("draftbillstatus", "=", draftStatus) });
        if (EmptyUtil.isNoEmpty(peldgeColl)) {
            rlspledgeCount = peldgeColl.size();
        }
        return rlspledgeCount;
    }

    /**
     * Finds trade bills of the given type that contain any of the drafts, have a status other than
     * "S", and were created strictly after this trade bill. Bills created at the same instant are
     * not counted.
     */
    private DynamicObjectCollection getReleatedTradeBill(DynamicObject tradeBill, Set<Long> billdSet, String tradeTypeStr) {
        QFilter qFilter1 = new QFilter("entrys.draftbill", "in", billdSet);
        QFilter qFilter2 = new QFilter("tradetype", "=", tradeTypeStr);
        QFilter qFilter3 = new QFilter("billstatus", "!=", "S");
        QFilter qFilter4 = new QFilter("createtime", ">", tradeBill.getDate("createtime"));
        DynamicObjectCollection pledgebillArr = QueryServiceHelper.query("cdm_drafttradebill", "id",
                new QFilter[] { qFilter1, qFilter2, qFilter3, qFilter4 });
        return pledgebillArr;
    }

    /**
     * Reloads the entry drafts in one query and indexes them by id. Callers look up both entry
     * drafts and split parents in this map.
     */
    private Map<Long, DynamicObject> getTradeDraftMap(DynamicObjectCollection entrys) {
        Set<Long> draftIdSet = new HashSet<>(16);
        for (DynamicObject entry : entrys) {
            DynamicObject draftbill = entry.getDynamicObject("draftbill");
            long draftBillId = draftbill.getLong("id");
            draftIdSet.add(draftBillId);
        }

        DynamicObjectCollection draftsColl = QueryServiceHelper.query("cdm_draftbillf7",
                "id,billno,subbillstartflag,draftbillstatus,claimnoticebillno",
                new QFilter[] { new QFilter("id", "in", draftIdSet) });

        Map<Long, DynamicObject> tradeDraftIdAndDyMap = draftsColl.stream()
                .collect(Collectors.toMap(item -> item.getLong("id"), item -> item));
        return tradeDraftIdAndDyMap;
    }

    /**
     * Runs the duplicate-number check only for endorsement bills. It loads each entry draft in
     * full, since the inner check reads company, draft type, drawer bank, split flags and range.
     * The merge function keeps the first copy if a draft id repeats.
     */
    private void checkSameDraftBillNo(ExtendedDataEntity data) {
        DynamicObject tradeBill = data.getDataEntity();
        boolean isEndorse = DraftTradeTypeEnum.ENDORSE.getValue().equals(tradeBill.getString("tradetype"));
        if (isEndorse) {
            // 获取业务处理单分录
            DynamicObjectCollection entrys = tradeBill.getDynamicObjectCollection("entrys");
            // 遍历每个分录中的票据id
            List<Long> draftBillIdList = entrys.stream().map(item -> item.getDynamicObject("draftbill").getLong("id"))
                    .collect(Collectors.toList());
            // 查询票据信息
            DynamicObject[] draftBills = TmcDataServiceHelper.load(draftBillIdList.toArray(),
                    EntityMetadataCache.getDataEntityType("cdm_draftbillf7"));
            // 将票据放入map中
            HashMap<Long, DynamicObject> draftBillMap = Arrays.stream(draftBills).collect(
                    Collectors.toMap(item -> item.getLong("id"), item -> item, (first, second) -> first, HashMap::new));
            // 循环校验票据数据
            for (DynamicObject entry : entrys) {
                long draftBillId = entry.getDynamicObject("draftbill").getLong("id");
                DynamicObject draftBill = draftBillMap.get(draftBillId);
                this.checkSameDraftBillNo(draftBill, data);
            }
        }
    }

    /**
     * 校验是否存在已登记状态的相同票据
     */
    private void checkSameDraftBillNo(DynamicObject draftBill, ExtendedDataEntity data) {
        CdmBizResource cdmBizResource = new CdmBizResource();
        DynamicObject tradeBill = data.getDataEntity();
        tradeBill.getString("id");
        // The "ignorejudgere" value is read from the cdm app's "08" parameter group for the
        // draft's company.
        String appId = AppMetadataCache.getAppInfo("cdm").getId();
        String ignorejudgereArr = (String) SystemParamServiceHelper.getAppParameter(appId, "08", draftBill.getLong("company.id"),
                "ignorejudgere");
        // Duplicate checks run unless the parameter value contains "rec". An empty or missing
        // value means they run.
        boolean needJudgeRep = EmptyUtil.isEmpty(ignorejudgereArr) || !ignorejudgereArr.contains("rec");
        DynamicObject draftbilltypeDO = draftBill.getDynamicObject("draftbilltype");
        boolean split = draftBill.getBoolean("issplit");
        String settlementtype = draftbilltypeDO.getString("settlementtype");
        // Business and bank settlement types support sub-bill splits, and both are searched
        // together because the same number may appear under either.
        boolean isSupportSplit = settlementtype.equals(SettleMentTypeEnum.BUSINESS.getValue())
                || settlementtype.equals(SettleMentTypeEnum.BANK.getValue());
        String subBillRange = draftBill.getString("subbillrange");// 子票区间
        String draftBillNo = draftBill.getString("draftbillno");// 票据号码
        DynamicObject drawerBankObj = draftBill.getDynamicObject("drawerbank");
        logger.info("drawerBankObj is null:" + EmptyUtil.isEmpty(drawerBankObj));
        // A draft without a drawer bank skips the check entirely, even though the bank is only
        // needed for the range comparison.
        if (EmptyUtil.isEmpty(drawerBankObj)) {
            return;
        }
        // 相同票据号码的票据
        QFilter filters = new QFilter("draftbillno", "=", draftBillNo);
        // 票据结算类型相同
        if (SettleMentTypeEnum.BUSINESS.getValue().equals(settlementtype)
                || SettleMentTypeEnum.BANK.getValue().equals(settlementtype)) {
            // 承兑汇票属于商票和银票
            String[] types = { SettleMentTypeEnum.BUSINESS.getValue(), SettleMentTypeEnum.BANK.getValue() };
            filters.and(new QFilter("draftbilltype.settlementtype", "in", types));
        } else {
            filters.and(new QFilter("draftbilltype.settlementtype", "=", settlementtype));
        }
        // 必须是已登记状态
        filters.and(new QFilter("draftbillstatus", "=", DraftBillStatusEnum.REGISTERED.getValue()));// 登记态
        // Matches must be registered receivables with billstatus other than "H", must not be this
        // draft, and must not have been generated by a draft trade bill.
        filters.and(new QFilter("billstatus", "!=", "H"));
        filters.and(new QFilter("id", "!=", draftBill.getPkValue()));// 非本票据
        filters.and(new QFilter("rptype", "=", ReceivePayTypeEnum.RECEIVEBILL.getValue()));// 应收票据
        filters.and(new QFilter("sourcebilltype", "!=", "cdm_drafttradebill"));// 非票据业务处理单生成
        // 重号查询 包括等金额拆分或者非等金额拆分
        DynamicObject[] bills = BusinessDataServiceHelper.load("cdm_receivablebill",
                "id,issplit,drawerbank,subbillrange", new QFilter[] { filters });

        // 不支持拆分的票据类型 不允许有任何相同的票据号码
        if (needJudgeRep) {
            // For settlement types that cannot be split, any matching registered receivable blocks
            // the cancel.
            if (!isSupportSplit) {
                // 任意都不允许的类型 非承银
                if (bills.length > 0) {
                    logger.info("bills size is:" + bills.length);
                    addErrorMessage(data, cdmBizResource.getCancelSameDraftBillCheck());
                }
            }
        }

        // 支持拆分的票据类型
        if (needJudgeRep) {
            // For splittable types there are three cases. An unsplit draft conflicts with any
            // match. A split draft conflicts with any unsplit match. Split against split conflicts
            // only when ranges overlap under the same bank rating or bank prefix.
            if (isSupportSplit) {
                // 先判断新增的是否是拆分，重复的是否也存在拆分
                if (!split) {
                    // 如果选择的不是拆分选项，但存在相同票据号码的票据，则不允许选择
                    if (bills.length > 0) {
                        logger.info("isSupportSplit bills size is:" + bills.length);
                        addErrorMessage(data, cdmBizResource.getCancelSameDraftBillCheck());
                    }
                }
                // 再判断新增的拆分，已存在不能有非拆分的记录
                boolean isExistNoSplit = false;
                // Stops at the first unsplit match. One is enough to block a split draft.
                for (DynamicObject dynamicObject : bills) {
                    boolean isSplitDb = dynamicObject.getBoolean("issplit");
                    if (!isSplitDb) {
                        isExistNoSplit = true;
                        break;
                    }
                }
                if (split) {
                    // 存在一笔未拆分的记录，则不能选择
                    if (isExistNoSplit) {
                        logger.info("isExistNoSplit bills");
                        addErrorMessage(data, cdmBizResource.getCancelSameDraftBillCheck());
                    }
                }

                // 判断子区间是否存在重复
                if (split && StringUtils.isNotEmpty(subBillRange) && subBillRange.contains("-")) {
                    // 判断是否存在重复区间，以及出票行评级是否一致
                    Long startFlag = Long.valueOf(subBillRange.split("-")[0]);
                    // Parses "start-end" from the draft's subbillrange. For example, "1-500" gives
                    // startFlag 1 and endFlag 500. A non-numeric half throws
                    // NumberFormatException.
                    Long endFlag = Long.valueOf(subBillRange.split("-")[1]);

                    // Each match may add its own message. The drawer bank's financial institution
                    // info is loaded again for every match.
                    for (DynamicObject bill : bills) {
                        // 获取出票行的评级
                        DynamicObject[] finOrgInfoBills = BusinessDataServiceHelper.load("bd_finorginfo", "id,bank_cate",
                                new QFilter[] { new QFilter("bebank", "=", drawerBankObj.getPkValue()) });
                        // 其子票区间是否重复
                        String subBillRangeFrombase = bill.getString("subbillrange");
                        // DraftHelper.isRepeatDraftBillNo compares the match's stored range with
                        // startFlag and endFlag.
                        boolean isSameSubBillRange = DraftHelper.isRepeatDraftBillNo(subBillRangeFrombase, startFlag, endFlag);
                        logger.info("isSameSubBillRange is:" + isSameSubBillRange);

                        // Without financial institution info, drawer banks are compared by code
                        // prefix. For example, number "1020001" gives "102", and a match whose
                        // drawer bank number starts with "102" and whose range overlaps is a
                        // duplicate. Codes shorter than three characters are used whole.
                        if (finOrgInfoBills.length == 0) {// 无金融机构信息，判断编码前三位
                            String number = drawerBankObj.getString("number");
                            number = number.substring(0, Math.min(number.length(), 3));
                            DynamicObject billdrawerbank = bill.getDynamicObject("drawerbank");
                            if(null != billdrawerbank && null != billdrawerbank.getString("number") && billdrawerbank.getString("number").startsWith(number) 
                                    && isSameSubBillRange) {
                                logger.info("billdrawerbank number is:" + billdrawerbank.getString("number") + ",number:" + number);
                                addErrorMessage(data, cdmBizResource.getCancelSameDraftBillCheck());
                            }
                        } else {
                            DynamicObject bankCate = finOrgInfoBills[0].getDynamicObject("bank_cate");
                            // 判断是否是由等金额拆分生成的
                            boolean isEqualBill = draftBill.getBoolean("isfromequalspilt") && draftBill.getBoolean("isequalbill");

                            if (!EmptyUtil.isEmpty(bankCate) && !isEqualBill) {// 系统有评级

                                // The match's drawer bank must also have institution info with a
                                // rating. When both ratings have the same id and the ranges
                                // overlap, the draft is reported as a duplicate.
                                Long id = bankCate.getLong("id");
                                DynamicObject drawerBankDo = bill.getDynamicObject("drawerbank"); // 其他票据的出票行
                                if (drawerBankDo != null) {
                                    DynamicObject[] finOrgInfoBillDos = BusinessDataServiceHelper.load("bd_finorginfo",
                                            "id,bank_cate",
                                            new QFilter[] { new QFilter("bebank", "=", drawerBankDo.getPkValue()) });
                                    DynamicObject bankCateDo = null;
                                    if (finOrgInfoBillDos != null && finOrgInfoBillDos.length > 0) {
                                        bankCateDo = finOrgInfoBillDos[0].getDynamicObject("bank_cate");
                                    }
                                    if (bankCateDo != null) {
                                        Long idDo = bankCateDo.getLong("id");
                                        // 评级一致、子区间重复不允许选择
                                        if (id.compareTo(idDo) == 0 && isSameSubBillRange) {
                                            logger.info("idDo is:" + id);
                                            addErrorMessage(data, cdmBizResource.getCancelSameDraftBillCheck());
                                        }
                                    }

                                }
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Returns false only for cdm_drafttradebill with at least one target bill not in DISCARD
     * status. Every other entity number returns true without looking at the bills.
     */
    private boolean isAllDiscardBill(String entityNumber, DynamicObject[] targetBills) {
        boolean isAllDiscard = true;
        if("cdm_drafttradebill".equals(entityNumber)) {
            List<DynamicObject> billstatusDys = Arrays.stream(targetBills)
                    .filter(item -> !BillStatusEnum.DISCARD.getValue().equals(item.getString("billstatus")))
                    .collect(Collectors.toList());
            if(EmptyUtil.isNoEmpty(billstatusDys)) {
                isAllDiscard = false;
            }
        }
        logger.info("isAllDiscard is:" + isAllDiscard);
        return isAllDiscard;
    }
}
