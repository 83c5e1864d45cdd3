/*
 * Runs the audit step of a draft-change document, which swaps old drafts on a trade bill for new
 * ones. process works in a fixed order. First replaceTradeBillEntry rewrites each trade bill's
 * draft entries and, for direct-dispatch allocation sources, the allocation and payment bills.
 * Then updateBillLogInfo marks the old drafts' logs deleted and releases their locked amounts.
 * Last, updateDraftBillTranStatus sets the old drafts' transaction status to success. afterProcess
 * then clears pool locks on the drafts that replaceTradeBillEntry recorded in beChangedDraftIdSet,
 * so that field must be filled before afterProcess reads it. It may also submit electronic drafts
 * for the new trade bills.
 */
package kd.tmc.cdm.business.opservice.tradebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.business.lock.DraftLockServiceFactory;
import kd.tmc.cdm.business.service.DraftAmountLockSubInfo;
import kd.tmc.cdm.business.service.DraftLockInfo;
import kd.tmc.cdm.business.service.LockResult;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.enums.LogBizStatusEnum;
import kd.tmc.cdm.common.enums.OperateTypeEnum;
import kd.tmc.cdm.common.enums.PoolLockStatusEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.errorcode.TmcErrorCode;
import kd.tmc.fbp.common.exception.TmcBizException;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Operation service whose process and afterProcess are called by the base class with the change
 * bills being audited; the field selection below decides which change bill fields those methods
 * can read.
 */
public class TradeBillChangeAuditService extends AbstractTmcBizOppService {

    private static Log logger = LogFactory.getLog(TradeBillChangeAuditService.class);
    /**
     * Ids of old drafts taken off direct-dispatch allocation entries, filled by
     * replaceTradeBillEntry and read by clearPoolInfoIfFromAlloc. It belongs to the instance and
     * is never cleared, so it gathers ids across every change bill this instance handles.
     */
    public Set<Long> beChangedDraftIdSet = new HashSet<>(8);

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("havechange_entry");
        selector.add("bechange_entry");
        selector.add("sourcebillid");
        selector.add("draftbill");
        selector.add("billlogid");
        selector.add("billamt");
        selector.add("billoldelestatus");
        selector.add("oldstatus");
        selector.add("transtatus");
        selector.add("b_draftbill");
        selector.add("b_billlogid");
        selector.add("b_billamt");
        selector.add("b_billoldelestatus");
        selector.add("b_oldstatus");
        selector.add("b_transtatus");
        selector.add("id");
        selector.add("tradetype");
        selector.add("tradebillno");
        selector.add("b_tradeentryid");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {

        // 找出交易要素单据
        Object[] tradeNos = Arrays.stream(dataEntities).map(changeBill -> changeBill.getString("tradebillno")).toArray();
        // The first load fetches only ids by bill number; the second load below fetches full trade
        // bills with their entries by those ids.
        DynamicObject[] draftTradeBills = TmcDataServiceHelper.load("cdm_drafttradebill", "id", new QFilter[]{new QFilter("billno", "in", tradeNos)});
        Object[] tradeIds = Arrays.stream(draftTradeBills).map(DataEntityBase::getPkValue).toArray();
        DynamicObject[] draftTradeBillList = TmcDataServiceHelper.load(tradeIds, EntityMetadataCache.getDataEntityType("cdm_drafttradebill"));
        // Collectors.toMap throws if two loaded trade bills share a billno, so each number must
        // map to one trade bill.
        Map<String, DynamicObject> tradeNoToTradeBillMap = Arrays.stream(draftTradeBillList).collect(Collectors.toMap(tradeBill -> tradeBill.getString("billno"), Function.identity()));
        // 交易要素
        replaceTradeBillEntry(dataEntities, tradeNoToTradeBillMap);
        // 修改日志状态（删除[删除剩余金额] -> 日志根据票据状态释放金额[清空状态] -> 源单更新剩余金额[]）
        updateBillLogInfo(dataEntities);
        // 将被更换票据业务状态，恢复至交易成功状态
        updateDraftBillTranStatus(dataEntities);
    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        // 若是交易创建来源为[票据调度产生]的台账交易信息中的[票据池调度单]调度类型为[直接调度]，清除被更换票据的池锁定信息
        clearPoolInfoIfFromAlloc();
        // 自动提交电票
        submitEle(dataEntities);
    }

