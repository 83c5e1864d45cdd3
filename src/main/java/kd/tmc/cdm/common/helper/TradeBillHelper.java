/*
 * Shared rules of draft trade bills: draft mutexes per bill, loading the drafts of bills,
 * sub-drafts of equal splits, deposits, pushes of cashier bills, sync of sign-deal records after a
 * non-electronic trade, the payment-amount check and the statuses that allow repay or
 * reject-refund.
 */
package kd.tmc.cdm.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftBillStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftCirStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftIsNewECDS;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 业务处理单帮助类
 */
public class TradeBillHelper {

    private static final Log logger = LogFactory.getLog(TradeBillHelper.class);

    /**
     * 票据互斥锁所在的实体
     */
    public static final String DRAFT_LOCK_ENTITY = "cdm_draftbillf7";

    /**
     * lockByBillId 结果中本次加锁成功的票据id
     */
    public static final String SUCC_LOCK_SET = "succLockSet";

    /**
     * lockByBillId 结果中票据正被其他操作占用、本次不能处理的业务处理单id
     */
    public static final String NOT_NEED_DEAL_SET = "notNeedDealTradeBIllSet";

    /**
     * 按业务处理单逐张对其分录上的票据加互斥锁。一张单据的票据须全部加锁成功，否则释放该单已加的锁，
     * 单据记入不能处理的集合。加锁成功的锁由调用方在操作结束时释放。
     *
     * @param tradeBills 业务处理单
     * @param opKey      加锁的操作标识
     * @return succLockSet：加锁成功的票据id；notNeedDealTradeBIllSet：票据被占用的业务处理单id
     */
    public static Map<String, Set<String>> lockByBillId(DynamicObject[] tradeBills, String opKey) {
        // Linked sets keep the order in which bills and drafts were processed.
        Set<String> succLockSet = new LinkedHashSet<>(16);
        Set<String> notNeedDealSet = new LinkedHashSet<>(8);
        if (tradeBills != null) {
            for (DynamicObject tradeBill : tradeBills) {
                // Ids are strings because the mutex API takes string ids. The contains check keeps
                // each draft once per bill.
                List<String> draftIds = new ArrayList<>(8);
                for (DynamicObject entry : tradeBill.getDynamicObjectCollection("entrys")) {
                    DynamicObject draft = entry.getDynamicObject("draftbill");
                    if (draft != null && !draftIds.contains(String.valueOf(draft.getLong("id")))) {
                        draftIds.add(String.valueOf(draft.getLong("id")));
                    }
                }
                // A bill without drafts is neither locked nor marked as not to be dealt with.
                if (draftIds.isEmpty()) {
                    continue;
                }
                // One batch request is made per bill. In the returned map, TRUE means the lock was
                // taken for that id.
                Map<String, Boolean> request = MutexServiceHelper.batchRequestWithLostTime(draftIds, DRAFT_LOCK_ENTITY, opKey);
                List<String> lockedIds = new ArrayList<>(draftIds.size());
                for (String draftId : draftIds) {
                    // A missing or false answer counts as not locked.
                    if (Boolean.TRUE.equals(request.get(draftId))) {
                        lockedIds.add(draftId);
                    }
                }
                // Locking is all-or-nothing per bill. If a bill has 3 drafts and 2 are locked,
                // those 2 are released and the bill goes to the not-to-deal set, so no bill keeps
                // part of its drafts locked.
                if (lockedIds.size() == draftIds.size()) {
                    succLockSet.addAll(lockedIds);
                } else {
                    logger.info("lockByBillId: drafts of trade bill " + tradeBill.getString("billno") + " are in use");
                    if (!lockedIds.isEmpty()) {
                        MutexServiceHelper.batchRelease(lockedIds, DRAFT_LOCK_ENTITY, opKey);
                    }
                    notNeedDealSet.add(tradeBill.getString("id"));
                }
            }
        }
        // Both keys are always present, even when their sets are empty.
        Map<String, Set<String>> result = new HashMap<>(2);
        result.put(SUCC_LOCK_SET, succLockSet);
        result.put(NOT_NEED_DEAL_SET, notNeedDealSet);
        return result;
    }

