/*
 * Draft allocation for a payment bill. A payment bill may pay with receivable drafts held by other
 * members of a bill pool; those drafts first have to reach the paying organisation. For each draft
 * (already locked by the caller) this service checks who holds it: drafts of the paying
 * organisation need nothing, drafts outside any pool cannot be moved. The others are grouped by
 * pool and holder, and each group becomes a draft allocation bill (cdm_draftallocation) sourced
 * from the payment bill, from the holder to the paying organisation under the pool's dispatch rule.
 * The bill locks its drafts, goes through save, submit and audit, and its endorsement transfer is
 * started at once. Drafts already on an allocation of this payment bill are not allocated again:
 * their entries are sent through the transfer once more. Each draft gets one result: success when
 * its entry has finished or is waiting for the bank, error with the messages otherwise.
 */
package kd.tmc.cdm.business.service.allocation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.business.lock.DraftLockServiceFactory;
import kd.tmc.cdm.business.pool.ITransferExecutor;
import kd.tmc.cdm.business.pool.TransferExecutorFactory;
import kd.tmc.cdm.business.service.LockDraftHelper;
import kd.tmc.cdm.business.service.LockResult;
import kd.tmc.cdm.common.enums.DraftAllocateBizTypeEnum;
import kd.tmc.cdm.common.enums.TransBillOpStatusEnum;
import kd.tmc.cdm.common.enums.TransBillTransStatusEnum;
import kd.tmc.fbp.common.helper.CodeRuleHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.data.NoteResult;

/**
 * The class holds only static final fields, so the single instance keeps no state between calls to
 * autoService.
 */
public class EBDraftAllocarionService {

    private static final Log logger = LogFactory.getLog(EBDraftAllocarionService.class);

    private static final String ALLOCATION = "cdm_draftallocation";

    /**
     * The instance is created eagerly, and the constructor is private, so getInstance is the only
     * way in.
     */
    private static final EBDraftAllocarionService INSTANCE = new EBDraftAllocarionService();

    private EBDraftAllocarionService() {
    }

    public static EBDraftAllocarionService getInstance() {
        return INSTANCE;
    }

