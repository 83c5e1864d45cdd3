/*
 * Completes and reverses draft-bill trades. On completion it applies each entry's cleared amount
 * to the receivable bills through LockDraftHelper and, for trades eligible for splitting, carves a
 * sub bill and a matching electronic deal off each parent. On reversal it rolls the amounts back,
 * deletes those sub records and widens the parent deal's range again. confirm runs in one
 * transaction: it reads the draft-bill logs to skip entries already split, hands split the draft
 * ids it still has to handle, then merges, enriches and de-duplicates the results by draft id.
 * split builds each sub bill with fillSubBillInfo and its deal with fillSubEleBillInfo, may swap
 * the two deals with fillInfoWhenChangeBill, runs the SDK hook in callSdkExt and saves everything
 * in a fixed order. The log's issplit, splitedsubbillid, bizstatus and newchildlogid fields are
 * the shared state that decides whether a later call splits again or reuses an earlier sub bill.
 */
package kd.tmc.cdm.business.lock;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.param.AppCustomParam;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.sdk.tmc.cdm.extpoint.equalsplit.IEqualSplitSchemeInterface;
import kd.tmc.cdm.business.service.DraftAmountLockSubInfo;
import kd.tmc.cdm.business.service.DraftLockInfo;
import kd.tmc.cdm.business.service.LockDraftHelper;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.enums.ElcDraftBillOpEnum;
import kd.tmc.cdm.common.enums.EleDraftCirStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftExistCatEnum;
import kd.tmc.cdm.common.enums.LogBizStatusEnum;
import kd.tmc.cdm.common.enums.OperateTypeEnum;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.cdm.common.helper.TradeBillHelper;
import kd.tmc.fbp.common.helper.CodeRuleHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.webapi.ebentity.biz.status.EbStatus;

/**
 * Its only fields are a logger and a lock service, and every working collection is local to a
 * call, so successive calls share no state through the instance.
 */
public class DraftOperateService implements IDraftOperateService {

    private static Log LOGGER = LogFactory.getLog(DraftOperateService.class);

    private IDraftLockService newLockService = DraftLockServiceFactory.getServiceImpl();

    /**
     * 需要进行拆分处理的交易类型
     */
    private final static List<String> ALLOWSPLITTYPES = Arrays.asList(DraftTradeTypeEnum.ENDORSE.getValue(), DraftTradeTypeEnum.DISCOUNT.getValue()
            , DraftTradeTypeEnum.PLEDGE.getValue(), DraftTradeTypeEnum.BILLSPLIT.getValue());


