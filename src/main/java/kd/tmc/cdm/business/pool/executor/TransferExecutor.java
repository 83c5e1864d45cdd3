/*
 * Runs the scheduling (transfer) of draft bills listed on a transfer bill, entry by entry, through
 * a state machine. First, references to trade bills that no longer exist are cleared. Then each
 * selected entry is locked and its actions are stepped through until one fails or no further state
 * remains. The bill header is filled next. When every entry has succeeded, the bill is flagged
 * and, for bills sourced from a payment bill, drafts are moved out of the pool and a trade bill is
 * pushed from the payment bill. The bill is saved last, and errors collect in an instance list
 * that decides the return value.
 */
package kd.tmc.cdm.business.pool.executor;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.tmc.cdm.business.opservice.allocation.scheduling.CalculationHeadService;
import kd.tmc.cdm.business.pool.ITransferExecutor;
import kd.tmc.cdm.business.pool.actions.ITransferAction;
import kd.tmc.cdm.business.pool.actions.TransferActionContext;
import kd.tmc.cdm.business.pool.state.TransferStateEnums;
import kd.tmc.cdm.business.pool.state.TransferStateMachine;
import kd.tmc.cdm.common.enums.BizBusinessTypeEnum;
import kd.tmc.cdm.common.enums.TransBillOpStatusEnum;
import kd.tmc.cdm.common.helper.OperateServiceHelper;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 票据池状态机
 */
public class TransferExecutor implements ITransferExecutor {

    /** 日志 **/
    private static Log logger = LogFactory.getLog(TransferExecutor.class);

    /**
     * Accumulates user-facing error messages from the execute loop, from pool-out submit and
     * audit, and from any subclass use of doOperate. The shown code never clears it, so messages
     * from earlier calls on the same instance still count toward execute's result.
     */
    private List<String> errMsgList = new ArrayList<>();

    /**
     * 入口执行方法: 事件入口
     *
     * @param transferBill
     */
    @Override
    public boolean execute(DynamicObject transferBill, List<Long> entryIdList, boolean isFromFailResend) {
        // Only entries whose ids are in entryIdList are processed. The reference cleanup below
        // still scans every entry on the bill.
        List<DynamicObject> entryList = new ArrayList<>(16);
        Set<Long> endorseBillIdSet = new HashSet<>(16);
        DynamicObjectCollection entrys = transferBill.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entrys) {
            long entryId = entry.getLong("id");
            if(entryIdList.contains(entryId)){
                entryList.add(entry);
            } 
            // 初始化补单 缺失的 票据交易
            long inendorseBillId = entry.getLong("inendorsebill");
            if (EmptyUtil.isNoEmpty(inendorseBillId)) {
                endorseBillIdSet.add(inendorseBillId);
            }
            long outendorseBillId = entry.getLong("outendorsebill");
            if (EmptyUtil.isNoEmpty(outendorseBillId)) {
                endorseBillIdSet.add(outendorseBillId);
            }
        }
        
        // Keeps only the referenced trade-bill ids that are absent from cdm_drafttradebill. For
        // example, if entries reference {10, 11} and the query finds only 10, the set shrinks to
        // {11}.
        if (EmptyUtil.isNoEmpty(endorseBillIdSet)) {
            DynamicObjectCollection inDbTradeIdColl = QueryServiceHelper.query("cdm_drafttradebill", "id", new QFilter[] {new QFilter("id", "in", endorseBillIdSet)});
            if (EmptyUtil.isNoEmpty(inDbTradeIdColl)) {
                Set<Long> inDbTradeIdSet = inDbTradeIdColl.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
                endorseBillIdSet.removeAll(inDbTradeIdSet);

            }
            if (EmptyUtil.isNoEmpty(endorseBillIdSet)) {
                for (DynamicObject entry : entrys) {
                    // 初始化补单 缺失的 票据交易
                    long inendorseBillId = entry.getLong("inendorsebill");
                    if (endorseBillIdSet.contains(inendorseBillId)) {
                        // Any entry pointing at a missing trade bill has that reference reset to
                        // 0. The changed entry is persisted by the save at the end of execute.
                        entry.set("inendorsebill", 0L);
                    }
                     long outendorseBillId = entry.getLong("outendorsebill");
                    if (endorseBillIdSet.contains(outendorseBillId)) {
                        entry.set("outendorsebill", 0L);
                    }
                }
            }
        }