    /**
     * 若是交易创建来源为[票据调度产生]的台账交易信息中的[票据池调度单]调度类型为[直接调度]，清除被更换票据对应的池锁定信息
     * */
    private void clearPoolInfoIfFromAlloc() {
        // Stays empty unless a direct-dispatch allocation entry was rewritten, so most audits skip
        // the load and save.
        if (EmptyUtil.isNoEmpty(beChangedDraftIdSet)){
            // Only old drafts whose poollockstatus is the character '1' are loaded; drafts in any
            // other lock state are left unchanged.
            DynamicObject[] needUpdtePoolLockDraftArr = BusinessDataServiceHelper.load("cdm_receivablebill", "id,poollockorg,poollockstatus,poollocktime", new QFilter[]{new QFilter("id", "in", beChangedDraftIdSet),new QFilter("poollockstatus","=",Character.valueOf('1'))});
            if (EmptyUtil.isNoEmpty(needUpdtePoolLockDraftArr)){
                for (DynamicObject needUpdtePoolLockDraft : needUpdtePoolLockDraftArr) {
                    // Sets the lock status to UNLOCK and clears the lock org and time together;
                    // all drafts are then saved in one call.
                    needUpdtePoolLockDraft.set("poollockstatus",PoolLockStatusEnum.UNLOCK.getValue());
                    needUpdtePoolLockDraft.set("poollockorg",null);
                    needUpdtePoolLockDraft.set("poollocktime",null);
                }
                SaveServiceHelper.save(needUpdtePoolLockDraftArr);
            }
        }
    }

