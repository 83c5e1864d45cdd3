/*
 * Runs one step of a bill-dispatch transfer around a subclass's doExecute(), recording the step
 * and a processing, success or fail status on the context's current transfer entry and saving the
 * owning transfer bill. Subclasses call doOperate for platform operations; failures collect in
 * errMsgList, and execute copies them into the entry's error fields when doExecute returns false.
 * The helper queries find the cdm_drafttradebill records that still need work, either for the
 * current entry alone or for a batch of sibling entries at the same step. fillEntrysInfo then
 * writes an operation's per-record outcome back onto those entries. setContext must be called
 * first, since every other method reads the context.
 */
package kd.tmc.cdm.business.pool.actions.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.tmc.cdm.business.pool.actions.ITransferAction;
import kd.tmc.cdm.business.pool.actions.TransferActionContext;
import kd.tmc.cdm.business.pool.state.TransferStateEnums;
import kd.tmc.cdm.common.enums.DispatchRuleEnum;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.enums.TransBillOpStatusEnum;
import kd.tmc.cdm.common.helper.RecEleDraftHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description: 调度动作抽象基类
 */
public abstract class AbstractTransferAction implements ITransferAction {

    private static Log logger = LogFactory.getLog(AbstractTransferAction.class);

    /**
     * Gathers decoded failure messages from doOperate across the action's lifetime. Nothing here
     * clears it, so reusing one instance for several entries would carry earlier messages into
     * later error text.
     */
    protected List<String> errMsgList = new ArrayList<>();

    // 调度动作上下文，里面包含了调度过程中需要用到的全局变量
    protected TransferActionContext context;

    /**
     * Must run before validate, execute or any helper, because they all use context directly with
     * no null check.
     */
    @Override
    public void setContext(TransferActionContext context) {
        this.context = context;
    }

    /**
     * Accepts the entry only when its operation status is empty, success or fail, so an entry
     * still in processing is refused. The refusal is only logged; it is not added to errMsgList,
     * so callers see just false.
     */
    @Override
    public boolean validate() {
        DynamicObject entry = context.getTransferEntry();
        String opStatus = entry.getString("e_transoptionstatus");
        // Reads the draft number only for the log line, but it requires e_draftbill to be set on
        // the entry.
        String draftBill = entry.getDynamicObject("e_draftbill").getString("draftbillno");
        boolean isStateLegal = EmptyUtil.isEmpty(opStatus)
                || TransBillOpStatusEnum.SUCCESS.getValue().equals(opStatus)
                || TransBillOpStatusEnum.FAIL.getValue().equals(opStatus);
        if (!isStateLegal) {
            String stateErrMsg = ResManager.loadKDString("只有操作状态为空、交易成功、交易失败的票据才能执行票据调度"
                    ,"AbstractTransferAction_1", "tmc-cdm-business");
            logger.info("validate error:" + stateErrMsg + ", draftBill:" + draftBill + ",opStatus is:" + opStatus);
            return false;
        }
        return true;
    }