        // One context is shared by all processed entries. It carries the bill, the current entry,
        // the current state and the batch-deal id set.
        TransferActionContext context = new TransferActionContext();
        context.setFromFailResend(isFromFailResend);
        l1:
        for (DynamicObject entry : entryList) {
            /** 批量计算 **/
            Set<Long> batchDealIdList = context.getBatchDealIdList();
            // An entry is skipped when its id already appears in the context's batch-deal set, so
            // it is not processed a second time after being handled as part of a batch.
            if (EmptyUtil.isNoEmpty(batchDealIdList) && batchDealIdList.contains(entry.getLong("id"))) {
                continue;
            }
            // The execution time is stamped before the lock is requested, so it is set even when
            // the lock is refused.
            entry.set("e_executetime",DateUtils.getCurrentTime());
            DynamicObject draftBill = entry.getDynamicObject("e_draftbill");
            String noteNo = draftBill.getString("draftbillno");
            String entryIdStr = entry.getString("id");

            logger.info("获取票据" + noteNo + "调度的网络互斥锁");
            // The mutex is keyed on the entry id together with the entity and operation names. If
            // it cannot be acquired, a message is recorded and the entry is skipped without
            // entering the try block, so no release is attempted for a lock that was never held.
            boolean isRequired = MutexServiceHelper.request(entryIdStr, "cdm_draftallocation", "draftbilltransfer");
            if (!isRequired) {
                String mutexErrMsg = String.format(ResManager.loadKDString("操作失败, 票据[%s]正在进行票据调度操作", "TransferExecutor_2", "tmc-cdm-business", new Object[0]), noteNo);
                errMsgList.add(mutexErrMsg);
                continue;
            }
            logger.info("获取票据" + noteNo + "调度的网络互斥锁成功");
            try {
                // 获取到当前状态
                TransferStateMachine stateMachine = new TransferStateMachine(transferBill, entry);
                TransferStateEnums currState = stateMachine.getState();
                /** 判断当前是什么状态 */
                if (currState == null) {
                    logger.info("获取票据" + noteNo + "操作状态失败");
                    errMsgList.add(String.format(ResManager.loadKDString("票据号码:[%s]状态异常导致调度失败, 请联系管理员", "TransferExecutor_0", "tmc-cdm-business", new Object[0]), noteNo));
                    continue;
                }
                if (currState.isFinalState()) {
                    logger.info("票据" + noteNo + "已经完成全部调度任务");
                    errMsgList.add(String.format(ResManager.loadKDString("操作失败, 票据[%s]已完成全部调度任务", "TransferExecutor_3", "tmc-cdm-business", new Object[0]), noteNo));
                    continue;
                }
                // The context is pointed at the current entry before any action is created,
                // because actions are built from the context.
                context.setTransferBill(transferBill);
                context.setTransferEntry(entry);
                DynamicObject transferEntry = context.getTransferEntry();
                // Runs one action per pass. The loop leaves through continue l1 when the machine
                // has no next state, and through break when validation or execution fails. On
                // success it loops round and advances to the next state.
                do {
                    // 如果某个节点有失败的单子, 就按顺序执行 失败的节点， 而不是直接获取到最新的的节点
                    String opStatus = transferEntry.getString("e_transoptionstatus");

                    // When the entry's status is FAIL, the state is not advanced, so the failed
                    // step is retried rather than skipped. On the first pass that state is the one
                    // returned by getState.
                    if (!TransBillOpStatusEnum.FAIL.getValue().equals(opStatus)) {
                        currState = stateMachine.next();
                    }

                    if (currState == null) {
                        continue l1;
                    }

                    String name = currState.getName();
                    logger.info("name is:" + name);
                    context.setCurrState(currState);
                    // 获取当前的状态应该做的事情 ｜ 每次只做一件事
                    ITransferAction action = currState.createAction(context);

                    boolean isSuccess = false;
                    try {
                        // An exception from validate counts as a failed validation. isSuccess
                        // stays false, the failure fields are written, and the failure branch
                        // below breaks out of the loop.
                        isSuccess = action.validate();
                    } catch (Exception e) {
                        logger.error("action.validate 异常", e);
                        entry.set("e_transoptionstatus", TransBillOpStatusEnum.FAIL.getValue());
                        // The short message keeps at most the first 50 characters; for example, a
                        // 120-character message is cut to 50. The full text is stored in
                        // e_errmsg_TAG.
                        String errMsg = e.getMessage() == null ? e.toString() : e.getMessage();
                        entry.set("e_errmsg", errMsg.substring(0, Math.min(errMsg.length(), 50)));
                        entry.set("e_errmsg_TAG", errMsg);
                        // 填充错误标记
                        TransferStateEnums currStatus = context.getCurrState();
                        // Records which bill type and operation step failed, taken from the state
                        // that was just set on the context.
                        entry.set("e_opbilltype", currStatus.getBillType());
                        entry.set("e_opbilltsteps", currStatus.getOpVal());
                    }
                    if (isSuccess) {
                        logger.info("校验成功, 开始执行调拨任务");
                        // execute runs only after validate returns true. Its result replaces
                        // isSuccess and decides whether the loop advances.
                        isSuccess = action.execute();
                        TransferStateEnums currStatus = context.getCurrState();

                        if (isSuccess) {
                            logger.info("调度成功{}，{}", currStatus.getBillType(), currStatus.getOpVal());
                        } else {
                            logger.info("调度失败:" + String.join(";", action.getErrMsgList()));
                        }
                    } else {
                        logger.info("校验失败:" + String.join(";", action.getErrMsgList()));
                    }
                    // The action's own messages are copied into this executor's list, and
                    // scheduling of this entry stops at the failed state.
                    if (!isSuccess) {
                        errMsgList.addAll(action.getErrMsgList());
                        break;
                    }
                } while (true);
            } catch (Exception e) {
                // An unexpected exception ends only the current entry; the loop moves on to the
                // next one. The message carries the full stack trace text.
                logger.error("票据调度中, 产生异常:", e);
                errMsgList.add(String.format(ResManager.loadKDString("票据调度中, 产生异常:%s", "TransferExecutor_1", "tmc-cdm-business", new Object[0]), ExceptionUtils.getExceptionStackTraceMessage(e)));
            } finally {
                logger.info("释放票据" + noteNo + "调度的网络互斥锁");
                // Runs on every exit from the try, including the continue statements, so the
                // entry's lock never outlives this iteration.
                MutexServiceHelper.release(entryIdStr, "cdm_draftallocation", "draftbilltransfer");
            }
        }
        // 填充调度单信息
        CalculationHeadService.fillHeader(transferBill, entryIdList);
        // 对当前调度单进行判断, 设置 issubmitendorse
        boolean allSuccess = transferBill.getDynamicObjectCollection("entryentity").stream().allMatch(d -> Objects.equals(d.getString("e_transoptionstatus"), TransBillOpStatusEnum.SUCCESS.getValue()));