    /**
     * 交易完成后：
     * 1.根据交易明细中的清分金额，更新票据金额
     * 2.满足拆票条件时拆分票据，生成子票据与子电票
     */
    @Override
    public List<DraftOperateResultInfo> confirm(DraftOperateInfo info) {
        LOGGER.info("DraftOperateService confirm is start that:" + SerializationUtils.toJsonString(info));
        // 票据交易主表id
        long tradeBillId = info.getTradeBillId();
        // split treats a non-zero value as single-bill mode. Together with formEleUpdate it limits
        // the amount update to the one draft named by the electronic sync.
        long draftBillId = info.getDraftBillIdFromEle();
        boolean formEleUpdate = info.isFormEleUpdate();
        // When set, logs already marked as split are processed again instead of being skipped,
        // whatever their bizstatus.
        boolean isRejectRefundGen = info.isRejectRefundGen();
        String tradeType = info.getTradetype();
        // The first list gathers every result and may hold several for one draft. The second list
        // gets only the first result per draft id and is what the method returns.
        List<DraftOperateResultInfo> draftOperateResultInfoList = new ArrayList<>(8);
        List<DraftOperateResultInfo> draftOperateSubInfoListDealRepeat = new ArrayList<>(8);

        // 事务
        try (TXHandle tx = TX.required()) {
            try {
                long sourceId = info.getTradeBillId();
                // 单据名称
                String sourceName = info.getDyTypename();
                // 交易记录内容
                List<DraftOperateSubInfo> entrys = info.getDraftOperateSubInfoList();
                // 清分记录（更新电票金额使用的数据）
                List<DraftAmountLockSubInfo> draftAmountLockInfos = new ArrayList<>(8);
                // 日志id集合
                Set<Long> billLogIdSet = new HashSet<>(8);
                // Draft ids that get an amount update in this call. split receives this set and
                // leaves every other draft alone.
                Set<Long> needCallBillIdSet = new HashSet<>(8);
                // Sub-bill ids recorded on logs that an earlier call already split. They are used
                // to report those sub bills without splitting again.
                Set<Long> draftIdSplitedSet = new HashSet<>(8);

                // One lock request covers the whole trade bill and is tagged FINISH. Its sub-info
                // list is filled from the entries below before updateBills is called.
                DraftLockInfo draftLockInfo = new DraftLockInfo();
                draftLockInfo.setSourceBillId(sourceId);
                draftLockInfo.setSourceBillType(sourceName);
                draftLockInfo.setOperateType(OperateTypeEnum.FINISH.getValue());
                // 回写单据编号
                draftLockInfo.setBizBillNo(info.getNumber());
                // 更新单据交易状态
                draftLockInfo.setBillTradeStatus(info.getTradetype());
                draftLockInfo.setBillTrade(info.getTradetype());
                draftLockInfo.setDrawfail(info.isDrawfail());

                // 是否电票同步驳回（一个json就能处理完）
                boolean isFromEle = EmptyUtil.isNoEmpty(draftBillId) && formEleUpdate;
                // All log ids are collected first so the logs load in one call rather than once
                // per entry.
                for (DraftOperateSubInfo entry : entrys) {
                    long billlogid = entry.getBilllog();
                    billLogIdSet.add(billlogid);
                }

                // Each log id occurs once because it comes from a set, so the toMap collector
                // below meets no duplicate key.
                DynamicObject[] draftbillLogs = BusinessDataServiceHelper.load(billLogIdSet.toArray(new Object[0]), EntityMetadataCache.getDataEntityType("cdm_draftbill_log"));
                Map<Long, DynamicObject> logIdAndDyMap = Arrays.stream(draftbillLogs).collect(Collectors.toMap(logDy -> logDy.getLong("id"), logDy -> logDy));
                // Maps a parent draft id to the log that already split it, so the earlier-split
                // block below can recover that log's id and dealt amount.
                Map<Long, DynamicObject> supperIdAndLogIdMap = new HashMap<>(8);
                // 需要清分处理的，可续继续处理的，单据id
                for (DraftOperateSubInfo entry : entrys) {
                    long billlogid = entry.getBilllog();
                    long draftbillId = entry.getDraftbillId();
                    // An entry without a log id gets no amount line and no split. It still shows
                    // up as a bare result at the end.
                    if (EmptyUtil.isNoEmpty(billlogid)) {
                        // Every non-empty log id must have loaded. A missing log leaves
                        // draftBillLog null and the next read fails.
                        DynamicObject draftBillLog = logIdAndDyMap.get(billlogid);
                        String bizstatus = draftBillLog.getString("bizstatus");
                        // 是否已经处理过
                        boolean issplit = draftBillLog.getBoolean("issplit");
                        long splitedsubbillid = draftBillLog.getLong("splitedsubbillid");
                        // 如果已经处理过了，则本次不会进行处理
                        // 驳回退票不需要管bizstatus的值
                        if (!LogBizStatusEnum.PROCESS.getValue().equals(bizstatus) && !isRejectRefundGen && issplit) {
                            draftIdSplitedSet.add(splitedsubbillid);
                            supperIdAndLogIdMap.put(draftbillId, draftBillLog);
                            LOGGER.info("DraftOperateService will continue:" + bizstatus + ",isRejectRefundGen:" + isRejectRefundGen);
                            continue;
                        }
                        // 电票驳回（一个分录） 的情况下只处理对应的票据
                        long draftBillid = entry.getDraftbillId();
                        // In single-draft electronic mode every other entry is passed over, so
                        // only the draft named by the sync has its amount changed.
                        if (isFromEle && draftBillid != draftBillId) {
                            LOGGER.info("DraftOperateService will continue isFromEle:" + isFromEle);
                            continue;
                        }
                        // Each processed entry becomes one FINISH line for updateBills, carrying
                        // the draft id, the entry amount, the log id and the discount-failure
                        // flag.
                        DraftAmountLockSubInfo draftAmountLockInfo = new DraftAmountLockSubInfo();
                        draftAmountLockInfo.setBillId(draftBillid);
                        draftAmountLockInfo.setDealAmount(entry.getBillamt());
                        draftAmountLockInfo.setOperateType(OperateTypeEnum.FINISH.getValue());
                        draftAmountLockInfo.setBillLogId(billlogid);
                        draftAmountLockInfo.setBillTrade(info.getTradetype());
                        draftAmountLockInfo.setIsfromdiscountfail(entry.isIsfromdiscountfail());
                        String draftStatus = entry.getDraftbilltranstatus();
                        boolean isFailed = DraftTranStatusEnum.FAILING.getValue().equals(draftStatus);
                        // A FAILING status marks the line for regeneration, but only in electronic
                        // mode; otherwise the flag stays unset.
                        if (isFromEle && isFailed) {
                            draftAmountLockInfo.setReGenerate(true);
                        }
                        draftAmountLockInfos.add(draftAmountLockInfo);
                        needCallBillIdSet.add(draftBillid);
                    }
                }

                // 更新票据金额
                if (EmptyUtil.isNoEmpty(draftAmountLockInfos)) {
                    // This block runs only when at least one entry produced an amount line. If
                    // every entry was skipped or had no log, no update and no split happen, and
                    // only earlier splits and bare results are reported.
                    draftLockInfo.getLockSubInfoList().addAll(draftAmountLockInfos);
                    List<DraftLockInfo> draftLockInfoList = new ArrayList<>();
                    draftLockInfoList.add(draftLockInfo);
                    // The second argument is true here, where cancel passes false for the same
                    // list shape.
                    LockDraftHelper.updateBills(draftLockInfoList, true);
                    // 拆票逻辑实现
                    // 等额拆分
                    boolean isequalsplit = info.getIsequalsplit();
                    // tradeType is dereferenced just below, so it must be non-null.
                    boolean isFKTypeAlloc = info.isFKTypeAlloc();
                    boolean isSplitType = tradeType.equalsIgnoreCase(DraftTradeTypeEnum.BILLSPLIT.getValue());
                    // && binds tighter than ||, so the test is ALLOWSPLITTYPES.contains(tradeType)
                    // OR ((billsplit or FK allocation) AND equal split). For endorse the result is
                    // true whatever the flags. An FK allocation whose trade type is outside the
                    // list needs isequalsplit to be true.
                    boolean isNeedSplitCondition = ALLOWSPLITTYPES.contains(tradeType) || (isSplitType || isFKTypeAlloc) && isequalsplit;
                    if (isNeedSplitCondition) {
                        // 如果需要进行拆票处理
                        info.setNeedDealDraftIdSet(needCallBillIdSet);
                        // needCallBillIdSet was assigned to info just above. split dereferences
                        // that set, so the assignment has to come before this call.
                        LOGGER.info("DraftOperateService will split");
                        List<DraftOperateResultInfo> billLogIdAndSubBillMap = this.split(info);
                        draftOperateResultInfoList.addAll(billLogIdAndSubBillMap);
                    }
                }

                // 假如日志中已存在被拆分的情况
                // 电票同步驳回的情况 / 单笔操作
                if (EmptyUtil.isNoEmpty(draftIdSplitedSet)) {
                    // This reports sub bills split by earlier calls, so a repeated confirm returns
                    // the same shape of result without creating a second sub bill.
                    LOGGER.info("draftIdSplitedSet is：" + SerializationUtils.toJsonString(draftIdSplitedSet));
                    // The equaltradebillid filter keeps only sub bills split off by this same
                    // trade bill. Ids recorded by other trades are dropped here.
                    DynamicObject[] subBills = BusinessDataServiceHelper.load("cdm_receivablebill", "id",
                            new QFilter[]{new QFilter("id", "in", draftIdSplitedSet), new QFilter("equaltradebillid", "=", tradeBillId)});
                    if (EmptyUtil.isNoEmpty(subBills)) {
                        Set<Long> draftBillIdSet = Arrays.stream(subBills).map(bill -> bill.getLong("id")).collect(Collectors.toSet());
                        // The first query fetched only ids, so the matching sub bills are reloaded
                        // with the full receivable-bill entity.
                        DynamicObject[] subBillArr = BusinessDataServiceHelper.load(draftBillIdSet.toArray(new Object[0]), EntityMetadataCache.getDataEntityType("cdm_receivablebill"));
                        for (DynamicObject subBill : subBillArr) {
                            long supperBillId = subBill.getLong("supperbillid");
                            DraftOperateResultInfo draftOperateResultInfo = new DraftOperateResultInfo();
                            draftOperateResultInfo.setDraftId(supperBillId);
                            draftOperateResultInfo.setSubBillDy(subBill);
                            // 塞入logId 处理金额
                            DynamicObject billLogDy = supperIdAndLogIdMap.get(supperBillId);
                            if (EmptyUtil.isNoEmpty(billLogDy)) {
                                draftOperateResultInfo.setDealAmount(billLogDy.getBigDecimal("dealamount"));
                                draftOperateResultInfo.setLogid(billLogDy.getLong("id"));
                            }
                            draftOperateResultInfoList.add(draftOperateResultInfo);
                        }
                    }
                }

                // Every result at this point carries a sub bill, because both split and the block
                // above always set one, so getSubBillDy is not null.
                if (EmptyUtil.isNoEmpty(draftOperateResultInfoList)) {
                    Set<Long> suBillIdSet = draftOperateResultInfoList.stream()
                            .map(resultInfo -> resultInfo.getSubBillDy().getLong("id")).collect(Collectors.toSet());
                    // The same ids are loaded through cdm_draftbillf7 and keyed by supperbillid,
                    // so a result's draft id finds its record. toMap throws if two loaded records
                    // share a supperbillid.
                    DynamicObject[] subBillF7DyArr = TmcDataServiceHelper.load(suBillIdSet.toArray(), EntityMetadataCache.getDataEntityType("cdm_draftbillf7"));
                    Map<Long, DynamicObject> idAndDyMap = Arrays.stream(subBillF7DyArr).collect(Collectors.toMap(f7Dy -> f7Dy.getLong("supperbillid"), f7Dy -> f7Dy));
                    for (DraftOperateResultInfo draftOperateResultInfo : draftOperateResultInfoList) {
                        long draftId = draftOperateResultInfo.getDraftId();
                        // When a record is found it replaces the receivable-bill object on the
                        // result. Otherwise the loaded sub bill stays.
                        DynamicObject recbillDy = idAndDyMap.get(draftId);
                        if (EmptyUtil.isNoEmpty(recbillDy)) {
                            draftOperateResultInfo.setSubBillDy(recbillDy);
                        }
                    }
                }

                // 没有进行拆分处理的，首先判断是否已经处理过了
                List<DraftOperateSubInfo> draftOperateSubInfoList = info.getDraftOperateSubInfoList();
                // Results that carry both a log id and a draft id count as handled. Any entry
                // whose draft is not among them is appended as a bare result holding only its
                // draft id and log id. For example, if draft 11 was split and draft 12 was passed
                // over in single mode, 12 is appended with its log id and no sub bill.
                if (EmptyUtil.isNoEmpty(draftOperateResultInfoList)) {
                    LOGGER.info("draftOperateResultInfoList is not null");
                    // 获取已经处理过的票据信息
                    Set<Long> hasBillLogIdDradtIdSet = draftOperateResultInfoList.stream()
                            .filter(resultInfo -> EmptyUtil.isNoEmpty(resultInfo.getLogid()) && EmptyUtil.isNoEmpty(resultInfo.getDraftId()))
                            .map(DraftOperateResultInfo::getDraftId).collect(Collectors.toSet());
                    List<DraftOperateSubInfo> onwayData = draftOperateSubInfoList.stream()
                            .filter(subInfo -> !hasBillLogIdDradtIdSet.contains(subInfo.getDraftbillId())).collect(Collectors.toList());
                    for (DraftOperateSubInfo draftOperateSubInfo : onwayData) {
                        DraftOperateResultInfo draftOperateResultInfo = new DraftOperateResultInfo();
                        draftOperateResultInfo.setDraftId(draftOperateSubInfo.getDraftbillId());
                        draftOperateResultInfo.setLogid(draftOperateSubInfo.getBilllog());
                        draftOperateResultInfoList.add(draftOperateResultInfo);
                    }
                } else {
                    // Nothing was split or reported, so every entry becomes a bare result.
                    LOGGER.info("draftOperateResultInfoList is null");
                    for (DraftOperateSubInfo draftOperateSubInfo : draftOperateSubInfoList) {
                        DraftOperateResultInfo draftOperateResultInfo = new DraftOperateResultInfo();
                        draftOperateResultInfo.setDraftId(draftOperateSubInfo.getDraftbillId());
                        draftOperateResultInfo.setLogid(draftOperateSubInfo.getBilllog());
                        draftOperateResultInfoList.add(draftOperateResultInfo);
                    }
                }
                // 去除重复数据并返回
                Set<Long> draftIdSet = new HashSet<>(8);
                for (DraftOperateResultInfo draftOperateResultInfo : draftOperateResultInfoList) {
                    long draftId = draftOperateResultInfo.getDraftId();
                    if (!draftIdSet.contains(draftId)) {
                        draftIdSet.add(draftId);
                        draftOperateSubInfoListDealRepeat.add(draftOperateResultInfo);
                    }
                }
            } catch (Exception ex) {
                LOGGER.error("DraftOperateService has error:", ex);
                tx.markRollback();
                throw ex;
            }
        }
        return draftOperateSubInfoListDealRepeat;
    }