    /**
     * The result pair is true only if every collected result is SUCCESS. With an empty draftIds no
     * result is added, and allMatch over an empty stream gives true, so the answer is (true, []).
     */
    public Pair<Boolean, List<NoteResult>> autoService(DynamicObject paybill, List<Long> draftIds) {
        List<NoteResult> results = new ArrayList<>(draftIds.size());
        DynamicObject payOrg = paybill.getDynamicObject("org");
        // When the payment bill has no org, 0 is used as the id that draft companies are compared
        // with.
        long payOrgId = payOrg == null ? 0L : payOrg.getLong("id");
        long payBillId = paybill.getLong("id");

        DynamicObject[] drafts = TmcDataServiceHelper.load(draftIds.toArray(),
                EntityMetadataCache.getDataEntityType("cdm_receivablebill"));
        // 已在本付款单调度单上的票据：票据ID -> 调度单
        Map<Long, DynamicObject> draftIdAndAllocMap = getExistAllocations(payBillId, draftIds);
        // This map is keyed by allocation id, so an allocation that holds several of the requested
        // drafts is put through the transfer only once.
        Map<Long, DynamicObject> resendAllocMap = new LinkedHashMap<>(4);
        // Both maps keep insertion order, so allocations are created and their results appended in
        // the order their drafts first appear.
        Map<String, List<DynamicObject>> groupMap = new LinkedHashMap<>(4);
        for (DynamicObject draft : drafts) {
            long draftId = draft.getLong("id");
            DynamicObject company = draft.getDynamicObject("company");
            DynamicObject billPool = draft.getDynamicObject("billpool");
            // The existing-allocation check runs first. A draft already on one of this payment
            // bill's allocations is re-sent even if it now belongs to the paying organisation.
            if (draftIdAndAllocMap.containsKey(draftId)) {
                DynamicObject alloc = draftIdAndAllocMap.get(draftId);
                resendAllocMap.put(alloc.getLong("id"), alloc);
            } else if (company != null && company.getLong("id") == payOrgId) {
                results.add(newResult(draftId, EBResultStatusCode.SUCCESS, null));
            } else if (billPool == null || billPool.getLong("id") == 0L) {
                results.add(newResult(draftId, EBResultStatusCode.ERROR, String.format(ResManager.loadKDString(
                        "票据“%s”不在票据池中，不能调度。", "EBDraftAllocarionService_0", "tmc-cdm-business", new Object[0]),
                        draft.getString("draftbillno"))));
            } else {
                // Drafts in the same pool with the same holder share one key. For example, pool
                // 1001 and holder 2002 give "1001_2002", and drafts with no company in that pool
                // share "1001_0".
                String key = billPool.getLong("id") + "_" + (company == null ? 0L : company.getLong("id"));
                groupMap.computeIfAbsent(key, k -> new ArrayList<>(4)).add(draft);
            }
        }

        List<DynamicObject> allocBills = new ArrayList<>(groupMap.size() + resendAllocMap.size());
        for (List<DynamicObject> groupDrafts : groupMap.values()) {
            // On failure, createAllocation has already written an error result for each draft of
            // the group and returns null. Only bills that were created go on to the transfer.
            DynamicObject allocBill = createAllocation(paybill, payOrg, groupDrafts, results);
            if (allocBill != null) {
                runTransfer(allocBill, false, results);
                allocBills.add(allocBill);
            }
        }
        for (DynamicObject allocBill : resendAllocMap.values()) {
            // The bill is reloaded in full because getExistAllocations loaded only id,
            // sourcebillid and the entry drafts. runTransfer needs the entry ids, the op status
            // and the error fields.
            DynamicObject reloaded = TmcDataServiceHelper.loadSingle(allocBill.getPkValue(),
                    EntityMetadataCache.getDataEntityType(ALLOCATION));
            // true marks these as re-sends, while new bills above pass false.
            runTransfer(reloaded, true, results);
        }
        boolean allSuccess = results.stream().allMatch(r -> EBResultStatusCode.SUCCESS == r.getStatusCode());
        logger.info("autoService paybill:" + paybill.getString("billno") + ",allocation bills:" + allocBills.size()
                + ",allSuccess:" + allSuccess);
        return Pair.of(allSuccess, results);
    }

    /**
     * The query matches allocations that have any requested draft. An allocation's other entries
     * may hold drafts that were not asked for, hence the contains check. If one draft sits on
     * several allocations, the last one read overwrites the earlier ones.
     */
    private Map<Long, DynamicObject> getExistAllocations(long payBillId, List<Long> draftIds) {
        Map<Long, DynamicObject> draftIdAndAllocMap = new HashMap<>(8);
        // A payment bill id of 0 skips the query and yields no re-sends.
        if (payBillId == 0L) {
            return draftIdAndAllocMap;
        }
        DynamicObject[] allocs = BusinessDataServiceHelper.load(ALLOCATION, "id,sourcebillid,entryentity,entryentity.e_draftbill",
                new QFilter[]{new QFilter("sourcebillid", "=", payBillId),
                        new QFilter("entryentity.e_draftbill", "in", draftIds)});
        for (DynamicObject alloc : allocs) {
            for (DynamicObject entry : alloc.getDynamicObjectCollection("entryentity")) {
                DynamicObject draft = entry.getDynamicObject("e_draftbill");
                if (draft != null && draftIds.contains(draft.getLong("id"))) {
                    draftIdAndAllocMap.put(draft.getLong("id"), alloc);
                }
            }
        }
        return draftIdAndAllocMap;
    }