        // allMatch covers every entry of the bill, not just the ones processed in this call. An
        // empty entry collection also counts as all succeeded.
        if (allSuccess) {
            logger.info("all is Success" + transferBill.getLong("id"));
            transferBill.set("issubmitendorse", "1");
            // 要把票据业务处理单给生成出来
            pushDraftTradeBills(transferBill);
        }
        // pushDraftTradeBills runs before this save. If it throws, the save is skipped and none of
        // this call's entry changes are persisted by execute.
        SaveServiceHelper.save(new DynamicObject[]{transferBill});
        // Also returns false when pool-out submit or audit failed inside pushDraftTradeBills,
        // because doOperate adds to the same list.
        return this.errMsgList.isEmpty();
    }

    /**
     * Pushes the receivable bills that need to leave the pool to pool-out requests. It then
     * submits and audits the generated requests with options that carry this transfer bill's id.
     */
    private void poolOutDeal(DynamicObject transferBill) {

        Set<Long> needPoolOutDraftIdSet = getNeedPoolOutDraftIdSet(transferBill);
        if (EmptyUtil.isEmpty(needPoolOutDraftIdSet)) {
            return;
        }
        Object[] billIdsArr = needPoolOutDraftIdSet.toArray(new Object[0]);
        logger.info("will out pool bills:" + SerializationUtils.toJsonString(billIdsArr));
        // 下推
        OperationResult pushResult = TmcOperateServiceHelper.execOperate("pushout", "cdm_receivablebill", billIdsArr, OperateOption.create());

        DynamicObject[] outBills = null;
        if (pushResult.isSuccess()) {
            // 获取下推生成的出池申请单
            QFilter sourceBillFilter = new QFilter("sourcebillid", "in", billIdsArr);
            QFilter typeFilter = new QFilter("businesstype", "=", BizBusinessTypeEnum.OUT.getValue());
            outBills = BusinessDataServiceHelper.load("cdm_billpoolbiz"
                                            , "id,bizdate,businesstype,billstatus"
                                            , new QFilter[]{sourceBillFilter, typeFilter});
        }
        else {
            logger.info("pushout has exception:" + TmcOperateServiceHelper.decodeErrorMsg(pushResult));
        }

        // outBills is null only when the push failed. A successful push that loads nothing gives
        // an empty array, which reaches the filter below and logs "outBillIds is null".
        if (outBills == null) {
            logger.info(ResManager.loadKDString("应收票据下推的出池申请单为空。", "PoolOutAction_0", "tmc-psd-business", new Object[0]));
            return;
        }
        // 进行后端提交 及 审核
        OperateOption operateOption = OperateOption.create();
        // The submit and audit operations receive the automatic-allocation flag and this transfer
        // bill's id as option variables.
        long allocId = transferBill.getLong("id");
        operateOption.setVariableValue("autoallocation", "true");
        operateOption.setVariableValue("allocationid", String.valueOf(allocId));

        OperationResult result = null;
        try {
            // Only requests with billstatus "A" are submitted. Audit is then applied only to the
            // ids whose submit succeeded.
            Object[] outBillIds = Arrays.stream(outBills).filter(e -> "A".equalsIgnoreCase(e.getString("billstatus"))).map(DataEntityBase::getPkValue).toArray();
            if (EmptyUtil.isNoEmpty(outBillIds)) {

                logger.info("is will submit" + outBillIds.length);
                result = doOperate("submit", "cdm_billpoolbiz", outBillIds, operateOption);
                if (result.isSuccess()) {
                    logger.info("is will audit");
                    result =  doOperate("audit", "cdm_billpoolbiz", result.getSuccessPkIds().toArray(), operateOption);
                }
            } else {
                logger.info("outBillIds is null");
            }

        } catch (Exception e) {
            logger.error("出池申请保存提交审核异常。", e);
        }


        // The decoded message is only logged here, because doOperate has already recorded the
        // failure in errMsgList.
        if (result !=null && !result.isSuccess()) {
            logger.info("pushout has exception:" + TmcOperateServiceHelper.decodeErrorMsg(result));
        }
    }

    /**
     * Collects ids of receivable bills that must be moved out of the pool. It follows each entry's
     * draft to its last generated receivable bill and keeps those that are in a pool and need
     * pool-out.
     */
    public Set<Long> getNeedPoolOutDraftIdSet(DynamicObject transferBill) {
        Set<DynamicObject> entrysBill = new HashSet<>(16);
        Set<Long> draftIdSet = new HashSet<>(16);
        DynamicObjectCollection entrys = transferBill.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entrys) {
            DynamicObject draftDy = entry.getDynamicObject("e_draftbill");
            entrysBill.add(draftDy);
            draftIdSet.add(draftDy.getLong("id"));
        }
        // 判断对应的票据是不是已登记
        DynamicObjectCollection draftColl = QueryServiceHelper.query("cdm_receivablebill", "id"
                , new QFilter[]{new QFilter("id", "in", draftIdSet)
                        , new QFilter("draftbillstatus", "!=", "registered")});

        // Stays empty when every entry draft is registered, so the contains check below is simply
        // false for those drafts.
        Set<Long> notRegisteredDraftIdSet = new HashSet<>(16);
        if (EmptyUtil.isNoEmpty(draftColl)) {
            notRegisteredDraftIdSet = draftColl.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        }

        DynamicObject[] bills = entrysBill.toArray(new DynamicObject[0]);
        // Resolves the entry drafts to the end of their sourcedraft chains, so a draft that was
        // split or regenerated is represented by the bill derived from it.
        DynamicObject[] realbills = getGenerateReceivableBills(bills);


        Set<Long> needPoolOutDraftIdSet = new HashSet<>(16);
        for (DynamicObject realbill : realbills) {
            DynamicObject poolDy = realbill.getDynamicObject("billpool");
            if (EmptyUtil.isNoEmpty(poolDy)) {
                // 未登记状态 或 非当前单据的时候, 才需要调用
                long draftId = realbill.getLong("id");
                // A pooled bill qualifies when its own draft is not registered, or when it is a
                // derived bill rather than one of the entries' drafts. For example, entry draft 1
                // resolving to bill 5 gives 5, since 5 is not in draftIdSet.
                if (notRegisteredDraftIdSet.contains(draftId) || !draftIdSet.contains(draftId)) {
                    needPoolOutDraftIdSet.add(draftId);
                }
            }
        }
        return needPoolOutDraftIdSet;
    }

    /**
     * Acts only for bills sourced from a payment bill. It moves drafts out of the pool, checks
     * that matching receivable bills exist, and pushes a draft trade bill from the payment bill
     * once.
     */
    private void pushDraftTradeBills(DynamicObject transferBill) {
        // 判断是不是支付结算过来的
        long paymentBillId = transferBill.getLong("sourcebillid");
        if (paymentBillId > 0) {
            Set<DynamicObject> entrysBill = transferBill.getDynamicObjectCollection("entryentity").stream().map(e -> e.getDynamicObject("e_draftbill")).collect(Collectors.toSet());
            DynamicObject[] bills = entrysBill.toArray(new DynamicObject[0]);
            try {
                // A pool-out failure is logged but does not stop the trade-bill push.
                poolOutDeal(transferBill);
            } catch (Exception e) {
                logger.error("出池失败。", e);
            }
            DynamicObject payBill = BusinessDataServiceHelper.loadSingle(paymentBillId, "cas_paybill");
            // The set is built from the entries' draft objects, so it is empty only when the bill
            // has no entries.
            if (EmptyUtil.isNoEmpty(bills)) {

                DynamicObjectCollection entitys = transferBill.getDynamicObjectCollection("entryentity");
                List<String> draftbillNoList = new ArrayList<>(8);
                Set<String> draftbillNoSet = new HashSet<>(8);
                Set<BigDecimal> draftAmountSet = new HashSet<>(8);
                // The list keeps duplicate draft numbers while the sets do not. Entry count
                // therefore stays comparable to the number of receivable bills found.
                for (DynamicObject entity : entitys) {
                    String draftbillno = entity.getDynamicObject("e_draftbill").getString("draftbillno");
                    BigDecimal e_subbillamt = entity.getBigDecimal("e_subbillamt");
                    draftbillNoSet.add(draftbillno);
                    draftbillNoList.add(draftbillno);
                    draftAmountSet.add(e_subbillamt);
                }
                logger.info("billno is that:" + SerializationUtils.toJsonString(draftbillNoSet));
                QFilter qFilterCompany = new QFilter("company", "=", payBill.getDynamicObject("org").getPkValue());
                QFilter qFilterBillno = new QFilter("draftbillno", "in", draftbillNoSet);
                QFilter qFilterAmount = new QFilter("amount", "in", draftAmountSet);

                QFilter qFilterStatus = new QFilter("billstatus", "=", "C");
                QFilter qFilterRptype = new QFilter("rptype", "=", "receivebill");

                QFilter qFilterInnerCasId = new QFilter("innerendorsecaspayid", "=", paymentBillId);
                QFilter qFilterFromAlloc = new QFilter("isfromalloc", "=", "1");

                QFilter qFilterDraftBIllStatus = new QFilter("draftbillstatus", "=", "registered");
                // Matches registered, status C, receive-type receivable bills of the payment
                // bill's org. They must also be created by allocation for this payment bill, with
                // a number and amount among the entries' values.
                DynamicObject[] recIds = BusinessDataServiceHelper.load("cdm_receivablebill", "id,draftbillno",
                        new QFilter[]{qFilterCompany, qFilterBillno, qFilterStatus, qFilterRptype, qFilterDraftBIllStatus, qFilterAmount, qFilterInnerCasId, qFilterFromAlloc});

                if (EmptyUtil.isNoEmpty(recIds)) {
                    List<String> draftbillnoSet = Arrays.stream(recIds).map(e -> e.getString("draftbillno")).collect(Collectors.toList());
                    Set<Long> draftbillIdSet = Arrays.stream(recIds).map(e -> e.getLong("id")).collect(Collectors.toSet());
                    logger.info("draftbillnoSet.size() :" + draftbillnoSet.size() + ",draftbillNoSet.size() is:" + draftbillNoSet.size() + ",draftbillIdSet is:" + SerializationUtils.toJsonString(draftbillIdSet));

                    // Pushing goes ahead only when one matching receivable bill exists per entry.
                    // For example, 3 entries with only 2 matches returns without pushing.
                    if (draftbillnoSet.size() != draftbillNoList.size()){
                        logger.info("payOrgGeneBillsSet size not equals bills");
                        return;
                    }
                    
                    // 需要判断 当前付款单下是否已经推过票据业务处理单
                    DynamicObjectCollection draftTradeBillByPayBill = QueryServiceHelper.query("cdm_drafttradebill", "id"
                            , new QFilter[]{new QFilter("sourcebillid", "=", paymentBillId)
                                    , new QFilter("source", "=", "cas")
                                    , new QFilter("billstatus", "!=", "S")});

                    // Any cas-sourced trade bill for this payment bill whose status is not "S"
                    // blocks a second push.
                    if (EmptyUtil.isNoEmpty(draftTradeBillByPayBill)) {
                        logger.info("cas pay has pushed tradebill:" + draftTradeBillByPayBill.get(0).getLong("id"));
                        return;
                    }
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("autoallocation", "true");
                    operateOption.setVariableValue("autoallocId", String.valueOf(transferBill.getLong("id")));
                    logger.info("付款单:" + payBill.getString("billno") + "付款单当前状态" + payBill.get("billstatus"));
                    OperationResult result = null;
                    try {
                        // Pushes from the payment bill with the automatic-allocation flag and this
                        // transfer bill's id passed as option variables.
                        result = OperateServiceHelper.execOperate("pushdrafttrade", "cas_paybill", new Object[]{payBill.getPkValue()}, operateOption);
                    } catch (Exception e) {
                        logger.error("付款单下推业务处理单失败。", e);
                        throw e;
                    }
                    // Both an exception and an unsuccessful result propagate out of execute, which
                    // then skips its save.
                    if (result != null && !result.isSuccess()) {
                        logger.error("付款单下推业务处理单失败。");
                        throw new KDBizException(OperateServiceHelper.decodeErrorMsg(result));
                    }
                } else {
                    logger.info("recIds is null");
                }

            }
        }
    }

    /**
     * Returns the live list, not a copy, so callers see later additions and their changes affect
     * execute's result.
     */
    @Override
    public List<String> getErrMsgList() {
        return errMsgList;
    }

    /**
     * Follows sourcedraft links generation by generation and returns the end of every chain,
     * loaded as cdm_draftbillf7; an id no record points at is its own end. For example, ids {1, 2}
     * with record 5 sourced from 1, and nothing sourced from 2 or 5, returns records 2 and 5.
     */
    private DynamicObject[] getGenerateReceivableBills(DynamicObject[] draftBills) {
        Object[] receivableBillIds = Arrays.stream(draftBills).map(DataEntityBase::getPkValue).toArray();
        DynamicObject[] loadFromDB = BusinessDataServiceHelper.load("cdm_draftbillf7", "id", new QFilter("sourcedraft", "in", receivableBillIds).toArray());
        // No child records exist, so the current ids are reloaded as cdm_draftbillf7 and returned
        // as the end of the chain.
        if (loadFromDB.length == 0) {
            draftBills = BusinessDataServiceHelper.load(receivableBillIds, MetadataServiceHelper.getDataEntityType("cdm_draftbillf7"));
            return draftBills;
        } else {
            // Ids that no record points at are already the end of their chain and are kept.
            Set<Long> parentIdSet = QueryServiceHelper.query("cdm_draftbillf7", "sourcedraft", new QFilter("sourcedraft", "in", receivableBillIds).toArray())
                    .stream().map(e -> e.getLong("sourcedraft")).collect(Collectors.toSet());
            Object[] leafIds = Arrays.stream(receivableBillIds).filter(id -> !parentIdSet.contains(Long.valueOf(id.toString()))).toArray();
            DynamicObject[] leafBills = leafIds.length == 0 ? new DynamicObject[0]
                    : BusinessDataServiceHelper.load(leafIds, MetadataServiceHelper.getDataEntityType("cdm_draftbillf7"));
            receivableBillIds = Arrays.stream(loadFromDB).map(DataEntityBase::getPkValue).toArray();
            draftBills = BusinessDataServiceHelper.load(receivableBillIds, MetadataServiceHelper.getDataEntityType("cdm_draftbillf7"));
            List<DynamicObject> resultBills = new ArrayList<>(Arrays.asList(leafBills));
            resultBills.addAll(Arrays.asList(getGenerateReceivableBills(draftBills)));
            return resultBills.toArray(new DynamicObject[0]);
        }
    }

    /**
     * Runs a named operation and records its failure in errMsgList before returning the result to
     * the caller.
     */
    protected OperationResult doOperate(String opName, String entityName, Object[] idArr, OperateOption option) {
        OperationResult result = TmcOperateServiceHelper.execOperate(opName, entityName, idArr, option);
        handleOpResult(result);
        return result;
    }

    /**
     * Decodes all error messages of a failed result into one string, so one operation adds at most
     * one entry to the list.
     */
    private void handleOpResult(OperationResult result) {
        if (!result.isSuccess()) {
            String errMsg = TmcOperateServiceHelper.decodeMultiErrorMsg(result);
            errMsgList.add(errMsg);
        }
    }

}