    /**
     * 查找业务处理单按等额拆分从票据上分化出的子票据
     *
     * @param draftIds     原票据id
     * @param tradeBillIds 业务处理单id
     * @return "业务处理单id_原票据id" -> 子票据
     */
    public static Map<String, DynamicObject> getTradeBillIdAndSubBillMap(Set<Long> draftIds, Set<Long> tradeBillIds) {
        Map<String, DynamicObject> result = new HashMap<>(16);
        // If either set is empty, an empty map is returned without loading.
        if (EmptyUtil.isEmpty(draftIds) || EmptyUtil.isEmpty(tradeBillIds)) {
            return result;
        }
        // Sub-drafts are rows of the draft entity whose parent id is one of the drafts and whose
        // equal-split bill is one of the trade bills.
        DynamicObject[] subBills = BusinessDataServiceHelper.load(DRAFT_LOCK_ENTITY,
                "id,billno,supperbillid,equaltradebillid,lockedamount,subbillstartflag,subbillendflag,ispayinterest,"
                        + "rptype,claimnoticebillno,sourcebillid,draftbillstatus,isequalbill",
                new QFilter[]{new QFilter("supperbillid", "in", draftIds),
                        new QFilter("equaltradebillid", "in", tradeBillIds)});
        for (DynamicObject subBill : subBills) {
            // The key joins bill id and parent draft id, for example "200_100". A later sub-draft
            // with the same pair overwrites an earlier one.
            result.put(subBill.getLong("equaltradebillid") + "_" + subBill.getLong("supperbillid"), subBill);
        }
        return result;
    }

    /**
     * 查询应付票据占用的保证金单据
     *
     * @param payableBills 应付票据
     * @return 应付票据id -> 保证金单据
     */
    public static Map<Long, List<DynamicObject>> loadSurety(DynamicObject[] payableBills) {
        Map<Long, List<DynamicObject>> result = new HashMap<>(16);
        if (payableBills == null || payableBills.length == 0) {
            return result;
        }
        Set<Long> payableIds = new HashSet<>(payableBills.length);
        for (DynamicObject payableBill : payableBills) {
            payableIds.add(payableBill.getLong("id"));
        }
        // Loading by entry field can return surety bills whose other entries point at other debts,
        // so each entry is checked below.
        DynamicObject[] suretyBills = BusinessDataServiceHelper.load("fbd_suretybill",
                "id,billno,surplusamount,expiredate,entry,entry.debtbillid",
                new QFilter[]{new QFilter("entry.debtbillid", "in", payableIds)});
        for (DynamicObject suretyBill : suretyBills) {
            for (DynamicObject entry : suretyBill.getDynamicObjectCollection("entry")) {
                long debtId = entry.getLong("debtbillid");
                if (payableIds.contains(debtId)) {
                    // A surety bill is added once per matching entry. The same bill can therefore
                    // appear under several payable drafts, or twice for one draft with two
                    // matching entries.
                    result.computeIfAbsent(debtId, k -> new ArrayList<>(2)).add(suretyBill);
                }
            }
        }
        return result;
    }