    /**
     * 交易撤销时：
     * 1.回滚票据金额
     * 2.删除拆出的子票据与子电票，并恢复原电票信息
     */
    @Override
    public List<DraftOperateResultInfo> cancel(DraftOperateInfo info) {
        LOGGER.info("DraftOperateService cancel is start" + SerializationUtils.toJsonString(info));
        //返回值
        List<DraftOperateResultInfo> draftOperateResultInfoList = new ArrayList<>(8);
        // 票据交易主表id
        long tradeBillId = info.getTradeBillId();
        boolean isequalsplit = info.getIsequalsplit();
        String tradetype = info.getTradetype();
        // The same tradeBillId is added for every entry, so this set ends up holding that one id.
        Set<Long> tradeBillIdSet = new HashSet<>(8);
        Set<Long> draftBillIdSet = new HashSet<>(8);
        Set<Long> eleBillIdSet = new HashSet<>(8);
        // 交易记录内容
        List<DraftOperateSubInfo> entrys = info.getDraftOperateSubInfoList();
        for (DraftOperateSubInfo entry : entrys) {
            long draftBillId = entry.getDraftbillId();
            long sourcebillid = entry.getSourcebillid();
            draftBillIdSet.add(draftBillId);
            // Each entry's sourcebillid is collected as an electronic-deal id to load below.
            eleBillIdSet.add(sourcebillid);
            tradeBillIdSet.add(tradeBillId);
        }

        Map<String, DynamicObject> splittradebillidMap = new HashMap<>();
        Map<Long, DynamicObject> sourcebillIdAndEleMap = new HashMap<>();
        DynamicObject[] eleBillArr = null;
        // With no entries nothing is loaded and both maps stay empty. The restore loop then
        // deletes nothing and saves an empty array.
        if (eleBillIdSet.size() > 0) {
            // The result is looked up below with keys built as tradeBillId_draftBillId, for
            // example 9001_42 for trade 9001 and draft 42. A draft with no match is handled as
            // unsplit.
            splittradebillidMap = TradeBillHelper.getTradeBillIdAndSubBillMap(draftBillIdSet, tradeBillIdSet);
            eleBillArr = BusinessDataServiceHelper.load("cdm_electronic_rec_deal",
                    "id,ebstatus,querydrafttype,tradetype,sourceid,amount,subrange,startno",
                    new QFilter[]{new QFilter("id", "in", eleBillIdSet)});
            // Deals are keyed by sourceid, the receivable bill they belong to, so the loop below
            // looks them up by draft id. Two deals with the same sourceid would make toMap throw.
            sourcebillIdAndEleMap = Arrays.stream(eleBillArr).collect(Collectors.toMap(x -> x.getLong("sourceid"), x -> x));
        }
        // 单据名称
        String dyType = info.getDyTypename();

        Set<DynamicObject> saveEleBillIdSet = new HashSet<>();
        // This is the same request shape as in confirm but tagged CANCEL, with one line per entry
        // carrying its amount and log id.
        DraftLockInfo draftLockInfo = new DraftLockInfo();
        draftLockInfo.setSourceBillId(tradeBillId);
        draftLockInfo.setSourceBillType(dyType);
        draftLockInfo.setOperateType(OperateTypeEnum.CANCEL.getValue());
        // 回写单据编号
        draftLockInfo.setBizBillNo(info.getNumber());
        // 更新单据交易类型
        draftLockInfo.setBillTrade(info.getTradetype());
        draftLockInfo.setDrawfail(info.isDrawfail());
        //清分记录
        List<DraftAmountLockSubInfo> draftAmountLockInfos = new ArrayList<>(8);

        // Unlike confirm, entries are not filtered by log state or single-draft mode, so every
        // entry is sent back.
        for (DraftOperateSubInfo entry : entrys) {
            long billlogid = entry.getBilllog();
            DraftAmountLockSubInfo draftAmountLockInfo = new DraftAmountLockSubInfo();
            draftAmountLockInfo.setBillTrade(info.getTradetype());
            draftAmountLockInfo.setBillId(entry.getDraftbillId());
            draftAmountLockInfo.setDealAmount(entry.getBillamt());
            draftAmountLockInfo.setOperateType(OperateTypeEnum.CANCEL.getValue());
            draftAmountLockInfo.setBillLogId(billlogid);
            draftAmountLockInfos.add(draftAmountLockInfo);
        }

        draftLockInfo.setLockSubInfoList(draftAmountLockInfos);
        List<DraftLockInfo> draftLockInfoList = new ArrayList<>();
        draftLockInfoList.add(draftLockInfo);
        //更新票据金额
        LockDraftHelper.updateBills(draftLockInfoList, false);

        List<DraftOperateSubInfo> draftOperateSubInfoList = info.getDraftOperateSubInfoList();
        // The result is one bare entry per input entry, with no sub bill and no de-duplication.
        for (DraftOperateSubInfo draftOperateSubInfo : draftOperateSubInfoList) {
            // 塞入返回值
            DraftOperateResultInfo draftOperateResultInfo = new DraftOperateResultInfo();
            long draftbillId = draftOperateSubInfo.getDraftbillId();
            long billlog = draftOperateSubInfo.getBilllog();
            draftOperateResultInfo.setDraftId(draftbillId);
            draftOperateResultInfo.setLogid(billlog);
            draftOperateResultInfoList.add(draftOperateResultInfo);
        }

        // The second pass undoes any split per entry and restores the parent electronic deal.
        // Deals to write are collected and saved once at the end.
        for (DraftOperateSubInfo entry : entrys) {
            BigDecimal dealTradeAmount = entry.getBillamt();
            long draftBillId = entry.getDraftbillId();
            String keyStr = tradeBillId + "_" + draftBillId;
            DynamicObject subRec = splittradebillidMap.get(keyStr);
            DynamicObject eleBill = sourcebillIdAndEleMap.get(draftBillId);
            // A sub bill found for this trade and draft means the trade split the draft. Both the
            // sub bill and its deal are removed, and the parent deal gets the amount back.
            if (EmptyUtil.isNoEmpty(subRec)) {
                // The sub bill's sourcebillid is read before the sub bill is deleted. It names the
                // sub bill's own electronic deal, which is removed right after.
                long sourceid = subRec.getLong("sourcebillid");
                // A billsplit that was not an equal split goes through the deletesplitbill
                // operation. Every other case deletes the row directly.
                if ("billsplit".equals(tradetype) && !isequalsplit) {
                    TmcOperateServiceHelper.execOperate("deletesplitbill", "cdm_receivablebill",
                            new Object[]{subRec.getLong("id")}, OperateOption.create());
                } else {
                    DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("cdm_receivablebill"), new Object[]{subRec.getLong("id")});
                }
                //删除子票对应的电票
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("cdm_electronic_rec_deal"), new Object[]{sourceid});
                //没有对应的原电票时不需要处理
                if (null == eleBill) {
                    // A missing parent deal only skips the range restore, because the sub bill and
                    // its deal are already deleted.
                    continue;
                }
                //改电票的票据区间
                String subBillRange = eleBill.getString("subrange");
                long subbillEndflag = entry.getSubbillendflag();
                // Multiplying by 100 gives the amount as a count of 0.01 units. longValue drops
                // anything past two decimals.
                long changeNum = dealTradeAmount.multiply(new BigDecimal("100")).longValue();
                // The -1 limit keeps empty trailing parts. Only the first part, the start flag, is
                // used.
                String[] splitArr = subBillRange.split("-", -1);
                String newEleSubRange = Long.parseLong(splitArr[0]) - changeNum + "-" + subbillEndflag;
                BigDecimal newEleAmount = eleBill.getBigDecimal("amount").add(dealTradeAmount);
                eleBill.set("subrange", newEleSubRange);
                eleBill.set("amount", newEleAmount);
                saveEleBillIdSet.add(eleBill);
            } else {
                // Without a split, only endorse, discount and pledge deals are reset to notesignin
                // with a held state. Other trade types and missing deals are left unchanged.
                if (null != eleBill && ("endorse".equals(tradetype) || "discount".equals(tradetype) || "pledge".equals(tradetype))) {
                    //不拆分情况下：只需要更新电票
                    eleBill.set("tradetype", "notesignin");
                    eleBill.set("querydrafttype", "hold");
                    saveEleBillIdSet.add(eleBill);
                }
            }
        }
        // All changed deals are written in one save after the deletes.
        TmcDataServiceHelper.save(saveEleBillIdSet.toArray(new DynamicObject[0]));
        return draftOperateResultInfoList;
    }

    /**
     * 按指定金额拆分票据
     */
    @Override
    public List<DraftOperateResultInfo> split(DraftOperateInfo info) {
        LOGGER.info("dealSplitTrade is start");
        List<DraftOperateResultInfo> draftOperateResultInfos = new ArrayList<>(8);
        // A non-zero id puts split in single-bill mode, where only that draft is split.
        long draftId = info.getDraftBillIdFromEle();
        long tradeBillId = info.getTradeBillId();
        boolean isDrawfail = info.isDrawfail();
        boolean isFromEle = info.isFormEleUpdate();
        // The caller must set this set beforehand; confirm fills it with the drafts it updated.
        // Entries outside it are skipped twice: when logs are collected and again in the main
        // loop.
        Set<Long> needCallBillIdSet = info.getNeedDealDraftIdSet();
        // 是否是电票同步过来（一个分录的），或者为单笔驳回与 出票失败
        boolean isCallByEleByOneBill = draftId != 0;
        Map<Long, Long> billLogIdAndBillIdMap = new HashMap<>(8);
        String tradeBillno = info.getNumber();
        LOGGER.info("dealSplitTrade tradeBillno is start:" + tradeBillno);
        // 交易记录内容
        List<DraftOperateSubInfo> entrys = info.getDraftOperateSubInfoList();
        // With no entries nothing is loaded or saved, and an empty list is returned.
        if (EmptyUtil.isEmpty(entrys)) {
            LOGGER.info("entrys is null");
            return draftOperateResultInfos;
        }

        // Maps log id to draft id for the drafts in scope. A repeated log id keeps the last draft.
        for (DraftOperateSubInfo entry : entrys) {
            Long billlogid = entry.getBilllog();
            long draftBillId = entry.getDraftbillId();
            if (!needCallBillIdSet.contains(draftBillId)) {
                LOGGER.info("needCallBillIdSet contains not  draftBillId:" + draftBillId);
                continue;
            }
            billLogIdAndBillIdMap.put(billlogid, draftBillId);
        }

        Set<Long> billLogIdSet = billLogIdAndBillIdMap.keySet();
        // Only logs of in-scope drafts are loaded. If none load, nothing is split and the empty
        // list is returned.
        DynamicObject[] draftbillLogs = BusinessDataServiceHelper.load(billLogIdSet.toArray(new Object[0]), EntityMetadataCache.getDataEntityType("cdm_draftbill_log"));
        Map<Long, DynamicObject> supperLogIdAndDyMap = new HashMap<>(8);
        if (EmptyUtil.isNoEmpty(draftbillLogs)) {
            // 子票日志单据信息
            supperLogIdAndDyMap = getSubLogIdData(draftbillLogs);
            // Parent receivable bills are loaded by the draft ids in scope. Their sourcebillid
            // points at each parent's electronic deal.
            Object[] objects = billLogIdAndBillIdMap.values().toArray();
            // 日志id与日志实体映射
            Map<Long, DynamicObject> billLogIdAndLogDyMap = Arrays.stream(draftbillLogs).collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
            // 源票据信息
            DynamicObject[] recBills = BusinessDataServiceHelper.load(objects, EntityMetadataCache.getDataEntityType("cdm_receivablebill"));
            // If no parent bill loads, nothing is split or saved.
            if (EmptyUtil.isNoEmpty(recBills)) {
                // 票据id与电票id映射
                Map<Long, Long> recBillIdAndEleIdMap =
                        Arrays.stream(recBills).collect(Collectors.toMap(e -> e.getLong("id"), e -> e.getLong("sourcebillid")));
                Map<Long, DynamicObject> recBillIdMap = Arrays.stream(recBills).collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
                Set<Long> sourceIdSet = new HashSet<>(recBillIdAndEleIdMap.values());
                // The parents' deals are keyed by sourceid, which is the parent bill id, so a
                // draft id finds its deal directly.
                DynamicObject[] eleRecDeals = BusinessDataServiceHelper.load(sourceIdSet.toArray(), EntityMetadataCache.getDataEntityType("cdm_electronic_rec_deal"));
                Map<Long, DynamicObject> recbillIdAndEleMap = Arrays.stream(eleRecDeals).collect(Collectors.toMap(e -> e.getLong("sourceid"), e -> e));
                // Records are gathered in these lists and written only after the loop. Logs,
                // parent bills and parent deals are updated, while new sub bills and sub deals are
                // saved.
                List<DynamicObject> newSubRecBills = new ArrayList<>();
                List<DynamicObject> newRecBills = new ArrayList<>();
                List<DynamicObject> newSubEleBills = new ArrayList<>();
                List<DynamicObject> supperEleBills = new ArrayList<>();
                List<DynamicObject> billLogSets = new ArrayList<>();
                // 判断是否需要校验字段
                AppCustomParam appCustomParam = new AppCustomParam(AppMetadataCache.getAppInfo("cdm").getId(), Collections.singleton("ignorevalidate"));
                Map<String, String> paramMap = SystemParamServiceHelper.loadAppCustomParameterFromCache(appCustomParam);
                if (EmptyUtil.isEmpty(paramMap) || paramMap.size() == 0) {
                    LOGGER.info("will validate");
                }
                for (DraftOperateSubInfo entry : entrys) {
                    // 塞入返回值
                    DraftOperateResultInfo draftOperateResultInfo = new DraftOperateResultInfo();
                    long billLogId = entry.getBilllog();
                    long supperRecBillId = entry.getDraftbillId();
                    // Drafts outside the scope set, and entries from a discount failure, produce
                    // neither a sub bill nor a log change.
                    if (!needCallBillIdSet.contains(supperRecBillId) || entry.isIsfromdiscountfail()) {
                        // 不需要处理或来自贴现失败的票据跳过
                        continue;
                    }
                    LOGGER.info("billLogId:" + billLogId + ",supperRecBillId is:" + supperRecBillId + ",draftId is:" + draftId + ",isCallByEleByOneBill:" + isCallByEleByOneBill);
                    // 单笔处理时只处理对应的票据
                    if (isCallByEleByOneBill && draftId != supperRecBillId) {
                        continue;
                    }
                    // 必须是success才可正常走下去
                    String transtatus = entry.getTranstatus();
                    // Outside electronic mode with no transtatus, the trade counts as successful.
                    // In electronic mode, or whenever a status is given, only SUCCESS counts. So
                    // null with isFromEle false gives true, and null with isFromEle true gives
                    // false.
                    boolean isSuccessStatus = true;
                    if (isFromEle || EmptyUtil.isNoEmpty(transtatus)) {
                        isSuccessStatus = DraftTranStatusEnum.SUCCESS.getValue().equals(transtatus);
                    }
                    // 源票据日志实体子票日志实体
                    DynamicObject draftbillLog = billLogIdAndLogDyMap.get(billLogId);
                    DynamicObject subLogDy = supperLogIdAndDyMap.get(billLogId);
                    String ebStatus = info.getEbStatusStr();
                    // Processing means the bank status is BANK_PROCESSING or BANK_UNKNOWN. It is
                    // checked only in single-bill mode and stays false in batch mode.
                    boolean isProcessSplit = false;
                    if (isCallByEleByOneBill) {
                        isProcessSplit = EbStatus.BANK_PROCESSING.getName().equals(ebStatus) || "BANK_UNKNOWN".equals(ebStatus);
                    }
                    // When a child log exists and the trade neither succeeded nor is still
                    // processing, the child log becomes the working log. Both logs lose issplit,
                    // and the parent goes back to PROCESS and is queued for update. The split
                    // below then runs again on the child.
                    if (EmptyUtil.isNoEmpty(subLogDy) && !isSuccessStatus && !isProcessSplit) {
                        LOGGER.info("billLogId has sub logId:" + billLogId);
                        draftbillLog = subLogDy;
                        // 原主票据日志
                        DynamicObject supperBillLog = billLogIdAndLogDyMap.get(billLogId);
                        supperBillLog.set("issplit", false);
                        draftbillLog.set("issplit", false);
                        supperBillLog.set("bizstatus", LogBizStatusEnum.PROCESS.getValue());
                        billLogSets.add(supperBillLog);
                    }
                    // The working log is either the entry's own log or the child chosen above. Its
                    // issplit decides whether a new sub bill is made.
                    boolean issplit = draftbillLog.getBoolean("issplit");
                    boolean isneedsplit = entry.isIsneedsplit();
                    // 源票据信息
                    DynamicObject supperRecBill = recBillIdMap.get(supperRecBillId);
                    String draftbillTranstatus = supperRecBill.getString("draftbilltranstatus");
                    LOGGER.info("issplit is:" + issplit + ",isneedsplit is :" + isneedsplit + ",isSuccessStatus is:" + isSuccessStatus + ",supperRecStatus:" + draftbillTranstatus);
                    // A sub bill is made only when the working log is not yet split and the entry
                    // asks for a split. Otherwise the log is just stamped with the trade bill and
                    // a status. The sub bill gets a new id and its amount from the working log's
                    // dealamount, and is not saved until after the loop.
                    if (!issplit && isneedsplit) {
                        // 生成一张新的票据
                        DynamicObject subRecBill = fillSubBillInfo(info, isSuccessStatus, draftbillLog, supperRecBill);
                        LOGGER.info("subRecBill is:" + subRecBill.getLong("id"));
                        DynamicObject eleRecDeal = recbillIdAndEleMap.get(supperRecBillId);
                        // When the parent has no electronic deal, only the receivable side is
                        // split.
                        if (EmptyUtil.isNoEmpty(eleRecDeal)) {
                            // 生成子票对应的电票
                            boolean drawfail = info.isDrawfail();
                            // This call also sets the sub bill's sourcebillid to the new deal. It
                            // must therefore follow fillSubBillInfo and precede the save of the
                            // sub bill.
                            DynamicObject newEleBill = fillSubEleBillInfo(isSuccessStatus, subRecBill, eleRecDeal, drawfail);
                            String ebStatusStr = info.getEbStatusStr();
                            boolean splitChangeBillNew = info.isIsneedchangebill();
                            // Outside electronic mode the parent deal keeps the part above the sub
                            // bill. With sub end 5000 and parent end 10000, the range becomes
                            // 5001-10000, the quantity 5000, and the amount 5000 × 0.01 = 50.00.
                            if (!isFromEle) {
                                long eleBillNewStartFlag = subRecBill.getLong("subbillendflag") + 1;
                                long enFlag = supperRecBill.getLong("subbillendflag");
                                String eleBillNewRange = eleBillNewStartFlag + "-" + enFlag;
                                long quanlity = enFlag - eleBillNewStartFlag + 1;
                                BigDecimal eleRecDealAmount = new BigDecimal(quanlity).multiply(new BigDecimal("0.01"));
                                eleRecDeal.set("subrange", eleBillNewRange);
                                eleRecDeal.set("amount", eleRecDealAmount);
                            } else if (isCallByEleByOneBill) {
                                LOGGER.info("orgId splitChangeBill that" + splitChangeBillNew + ",draftId:" + draftId + ",ebStatusStr :" + ebStatusStr);
                                if (splitChangeBillNew) {
                                    fillInfoWhenChangeBill(eleRecDeal, newEleBill, subRecBill, supperRecBill, isSuccessStatus, ebStatusStr);
                                    newRecBills.add(supperRecBill);
                                } else {
                                    // 清除子电票上的交易信息
                                    newEleBill.set("batchseqid", null);
                                    newEleBill.set("prebatchseqid", null);
                                    newEleBill.set("tradetype", null);
                                    newEleBill.set("opstatus", null);
                                    newEleBill.set("ebstatus", null);
                                    newEleBill.set("bankmsg", null);
                                }
                            }
                            // The parent deal's trade type decides the held state of both deals.
                            // Any other trade type keeps what fillSubEleBillInfo set.
                            String tradeTypeEle = eleRecDeal.getString("tradetype");
                            LOGGER.info("tradeTypeEle is:" + tradeTypeEle);
                            if (ElcDraftBillOpEnum.NOTECANCLE.getValue().equalsIgnoreCase(tradeTypeEle)) {
                                // 撤销时子票与原电票均为持有，子票据状态变为已登记
                                newEleBill.set("querydrafttype", EleDraftExistCatEnum.HOLD.getValue());
                                eleRecDeal.set("querydrafttype", EleDraftExistCatEnum.HOLD.getValue());
                                subRecBill.set("draftbillstatus", DraftBillStatusEnum.REGISTERED.getValue());
                            } else if (ElcDraftBillOpEnum.NOTEENDORSE.getValue().equalsIgnoreCase(tradeTypeEle)
                                    || ElcDraftBillOpEnum.NOTEDISCOUNT.getValue().equalsIgnoreCase(tradeTypeEle)) {
                                // splitChangeBillNew:新增票据保持持有，原票据打上历史标签
                                if (isSuccessStatus) {
                                    if (splitChangeBillNew) {
                                        newEleBill.set("querydrafttype", EleDraftExistCatEnum.HOLD.getValue());
                                        eleRecDeal.set("querydrafttype", EleDraftExistCatEnum.HISTORYHOLD.getValue());
                                    } else {
                                        newEleBill.set("querydrafttype", EleDraftExistCatEnum.HISTORYHOLD.getValue());
                                        eleRecDeal.set("querydrafttype", EleDraftExistCatEnum.HOLD.getValue());
                                    }
                                } else {
                                    // A failed endorse or discount leaves both deals held.
                                    newEleBill.set("querydrafttype", EleDraftExistCatEnum.HOLD.getValue());
                                    eleRecDeal.set("querydrafttype", EleDraftExistCatEnum.HOLD.getValue());
                                }
                            }
                            // The counterparty name is cleared from the parent deal only when the
                            // bank did not fail and no bill change happened. In every other case
                            // it is cleared from the new deal.
                            boolean isFailSplit = EbStatus.BANK_FAIL.getName().equals(ebStatusStr);
                            // 清除交易对手名称
                            if (!isFailSplit && !splitChangeBillNew) {
                                eleRecDeal.set("tradeoppname", null);
                            } else {
                                newEleBill.set("tradeoppname", null);
                            }
                            newSubEleBills.add(newEleBill);
                            supperEleBills.add(eleRecDeal);
                        }

                        BigDecimal supperRecAvaiAmount = supperRecBill.getBigDecimal("availableamount");
                        BigDecimal supperRecLockAmount = supperRecBill.getBigDecimal("lockedamount");
                        BigDecimal supperRecUsedAmount = supperRecBill.getBigDecimal("usedamount");
                        LOGGER.info("supperRecBill is:" + supperRecBill.getLong("id") + ",supperRecAvaiAmount is:" + supperRecAvaiAmount + ",supperRecLockAmount :" + supperRecLockAmount + ",supperRecUsedAmount:" + supperRecUsedAmount + "subdraft availableamount:" + subRecBill.getBigDecimal("availableamount") + ",usedamount is:" + subRecBill.getBigDecimal("usedamount") + ",lockedamount is:" + subRecBill.getBigDecimal("lockedamount") + "subrange is" + subRecBill.getString("subbillrange"));
                        // 调用SDK扩展并校验核心字段
                        callSdkExt(subRecBill, paramMap);
                        // The sub bill is queued after the SDK hook, so what gets saved includes
                        // any plugin changes that passed the check.
                        newSubRecBills.add(subRecBill);
                        // 仍然失败的情况下
                        if (!isSuccessStatus && isFromEle || isDrawfail) {
                            draftbillLog.set("bizstatus", LogBizStatusEnum.FAIL.getValue());
                        } else {
                            // 操作成功
                            draftbillLog.set("bizstatus", LogBizStatusEnum.SUCCESS.getValue());
                        }
                        // issplit and splitedsubbillid make a later confirm skip this entry and
                        // report this sub bill instead of splitting again.
                        draftbillLog.set("issplit", true);
                        draftbillLog.set("splitedsubbillid", subRecBill.getLong("id"));
                        draftOperateResultInfo.setSubBillDy(subRecBill);
                        draftOperateResultInfo.setDraftId(supperRecBill.getLong("id"));
                        //塞入logid与处理金额
                        draftOperateResultInfo.setLogid(draftbillLog.getLong("id"));
                        draftOperateResultInfo.setDealAmount(draftbillLog.getBigDecimal("dealamount"));
                        draftOperateResultInfos.add(draftOperateResultInfo);
                    } else {
                        LOGGER.info("will not gen sub bill");
                    }
                    // 回写更新的业务单据id
                    draftbillLog.set("updatebizbillid", tradeBillId);
                    // This is the status saved for every processed log, split or not. It is
                    // SUCCESS only when the trade succeeded and drawfail is false, and FAIL
                    // otherwise.
                    if (isSuccessStatus && !isDrawfail) {
                        draftbillLog.set("bizstatus", LogBizStatusEnum.SUCCESS.getValue());
                    } else {
                        draftbillLog.set("bizstatus", LogBizStatusEnum.FAIL.getValue());
                    }
                    // A parent log queued at the child-log switch is already in this list, so it
                    // is updated together with its child.
                    billLogSets.add(draftbillLog);
                }
                // Writes happen in this order: logs, parent bills changed by a bill swap, parent
                // deals, then new sub bills and new sub deals.
                if (EmptyUtil.isNoEmpty(billLogSets)) {
                    SaveServiceHelper.update(billLogSets.toArray(new DynamicObject[0]));
                } else {
                    LOGGER.info("billLogSets is null");
                }
                if (EmptyUtil.isNoEmpty(newRecBills)) {
                    SaveServiceHelper.update(newRecBills.toArray(new DynamicObject[0]));
                } else {
                    LOGGER.info("newRecBills is null");
                }
                if (EmptyUtil.isNoEmpty(supperEleBills)) {
                    SaveServiceHelper.update(supperEleBills.toArray(new DynamicObject[0]));
                } else {
                    LOGGER.info("supperEleBills is null");
                }
                if (EmptyUtil.isNoEmpty(newSubRecBills)) {
                    SaveServiceHelper.save(newSubRecBills.toArray(new DynamicObject[0]));
                } else {
                    LOGGER.info("newSubRecBills is null");
                }
                if (EmptyUtil.isNoEmpty(newSubEleBills)) {
                    SaveServiceHelper.save(newSubEleBills.toArray(new DynamicObject[0]));
                } else {
                    LOGGER.info("newSubEleBills is null");
                }
            }
        }
        LOGGER.info("dealSplitTrade is end");
        return draftOperateResultInfos;
    }

    // 调用SDK扩展，未配置忽略校验时检查核心字段是否被修改
    private void callSdkExt(DynamicObject subRecBill, Map<String, String> paramMap) {
        // 子票金额与可用、锁定、已经使用金额,与票据号
        BigDecimal amount = subRecBill.getBigDecimal("amount");
        BigDecimal subRecAvaiAmount = subRecBill.getBigDecimal("availableamount");
        BigDecimal subRecLockAmount = subRecBill.getBigDecimal("lockedamount");
        BigDecimal subRecUsedAmount = subRecBill.getBigDecimal("usedamount");
        String subDraftbillno = subRecBill.getString("draftbillno");
        String subBillrange = subRecBill.getString("subbillrange");
        long subSubbillendflag = subRecBill.getLong("subbillendflag");
        long subSubbillStartflag = subRecBill.getLong("subbillstartflag");
        // The core fields are captured before the plugin runs. The sub bill must have a company,
        // or this read fails.
        long companyId = subRecBill.getDynamicObject("company").getLong("id");
        // SDK插件
        PluginProxy<IEqualSplitSchemeInterface> pluginProxy =
                PluginProxy.create(IEqualSplitSchemeInterface.class, "kd.sdk.tmc.cdm.extpoint.equalsplit.IEqualSplitSchemeInterface");
        // callReplace lets a registered IEqualSplitSchemeInterface plugin fill further fields on
        // the sub bill in place.
        pluginProxy.callReplace(proxyObj -> proxyObj.fillOtherDraftInfo(subRecBill));

        // The check runs only when the ignorevalidate parameter returned nothing. If any value is
        // present, plugin changes are kept as made.
        if (EmptyUtil.isEmpty(paramMap) || paramMap.size() == 0) {
            // 变更后的金额与票据号
            BigDecimal afterSdkAmount = subRecBill.getBigDecimal("amount");
            BigDecimal afterSdkSubRecAvaiAmount = subRecBill.getBigDecimal("availableamount");
            BigDecimal afterSdkSubRecLockAmount = subRecBill.getBigDecimal("lockedamount");
            BigDecimal afterSdkSubRecUsedAmount = subRecBill.getBigDecimal("usedamount");
            String afterSdkSubDraftbillno = subRecBill.getString("draftbillno");
            String afterSdkSubBillrange = subRecBill.getString("subbillrange");
            long afterSdkSubSubbillendflag = subRecBill.getLong("subbillendflag");
            long afterSdkSubSubbillStartflag = subRecBill.getLong("subbillstartflag");
            long afterCompanyId = subRecBill.getDynamicObject("company").getLong("id");
            // 是否相等
            boolean isChangeAmount = amount.compareTo(afterSdkAmount) != 0;
            boolean isChangeAvaiAmount = subRecAvaiAmount.compareTo(afterSdkSubRecAvaiAmount) != 0;
            boolean isChangeLockAmount = subRecLockAmount.compareTo(afterSdkSubRecLockAmount) != 0;
            boolean isChangeUseAmount = subRecUsedAmount.compareTo(afterSdkSubRecUsedAmount) != 0;
            // draftbillno and subbillrange must be non-null before the plugin runs, because equals
            // is called on the original values.
            boolean isChangeDraftBillno = !subDraftbillno.equals(afterSdkSubDraftbillno);
            boolean isChangeSubRange = !subBillrange.equals(afterSdkSubBillrange);
            boolean isChangeSubEndFlage = subSubbillendflag != afterSdkSubSubbillendflag;
            boolean isChangeSubStartFlage = subSubbillStartflag != afterSdkSubSubbillStartflag;
            boolean isChangeCompany = companyId != afterCompanyId;
            boolean isChangeCoreFiled = isChangeAmount || isChangeAvaiAmount ||
                    isChangeLockAmount || isChangeUseAmount || isChangeDraftBillno || isChangeCompany ||
                    isChangeSubRange || isChangeSubEndFlage || isChangeSubStartFlage;
            // 核心字段被修改则不允许
            if (isChangeCoreFiled) {
                // Throwing here stops split. When split was called from confirm, the exception
                // reaches confirm's catch, which marks the transaction for rollback.
                throw new KDBizException(ResManager.loadKDString("二次开发的插件修改了子票据的标准业务金额、资金组织或者子票包信息相关字段，不允许修改此类字段。", "DraftOperateService_0", "tmc-cdm-business", new Object[0]));
            }
        }
    }

    /**
     * 交换原电票与子电票信息，并切换票据与电票的绑定关系
     */
    public void fillInfoWhenChangeBill(DynamicObject eleRecDeal, DynamicObject subEleRecDeal,
                                       DynamicObject subRecDeal, DynamicObject supperRecDeal, boolean isSuccessStatus, String ebStatusStr) {
        // 电票信息调换
        String supperEleSubRange = eleRecDeal.getString("subrange");
        // All values of both deals are read before any write, because each side is overwritten
        // with the other's. Reading after the first set would copy a value onto itself.
        BigDecimal supperEleAmount = eleRecDeal.getBigDecimal("amount");
        BigDecimal supperEleInitamount = eleRecDeal.getBigDecimal("initamount");
        BigDecimal supperEleLocalAmount = eleRecDeal.getBigDecimal("locamt");
        Long supperEleSourceId = eleRecDeal.getLong("sourceid");
        String supperEleSourcenumber = eleRecDeal.getString("sourcenumber");
        String supperEleUniquecode = eleRecDeal.getString("uniquecode");
        String supperEleInitsubrange = eleRecDeal.getString("initsubrange");
        String subEleSubRange = subEleRecDeal.getString("subrange");
        BigDecimal subEleAmount = subEleRecDeal.getBigDecimal("amount");
        BigDecimal subEleInitamount = subEleRecDeal.getBigDecimal("initamount");
        BigDecimal subEleLocalAmount = subEleRecDeal.getBigDecimal("locamt");
        Long subEleSourceId = subEleRecDeal.getLong("sourceid");
        String subEleSourcenumber = subEleRecDeal.getString("sourcenumber");
        String subEleUniquecode = subEleRecDeal.getString("uniquecode");
        String subEleInitsubrange = subEleRecDeal.getString("initsubrange");
        // 切换电票数据
        subEleRecDeal.set("subrange", supperEleSubRange);
        subEleRecDeal.set("amount", supperEleAmount);
        subEleRecDeal.set("initamount", supperEleInitamount);
        subEleRecDeal.set("locamt", supperEleLocalAmount);
        subEleRecDeal.set("sourceid", supperEleSourceId);
        subEleRecDeal.set("sourcenumber", supperEleSourcenumber);
        subEleRecDeal.set("uniquecode", supperEleUniquecode);
        subEleRecDeal.set("initsubrange", supperEleInitsubrange);
        subEleRecDeal.set("ebstatus", "BANK_SUCCESS");
        subEleRecDeal.set("tradetype", ElcDraftBillOpEnum.NOTESIGNIN.getValue());
        subEleRecDeal.set("pretradetype", null);
        subEleRecDeal.set("prebatchseqid", null);
        subEleRecDeal.set("batchseqid", null);
        subEleRecDeal.set("querydrafttype", EleDraftExistCatEnum.HOLD.getValue());
        subEleRecDeal.set("tradeoppname", null);

        // The parent deal receives the sub bill's data and stays held.
        eleRecDeal.set("subrange", subEleSubRange);
        eleRecDeal.set("amount", subEleAmount);
        eleRecDeal.set("initamount", subEleInitamount);
        eleRecDeal.set("locamt", subEleLocalAmount);
        eleRecDeal.set("sourceid", subEleSourceId);
        eleRecDeal.set("sourcenumber", subEleSourcenumber);
        eleRecDeal.set("uniquecode", subEleUniquecode);
        eleRecDeal.set("initsubrange", subEleInitsubrange);
        eleRecDeal.set("querydrafttype", EleDraftExistCatEnum.HOLD.getValue());

        // 切换绑定关系
        subRecDeal.set("sourcebillid", eleRecDeal.getLong("id"));

        // 银行处理中或状态未知时子票交易状态为处理中，否则为成功
        boolean isProcessSplit = EbStatus.BANK_PROCESSING.getName().equals(ebStatusStr) || "BANK_UNKNOWN".equals(ebStatusStr);
        // The sub bill's trade status follows the bank: handleing while the status is processing
        // or unknown, and success otherwise. This replaces the success set in fillSubBillInfo.
        if (isProcessSplit) {
            subRecDeal.set("draftbilltranstatus", "handleing");
        } else {
            subRecDeal.set("draftbilltranstatus", "success");
        }

        // The parent bill is rebound to the new deal, which now holds the parent's original data.
        // With the rebinding above, each bill points at the deal whose data describes it.
        supperRecDeal.set("sourcebillid", subEleRecDeal.getLong("id"));
        // 设置流通状态并清除原票据的交易信息
        subEleRecDeal.set("cirstatus", EleDraftCirStatusEnum.TF0301.getValue());
        // The new deal and the parent bill get the same circulation value, taken from the enum on
        // the deal and written as a literal on the bill. The parent bill's trade type and bank
        // status are cleared.
        supperRecDeal.set("elccirculatestatus", "TF0301");
        supperRecDeal.set("electag", "0");
        supperRecDeal.set("tradetype", null);
        supperRecDeal.set("ebstatus", null);
        LOGGER.info("fillInfoWhenChangeBill that eleRecDeal id" + eleRecDeal.getLong("id") + ",supperEleSourceId:" + supperEleSourceId + "subEleRecDeal：" + subEleRecDeal.getLong("id") + ",subEleSourceId is:" + subEleSourceId);
    }


    // 根据原票据生成子票据
    public DynamicObject fillSubBillInfo(DraftOperateInfo tradebill, boolean isSuccessStatus, DynamicObject draftbillLog, DynamicObject supperRecBill) {
        // 复制原票据数据
        DynamicObject subRecBill = (DynamicObject) OrmUtils.clone(supperRecBill, supperRecBill.getDataEntityType(), true, true);

        //重新获取编号，不能用同一个编号
        String generateNumber = CodeRuleHelper.generateNumber("cdm_receivablebill", subRecBill, (String) null, (String) null);
        // The clone still carries the parent's billno, so a new one is drawn from the
        // cdm_receivablebill code rule. Every field not reset below, including draftbillstatus on
        // a failed trade, keeps the parent's value.
        subRecBill.set("billno", generateNumber);

        // A fresh global id replaces the copied one. fillSubEleBillInfo later reads it to bind the
        // new deal.
        long subBillId = DB.genGlobalLongId();
        subRecBill.set("id", subBillId);
        long tadeBillId = tradebill.getTradeBillId();
        String dataTypeName = tradebill.getDyTypename();
        String tradeTypeStr = tradebill.getTradetype();
        BigDecimal dealAmount = draftbillLog.getBigDecimal("dealamount");
        // The quantity is the dealt amount in 0.01 units. A dealamount of 12.34 gives 1234, and
        // longValue drops any third decimal.
        long quanlity = dealAmount.multiply(new BigDecimal("100")).longValue();
        subRecBill.set("amount", dealAmount);
        subRecBill.set("subbillquantity", quanlity);
        subRecBill.set("isequalbill", true);
        subRecBill.set("originalsubbillamount", dealAmount);
        // The sub range is carved directly below the parent's start flag. A parent start of 5001
        // with quantity 1234 gives start 3767, end 5000 and range 3767-5000.
        long endFlag = supperRecBill.getLong("subbillstartflag");
        long subEndFlag = endFlag - 1;
        long subRecBillStartFlag = endFlag - quanlity;
        subRecBill.set("subbillstartflag", subRecBillStartFlag);
        subRecBill.set("subbillendflag", subEndFlag);
        String subBillRange = subRecBillStartFlag + "-" + subEndFlag;
        subRecBill.set("originalsubbillrang", subBillRange);
        subRecBill.set("subbillrange", subBillRange);
        subRecBill.set("supperbillid", supperRecBill.getLong("id"));
        subRecBill.set("equaltradebillid", tadeBillId);
        subRecBill.set("equaltradebilltype", dataTypeName);
        String draftBillno = supperRecBill.getString("draftbillno");
        // billidentitycode joins the parent's draftbillno and the sub range with a hyphen.
        // fillSubEleBillInfo copies it into the new deal's uniquecode.
        String billidentitycode = draftBillno + "-" + subBillRange;
        subRecBill.set("billidentitycode", billidentitycode);

        // This unlinks the sub bill from the parent's deal. fillSubEleBillInfo later sets it to
        // the new deal's id when the parent has a deal.
        subRecBill.set("sourcebillid", 0L);
        subRecBill.set("source", "cdm");
        subRecBill.set("refunddesc", null);
        subRecBill.set("isfromequalspilt", true);
        // This later assignment is what remains in equaltradebilltype, namely the trade type.
        // fillSubEleBillInfo compares it with the BILLSPLIT value.
        subRecBill.set("equaltradebilltype", tradeTypeStr);
        subRecBill.set("createtime", new Date());
        // 清除来源分录id
        subRecBill.set("sourcebillentryid", 0L);
        // 当交易成功的时候就赋值子票的票据状态
        boolean drawfail = tradebill.isDrawfail();
        // The sub bill's status follows the trade type only on success without a draw failure. An
        // empty status for an FK allocation falls back to ENDORSED.
        if (isSuccessStatus && !drawfail) {
            String billDealStatus = DraftHelper.tradeTypeStatus(tradeTypeStr);
            // 状态为空且为融资分配时，固定为已背书
            if (EmptyUtil.isEmpty(billDealStatus) && tradebill.isFKTypeAlloc()) {
                subRecBill.set("draftbillstatus", DraftBillStatusEnum.ENDORSED.getValue());
            } else {
                subRecBill.set("draftbillstatus", billDealStatus);
            }
        }
        // 交易成功状态
        subRecBill.set("draftbilltranstatus", "success");
        // 锁定与已使用清空
        subRecBill.set("lockedamount", BigDecimal.ZERO);
        // The sub bill starts unlocked and unused, with its full dealt amount available, whatever
        // the parent had locked or used.
        subRecBill.set("usedamount", BigDecimal.ZERO);
        //可用金额需要赋值，其他金额必须清空
        subRecBill.set("availableamount", dealAmount);
        // isfromalloc is reset so the sub bill is not marked as coming from an allocation even
        // when the parent was.
        subRecBill.set("isfromalloc", false);
        // 资金池相关字段需要清掉
        DraftHelper.clearPoolInfo(subRecBill, true);
        return subRecBill;
    }

    // 根据原电票生成子票对应的电票
    public DynamicObject fillSubEleBillInfo(boolean isSuccessStatus, DynamicObject subRecBill, DynamicObject eleRecDeal, boolean drawfail) {
        // 复制原电票
        DynamicObject newEleBill = (DynamicObject) OrmUtils.clone(eleRecDeal, eleRecDeal.getDataEntityType(), true, true);

        // billidentitycode, subbillrange, amount and billno are read from the sub bill, so
        // fillSubBillInfo must have run first.
        String subBillCode = subRecBill.getString("billidentitycode");
        String subRange = subRecBill.getString("subbillrange");
        String subAmount = subRecBill.getString("amount");

        // The clone gets a fresh global id, so the new deal is saved as its own row next to the
        // parent deal.
        long eleBillId = DB.genGlobalLongId();
        newEleBill.set("id", eleBillId);
        newEleBill.set("amount", subAmount);
        newEleBill.set("usedamount", BigDecimal.ZERO);
        newEleBill.set("locamt", subAmount);
        // The link is made both ways: the new deal's sourceid is the sub bill, and the sub bill's
        // sourcebillid becomes the new deal, replacing the 0 set in fillSubBillInfo.
        newEleBill.set("sourceid", subRecBill.getLong("id"));
        subRecBill.set("sourcebillid", eleBillId);
        newEleBill.set("sourcenumber", subRecBill.getString("billno"));
        newEleBill.set("subrange", subRange);
        newEleBill.set("uniquecode", subBillCode);
        newEleBill.set("initsubrange", subRange);
        newEleBill.set("initamount", subAmount);
        // The new deal is marked BANK_SUCCESS whatever the parent's bank status. split may clear
        // it again in single-bill mode when there is no bill change.
        newEleBill.set("ebstatus", EbStatus.BANK_SUCCESS.getName());
        newEleBill.set("createtime", new Date());
        // With a draw failure, querydrafttype keeps the parent's copied value. Otherwise a
        // successful trade other than billsplit gives HISTORYHOLD and every other case gives HOLD.
        // So a successful endorse gives HISTORYHOLD and a successful billsplit gives HOLD.
        if (!drawfail) {
            String tradetypeStr = subRecBill.getString("equaltradebilltype");
            if (isSuccessStatus && !DraftTradeTypeEnum.BILLSPLIT.getValue().equals(tradetypeStr)) {
                newEleBill.set("querydrafttype", EleDraftExistCatEnum.HISTORYHOLD.getValue());
            } else {
                newEleBill.set("querydrafttype", EleDraftExistCatEnum.HOLD.getValue());
            }
        }
        return newEleBill;
    }

    // 获取子日志，按原日志id映射
    private Map<Long, DynamicObject> getSubLogIdData(DynamicObject[] draftbillLogs) {
        // An empty map is returned when no log has a child.
        Map<Long, DynamicObject> supperLogIdAndDyMap = new HashMap<>();
        // Only logs with a newchildlogid take part. The map goes from each such log's id to its
        // child's id.
        Map<Long, Long> logIdAndSubLogIdMap =
                Arrays.stream(draftbillLogs).filter(e -> EmptyUtil.isNoEmpty(e.getLong("newchildlogid")))
                        .collect(Collectors.toMap(o -> o.getLong("id"), o -> o.getLong("newchildlogid")));
        if (EmptyUtil.isNoEmpty(logIdAndSubLogIdMap)) {
            Set<Long> subLogIdSet = new HashSet<>(logIdAndSubLogIdMap.values());
            DynamicObject[] subLogs = BusinessDataServiceHelper.load(subLogIdSet.toArray(new Object[0]), EntityMetadataCache.getDataEntityType("cdm_draftbill_log"));
            // Child logs are keyed by their oldlogid, the parent log's id, so split can find them
            // with the entry's log id. toMap throws if two children name the same parent.
            supperLogIdAndDyMap = Arrays.stream(subLogs).collect(Collectors.toMap(e -> e.getLong("oldlogid"), e -> e));
        }
        return supperLogIdAndDyMap;
    }


}