    /**
     * 生成调度单：保存、占用票据、提交、审核；失败时回滚，为该组票据记录错误并返回null
     */
    private DynamicObject createAllocation(DynamicObject paybill, DynamicObject payOrg, List<DynamicObject> drafts,
                                           List<NoteResult> results) {
        // All drafts in a group share pool and holder, so the first draft stands for both. Its
        // billpool is non-null because the grouping step routes drafts without a pool elsewhere.
        DynamicObject firstDraft = drafts.get(0);
        DynamicObject billPool = BusinessDataServiceHelper.loadSingle(firstDraft.getDynamicObject("billpool").getPkValue(),
                "cdm_billpool");
        DynamicObject allocBill = BusinessDataServiceHelper.newDynamicObject(ALLOCATION);
        allocBill.set("billstatus", "A");
        allocBill.set("billpool", billPool);
        // The bill belongs to the pool's company. The draft moves from the holder (outcompany) to
        // the paying organisation (incompany).
        allocBill.set("company", billPool.getDynamicObject("company"));
        allocBill.set("dispatchrule", billPool.getString("dispatchrule"));
        // Because the biz type is ALLOCATE, TransferStateMachine chooses direct or up-then-down
        // endorsement from the dispatch rule copied off the pool.
        allocBill.set("biztype", DraftAllocateBizTypeEnum.ALLOCATE.getValue());
        allocBill.set("outcompany", firstDraft.getDynamicObject("company"));
        allocBill.set("incompany", payOrg);
        allocBill.set("inaccount", paybill.getDynamicObject("payeracctbank"));
        allocBill.set("sourcebillid", paybill.getLong("id"));
        allocBill.set("transstatus", TransBillTransStatusEnum.INIT.getValue());
        allocBill.set("billno", CodeRuleHelper.generateNumber(ALLOCATION, allocBill, null, null));
        DynamicObjectCollection entrys = allocBill.getDynamicObjectCollection("entryentity");
        for (DynamicObject draft : drafts) {
            DynamicObject entry = entrys.addNew();
            entry.set("e_draftbill", draft);
            BigDecimal amount = draft.getBigDecimal("availableamount");
            // The entry amount falls back to the full draft amount when availableamount is empty.
            // For example, with amount 100000 and no available amount, e_subbillamt is 100000.
            entry.set("e_subbillamt", EmptyUtil.isEmpty(amount) ? draft.getBigDecimal("amount") : amount);
            entry.set("e_billamt", draft.getBigDecimal("amount"));
        }
        // 调度单保存、占用、提交、审核在一个事务内，失败时全部回滚
        TXHandle tx = TX.requiresNew();
        try {
            OperationResult saveResult = TmcOperateServiceHelper.executeOperate("save", ALLOCATION,
                    new DynamicObject[]{allocBill}, OperateOption.create());
            checkResult(saveResult);
            Object allocId = saveResult.getSuccessPkIds().get(0);
            // The bill is reloaded after the save so that its entries carry the ids the lock
            // request is built from.
            allocBill = TmcDataServiceHelper.loadSingle(allocId, EntityMetadataCache.getDataEntityType(ALLOCATION));
            // 调度单占用票据
            List<LockResult> lockResults = DraftLockServiceFactory.getService().lock(
                    LockDraftHelper.getAllocateLockAndReleaseInfo(new DynamicObject[]{allocBill}), true);
            LockDraftHelper.checkHasFail(lockResults);
            // Every lock result is checked against every entry. An entry gets the log id recorded
            // for its draft, and entries with no log id keep their current value.
            for (LockResult lockResult : lockResults) {
                for (DynamicObject entry : allocBill.getDynamicObjectCollection("entryentity")) {
                    Long logId = lockResult.getBillIdLogIdMap().get(entry.getDynamicObject("e_draftbill").getLong("id"));
                    if (EmptyUtil.isNoEmpty(logId)) {
                        entry.set("draftbilllogid", logId);
                    }
                }
            }
            // Submit and audit are called by id on stored data, so the log ids have to be saved
            // before them.
            SaveServiceHelper.save(new DynamicObject[]{allocBill});
            checkResult(TmcOperateServiceHelper.execOperate("submit", ALLOCATION, new Object[]{allocId}, OperateOption.create()));
            checkResult(TmcOperateServiceHelper.execOperate("audit", ALLOCATION, new Object[]{allocId}, OperateOption.create()));
            return TmcDataServiceHelper.loadSingle(allocId, EntityMetadataCache.getDataEntityType(ALLOCATION));
        } catch (Exception e) {
            // Every draft of the group gets the same exception message as its error, and none of
            // them gets an allocation.
            tx.markRollback();
            logger.error("create allocation for paybill " + paybill.getString("billno") + " failed", e);
            for (DynamicObject draft : drafts) {
                results.add(newResult(draft.getLong("id"), EBResultStatusCode.ERROR, e.getMessage()));
            }
            return null;
        } finally {
            // Closing in finally ends the transaction on both the return and the failure path.
            tx.close();
        }
    }