    /**
     * Runs a fixed order. It marks the entry processing and saves, then runs beforeDoExecute, then
     * doExecute plus the outcome save and beforeCommitExecute, then afterDoExecute, and finally
     * saves the failure in a new transaction if anything threw. Each catch overwrites
     * exceptionMsg, so only the last exception's trace is kept. The return value is doExecute's
     * result, so it can be true even when a later hook threw.
     */
    @Override
    public boolean execute() {
        DynamicObject entry = context.getTransferEntry();
        boolean isSuccess = false;
        boolean hasException = false;
        String exceptionMsg = ResManager.loadKDString("未知异常","AbstractTransferAction_0",
                "tmc-cdm-business");
        TransferStateEnums currStatus = context.getCurrState();

        try {
            // 记录当前调度步骤，并将操作状态置为处理中
            entry.set("e_opbilltype", currStatus.getBillType());
            entry.set("e_opbilltsteps", currStatus.getOpVal());
            entry.set("e_transoptionstatus", TransBillOpStatusEnum.PROCESSING.getValue());
            // Persists the current step and the processing marker before any business work runs,
            // so the entry is already processing if a later hook fails.
            SaveServiceHelper.save(new DynamicObject[] { context.getTransferBill() });
        } catch (Exception e) {
            hasException = true;
            exceptionMsg = ExceptionUtils.getExceptionStackTraceMessage(e);
        }

        // 动作执行之前的操作,如果抛异常,就终止了本次操作,执行afterDoExecute
        try {
            // If the first save or this hook throws, doExecute and beforeCommitExecute are
            // skipped, but afterDoExecute still runs.
            beforeDoExecute();
        } catch (Exception e) {
            hasException = true;
            exceptionMsg = ExceptionUtils.getExceptionStackTraceMessage(e);
        }

        if (!hasException) {
            try {
                isSuccess = doExecute();
                if (isSuccess) {
                    String opStep = context.getTransferEntry().getString("e_opbilltsteps");
                    Boolean isSubmitele = TransferStateEnums.ENDORSEDOWN_SUBMITELE.getOpVal().equals(opStep)
                            || TransferStateEnums.ENDORSE_SUBMITELE.getOpVal().equals(opStep)
                            || TransferStateEnums.ENDORSEUP_SUBMITELE.getOpVal().equals(opStep);
                    if (isSubmitele) {
                        entry.set("e_transoptionstatus", TransBillOpStatusEnum.PROCESSING.getValue());
                    } else {
                        entry.set("e_transoptionstatus", TransBillOpStatusEnum.SUCCESS.getValue());
                    }
                    // Success clears both the short error text and the full _TAG text left by an
                    // earlier failed attempt.
                    entry.set("e_errmsg", null);
                    entry.set("e_errmsg_TAG", null);
                } else {
                    String errMsg = String.join(";", errMsgList);
                    entry.set("e_transoptionstatus", TransBillOpStatusEnum.FAIL.getValue());
                    if (!EmptyUtil.isEmpty(errMsg)) {
                        // e_errmsg holds at most 50 characters and e_errmsg_TAG holds the whole
                        // text. For example, a 120-character message keeps only its first 50
                        // characters in e_errmsg. If errMsgList is empty, the status becomes fail
                        // but the old error fields stay.
                        entry.set("e_errmsg", errMsg.substring(0, Math.min(errMsg.length(), 50)));
                        entry.set("e_errmsg_TAG", errMsg);
                    }
                }
                // This save may already persist success. If the save or beforeCommitExecute
                // throws, isSuccess stays true and the failure block below overwrites the status
                // with fail.
                SaveServiceHelper.save(new DynamicObject[] { context.getTransferBill() });
                beforeCommitExecute();
            } catch (Exception e) {
                hasException = true;
                exceptionMsg = ExceptionUtils.getExceptionStackTraceMessage(e);
            }
        }

        // 无论有无异常，都要执行afterDoExecute
        try {
            // Runs whether or not anything earlier threw; an exception here also routes to the
            // failure block.
            afterDoExecute();
        } catch (Exception e) {
            hasException = true;
            exceptionMsg = ExceptionUtils.getExceptionStackTraceMessage(e);
        }

        if (hasException) {
            // 在新事务中保存失败状态
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    // 如果报错，则将调度状态修改为交易失败
                    if (!isSuccess) {
                        String opVal = currStatus.getOpVal();
                        if (!EmptyUtil.isNoEmpty(opVal)
                                || (!opVal.endsWith("_complete") && !opVal.endsWith("_submitele"))) {
                            entry.set("e_transoptionstatus", TransBillOpStatusEnum.FAIL.getValue());
                            if (!EmptyUtil.isEmpty(exceptionMsg)) {
                                entry.set("e_errmsg", exceptionMsg.substring(0, Math.min(exceptionMsg.length(), 50)));
                                entry.set("e_errmsg_TAG", exceptionMsg);
                            }
                        }
                    } else {// 执行成功但后续出现异常，状态设置为交易失败
                        // doExecute succeeded but a later step threw, so the success or processing
                        // status already set is replaced with fail and the exception text.
                        entry.set("e_transoptionstatus", TransBillOpStatusEnum.FAIL.getValue());
                        if (!EmptyUtil.isEmpty(exceptionMsg)) {
                            entry.set("e_errmsg", exceptionMsg.substring(0, Math.min(exceptionMsg.length(), 50)));
                            entry.set("e_errmsg_TAG", exceptionMsg);
                        }
                    }
                    // 在新事务中保存
                    SaveServiceHelper.save(new DynamicObject[] { context.getTransferBill() });
                } catch (Exception ex) {
                    logger.error("调度失败状态入库失败", ex);
                    tx.markRollback();
                }
            }

        }
        return isSuccess;
    }

    @Override
    public List<String> getErrMsgList() {
        // Returns the live list, so callers see later additions and can change it.
        return errMsgList;
    }

    /**
     * 最小事务范围之前的操作
     */
    protected void beforeDoExecute() {

    }

    /**
     * 最小事务范围
     */
    protected abstract boolean doExecute();

    /**
     * 提交执行之前
     */
    protected void beforeCommitExecute() {

    }

    /**
     * 执行动作之后的操作
     */
    protected void afterDoExecute() {

    }

    /**
     * Runs the named operation on loaded objects through TmcOperateServiceHelper. A failed result
     * adds one decoded message to errMsgList, and the result is returned either way so the caller
     * can inspect per-record outcomes.
     */
    protected OperationResult doOperate(String opName, String entityName, DynamicObject[] dataArr, OperateOption option) {
        logger.info("opName is:" + opName);
        OperationResult result = TmcOperateServiceHelper.execOperate(opName, entityName, dataArr, option);
        // 操作失败了，需要记录错误，但是无需记录成功日志
        handleOpResult(result);
        return result;
    }

    /**
     * Same as the object overload but addresses records by primary key and does not log the
     * operation name.
     */
    protected OperationResult doOperate(String opName, String entityName, Object[] idArr, OperateOption option) {
        OperationResult result = TmcOperateServiceHelper.execOperate(opName, entityName, idArr, option);
        // 操作失败了，需要记录错误，但是无需记录成功日志
        handleOpResult(result);
        return result;
    }

    /**
     * Success adds nothing; each failed call adds exactly one joined message, which execute later
     * joins with semicolons.
     */
    private void handleOpResult(OperationResult result) {
        if (!result.isSuccess()) {
            String errMsg = TmcOperateServiceHelper.decodeMultiErrorMsg(result);
            errMsgList.add(errMsg);
        }
    }

    /**
     * 查询非成功状态的业务处理单
     * 
     * @return 第一张非成功状态的业务处理单，没有则返回null
     */
    protected DynamicObject getUnsuccessfulDraftTradeBill() {
        // Matches processing bills to this transfer bill by entity name, bill id and current entry
        // id. It returns the first one not in success status, or null when none exist or all
        // succeeded.
        DynamicObject transBill = context.getTransferBill();
        DynamicObject transferEntry = context.getTransferEntry();
        // 根据来源单拉取业务处理单
        QFilter sourceBillFilter = new QFilter("sourcebilltype", "=",
                transBill.getDynamicObjectType().getName()).and(
                new QFilter("sourcebillid", "=", transBill.getPkValue()).and(
                        new QFilter("sourcebillentryid", "=", transferEntry.getPkValue())));
        // Keeps only processing bills whose isrepay flag is 0.
        QFilter repayFilter = new QFilter("isrepay", "=", "0");
        DynamicObject[] draftTradeBills = BusinessDataServiceHelper.load("cdm_drafttradebill", "id",
                sourceBillFilter.and(repayFilter).toArray());
        // 过滤掉成功的，看下还有没有未成功的
        if (draftTradeBills.length > 0) {
            // 处理单应该只有一笔
            Object[] draftTradeIds = Arrays.stream(draftTradeBills).map(DataEntityBase::getPkValue).toArray();
            // The first load fetched only ids; this reload by metadata brings full objects so
            // draftbilltranstatus can be read.
            draftTradeBills = BusinessDataServiceHelper.load(draftTradeIds,
                    MetadataServiceHelper.getDataEntityType("cdm_drafttradebill"));
            List<DynamicObject> unsuccessfulBill = Arrays.stream(draftTradeBills)
                    .filter(dt -> !Objects.equals(dt.getString("draftbilltranstatus"),
                            DraftTranStatusEnum.SUCCESS.getValue()))
                    .collect(Collectors.toList());
            if (unsuccessfulBill.size() > 1) {
            }
            // When several non-success records exist, the first in load order is returned.
            return unsuccessfulBill.size() == 0 ? null : unsuccessfulBill.get(0);
        } else {
            return null;
        }
    }

    /**
     * Returns the ids of processing bills to act on now. Indirect allocation at an endorsedown
     * complete or submit step handles only the current entry. Every other case builds a batch of
     * sibling entries and, through fillOtherEntrys, marks those entries processing and saves the
     * bill as a side effect. With isSubmitEle, records already flagged by electag are left out.
     */
    protected Set<Long> getUnsuccessfulDraftTradeBillBatch(boolean isSubmitEle) {

        Set<Long> needDraftTradeDraftIdSet = new HashSet<>(16);

        DynamicObject transBill = context.getTransferBill();
        DynamicObject transferEntry = context.getTransferEntry();
        
        Set<Long> dealEntryIdSet = new HashSet<>(16);
        long entryId = transferEntry.getLong("id");
        // The current entry always belongs to the batch, whatever the sibling search finds.
        dealEntryIdSet.add(entryId);

        String dispatchRule = transBill.getString("dispatchrule");
        String bizType = transBill.getString("biztype");
        String e_opbilltsteps = transferEntry.getString("e_opbilltsteps");

        // 间接调度的下拨，在下拨完成或提交电子步骤时按单个分录处理
        boolean isSingleDeal = DispatchRuleEnum.INDIRECT.getValue().equals(dispatchRule)
                && "allocate".equals(bizType)
                && ("endorsedown_complete".equals(e_opbilltsteps)
                        || "endorsedown_submitele".equals(e_opbilltsteps));
        // 条件是，sourcebillentryid相同
        if (isSingleDeal) {
            // 根据来源单拉取业务处理单
            QFilter sourceBillFilter = new QFilter("sourcebilltype", "=",
                    transBill.getDynamicObjectType().getName()).and(
                    new QFilter("sourcebillid", "=", transBill.getPkValue()).and(
                            new QFilter("sourcebillentryid", "=", transferEntry.getPkValue())));
            QFilter repayFilter = new QFilter("isrepay", "=", "0");
            // In submit-electronic mode, records with electag set are excluded in the query
            // itself.
            if (isSubmitEle) {
                QFilter submitFilter = new QFilter("electag","=","0");
                repayFilter = repayFilter.and(submitFilter);
            }

            DynamicObjectCollection draftTradeBills = QueryServiceHelper.query("cdm_drafttradebill",
                    "id,draftbilltranstatus,sourcebillentryid,electag", sourceBillFilter.and(repayFilter).toArray());
            // 过滤掉成功的，看下还有没有未成功的
            if (EmptyUtil.isNoEmpty(draftTradeBills)) {
                // 处理单应该只有一笔
                List<DynamicObject> unsuccessfulBill = draftTradeBills.stream()
                        .filter(dt -> !Objects.equals(dt.getString("draftbilltranstatus"),
                                DraftTranStatusEnum.SUCCESS.getValue()))
                        .collect(Collectors.toList());
                // At most one non-success record may exist per entry; two or more throws
                // KDBizException with the count.
                if (unsuccessfulBill.size() > 1) {
                    throw new KDBizException(String.format(ResManager.loadKDString("出现%s张非成功状态的业务处理单，数据异常。"
                            ,"AbstractTransferAction_3", "tmc-cdm-business"),
                            unsuccessfulBill.size()));
                }
                if (EmptyUtil.isNoEmpty(unsuccessfulBill)) {
                    if (isSubmitEle) {
                        // The guard above ensures at most one element, so at most one id is added.
                        List<Long> tradeDraftIdSet = unsuccessfulBill.stream().filter(e -> !e.getBoolean("electag")).map(e -> e.getLong("id")).collect(Collectors.toList());
                        if (EmptyUtil.isNoEmpty(tradeDraftIdSet)) {
                            needDraftTradeDraftIdSet.add(tradeDraftIdSet.get(0));
                        }
                    }else {
                       // The non-empty check above ensures get(0) finds an element.
                       List<Long> tradeDraftIdSet = unsuccessfulBill.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
                       needDraftTradeDraftIdSet.add(tradeDraftIdSet.get(0));
                    }
                }
            }
        } else {// 全局单据
            // Maps the current step to the create step that precedes it. For example, direct
            // allocation at endorseup_submitele gives endorseup_create. Indirect allocation maps
            // only the endorseup steps, and other business types map endorseup and endorsedown. An
            // empty value means no siblings are gathered, and only the current entry is queried.
            String lastOpStr = "";
            if("allocate".equals(bizType)) {
                if(DispatchRuleEnum.DIRECT.getValue().equals(dispatchRule)) {
                    switch (e_opbilltsteps) {
                        case "endorse_complete":
                        case "endorse_submitele":
                            lastOpStr = "endorse_create";
                            break;
                        case "endorseup_complete":
                        case "endorseup_submitele":
                            lastOpStr = "endorseup_create";
                            break;
                        case "endorsedown_complete":
                        case "endorsedown_submitele":
                            lastOpStr = "endorsedown_create";
                            break;
                        default:
                            lastOpStr = "";
                            break;
                    }
                }else {
                    switch (e_opbilltsteps) {
                    case "endorseup_complete":
                    case "endorseup_submitele":
                        lastOpStr = "endorseup_create";
                        break;
                    default:
                        lastOpStr = "";
                        break;
                }
                }
            }else {
                switch (e_opbilltsteps) {
                    case "endorseup_complete":
                    case "endorseup_submitele":
                        lastOpStr = "endorseup_create";
                        break;
                    case "endorsedown_complete":
                    case "endorsedown_submitele":
                        lastOpStr = "endorsedown_create";
                        break;
                    default:
                        lastOpStr = "";
                        break;
                }
            }
           

            // Maps entry id to draft number only so the duplicate-record error below can name the
            // draft. It is filled only inside the sibling loop.
            Map<Long, String> entryIdAndBillnoMap = new HashMap<>(16);

            // 先将其他需要处理的分录也加进来
            if (EmptyUtil.isNoEmpty(lastOpStr)) {

                Set<Long> otherNeedDealDraftIdSet = new HashSet<>(16);

                DynamicObjectCollection allocEntrys = transBill.getDynamicObjectCollection("entryentity");
                // Collects the drafts of other entries that completed the preceding create step
                // successfully. It also collects entries at the current step that failed (submit
                // mode) or are not yet success (other modes). The current entry is skipped by id
                // comparison.
                for (DynamicObject entry : allocEntrys) {
                    long allocEntryId = entry.getLong("id");
                    DynamicObject draftBill = entry.getDynamicObject("e_draftbill");
                    long draftBillId = draftBill.getLong("id");
                    String draftBillNo = draftBill.getString("draftbillno");
                    entryIdAndBillnoMap.put(allocEntryId, draftBillNo);
                    String entryOpVal = entry.getString("e_opbilltsteps");
                    String transBillStatus = entry.getString("e_transoptionstatus");
                    boolean isSameOpStep = lastOpStr.equals(entryOpVal);
                    boolean isSucc = "success".equals(transBillStatus);
                    if (isSameOpStep && isSucc && entryId != allocEntryId) {
                        otherNeedDealDraftIdSet.add(draftBillId);
                    }

                    // 如果是提交电子，取同一步骤中失败的其他分录
                    boolean isSameEntryOpStep = e_opbilltsteps.equals(entryOpVal);
                    if (isSubmitEle) {
                        boolean isFail = "fail".equals(transBillStatus);
                        if (isSameEntryOpStep && isFail && entryId != allocEntryId) {
                            otherNeedDealDraftIdSet.add(draftBillId);
                        }
                        
                    }else {
                        if(isSameEntryOpStep && !isSucc && entryId != allocEntryId) {
                            otherNeedDealDraftIdSet.add(draftBillId);
                        }
                    }
                }
                if (EmptyUtil.isNoEmpty(otherNeedDealDraftIdSet)) {
                    //批量判断是否提交电子
                    Set<Long> needSubmitEleDraftIdSet = isSubmitEleByBatch(new ArrayList<>(otherNeedDealDraftIdSet),transBill);
                    if (isSubmitEle) {
                        Set<Long> otherNeedSubmitEleEntrys = allocEntrys.stream().filter(e->needSubmitEleDraftIdSet.contains(e.getDynamicObject("e_draftbill").getLong("id"))).map(e->e.getLong("id")).collect(Collectors.toSet());
                        if (EmptyUtil.isNoEmpty(otherNeedSubmitEleEntrys)) {
                            dealEntryIdSet.addAll(otherNeedSubmitEleEntrys);
                        }
                    }else {
                        otherNeedDealDraftIdSet.removeAll(needSubmitEleDraftIdSet);
                        if (EmptyUtil.isNoEmpty(otherNeedDealDraftIdSet)) {
                            Set<Long> otherNeedSubmitEleEntrys = allocEntrys.stream().filter(e->otherNeedDealDraftIdSet.contains(e.getDynamicObject("e_draftbill").getLong("id"))).map(e->e.getLong("id")).collect(Collectors.toSet());
                            if (EmptyUtil.isNoEmpty(otherNeedSubmitEleEntrys)) {
                                dealEntryIdSet.addAll(otherNeedSubmitEleEntrys);
                            }
                        }
                    }
                    
                }
            }

            // 根据来源单拉取业务处理单
            QFilter sourceBillFilter = new QFilter("sourcebilltype", "=",
                    transBill.getDynamicObjectType().getName()).and(
                    new QFilter("sourcebillid", "=", transBill.getPkValue()).and(
                            new QFilter("sourcebillentryid", "in", dealEntryIdSet)));
            // Unlike single mode, success records are filtered out in the query. Only records
            // whose billstatus is C, not repay-flagged and linked to a batch entry are returned.
            QFilter repayFilter = new QFilter("isrepay", "=", "0");
            // 如果处理单是非成功的，直接拉取出来，由业务自己去处理
            QFilter billStatusFilter = new QFilter("billstatus","=","C");
            QFilter statusFilter = new QFilter("draftbilltranstatus","!=",DraftTranStatusEnum.SUCCESS.getValue());
            DynamicObjectCollection draftTradeBills = QueryServiceHelper.query("cdm_drafttradebill",
                    "id,draftbilltranstatus,sourcebillentryid,electag", sourceBillFilter.and(repayFilter).and(statusFilter).and(billStatusFilter).toArray());
            // Groups records by source entry; any entry with more than one non-success record
            // aborts the whole batch with KDBizException naming its draft.
            Map<Long, List<DynamicObject>> sourcebillentryidAndDyMap = draftTradeBills.stream().collect(Collectors.groupingBy(e -> e.getLong("sourcebillentryid")));
            for (Map.Entry<Long, List<DynamicObject>> entry : sourcebillentryidAndDyMap.entrySet()) {
                List<DynamicObject> value = entry.getValue();
                if (value.size() > 1) {
                    Long key = entry.getKey();
                    String draftBillno = entryIdAndBillnoMap.get(key);
                    throw new KDBizException(String.format(ResManager.loadKDString("票据 %1$s 出现 %2$s张非成功状态的业务处理单，数据异常。"
                            ,"AbstractTransferAction_2", "tmc-cdm-business"),
                            draftBillno,value.size()));
                }
            }
            
            if (isSubmitEle) {
                // Submit mode keeps only records not yet flagged by electag. If none remain,
                // nothing is added and no entries are marked.
                Set<Long> tradeDraftIdSet = draftTradeBills.stream().filter(e -> !e.getBoolean("electag")).map(e -> e.getLong("id")).collect(Collectors.toSet());
                if (EmptyUtil.isNoEmpty(tradeDraftIdSet)) {
                    needDraftTradeDraftIdSet.addAll(tradeDraftIdSet);
                    fillOtherEntrys(transBill, e_opbilltsteps, draftTradeBills, tradeDraftIdSet);
                }
            }else {
                Set<Long> tradeDraftIdSet = draftTradeBills.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
                needDraftTradeDraftIdSet.addAll(tradeDraftIdSet);
                // Marks every entry behind the selected records as processing at the current step,
                // including the current entry, before the caller acts on them.
                fillOtherEntrys(transBill, e_opbilltsteps, draftTradeBills, tradeDraftIdSet);
            }
        }

        return needDraftTradeDraftIdSet;

    }

    /**
     * Maps selected record ids back to their source entries and sets each one's step and
     * processing status. It saves the whole transfer bill once, and only when at least one entry
     * changed.
     */
    private void fillOtherEntrys(DynamicObject transBill, String e_opbilltsteps,
            DynamicObjectCollection draftTradeBills, Set<Long> tradeDraftIdSet) {
        //需要处理的调度分录
        Set<Long> needDealAllocEntrysIdSet = draftTradeBills.stream().filter(e->tradeDraftIdSet.contains(e.getLong("id"))).map(e->e.getLong("sourcebillentryid")).collect(Collectors.toSet());

        //设置需要的值
        DynamicObjectCollection entrys = transBill.getDynamicObjectCollection("entryentity");
        //是否需要保存
        boolean isNeedSave = false;
        for (DynamicObject entry : entrys) {
            long allEntryId = entry.getLong("id");
            if (needDealAllocEntrysIdSet.contains(allEntryId)) {
                isNeedSave = true;
                entry.set("e_opbilltsteps", e_opbilltsteps);
                entry.set("e_transoptionstatus", TransBillOpStatusEnum.PROCESSING.getValue());
            }
        }
        if (isNeedSave) {
            SaveServiceHelper.save(new DynamicObject[] { transBill });
        }
    }

    /**
     * 查询是否需要电子记录
     * 
     * @return true：需要电子记录
     */
    protected boolean isSubmitEle() {
        // Asks RecEleDraftHelper about the current entry's single draft, using the same helper
        // family as the batch check.
        DynamicObject transferEntry = context.getTransferEntry();
        DynamicObject transferBill = context.getTransferBill();
        return RecEleDraftHelper.isSubmitEleNew(transferBill,Collections.singletonList(transferEntry.getDynamicObject("e_draftbill").getLong("id")));
    }
    
    
    /**
     * 在执行调度动作后，将返回的业务处理单的结果填充给来源单的分录
     * 
     * @param result
     *            执行调度动作的执行结果
     * @param draftTradeBill
     *            执行调度动作后生成的业务处理单ID
     * @param isSubmitEle
     *            是否提交电子
     */
    public void fillEntrysInfo(OperationResult result, Set<Long> draftTradeBill, boolean isSubmitEle) {
        // Restricts to the given record ids that belong to this transfer bill, then updates
        // entries in memory only; the caller must save the bill. A null result changes nothing.
        DynamicObject transBill = context.getTransferBill();
        DynamicObjectCollection allocEntrys = transBill.getDynamicObjectCollection("entryentity");

        // 根据来源单拉取业务处理单
        QFilter sourceBillFilter = new QFilter("sourcebilltype", "=",
                transBill.getDynamicObjectType().getName()).and(
                new QFilter("sourcebillid", "=", transBill.getPkValue()).and(
                        new QFilter("id", "in", draftTradeBill)));
        DynamicObjectCollection draftTradeBillsColl = QueryServiceHelper.query("cdm_drafttradebill",
                "id,sourcebillentryid,electag,draftbilltranstatus",sourceBillFilter.toArray());

        if (result != null) {
            List<Object> successPkIds = result.getSuccessPkIds();
            if (EmptyUtil.isNoEmpty(successPkIds)) {
                // 调度成功的分录id
                Set<Long> successEntryIdSet = draftTradeBillsColl.stream().filter(e->successPkIds.contains(e.getLong("id"))).map(e->e.getLong("sourcebillentryid")).collect(Collectors.toSet());
                for (DynamicObject allocEntry : allocEntrys) {
                    long entryId = allocEntry.getLong("id");
                    // Entries whose record is among the success ids become success, except in
                    // submit-electronic mode, where their status is left as it was.
                    if (successEntryIdSet.contains(entryId)) {
                        if (!isSubmitEle) {
                            allocEntry.set("e_transoptionstatus", TransBillOpStatusEnum.SUCCESS.getValue());
                        }
                    }
                }
            }
            
            if (!result.isSuccess()) {
                Map<Long, String> errorStrMap = getErrorStr(result);
                if (EmptyUtil.isNoEmpty(errorStrMap)&&errorStrMap.size()>0) {
                    Set<Long> errorTradeIdSet = errorStrMap.keySet();
                    // Requires at most one failing record per source entry; two failing records
                    // for one entry would make toMap throw IllegalStateException.
                    Map<Long, Long> entryIdAndIdMap = draftTradeBillsColl.stream().filter(e->errorTradeIdSet.contains(e.getLong("id"))).collect(Collectors.toMap(e->e.getLong("sourcebillentryid"),e->e.getLong("id")));
                    Set<Long> errorEntryIdSet = entryIdAndIdMap.keySet();
                    for (DynamicObject allocEntry : allocEntrys) {
                        long entryId = allocEntry.getLong("id");
                        if (errorEntryIdSet.contains(entryId)) {
                            allocEntry.set("e_transoptionstatus", TransBillOpStatusEnum.FAIL.getValue());
                            long tradeId = entryIdAndIdMap.get(entryId);
                            if (EmptyUtil.isNoEmpty(errorStrMap.get(tradeId))) {
                                  String errorMsgStr = errorStrMap.get(tradeId);
                                  // Uses the same 50-character short text and full _TAG text as
                                  // execute, so both paths store errors alike.
                                  allocEntry.set("e_errmsg", errorMsgStr.substring(0, Math.min(errorMsgStr.length(), 50)));
                                  allocEntry.set("e_errmsg_TAG", errorMsgStr);
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * 根据错误结果，获取错误信息
     * @param opResult 错误结果
     * @return 错误信息string
     */
    private Map<Long,String>  getErrorStr(OperationResult opResult) {
        // Builds per-record error text keyed by primary key from all validation errors, joining
        // repeated messages with CRLF. For example, messages A then B for key 7 become "A\r\nB".
        // Any exception, such as a key that is not a Long, is logged and the map built so far is
        // returned.
        Map<Long, String> errorMsgMap = new HashMap<>(16);
        try {
            ValidateResultCollection validateResult = opResult.getValidateResult();
            if (EmptyUtil.isNoEmpty(validateResult)) {
                List<ValidateResult> validateErrors = validateResult.getValidateErrors();
                for (ValidateResult validateError : validateErrors) {
                    List<OperateErrorInfo> allErrorInfos = validateError.getAllErrorInfo();
                    for (OperateErrorInfo allErrorInfo : allErrorInfos) {
                        long pkValue = (Long) allErrorInfo.getPkValue();
                        if (EmptyUtil.isEmpty(errorMsgMap.get(pkValue))) {
                            errorMsgMap.put(pkValue,allErrorInfo.getMessage());
                        }else {
                            StringJoiner errorStr = new StringJoiner("\r\n");
                            String errorMsgStr = errorMsgMap.get(pkValue);
                            errorStr.add(errorMsgStr);
                            errorStr.add(allErrorInfo.getMessage());
                            errorMsgMap.put(pkValue, errorStr.toString());
                        }
                    }
                    
                }
            }
        } catch (Exception e) {
            logger.error("getErrorStr has error:",e);
            return errorMsgMap;
        }

        return errorMsgMap;
    }
    
    private  Set<Long> isSubmitEleByBatch(List<Long> draftIdList,DynamicObject transferBill) {
        // Starts from the drafts the helper reports as needing electronic submission. Without a
        // sourcebillid, only drafts whose bank account is a default account in
        // cdm_electicdirconset are kept. With a sourcebillid, the whole set is kept or dropped by
        // a single batch judgement. An empty helper result yields an empty set.
        Set<Long> needSubmitEleDraftIDSet = new HashSet<Long>(16);
        Set<Long> submitEleDraftIdSet = RecEleDraftHelper.isSubmitEleNewByBatch(transferBill, draftIdList);
        boolean usualJudage = EmptyUtil.isNoEmpty(submitEleDraftIdSet);
        Long sourceId = transferBill.getLong("sourcebillid");
        logger.info("usualJudage is:"+usualJudage);
        if (usualJudage) {
            if (EmptyUtil.isEmpty(sourceId)) {
                //是否是直接出票长流程(默认接收确认)
                DynamicObjectCollection draftBillList = QueryServiceHelper.query("cdm_receivablebill",
                        "id,bankaccount", new QFilter[] { new QFilter("id", "in", submitEleDraftIdSet) });
                Set<Long> bankaccountIdSet = draftBillList.stream().map(e->e.getLong("bankaccount")).collect(Collectors.toSet());
                DynamicObjectCollection eleconsetColl = QueryServiceHelper.query("cdm_electicdirconset", "id,defaultaccount", 
                    new QFilter[] { new QFilter("defaultaccount", "in", bankaccountIdSet)});
                if (EmptyUtil.isNoEmpty(eleconsetColl)) {
                    Set<Long> defaultaccountSet = eleconsetColl.stream().map(e->e.getLong("defaultaccount")).collect(Collectors.toSet());
                    for (DynamicObject draftBill : draftBillList) {
                        long bankaccountId = draftBill.getLong("bankaccount");
                        if (defaultaccountSet.contains(bankaccountId)) {
                            needSubmitEleDraftIDSet.add(draftBill.getLong("id"));
                        }
                    }
                }
            }else {
                //是否级联生成电子 或者 后台设置(不需要纸票接收确认 为false)
                boolean judgeOfEleOrPaperBill = RecEleDraftHelper.judgeOfEleOrPaperBillBatch(transferBill,submitEleDraftIdSet);
                logger.info("judgeOfEleOrPaperBill is :" + judgeOfEleOrPaperBill);
                // The judgement covers the batch as a whole, so either every reported draft is
                // added or none is.
                if (judgeOfEleOrPaperBill) {
                    needSubmitEleDraftIDSet.addAll(submitEleDraftIdSet);
                }
            } 
        }
        
        return needSubmitEleDraftIDSet;
    }

}