    /**
     * 修改日志状态
     * 删除[删除剩余金额]
     * 日志根据票据状态释放金额[清空状态]
     * 源单更新剩余金额[]
     */
    private void updateBillLogInfo(DynamicObject[] dataEntities) {
        // 找出被更换票据日志
        List<Object> logIdList = new ArrayList<>(10);
        // Gathers the old log ids from all change bills so the logs load in one query; ids with no
        // stored log are just absent from the map.
        Arrays.stream(dataEntities).forEach(changeBillItem -> {
            DynamicObjectCollection beChangeEntryList = changeBillItem.getDynamicObjectCollection("bechange_entry");
            logIdList.addAll(beChangeEntryList.stream().map(b -> b.getLong("b_billlogid")).collect(Collectors.toList()));
        });
        DynamicObject[] beChangeLogList = TmcDataServiceHelper.load(logIdList.toArray(), EntityMetadataCache.getDataEntityType("cdm_draftbill_log"));
        Map<Long, DynamicObject> idToLogMap = Arrays.stream(beChangeLogList).collect(Collectors.toMap(e -> e.getLong("id"), e -> e));


        List<DraftLockInfo> lockInfoList = new ArrayList<>(8);
        Set<DynamicObject> beChangeLogUpdateSet = new HashSet<>(8);
        for (DynamicObject changeBill : dataEntities) {
            // 更换票据entry
            DynamicObjectCollection beChangeEntries = changeBill.getDynamicObjectCollection("bechange_entry");
            // 被更换票据日志
            long anyLogId = (long) beChangeEntries.stream().filter(e -> EmptyUtil.isNoEmpty(idToLogMap.get(e.getLong("b_billlogid")))).map(e -> e.getLong("b_billlogid")).findAny().orElse(0L);
            // The 0L fallback means no old log of this change bill exists; nothing is marked or
            // released for it.
            if (EmptyUtil.isEmpty(anyLogId)){
                continue;
            }
            String tradeType = changeBill.getString("tradetype");
            DynamicObject anyLog = idToLogMap.get(anyLogId);
            DraftLockInfo draftLockInfo = new DraftLockInfo();
            draftLockInfo.setBillTrade(tradeType);
            draftLockInfo.setSourceBillId(anyLog.getLong("sourcebillid"));
            draftLockInfo.setSourceBillType(anyLog.getString("sourcebilltype"));
            draftLockInfo.setBizBillNo(anyLog.getString("bizbillno"));
            List<DraftAmountLockSubInfo> subInfoList = new ArrayList<>(10);
            for (DynamicObject entry : beChangeEntries) {
                DynamicObject beChangeLog = idToLogMap.get(entry.getLong("b_billlogid"));
                if (EmptyUtil.isEmpty(beChangeLog)){
                    continue;
                }
                // Every found old log is flagged deleted, whether or not it also releases an
                // amount.
                beChangeLog.set("deleteflag", true);
                beChangeLogUpdateSet.add(beChangeLog);
                // Only logs in a status that still holds an amount get a DELETE sub-request
                // carrying the draft id, log id and dealamount.
                if (needToReleaseAmount(beChangeLog)) {
                    DraftAmountLockSubInfo releaseSubInfo = new DraftAmountLockSubInfo();
                    releaseSubInfo.setBillId(beChangeLog.getLong("draftid"));
                    releaseSubInfo.setBillLogId(beChangeLog.getLong("id"));
                    releaseSubInfo.setDealAmount(beChangeLog.getBigDecimal("dealamount"));
                    releaseSubInfo.setOperateType(OperateTypeEnum.DELETE.getValue());
                    releaseSubInfo.setBillTrade(tradeType);
                    subInfoList.add(releaseSubInfo);
                }
            }
            // A lock request is sent only when it has sub-requests, but logs flagged above are
            // still saved.
            if (EmptyUtil.isNoEmpty(subInfoList)){
                draftLockInfo.setLockSubInfoList(subInfoList);
                lockInfoList.add(draftLockInfo);
            }
        }
        if (EmptyUtil.isNoEmpty(lockInfoList)){
            // All release requests go to the draft lock service in one call. checkResult throws on
            // any failed result, so the deleteflag updates below are never written when a release
            // fails.
            List<LockResult> lockResultList = DraftLockServiceFactory.getService().lock(lockInfoList, true);
            checkResult(lockResultList);
        }
        if (EmptyUtil.isNoEmpty(beChangeLogUpdateSet)){
            // Writes the flagged logs with update, after the amount release has succeeded.
            SaveServiceHelper.update(beChangeLogUpdateSet.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 将被更换票据业务状态，恢复至交易成功状态
     */
    private void updateDraftBillTranStatus(DynamicObject[] dataEntities) {
        List<Long> beChangeBillIds = new ArrayList<>(10);
        for (DynamicObject changeBill : dataEntities) {
            // 更换票据entry
            DynamicObjectCollection beChangeEntries = changeBill.getDynamicObjectCollection("bechange_entry");
            // Collects every old draft id across all change bills for one SQL statement.
            beChangeEntries.forEach(beChangeEntry -> beChangeBillIds.add(beChangeEntry.getDynamicObject("b_draftbill").getLong("id")));
        }
        // Sets the transaction status column directly in the table for every collected id. The
        // value bound is the SUCCESS status of DraftTranStatusEnum.
        String sql = "update t_cdm_draftbill_f set fdraftbilltranstatus = ? where fid in (" + TmcBusinessBaseHelper.idListToString(beChangeBillIds) + ")";
        int result = DB.update(DBRouteConst.TMC, sql, new Object[]{DraftTranStatusEnum.SUCCESS.getValue()});
        // DB.update returns the number of rows changed. If fewer rows change than ids were given
        // (for example 3 ids but 2 rows), the audit fails with an error.
        if (result < beChangeBillIds.size()) {
            throw new KDBizException(ResManager.loadKDString("恢复被换票据的交易状态为“交易成功”时失败。", "TradeBillChangeAuditService_0", "tmc-cdm-business", new Object[0]));
        }
    }


    /* *
     * 是否需要释放票据金额
     */
    private boolean needToReleaseAmount(DynamicObject beChangeLog) {
        // Releases when the log is still in PROCESS, or when it is in FAIL and issplit is false. A
        // failed split log, or a log in any other status, keeps its amount.
        return StringUtils.equals(beChangeLog.getString("bizstatus"), LogBizStatusEnum.PROCESS.getValue()) ||
                (StringUtils.equals(beChangeLog.getString("bizstatus"), LogBizStatusEnum.FAIL.getValue()) && !beChangeLog.getBoolean("issplit"));
    }

    /**
     * 票据交易：清除被换票据，写入换入票据信息
     */
    private void replaceTradeBillEntry(DynamicObject[] dataEntities, Map<String, DynamicObject> tradeNoToTradeBillMap) {
        List<DynamicObject> tradeBillList = new ArrayList<>(8);
        // One object per allocation or payment bill id, so that change bills of the same
        // allocation write their swaps onto the same objects, and sets so that each is saved once.
        Map<Long, DynamicObject> allocBillMap = new HashMap<>(8);
        Map<Long, DynamicObject> casPayBillMap = new HashMap<>(8);
        Set<DynamicObject> allocBillSet = new HashSet<>(8);
        Set<DynamicObject> casPayBillSet = new HashSet<>(8);
        // The operation variable changeBillWay equal to "1" switches on the automatic path. That
        // path copies the old entry's status onto the new entries and skips the allocation sync,
        // the electag reset and the electronic-draft submit.
        boolean autoChangeBill = "1".equals(this.getOperationVariable().get("changeBillWay"));
        logger.info("autoChangeBill is:" + autoChangeBill);
        // A set gathers electronic drafts from all change bills so they are saved once, after the
        // loop.
        Set<DynamicObject> needUpdateEleDrafts = new HashSet<>(16);
        // 更换票据
        Arrays.stream(dataEntities).forEach(changeBill -> {
            DynamicObject tradeBill = tradeNoToTradeBillMap.get(changeBill.getString("tradebillno"));
            DynamicObjectCollection entries = tradeBill.getDynamicObjectCollection("entrys");
            // 被更换票据
            DynamicObjectCollection beChangeEntries = changeBill.getDynamicObjectCollection("bechange_entry");
            // 被更换票据列表
            List<Long> beChangeBillIds = beChangeEntries.stream().map(beChangeEntry -> beChangeEntry.getDynamicObject("b_draftbill").getLong("id")).collect(Collectors.toList());
            // 获取被换票据的交易状态、银行信息
            String tranStatus = "";
            String bankMsg = "";
            Boolean isNotGen = false;
            // Reads transtatus, e_bankmsg and isnotneedgen from the old entries before they are
            // removed. If several old drafts match, the last one in entry order wins. If none
            // match, the defaults are an empty string and false.
            for (DynamicObject entry : entries) {
                if (beChangeBillIds.contains(entry.getDynamicObject("draftbill").getLong("id"))) {
                    tranStatus = entry.getString("transtatus");
                    bankMsg = entry.getString("e_bankmsg");
                    isNotGen = entry.getBoolean("isnotneedgen");
                }
            }
            // 被更换信息
            entries.removeIf(otherEntry -> beChangeBillIds.contains(otherEntry.getDynamicObject("draftbill").getLong("id")));
            // 清除被换票据对应电票的交易对手
            DynamicObject[] eleDraftColl = BusinessDataServiceHelper.load("cdm_electronicbill", "id,tradeoppname", new QFilter[]{new QFilter("sourceid", "in", beChangeBillIds)});
            for (DynamicObject eleDraft : eleDraftColl) {
                eleDraft.set("tradeoppname", null);
                needUpdateEleDrafts.add(eleDraft);
            }
            // 新增换入票据信息
            DynamicObjectCollection haveChangeEntries = changeBill.getDynamicObjectCollection("havechange_entry");
            for (DynamicObject haveChangeEntry : haveChangeEntries) {
                DynamicObject newEntry = entries.addNew();
                DynamicObject draftBill = haveChangeEntry.getDynamicObject("draftbill");
                newEntry.set("draftbill", draftBill);
                newEntry.set("billnofield", draftBill.getString("billno"));
                // A draft whose rptype is PAYBILL uses its draweraccount as the entry account; any
                // other draft uses its bankaccount.
                newEntry.set("draftbillacct", ReceivePayTypeEnum.PAYBILL.getValue().equals(draftBill.getString("rptype")) ? draftBill.getDynamicObject("draweraccount") : draftBill.getDynamicObject("bankaccount"));
                newEntry.set("billamt", haveChangeEntry.getBigDecimal("billamt"));
                newEntry.set("billoldelestatus", haveChangeEntry.getString("billoldelestatus"));
                newEntry.set("oldstatus", haveChangeEntry.getString("oldstatus"));
                newEntry.set("transtatus", haveChangeEntry.getString("transtatus"));

                // The new entry's log id comes from the change entry, so later log handling points
                // at the new draft's log.
                newEntry.set("billlogid", haveChangeEntry.getString("billlogid"));
                // 标记票据分录的更换标志
                newEntry.set("changeflag", true);
                // 自动换票时，同步被换票据的交易状态、银行信息
                if (autoChangeBill) {
                    newEntry.set("isnotneedgen", isNotGen);
                    newEntry.set("transtatus", tranStatus);
                    logger.info("bankMsg is:" + bankMsg);
                    newEntry.set("e_bankmsg", bankMsg);
                }
                // 票据金额大于本次交易金额时,登记'需要拆分'为true
                BigDecimal amount = newEntry.getDynamicObject("draftbill").getBigDecimal("amount");
                BigDecimal billAmount = newEntry.getBigDecimal("billamt");
                // If the draft amount is 100000 and billamt is 60000, the compare gives 1 and
                // isneedsplit becomes true. When they are equal the flag is left as it is.
                if (amount.compareTo(billAmount) > 0) {
                    newEntry.set("isneedsplit", true);
                }
            }
            if (!autoChangeBill){
                // 非自动换票时，电子票据标识恢复默认值:未维护
                tradeBill.set("electag", "0");
            }
            String tradeTypeStr = tradeBill.getString("tradetype");
            logger.info("tradeTypeStr is:" + tradeTypeStr + "beChangeBillIds.size:" + beChangeBillIds.size());
            // Discount entries are retargeted only for a discount trade with automatic change and
            // exactly one old draft, so the swap is one old draft for one new one.
            if ("discount".equals(tradeTypeStr) && autoChangeBill
                    && beChangeBillIds.size() == 1) {
                // 交易主表选项 修改贴现主体分录为true
                boolean iseditdiscountEntry = tradeBill.getBoolean("iseditdiscountentry");
                if (iseditdiscountEntry) {
                    // 修改贴现主体分录 选单字段为新的票据
                    DynamicObjectCollection discountentrys = tradeBill.getDynamicObjectCollection("discountentry");
                    for (DynamicObject discountentry : discountentrys) {
                        long disDraftId = discountentry.getDynamicObject("dis_selectbillid").getLong("id");
                        // 只有当被换掉的是贴现票据时才进行处理
                        if (beChangeBillIds.contains(disDraftId)) {
                            // Only the first new draft is used; any discount entry that pointed at
                            // the old draft now points at it.
                            DynamicObject subDraftDy = haveChangeEntries.get(0).getDynamicObject("draftbill");
                            discountentry.set("dis_selectbillid", subDraftDy);
                        }
                    }
                }
            }

            tradeBillList.add(tradeBill);
            // 来源为票据调度的交易，同步更新调度单和付款单上的票据
            String source = tradeBill.getString("source");
            // Allocation and payment bills are synced only in non-automatic mode and only when the
            // trade bill came from cdm-draftallocate.
            if(!autoChangeBill && "cdm-draftallocate".equals(source)){
                long allocId = tradeBill.getLong("sourcebillid");
                long allocEntryId = tradeBill.getLong("sourcebillentryid");
                // 1.判断是否为直接调度
                DynamicObject[] allocBillArr = BusinessDataServiceHelper.load("cdm_draftallocation", "id,sourcebillid,entryentity,entryentity.e_draftbill,entryentity.draftbilllogid", new QFilter[]{new QFilter("id", "=", allocId),new QFilter("billpool.dispatchrule", "=", "direct")});
                if(EmptyUtil.isNoEmpty(allocBillArr)){
                    // 2.更新调度单票据
                    DynamicObject allocDy = allocBillMap.computeIfAbsent(allocId, k -> allocBillArr[0]);
                    // The allocation's own sourcebillid is used as the payment bill id.
                    long sourceBillId = allocDy.getLong("sourcebillid");
                    // 找出对应的付款
                    DynamicObject[] casPayBillColl = BusinessDataServiceHelper.load("cas_paybill", "id,actpayamt,settletnumber,draftbill,cas_draftinfo,cas_draftinfo.draftbillinfo,cas_draftinfo.transamount,cas_draftinfo.paybillcurrency,cas_draftinfo.draftbilllogid,cas_draftinfo.srcbillindex,cas_draftinfo.subbillrange", new QFilter[]{new QFilter("id","=",sourceBillId)});

                    DynamicObject subDraftDy = haveChangeEntries.get(0).getDynamicObject("draftbill");
                    Set<Long> billChangedDraftIdSet = new HashSet<>(8);
                    // 修改调度单上票据
                    allocDy.getDynamicObjectCollection("entryentity").stream().filter(allocEntry -> allocEntryId == allocEntry.getLong("id") ).forEach(allocEntry -> {
                        billChangedDraftIdSet.add(allocEntry.getDynamicObject("e_draftbill").getLong("id"));
                        allocEntry.set("e_draftbill",subDraftDy);
                        allocEntry.set("draftbilllogid",haveChangeEntries.get(0).getLong("billlogid"));

                    });
                    beChangedDraftIdSet.addAll(billChangedDraftIdSet);
                    // Throws unless this change bill's allocation entry yielded exactly one draft
                    // id.
                    if(billChangedDraftIdSet.size() != 1){
                        throw new KDBizException(ResManager.loadKDString("背书业务单据对应的票据池调度单据不唯一", "TradeBillChangeAuditService_2", "tmc-cdm-business", new Object[0]));
                    }
                    allocBillSet.add(allocDy);
                    //3.更新付款单票据信息
                    if(EmptyUtil.isNoEmpty(casPayBillColl)){
                        DynamicObject casPayBillDy = casPayBillMap.computeIfAbsent(sourceBillId, k -> casPayBillColl[0]);
                        DynamicObjectCollection cas_draftinfos = casPayBillDy.getDynamicObjectCollection("cas_draftinfo");
                        boolean isChange = false;
                        // Payment detail rows pointing at the recorded old draft get the new draft
                        // and log id. subbillrange is copied only when the row type declares that
                        // property.
                        for (DynamicObject cas_draftinfo : cas_draftinfos) {
                            long draftId = cas_draftinfo.getDynamicObject("draftbillinfo").getLong("id");
                            if(billChangedDraftIdSet.contains(draftId)){
                                isChange = true;
                                cas_draftinfo.set("draftbillinfo",subDraftDy);
                                cas_draftinfo.set("draftbilllogid",haveChangeEntries.get(0).getLong("billlogid"));
                                // 付款申请单付款子信息源单票号范围
                                if (cas_draftinfo.getDynamicObjectType().getProperties().containsKey("subbillrange")) {
                                    cas_draftinfo.set("subbillrange",subDraftDy.getString("subbillrange"));
                                }
                            }
                        }
                        // The payment bill is saved only when a detail row changed. Its draftbill
                        // collection then loses the old draft, gains the new one, and has
                        // settletnumber rebuilt from it.
                        if(isChange){
                            // 设置付款单的票号汇总
                            DynamicObjectCollection draftbillColl = casPayBillDy.getDynamicObjectCollection("draftbill");
                            int beforeChangeSize = draftbillColl.size();
                            // 1.删除被换票据
                            draftbillColl.removeIf(draftEntry -> billChangedDraftIdSet.contains(draftEntry.getDynamicObject("fbasedataid").getLong("id")));
                            // 2.增加新的票据
                            DynamicObject newDraftDy = draftbillColl.addNew();
                            // Both the base-data object and its id are set on the new collection
                            // row.
                            newDraftDy.set("fbasedataId",subDraftDy);
                            newDraftDy.set("fbasedataId_id",subDraftDy.getLong("id"));
                            int afterChangeSize = draftbillColl.size();
                            logger.info("beforeChangeSize:" + beforeChangeSize + ",afterChangeSize:" + afterChangeSize);
                            StringJoiner payBillDraftNumberStr = new StringJoiner(";");
                            // Draft numbers are joined with ";" in collection order, the new draft
                            // last.
                            for (DynamicObject draftbill : draftbillColl) {
                                payBillDraftNumberStr.add(draftbill.getDynamicObject("fbasedataid").getString("draftbillno"));
                            }
                            // 是否超出2000字
                            String numberStr = payBillDraftNumberStr.toString();
                            // Capped at 2000 characters; for example, a 2100-character join keeps
                            // only its first 2000.
                            casPayBillDy.set("settletnumber", numberStr.length() > 2000 ? numberStr.substring(0, 2000) : numberStr);
                            casPayBillSet.add(casPayBillDy);
                        }
                    }
                }
            }



        });
        // The trade bills are saved first, then the electronic bills and allocations, each only
        // when there is something to save.
        TmcDataServiceHelper.save(tradeBillList.toArray(new DynamicObject[0]));
        if (EmptyUtil.isNoEmpty(needUpdateEleDrafts)) {
            TmcDataServiceHelper.save(needUpdateEleDrafts.toArray(new DynamicObject[0]));
        }
        if(EmptyUtil.isNoEmpty(allocBillSet)){
            TmcDataServiceHelper.save(allocBillSet.toArray(new DynamicObject[0]));
        }
        if(EmptyUtil.isNoEmpty(casPayBillSet)){
            // 在当前事务中保存付款单
            try(TXHandle tx = TX.required()){
                SaveServiceHelper.save(casPayBillSet.toArray(new DynamicObject[0]));

            }
        }
    }

    /**
     * 校验占用结果
     *
     * @param lockResultList 占用结果
     */
    private void checkResult(List<LockResult> lockResultList) {
        if (EmptyUtil.isNoEmpty(lockResultList)) {
            // A result counts as failed only when it has a source bill id and isSuccess is false.
            // One such result aborts with an error.
            List<LockResult> failLockResultList = lockResultList.stream().filter(e -> EmptyUtil.isNoEmpty(e.getSourceBillId()) && !e.isSuccess()).collect(Collectors.toList());
            if (EmptyUtil.isNoEmpty(failLockResultList)) {
                throw new KDBizException(ResManager.loadKDString("占用更新日志失败。", "TradeBillChangeSaveCommon_0", "tmc-cdm-business", new Object[0]));
            }
        }
    }

    /**
     * 自动提交电票
     */
    private void submitEle(DynamicObject[] dataEntities) {
        // 自动换票时不需要提交电票
        if("1".equals(this.getOperationVariable().get("changeBillWay"))){
            return;
        }

        // Keeps only change bills whose company has the changebilltosubmitele parameter switched
        // on.
        DynamicObject[] dataList = getAutoSubmitEleDataListByCdmParameter(dataEntities);
        logger.info("【票据背书业务换票】换票完新票自动提交电票，需要提交电票的换票单数量: {}", EmptyUtil.isEmpty(dataList) ? 0 : dataList.length);
        if(EmptyUtil.isEmpty(dataList)){
            return;
        }
        Object[] tradeNos = Arrays.stream(dataList).map(changeBill -> changeBill.getString("tradebillno")).toArray();
        DynamicObject[] draftTradeBills = TmcDataServiceHelper.load("cdm_drafttradebill", "id", new QFilter[]{new QFilter("billno", "in", tradeNos)});
        Object[] tradeIds = Arrays.stream(draftTradeBills).map(DataEntityBase::getPkValue).toArray();
        DynamicObject[] draftTradeBillList = TmcDataServiceHelper.load(tradeIds, EntityMetadataCache.getDataEntityType("cdm_drafttradebill"));
        // Reloads the trade bills by number and then by id, as process does, and keeps those whose
        // draftbilltranstatus passes isSubmitEle.
        List<DynamicObject> submitEleList = Arrays.stream(draftTradeBillList).filter(tradeBill -> isSubmitEle(tradeBill.getString("draftbilltranstatus"))).collect(Collectors.toList());
        logger.info("【票据背书业务换票】换票完新票自动提交电票，origin length: {}， need submit length: {}",
                EmptyUtil.isEmpty(draftTradeBillList) ? 0 : draftTradeBillList.length,
                EmptyUtil.isEmpty(submitEleList) ? 0 : submitEleList.size());
        Object[] draftTradeBillIds = submitEleList.stream().map(DataEntityBase::getPkValue).toArray();
        logger.info("【票据背书业务换票】换票完新票自动提交电票，draftTradeBillIds = {}", Arrays.toString(draftTradeBillIds));
        OperateOption opOption = OperateOption.create();
        opOption.setVariableValue("submitEleSource", "tradeChangeBill");
        // Runs submitele without throwing and passes submitEleSource as tradeChangeBill; the
        // result is checked below instead.
        OperationResult operationResult = TmcOperateServiceHelper.execOperateWithoutThrow("submitele", "cdm_drafttradebill", submitEleList.toArray(new DynamicObject[0]),opOption);
        logger.info("【票据背书业务换票】换票完新票提交电票结果：isSuccess：{}，isNeedSign：{}", operationResult.isSuccess(), operationResult.isNeedSign());
        if(!operationResult.isSuccess()){
            List<Object> successIdList = operationResult.getSuccessPkIds();
            // The failed ids are those not in the success list. When the success list is empty,
            // every submitted id counts as failed.
            Object[] errorIds = EmptyUtil.isNoEmpty(successIdList) ? Arrays.stream(draftTradeBillIds).filter(id -> !successIdList.contains(id)).toArray() : draftTradeBillIds;
            DynamicObject[] tradeBills = TmcDataServiceHelper.load(errorIds, EntityMetadataCache.getDataEntityType("cdm_drafttradebill"));
            // Failed trade bills get electag reset to "0" and are saved before the exception is
            // thrown.
            Arrays.stream(tradeBills).forEach(tradeBill -> tradeBill.set("electag", "0"));
            TmcDataServiceHelper.save(tradeBills);
            List<IOperateInfo> errorMsgList = operationResult.getAllErrorOrValidateInfo();
            StringBuilder sb = new StringBuilder();
            // Each error is appended as its pk value, a full-width comma, then its message, with
            // no separator between errors.
            for (IOperateInfo iOperateInfo : errorMsgList) {
                sb.append(iOperateInfo.getPkValue()).append("，");
                sb.append(iOperateInfo.getMessage());
            }
            // Without a signing need, the gathered errors are thrown; with it, a fixed message
            // tells the user to submit by hand or turn off the parameter.
            if (!operationResult.isNeedSign()) { // 不需要加签，则抛默认异常
                logger.info("【票据背书业务换票】换票完新票提交电票成功数量 = {},不成功数量的错误信息 = {}", operationResult.getSuccessPkIds().size(), sb.toString());
                throw new TmcBizException(TmcErrorCode.COMMON, new Object[]{sb.toString()});
            } else {
                throw new KDBizException(ResManager.loadKDString("由于配置了加签、验签，换票后自动提交电票失败，请在业务处理单上手动提交电票或者关闭“换票自动提交电票”系统参数。",
                        "TradeBillChangeAuditService_1", "tmc-cdm-business", new Object[0]));
            }
        }
        logger.info("【票据背书业务换票】换票完新票提交电票成功数量 = {}", operationResult.getSuccessPkIds().size());
    }

    // 交易失败、处理中、部分成功的交易需要提交电票
    private boolean isSubmitEle(String tranStatus) {
        // True for FAILING, HANDLEING and PORSUCCESS; any other status, or null, returns false.
        return StringUtils.equals(DraftTranStatusEnum.FAILING.getValue(), tranStatus) ||
                StringUtils.equals(DraftTranStatusEnum.HANDLEING.getValue(), tranStatus) ||
                StringUtils.equals(DraftTranStatusEnum.PORSUCCESS.getValue(), tranStatus);
    }

    /**
     * 根据系统参数配置，筛选出满足条件的换票数据
     * @param dataEntities 所有换票数据
     * @return 需要提交电票的换票数据
     */
    private DynamicObject[] getAutoSubmitEleDataListByCdmParameter(DynamicObject[] dataEntities) {
        // The parameter is read once per distinct company rather than once per change bill.
        Set<Object> companySet = Arrays.stream(dataEntities).filter(changeBill -> EmptyUtil.isNoEmpty(changeBill.getDynamicObject("company")))
                .map(changeBill -> changeBill.getDynamicObject("company").getPkValue()).collect(Collectors.toSet());
        Map<Object, Boolean> autoSubmitEleMap = new HashMap<>(8);
        companySet.forEach(companyId -> {
            Boolean b = autoSubmitEleMap.put(companyId,
                    DraftHelper.getCdmParameterBoolean(Long.parseLong(companyId.toString()), "changebilltosubmitele"));
        });
        return Arrays.stream(dataEntities).filter(changeBill -> {
            DynamicObject company = changeBill.getDynamicObject("company");
            if (EmptyUtil.isEmpty(company)) {
                return false;
            }
            // Change bills with no company, or with a company missing from the map, get false and
            // are excluded.
            return autoSubmitEleMap.getOrDefault(company.getPkValue(), false);
        }).toArray(DynamicObject[]::new);
    }
}