    /**
     * 业务类型对应的下推出纳单据的操作：托收、贴现推收款单，兑付、赎回推付款单
     *
     * @return 操作标识，其他业务类型不推出纳单据，为空串
     */
    public static String getPushCasOp(String tradeType) {
        if (DraftTradeTypeEnum.COLLECT.getValue().equals(tradeType)
                || DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradeType)) {
            return "pushrecbill";
        }
        if (DraftTradeTypeEnum.PAYOFF.getValue().equals(tradeType)
                || DraftTradeTypeEnum.REDEEM.getValue().equals(tradeType)) {
            return "pushpaybill";
        }
        // An empty string means no push for this trade type, so callers must test for it.
        return "";
    }

    /**
     * 加载业务处理单分录上的全部票据（完整对象，收票加载应收票据、付票加载应付票据），同一张票据只加载一次
     */
    public static DynamicObject[] getDraftArrByTradeBillArr(DynamicObject[] tradeBills) {
        Set<Long> draftIds = new LinkedHashSet<>(16);
        if (tradeBills != null) {
            for (DynamicObject tradeBill : tradeBills) {
                for (DynamicObject entry : tradeBill.getDynamicObjectCollection("entrys")) {
                    DynamicObject draft = entry.getDynamicObject("draftbill");
                    if (draft != null) {
                        draftIds.add(draft.getLong("id"));
                    }
                }
            }
        }
        // Drafts come back in first-seen order. Ids that loadDrafts does not find are left out.
        return loadDrafts(draftIds).values().toArray(new DynamicObject[0]);
    }

    /**
     * 票据主键 -> 其所在的业务处理单；一张票据在多张单据上时取第一张
     */
    public static Map<Object, DynamicObject> getDraftId2TradeBillMap(DynamicObject[] tradeBills) {
        Map<Object, DynamicObject> result = new HashMap<>(16);
        if (tradeBills != null) {
            for (DynamicObject tradeBill : tradeBills) {
                for (DynamicObject entry : tradeBill.getDynamicObjectCollection("entrys")) {
                    DynamicObject draft = entry.getDynamicObject("draftbill");
                    if (draft != null) {
                        // putIfAbsent keeps the first bill met for each draft, following array
                        // order.
                        result.putIfAbsent(draft.getPkValue(), tradeBill);
                    }
                }
            }
        }
        return result;
    }

    /**
     * 非电票操作完成背书、贴现、质押后，同步票据对应的签收电票记录的状态：新一代票据背书、贴现后流通状态
     * 为已结束，质押后为已质押；旧版电票更新为相应的已签收状态。
     *
     * @param tradeType 业务类型
     * @param draftIds  票据id
     * @return 有变化、需要保存的电票记录
     */
    public static Set<DynamicObject> dealEleDraftWhenNotEleCall(String tradeType, Set<Long> draftIds) {
        Set<DynamicObject> result = new LinkedHashSet<>(16);
        if (EmptyUtil.isEmpty(draftIds)) {
            return result;
        }
        String cirStatus;
        String ticketStatus;
        // Each supported trade type picks one target status for new-generation records and one for
        // legacy records. Any other type returns an empty set without loading.
        if (DraftTradeTypeEnum.ENDORSE.getValue().equals(tradeType)) {
            cirStatus = EleDraftCirStatusEnum.TF0501.getValue();
            ticketStatus = EleDraftBillStatusEnum.RECITESIGNED.getValue();
        } else if (DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradeType)) {
            cirStatus = EleDraftCirStatusEnum.TF0501.getValue();
            ticketStatus = EleDraftBillStatusEnum.NOTEDISCOUNTSIGNED.getValue();
        } else if (DraftTradeTypeEnum.PLEDGE.getValue().equals(tradeType)) {
            cirStatus = EleDraftCirStatusEnum.TF0304.getValue();
            ticketStatus = EleDraftBillStatusEnum.PLEDGESIGNED.getValue();
        } else {
            return result;
        }
        // The records loaded are sign-deal records whose sourceid is one of the given drafts.
        DynamicObject[] eleDrafts = BusinessDataServiceHelper.load("cdm_electronic_sign_deal",
                "id,billno,notestatus,cirstatus,ticketstatus,subrange,sourceid",
                new QFilter[]{new QFilter("sourceid", "in", draftIds)});
        for (DynamicObject eleDraft : eleDrafts) {
            // Whether a record is new-generation is decided from its note status and sub-range.
            boolean isNew = EleDraftIsNewECDS.NEW.getValue().equals(
                    EleDraftHelper.isNewECDs(eleDraft.getString("notestatus"), eleDraft.getString("subrange")));
            if (isNew) {
                // Only records whose status actually changes are set and returned, so the caller
                // saves just those. New records change only cirstatus and legacy records only
                // ticketstatus.
                if (!cirStatus.equals(eleDraft.getString("cirstatus"))) {
                    eleDraft.set("cirstatus", cirStatus);
                    result.add(eleDraft);
                }
            } else if (!ticketStatus.equals(eleDraft.getString("ticketstatus"))) {
                eleDraft.set("ticketstatus", ticketStatus);
                result.add(eleDraft);
            }
        }
        return result;
    }

    /**
     * 核对付款单的付款金额与票据转让金额：付款单下游所有业务处理单中交易成功的分录，加上本业务处理单中交易
     * 成功的分录（拒收退票时还加上交易失败的分录），转让金额合计须等于付款单的付款金额。
     *
     * @param payBillId      付款单id
     * @param isRejectRefund 是否拒收退票
     * @param tradeBill      本业务处理单
     * @return 金额一致时为true
     */
    public static boolean checkCasPayAmountAndDraftAmount(long payBillId, boolean isRejectRefund, DynamicObject tradeBill) {
        // A missing pay bill fails the check.
        DynamicObject payBill = QueryServiceHelper.queryOne("cas_paybill", "id,actpayamt",
                new QFilter[]{new QFilter("id", "=", payBillId)});
        if (payBill == null) {
            return false;
        }
        long tradeBillId = tradeBill.getLong("id");
        BigDecimal total = BigDecimal.ZERO;
        // This bill's entries are read from the object in memory, so unsaved entry changes count.
        for (DynamicObject entry : tradeBill.getDynamicObjectCollection("entrys")) {
            String tranStatus = entry.getString("transtatus");
            if (DraftTranStatusEnum.SUCCESS.getValue().equals(tranStatus)
                    || (isRejectRefund && DraftTranStatusEnum.FAILING.getValue().equals(tranStatus))) {
                total = total.add(nvl(entry.getBigDecimal("billamt")));
            }
        }
        // Other endorsement bills pushed from this cas pay bill are read from the database. The
        // current bill is excluded so its amounts are not counted twice.
        DynamicObjectCollection otherEntries = QueryServiceHelper.query("cdm_drafttradebill",
                "id,entrys.billamt as billamt,entrys.transtatus as transtatus",
                new QFilter[]{new QFilter("sourcebillid", "=", payBillId), new QFilter("source", "=", "cas"),
                        new QFilter("tradetype", "=", DraftTradeTypeEnum.ENDORSE.getValue()),
                        new QFilter("id", "!=", tradeBillId)});
        for (DynamicObject row : otherEntries) {
            // On other bills only successful entries count, even for a reject-refund.
            if (DraftTranStatusEnum.SUCCESS.getValue().equals(row.getString("transtatus"))) {
                total = total.add(nvl(row.getBigDecimal("billamt")));
            }
        }
        // Pay 1000 against 600 succeeded here and 400 on another bill gives true. compareTo
        // ignores scale, so 1000.00 equals 1000.
        BigDecimal payAmount = nvl(payBill.getBigDecimal("actpayamt"));
        logger.info("checkCasPayAmountAndDraftAmount payBill:" + payBillId + ", payAmount:" + payAmount + ", draftAmount:" + total);
        return payAmount.compareTo(total) == 0;
    }

    /**
     * 加载业务处理单上的票据（放入 idAndDraftMap：票据id -> 票据），并返回票据来源的电票记录
     *
     * @param tradeBills    业务处理单
     * @param idAndDraftMap 由本方法填充的票据
     * @return 电票记录id（即票据的 sourcebillid） -> 电票记录
     */
    public static Map<Long, DynamicObject> getSourceIdByeleDraft(DynamicObject[] tradeBills, Map<Long, DynamicObject> idAndDraftMap) {
        // The caller's map is filled here. Entries it already held are also scanned by the loop
        // below.
        for (DynamicObject draft : getDraftArrByTradeBillArr(tradeBills)) {
            idAndDraftMap.put(draft.getLong("id"), draft);
        }
        Set<Long> recEleIds = new HashSet<>(16);
        Set<Long> payEleIds = new HashSet<>(16);
        for (DynamicObject draft : idAndDraftMap.values()) {
            long sourceBillId = draft.getLong("sourcebillid");
            // Drafts without a source record are skipped.
            if (sourceBillId == 0L) {
                continue;
            }
            // Pay-type drafts point at pay-deal records, and all others at sign-deal records.
            if (ReceivePayTypeEnum.PAYBILL.getValue().equals(draft.getString("rptype"))) {
                payEleIds.add(sourceBillId);
            } else {
                recEleIds.add(sourceBillId);
            }
        }
        Map<Long, DynamicObject> result = new HashMap<>(16);
        // Both kinds go into one map keyed by record id.
        loadInto(result, recEleIds, "cdm_electronic_sign_deal");
        loadInto(result, payEleIds, "cdm_electronic_pay_deal");
        return result;
    }

    /**
     * 挑选需要下推出纳单据的业务处理单：标记了不需要生成下游单据(isnotneedgen)的、电票处理但票据交易未成功的
     * 不加入。
     *
     * @param pushDataList 待下推的业务处理单，符合条件时加入
     * @param tradeBill    业务处理单
     */
    public static void fillPushData(List<DynamicObject> pushDataList, DynamicObject tradeBill) {
        // A null bill or one marked isnotneedgen is not added.
        if (tradeBill == null || tradeBill.getBoolean("isnotneedgen")) {
            return;
        }
        String tranStatus = tradeBill.getString("draftbilltranstatus");
        // An electronic bill is skipped only when its status is non-empty and is neither success
        // nor partial success. Non-electronic bills and an empty status are added.
        if (tradeBill.getBoolean("electag") && EmptyUtil.isNoEmpty(tranStatus)
                && !DraftTranStatusEnum.SUCCESS.getValue().equals(tranStatus)
                && !DraftTranStatusEnum.PORSUCCESS.getValue().equals(tranStatus)) {
            logger.info("fillPushData skip " + tradeBill.getString("billno") + ", tranStatus:" + tranStatus);
            return;
        }
        pushDataList.add(tradeBill);
    }

    /**
     * 由业务处理单下推出纳单据。下推失败只记录日志，不影响调用方。
     *
     * @param opKey        业务处理单上的下推操作
     * @param tradeBillIds 业务处理单id
     * @param option       操作参数
     * @param targetEntity 目标出纳单据实体
     */
    public static void pushCasBill(String opKey, Object[] tradeBillIds, OperateOption option, String targetEntity) {
        // No ids means no operation is run.
        if (tradeBillIds == null || tradeBillIds.length == 0) {
            return;
        }
        // The operation runs without throwing, with a default option when none is given.
        OperationResult result = TmcOperateServiceHelper.execOperateWithoutThrow(opKey, "cdm_drafttradebill",
                tradeBillIds, option == null ? OperateOption.create() : option);
        // A failure is only logged with its joined messages, and a null result is ignored.
        if (result != null && !result.isSuccess()) {
            logger.error("pushCasBill " + opKey + " to " + targetEntity + " failed: "
                    + TmcOperateServiceHelper.decodeErrorMsg(result));
        }
    }

    /**
     * 拒收退票允许的票据交易状态：交易失败、部分成功
     */
    public static boolean canRepayTranStatus(String tranStatus) {
        return DraftTranStatusEnum.FAILING.getValue().equals(tranStatus)
                || DraftTranStatusEnum.PORSUCCESS.getValue().equals(tranStatus);
    }

    /**
     * 失败重付允许的票据交易状态：交易失败、电票处理中、部分成功
     */
    public static boolean canRepayOrRejectRefundTranStatus(String tranStatus) {
        // In-process status is added to the statuses canRepayTranStatus accepts.
        return canRepayTranStatus(tranStatus) || DraftTranStatusEnum.HANDLEING.getValue().equals(tranStatus);
    }

    /**
     * 业务处理单分录能否失败重付或拒收退票：交易失败，且未发生过拒收退票(entryisrejectrefund)或
     * 失败重付(entryisrepay)
     */
    public static boolean canRepayOrRejectRefundDraftEntry(DynamicObject entry) {
        // The entry must be non-null. Both flags must be false, so an entry is repaid or refunded
        // at most once.
        return DraftTranStatusEnum.FAILING.getValue().equals(entry.getString("transtatus"))
                && !entry.getBoolean("entryisrejectrefund") && !entry.getBoolean("entryisrepay");
    }

    /**
     * 按票据id加载完整的票据：先从票据总表查出收付类型，收票加载应收票据，付票加载应付票据
     *
     * @return 票据id -> 票据，按给定顺序
     */
    static Map<Long, DynamicObject> loadDrafts(Collection<Long> draftIds) {
        // A linked map returns drafts in the caller's order.
        Map<Long, DynamicObject> result = new LinkedHashMap<>(16);
        if (EmptyUtil.isEmpty(draftIds)) {
            return result;
        }
        List<Object> recIds = new ArrayList<>(draftIds.size());
        List<Object> payIds = new ArrayList<>(4);
        // A light query reads only rptype from the draft master entity, to decide which entity
        // each id loads from.
        for (DynamicObject row : QueryServiceHelper.query(DRAFT_LOCK_ENTITY, "id,rptype",
                new QFilter[]{new QFilter("id", "in", draftIds)})) {
            // Any value other than the pay type, including an empty one, is treated as receivable.
            if (ReceivePayTypeEnum.PAYBILL.getValue().equals(row.getString("rptype"))) {
                payIds.add(row.getLong("id"));
            } else {
                recIds.add(row.getLong("id"));
            }
        }
        Map<Long, DynamicObject> loaded = new HashMap<>(16);
        loadInto(loaded, recIds, "cdm_receivablebill");
        loadInto(loaded, payIds, "cdm_payablebill");
        // The result is rebuilt in input order. Ids not found are dropped, and repeated input ids
        // give one entry.
        for (Long draftId : draftIds) {
            DynamicObject draft = loaded.get(draftId);
            if (draft != null) {
                result.put(draftId, draft);
            }
        }
        return result;
    }

    private static void loadInto(Map<Long, DynamicObject> result, Collection<?> ids, String entity) {
        // An empty id list skips the load. Full objects are loaded through the entity's metadata
        // and keyed by their id.
        if (!ids.isEmpty()) {
            for (DynamicObject obj : BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(entity))) {
                result.put(obj.getLong("id"), obj);
            }
        }
    }

    /**
     * Null is treated as zero, so missing amounts don't break the sums.
     */
    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