    /**
     * 发起背书调度，并按分录结果给出每张票据的结果
     */
    private void runTransfer(DynamicObject allocBill, boolean isFromFailResend, List<NoteResult> results) {
        DynamicObjectCollection entrys = allocBill.getDynamicObjectCollection("entryentity");
        List<Long> entryIdList = entrys.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
        // These flags are set on the bill object before it is handed to the executor.
        allocBill.set("issubmitendorse", "1");
        allocBill.set("transstatus", TransBillTransStatusEnum.PROCESSING.getValue());
        ITransferExecutor executor = TransferExecutorFactory.createTransferExecutor();
        boolean isSuccess;
        try {
            isSuccess = executor.execute(allocBill, entryIdList, isFromFailResend);
        } catch (Exception e) {
            logger.error("transfer of allocation " + allocBill.getString("billno") + " failed", e);
            isSuccess = false;
            // The exception text is added to the executor's messages so that it reaches the joined
            // errMsg below.
            executor.getErrMsgList().add(e.getMessage());
        }
        // Messages are joined with ";", so ["a", "b"] becomes "a;b".
        String errMsg = String.join(";", executor.getErrMsgList());
        for (DynamicObject entry : entrys) {
            long draftId = entry.getDynamicObject("e_draftbill").getLong("id");
            String opStatus = entry.getString("e_transoptionstatus");
            // An entry counts as done when its status is SUCCESS or PROCESSING, the latter meaning
            // it is waiting on the bank. The status is read from the bill object after the
            // executor has run.
            boolean entryOk = TransBillOpStatusEnum.SUCCESS.getValue().equals(opStatus)
                    || TransBillOpStatusEnum.PROCESSING.getValue().equals(opStatus);
            // A done entry is reported as success if the whole run succeeded or the entry has no
            // e_errmsg. For example, with isSuccess false, a PROCESSING entry without e_errmsg is
            // still a success, while a SUCCESS entry carrying e_errmsg is an error.
            if (entryOk && (isSuccess || EmptyUtil.isEmpty(entry.getString("e_errmsg")))) {
                results.add(newResult(draftId, EBResultStatusCode.SUCCESS, null));
            } else {
                // The executor's joined messages take precedence. When it has any, every failed
                // entry of the bill gets that same text, and the entry's own e_errmsg_TAG is used
                // only when the list is empty.
                String entryMsg = entry.getString("e_errmsg_TAG");
                results.add(newResult(draftId, EBResultStatusCode.ERROR,
                        EmptyUtil.isNoEmpty(errMsg) ? errMsg : entryMsg));
            }
        }
    }

    private static void checkResult(OperationResult result) {
        // A null result is treated like a failed one, and the exception sends createAllocation
        // into its rollback path.
        if (result == null || !result.isSuccess()) {
            throw new KDBizException(TmcOperateServiceHelper.decodeErrorMsg(result));
        }
    }

    /**
     * The draft id is stored as the result's bill id, so callers match results to drafts by that
     * id.
     */
    private static NoteResult newResult(long draftId, EBResultStatusCode statusCode, String errMsg) {
        NoteResult noteResult = new NoteResult();
        noteResult.setBillId(draftId);
        noteResult.setStatusCode(statusCode);
        noteResult.setErrMsg(errMsg);
        return noteResult;
    }
}
