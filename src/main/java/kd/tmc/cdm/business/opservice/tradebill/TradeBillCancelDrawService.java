/*
 * Reverses completed draft trade bills, restoring the linked drafts and removing what the trade
 * created downstream. For each bill, process first calls the draft-operate cancel service. It then
 * either only resets the draw-fail flags, or restores each draft's status and trade-type-specific
 * fields, deletes or reverts downstream cash, receivable, payable, surety, deduction,
 * electronic-deal and pledge records, and clears write-off data. Results are saved in batches.
 * Three pieces of instance state tie the calls together: drawFailBillIdSet is filled in process
 * and read by fillDraftBillFinshDate and afterProcess; successCancelReturnCreditLimitMapList is
 * filled by cancelReturnCreditLimit and replayed by handlerException; the lock list from the
 * constructor is released and cleared in onReturnOperation.
 */
package kd.tmc.cdm.business.opservice.tradebill;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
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
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.tmc.cdm.business.lock.DraftOperateInfo;
import kd.tmc.cdm.business.lock.DraftOperateResultInfo;
import kd.tmc.cdm.business.lock.IDraftOperateService;
import kd.tmc.cdm.business.service.LockDraftHelper;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.enums.EleDraftNoteStatusEnum;
import kd.tmc.cdm.common.enums.WriteOffStatusEnum;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.cdm.common.helper.TradeBillHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.bean.TransBillUpdatePaidInfo;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.model.CreditLimitInfo;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 票据交易单-反审核服务类
 */
public class TradeBillCancelDrawService extends AbstractTmcBizOppService {
    private static final Log logger = LogFactory.getLog(TradeBillAuditService.class);
    /**
     * Trade types whose entries point at cdm_receivablebill records; fillDraftBillFinshDate uses
     * it to decide which draft ids get their bizfinishdate cleared on the receivable side.
     */
    private static final List<String> TRADTYPES = Arrays.asList(DraftTradeTypeEnum.ENDORSE.getValue(), DraftTradeTypeEnum.PLEDGE.getValue(), DraftTradeTypeEnum.DISCOUNT.getValue(), DraftTradeTypeEnum.COLLECT.getValue(), DraftTradeTypeEnum.RLSPLEDGE.getValue());
    /**
     * Mutex group key passed to batchRelease together with "cdm_draftbillf7" when the draft locks
     * are released after the operation.
     */
    public static final String BILLTYPE = "draw";
    /**
     * Holds the draft ids locked before this operation. The constructor replaces the default list
     * with the caller's list, so the clear() in onReturnOperation empties that same list object.
     */
    private List<String> successLockDraftIdList=new ArrayList<>(8);
    /**
     * Ids of trade bills that had isdrawfail set when processed; for them process only resets the
     * flags, and fillDraftBillFinshDate and afterProcess skip them entirely.
     */
    private Set<Long> drawFailBillIdSet=new HashSet<>(8);
    /**
     * Payable bills whose credit-limit return was cancelled successfully; if processing later
     * fails, handlerException calls returnCreditLimit on each of them to put the credit back.
     */
    private List<DynamicObject> successCancelReturnCreditLimitMapList=new ArrayList<>();
    /**
     * Trade types for which setDraftBillInfo clears eledraftstatus when the trade bill's draft
     * type has billmedium "2"; it holds the same members as TRADTYPES in a different order.
     */
    private final List<String> TRADELIST = Arrays.asList(DraftTradeTypeEnum.PLEDGE.getValue(),
            DraftTradeTypeEnum.ENDORSE.getValue(),
            DraftTradeTypeEnum.RLSPLEDGE.getValue(),
            DraftTradeTypeEnum.DISCOUNT.getValue(),
            DraftTradeTypeEnum.COLLECT.getValue()
    );

    @Override
    public List<String> getSelector() {
        // Extends the base field list with the header, entry, subentry and write-off fields that
        // process, setDraftBillInfo, clearWriteOffInfo and afterProcess read or reset on the trade
        // bills.
        List<String> selector = super.getSelector();
        selector.add("entrys");
        selector.add("draftbill");
        selector.add("tradetype");
        selector.add("oldstatus");
        selector.add("electag");
        selector.add("sourcebillid");
        selector.add("pledgeenddate");
        selector.add("company");
        selector.add("depositdeduct");
        selector.add("deductamount");
        selector.add("drafttype");
        selector.add("isrepay");
        selector.add("bizfinishdate");
        selector.add("billlogid");
        selector.add("isneedsplit");
        selector.add("billamt");
        selector.add("isequalsplit");
        selector.add("transtatus");
        selector.add("isrejectrefundgen");
        selector.add("subentrys");
        selector.add("e_subbillamount");
        selector.add("pledgeetype");
        selector.add("pledgeetext");
        selector.add("pledgeebase");
        selector.add("pledgeeaccounttext");
        selector.add("pledgeeaccount");
        selector.add("pledgeeopenbank");
        selector.add("pledgeetypebase");
        selector.add("source");
        selector.add("entryisrepay");
        selector.add("entryisrejectrefund");
        selector.add("billlogid");
        selector.add("isdrawfail");
        selector.add("isalldiscount");
        selector.add("isfaildiscount");
        selector.add("writeoffedpayamountsum");
        selector.add("writeoffedrecamountsum");
        selector.add("writeoffedrecamountsum");
        selector.add("unwriteoffedrecamountsum");
        selector.add("unwriteoffpayamountsum");
        selector.add("writeoffentry.e_writeofftime");
        selector.add("writeoffentry.e_writeoffamount");
        selector.add("writeoffentry.e_batchid");
        selector.add("writeoffentry.e_direction");
        selector.add("writeoffentry");
        selector.add("isalldiscount");
        selector.add("writeoffstatus");
        return selector;
    }

    /**
     * The caller's list is kept by reference rather than copied, so locks acquired before the
     * operation are released by onReturnOperation.
     */
    public TradeBillCancelDrawService(List<String> lockDraftIdList) {
        this.successLockDraftIdList=lockDraftIdList;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        // Reads dataEntities[0] before any emptiness check, so at least one bill is expected.
        logger.info("TradeBillDrawBillService is start dataEntities:"+dataEntities[0].getString("billno"));
        // The operation variable is read as a String; parseBoolean yields true only for "true" in
        // any case, so a missing variable means a normal cancel rather than the reject-refund
        // deletion path.
        boolean isFromRejectRefundGenDelete = Boolean.parseBoolean((String) operationVariable.getOrDefault("rejectRefundGenDelete", "false"));
        //票据id与交易单的映射
        Map<Object, DynamicObject> draftId2TradeBillMap = TradeBillHelper.getDraftId2TradeBillMap(dataEntities);
        //查询交易单关联的票据
        DynamicObject[] draftArr = TradeBillHelper.getDraftArrByTradeBillArr(dataEntities);
        // All drafts of all bills in the batch, keyed by id; Collectors.toMap throws
        // IllegalStateException if the same draft id comes back twice, so draft ids must be unique
        // across the batch.
        Map<Long, DynamicObject> idAndbillMap = Arrays.stream(draftArr).collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
        // These accumulators are declared outside the loop, so values added while handling one
        // bill remain visible when later bills are handled.
        List<String> rlspledgeBillIds = new ArrayList<>();
        List<Long> rlspledgeEntryIds = new ArrayList<>();
        HashSet<Long> ids = new HashSet<>(10);
        // Receivable and payable targets of BILLSPLIT trades go to recBIllSet and payBIllSet for
        // the "deletesplitbill" operation; other receivable targets go to ids for a plain
        // "delete".
        HashSet<Long> recBIllSet = new HashSet<>(10);
        HashSet<Long> payBIllSet = new HashSet<>(10);
        // gm_pledgebill ids to delete after the trade bills are saved, in a separate transaction.
        HashSet<Long> botpGmPledgeMap = new HashSet<>();
        // Receivable bills whose first endorseentry row was removed; they are saved together once
        // the loop ends.
        List<DynamicObject> needUpdateDyns=new ArrayList<>(8);
        for (DynamicObject data : dataEntities) {
            //调用取消完成接口并回填日志id
            updateBillEqualInfo(data);
            boolean isDrawFail = data.getBoolean("isdrawfail");
            // A draw-fail bill only gets its flags and entry transtatus reset; the id recorded
            // here makes fillDraftBillFinshDate and afterProcess skip it.
            if (isDrawFail) {
                data.set("isdrawfail", false);
                data.set("draftbilltranstatus",null);
                data.set("bizfinishdate",null);
                DynamicObjectCollection entrys = data.getDynamicObjectCollection("entrys");
                for (DynamicObject entry : entrys) {
                    entry.set("transtatus",null);
                }
                drawFailBillIdSet.add(data.getLong("id"));
            } else {
                //是否拒收退票删除分录时生成的单据
                if (!isFromRejectRefundGenDelete) {
                    data.set("draftbilltranstatus",null);
                    data.set("electag", "0");
                }
                DynamicObjectCollection entrys = data.getDynamicObjectCollection("entrys");
                // Only this bill's drafts, taken as the shared objects from idAndbillMap;
                // rlsPledgeFillDate writes restored pledge data onto these same objects.
                DynamicObject[] draftsArr = Arrays.stream(TradeBillHelper.getDraftArrByTradeBillArr(new DynamicObject[]{data}))
                        .map(d -> idAndbillMap.get(d.getLong("id"))).toArray(DynamicObject[]::new);
                Set<String> needDealPayOffBillSet = new HashSet<>(16);
                Set<Long> needDealCollectBillSet = new HashSet<>(16);
                for (DynamicObject entry : entrys) {
                    // Skips entries flagged as reject-refund or repay when running in
                    // reject-refund deletion mode, so their drafts keep their current state.
                    if (isFromRejectRefundGenDelete && (entry.getBoolean("entryisrejectrefund") || entry.getBoolean("entryisrepay"))) {
                        //删除拒收生成的票据交易单和删除兑付时，拒收退票/兑付补录的数据，不在当前遍历赋值范围
                        continue;
                    }
                    DynamicObject draft = entry.getDynamicObject("draftbill");
                    // The draft object from the shared batch map; setDraftBillInfo changes it in
                    // place, and it is written when draftArr is saved.
                    DynamicObject newDraft = idAndbillMap.get(draft.getLong("id"));
                    BigDecimal billamt = entry.getBigDecimal("billamt");
                    setDraftBillInfo(draftId2TradeBillMap, rlspledgeBillIds, rlspledgeEntryIds, newDraft, needDealPayOffBillSet, needDealCollectBillSet, billamt);
                }
                rlsPledgeFillDate(draftsArr, rlspledgeBillIds, rlspledgeEntryIds);
                // Chooses the save: once any release-pledge draft id has been recorded (the list
                // accumulates across bills), this bill's draftsArr is saved; otherwise the whole
                // batch draftArr, holding the setDraftBillInfo changes, is saved.
                if(EmptyUtil.isNoEmpty(rlspledgeEntryIds)){
                    TmcDataServiceHelper.save(draftsArr);
                }else{
                    TmcDataServiceHelper.save(draftArr);
                }

                //电子票据-处理未生成电票资产负债时的状态
                //1.兑付未生成电子负债
                if(EmptyUtil.isNoEmpty(needDealPayOffBillSet)){
                    // Electronic pay-deal records are matched by bill number, using the
                    // draftbillno values collected for PAYOFF entries, and their notestatus is set
                    // to CS03.
                    DynamicObject[] elePayDealArr=BusinessDataServiceHelper.load("cdm_electronic_pay_deal", "id,notestatus,billno,cirstatus", new QFilter[]{new QFilter("billno", "in", needDealPayOffBillSet)});
                    if(EmptyUtil.isNoEmpty(elePayDealArr)){
                        logger.info("needDealPayOffBillSet is start");
                        for(DynamicObject elePayDeal:elePayDealArr){
                            elePayDeal.set("notestatus", EleDraftNoteStatusEnum.CS03.getValue());
                        }
                        SaveServiceHelper.save(elePayDealArr);
                    }
                }
                //2.收票未生成电子资产
                if(EmptyUtil.isNoEmpty(needDealCollectBillSet)){
                    logger.info("needDealCollectBillSet is start");
                    // Electronic sign-deal records are matched by sourceid against the draft ids
                    // collected for COLLECT entries, restricted to rptype "receivebill", and their
                    // notestatus is set to CS03.
                    DynamicObject[] eleRecDealArr=BusinessDataServiceHelper.load("cdm_electronic_sign_deal", "id,notestatus,billno,cirstatus,subrange,rptype", new QFilter[]{new QFilter("sourceid", "in", needDealCollectBillSet),new QFilter("rptype", "=", "receivebill")});
                    if(EmptyUtil.isNoEmpty(eleRecDealArr)){
                        for(DynamicObject eleRecDeal:eleRecDealArr){
                            eleRecDeal.set("notestatus", EleDraftNoteStatusEnum.CS03.getValue());
                        }
                        SaveServiceHelper.save(eleRecDealArr);
                    }
                }
                // Deletes this bill's downstream cash bills before its BOTP targets are looked up
                // and handled below.
                deleteCasBill(new DynamicObject[]{data});
                // Maps each target entity name to the ids tracked from this trade bill; an entity
                // with no targets yields null from get, hence the null checks that follow.
                Map<String, HashSet<Long>> botpMap = BFTrackerServiceHelper.findTargetBills("cdm_drafttradebill", new Long[]{data.getLong("id")});
                HashSet<Long> pkValues = botpMap.get("cdm_receivablebill");
                HashSet<Long> payBillValues = botpMap.get("cdm_payablebill");
                String tradeType = data.getString("tradetype");
                long companyId = data.getDynamicObject("company").getLong("id");
                // Company-level parameter that controls whether the gm_pledgebill targets of a
                // pledge trade are deleted.
                boolean isReceiveOppNote = DraftHelper.getCdmParameterBoolean(companyId, "isautogenpledge");

                // 撤销下游保证金存出单和内部账户扣款记录
                if (DraftTradeTypeEnum.PAYOFF.getValue().equals(tradeType)) {
                    boolean isDeductPosit = data.getBoolean("depositdeduct");
                    if (isDeductPosit){
                        // Finds surety release bills that point back to this trade bill through
                        // repaybillid and to its entity name through repaybilltype.
                        QFilter qFilter = new QFilter("repaybillid", "=", data.getPkValue())
                                .and("repaybilltype", "=", data.getDataEntityType().getName());
                        // 查询下游保证金存出单
                        DynamicObjectCollection suretyReleases = QueryServiceHelper.query("fbd_suretyreleasebill", "id",
                                new QFilter[]{qFilter});
                        logger.info("反审核，删除下游保证金存出单：suretyReleases:" + suretyReleases.size()+","+data.getLong("id"));
                        if (!EmptyUtil.isEmpty(suretyReleases)){
                            OperateOption operateOption = OperateOption.create();
                            operateOption.setVariableValue("debitType", data.getDataEntityType().getName());
                            List<Long> suretyIds = (List<Long>) suretyReleases.stream().map(d -> d.getLong("id")).collect(Collectors.toList());
                            // Runs the "cancelsuretyrepay" operation with the trade bill's entity
                            // name as debitType. Only on success are the payable bills marked as
                            // surety input again; a failure is logged and processing continues.
                            OperationResult deleteResult = TmcOperateServiceHelper.execOperate("cancelsuretyrepay",
                                    "fbd_suretyreleasebill", suretyIds.toArray(),
                                    operateOption);
                            if (deleteResult.isSuccess()){
                                writeBackSuretyInput(data);
                            }else{
                                logger.error(String.format("下游保证金存出单据删除失败: [%s], ", data.getLong("id")));
                            }
                        }
                    }
                    // Collects drafts that have an inner account with a non-empty id. The set only
                    // acts as a gate: the deductions themselves are found by this trade bill's id.
                    Set<Long> draftIdSet = entrys.stream()
                            .filter(e -> EmptyUtil.isNoEmpty(e.getDynamicObject("draftbill").getDynamicObject("inneraccount"))
                                    && EmptyUtil.isNoEmpty(e.getDynamicObject("draftbill").getDynamicObject("inneraccount").getLong("id")))
                            .map(item -> item.getDynamicObject("draftbill").getLong("id"))
                            .collect(Collectors.toSet());
                    if (EmptyUtil.isNoEmpty(draftIdSet)) {
                        DynamicObjectCollection ifmDeductionColl = QueryServiceHelper.query("ifm_deduction", "id",
                                new QFilter[]{new QFilter("sourcebillid", "=", data.getLong("id"))});

                        if (EmptyUtil.isNoEmpty(ifmDeductionColl)) {
                            // Each info object carries only the deduction id; the list is passed
                            // to the "tmc"/"ifm" deductionReserveService.reserveDeduction business
                            // service.
                            List<TransBillUpdatePaidInfo> infos = new ArrayList<>(8);
                            for (DynamicObject ifmDeduction : ifmDeductionColl) {
                                TransBillUpdatePaidInfo info = new TransBillUpdatePaidInfo();
                                info.setTransBillId(ifmDeduction.getLong("id"));
                                infos.add(info);
                            }
                            //回写
                            DispatchServiceHelper.invokeBizService("tmc", "ifm", "deductionReserveService", "reserveDeduction", new Object[]{infos});
                        }
                    }
                }

                // Pledge trades collect their gm_pledgebill targets only when the company
                // parameter is on; they are deleted after the main save.
                if (DraftTradeTypeEnum.PLEDGE.getValue().equals(tradeType) && null != botpMap.get("gm_pledgebill") && isReceiveOppNote) {
                    botpGmPledgeMap.addAll(botpMap.get("gm_pledgebill"));
                }
                // For BILLSPLIT trades the receivable targets are split bills and take the
                // deletesplitbill path; for all other trade types they are deleted directly.
                if (null != pkValues && pkValues.size() > 0) {
                    if (DraftTradeTypeEnum.BILLSPLIT.getValue().equals(tradeType)) {
                        recBIllSet.addAll(pkValues);
                    } else {
                        ids.addAll(pkValues);
                    }
                }
                if (null != payBillValues && payBillValues.size() > 0 && DraftTradeTypeEnum.BILLSPLIT.getValue().equals(tradeType)) {
                    payBIllSet.addAll(payBillValues);
                }
                String appId = AppMetadataCache.getAppInfo("cdm").getId();
                // Reads the cdm application parameter issucwriteback for the bill's company;
                // writePayStatus uses it to decide whether to cancel the source pay bill.
                boolean isSucWriteBack = (boolean) SystemParamServiceHelper.getAppParameter(appId, "08",  data.getLong("company.id"), "issucwriteback");
                writePayStatus(data, idAndbillMap, isSucWriteBack);
                String draftType = data.getString("tradetype");
                data.set("bizfinishdate", null);
                // For endorse, discount and pledge trades each entry's receivable bill is loaded
                // separately and its first endorseentry row is removed; bills with no rows are
                // left untouched and not saved.
                for (DynamicObject entry : entrys) {
                    if (DraftTradeTypeEnum.ENDORSE.getValue().equals(draftType) || DraftTradeTypeEnum.DISCOUNT.getValue().equals(draftType)
                            || DraftTradeTypeEnum.PLEDGE.getValue().equals(draftType)) {
                        DynamicObject draft = TmcDataServiceHelper.loadSingle(entry.getDynamicObject("draftbill").getLong("id"), "cdm_receivablebill");
                        DynamicObjectCollection dynamicObjectCollection = draft.getDynamicObjectCollection("endorseentry");
                        if (dynamicObjectCollection.size() > 0) {
                            dynamicObjectCollection.remove(0);
                            needUpdateDyns.add(draft);
                        }
                    }
                    // Entry transtatus is kept in reject-refund deletion, matching the header
                    // fields kept above.
                    if(!isFromRejectRefundGenDelete){
                        entry.set("transtatus",null);
                    }
                }
                // For refund trades the related cas_paybill is found and its refuse flag for these
                // drafts is set back to "0".
                if (DraftTradeTypeEnum.REFUND.getValue().equals(tradeType)) {
                    Long draftTradeBillId = data.getLong("id");
                    List<Long> paybillIds = new ArrayList<>(8);
                    boolean isrejectrefundgen = data.getBoolean("isrejectrefundgen");
                    // A refund generated by a reject finds its pay bill through BOTP source
                    // tracking; any other refund asks DraftHelper for pay bills of the first
                    // entry's draft.
                    if (isrejectrefundgen && EmptyUtil.isNoEmpty(draftTradeBillId)) {
                        Map<String, HashSet<Long>> sourceBillsMap = BFTrackerServiceHelper.findSourceBills("cdm_drafttradebill", new Long[]{draftTradeBillId});
                        if (EmptyUtil.isNoEmpty(sourceBillsMap)) {
                            HashSet<Long> payBillIds = sourceBillsMap.get("cas_paybill");
                            if (EmptyUtil.isNoEmpty(payBillIds)) {
                                paybillIds.addAll(payBillIds);
                            }
                        }
                    } else {
                        // Only the first entry's draft is used here, so at least one entry is
                        // expected.
                        Long draftBillId = data.getDynamicObjectCollection("entrys").get(0).getDynamicObject("draftbill").getLong("id");
                        paybillIds = DraftHelper.getBillIds(draftBillId, true, "cas_paybill");
                    }
                    //查到对应的付款单，把拒付标记更新为未拒付
                    if(EmptyUtil.isNoEmpty(paybillIds)){
                        // Only the first pay bill found is updated, but for all draft ids of this
                        // trade bill.
                        Long casPayBillId = paybillIds.get(0);
                        Set<Long> draftIdSet = data.getDynamicObjectCollection("entrys").stream()
                                .map(e -> e.getDynamicObject("draftbill").getLong("id")).collect(Collectors.toSet());
                        DynamicObject needUpdateBill = DraftHelper.updateCasEntryIsRefuse(draftIdSet, casPayBillId, "0");
                        if(EmptyUtil.isNoEmpty(needUpdateBill)){
                            SaveServiceHelper.save(new DynamicObject[]{needUpdateBill});
                        }
                    }
                }
                // Resets write-off amounts and entries on the in-memory bill; they are written by
                // the save of dataEntities after the loop.
                clearWriteOffInfo(data);
            }
        }
        if(EmptyUtil.isNoEmpty(needUpdateDyns)){
            // One save for all receivable bills whose endorseentry row was removed during the
            // loop.
            TmcDataServiceHelper.save(needUpdateDyns.toArray(new DynamicObject[0]));
        }
        if(null!=ids&&ids.size()>0){
            // Deletes the non-split receivable targets of all bills through the regular "delete"
            // operation.
            TmcOperateServiceHelper.execOperate("delete", "cdm_receivablebill", ids.toArray(), OperateOption.create());
        }
        if(recBIllSet.size()>0){
            // The filters in the array are combined with AND: split bills with isfromequalspilt
            // '1', and either isequalbill '0' or (euqaldifferetype "pledge" and isequalbill '1').
            QFilter qFilterId=new QFilter("id", "in", recBIllSet);
            QFilter qFilterIsFrom = new QFilter("isfromequalspilt", "=", '1');
            QFilter qFilterEqualType= new QFilter("euqaldifferetype","=","pledge").and(new QFilter("isequalbill","=",'1'));
            QFilter qFilterEqualbill=new QFilter("isequalbill","=", '0').or(qFilterEqualType);
            //判断是否拆分单
            DynamicObject[] recBills=BusinessDataServiceHelper.load("cdm_receivablebill", "id,isequalbill,sourcebillid,amount", new QFilter[]{qFilterId,qFilterIsFrom,qFilterEqualbill});
            if(EmptyUtil.isNoEmpty(recBills)){
                // sourcebillid of these split bills is used as the id of a cdm_electronic_rec_deal
                // record.
                Set<Long> differeBills = Arrays.stream(recBills).map(x -> x.getLong("sourcebillid")).collect(Collectors.toSet());
                Set<Long> recBillIds = Arrays.stream(recBills).map(x -> x.getLong("id")).collect(Collectors.toSet());
                QFilter qFilterEleBillId=new QFilter("id","in",differeBills);
                QFilter qFilterSourceId=new QFilter("sourceid","in",recBillIds);
                // Loads deal records whose id is one of those source ids and whose sourceid is one
                // of the split bill ids.
                DynamicObject[] eleBills=BusinessDataServiceHelper.load("cdm_electronic_rec_deal","id,sourceid",new QFilter[]{qFilterEleBillId,qFilterSourceId});
                logger.info("eleBills is null:"+EmptyUtil.isNoEmpty(eleBills));
                if(EmptyUtil.isNoEmpty(eleBills)){
                    // Maps deal id to sourceid; ids are unique, so toMap does not hit a duplicate
                    // key.
                    Map<Long, Long> eleIdAndBillIdMap=Arrays.stream(eleBills).collect(Collectors.toMap(e->e.getLong("id"),e->e.getLong("sourceid")));
                    Set<Long> needDeleteEleBillSet=new HashSet<>();
                    for(DynamicObject recBill:recBills){
                        long eleBillId=recBill.getLong("sourcebillid");
                        long billId=recBill.getLong("id");
                        Long billIdInMap=eleIdAndBillIdMap.get(eleBillId);
                        // A deal is deleted only if it points back to this exact bill. Example:
                        // bill 501 with sourcebillid 900 and deal 900 with sourceid 501 deletes
                        // deal 900; if deal 900 had sourceid 502 it would stay.
                        if(EmptyUtil.isNoEmpty(billIdInMap)&&billIdInMap.longValue()==billId){
                            needDeleteEleBillSet.add(eleBillId);
                        }
                    }
                    if(EmptyUtil.isNoEmpty(needDeleteEleBillSet)){
                        logger.info("needDeleteEleBillSet is:"+SerializationUtils.toJsonString(needDeleteEleBillSet));
                        // Deletes the matched deal records directly by entity type.
                        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("cdm_electronic_rec_deal"), needDeleteEleBillSet.toArray());
                    }
                }
            }
            // The deletesplitbill operation runs on every collected split receivable, whether or
            // not any deal records were found.
            TmcOperateServiceHelper.execOperate("deletesplitbill", "cdm_receivablebill", recBIllSet.toArray(), OperateOption.create());
        }
        if(payBIllSet.size()>0){
            // Split payable bills collected from BILLSPLIT trades take the same deletesplitbill
            // operation on cdm_payablebill.
            TmcOperateServiceHelper.execOperate("deletesplitbill", "cdm_payablebill", payBIllSet.toArray(), OperateOption.create());
        }
        // Persists all header and entry changes made to the trade bills in the loop, including the
        // cleared write-off data.
        TmcDataServiceHelper.save(dataEntities);
        try {
            if(!CollectionUtils.isEmpty(botpGmPledgeMap)){
                // Pledge bills are deleted in a new, separate transaction with
                // cdm_drafttradebill_ignore set. Failures and exceptions are only logged, so they
                // never abort the cancel.
                try (TXHandle tx = TX.requiresNew()) {
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("cdm_drafttradebill_ignore", "1");
                    OperationResult operationResult = TmcOperateServiceHelper.execOperate("delete", "gm_pledgebill", botpGmPledgeMap.toArray(), option, true);
                    if(operationResult.isSuccess()){
                        logger.info("is success"+operationResult.getSuccessPkIds());
                    }else{
                        logger.info("is error"+operationResult.getSuccessPkIds());
                    }
                }
            }
        } catch (Exception e) {
            logger.info("delete e is:"+e);
        }
        // Runs last, after the trade bills are saved, and clears bizfinishdate on the drafts of
        // every bill that was not a draw failure.
        fillDraftBillFinshDate(dataEntities);
    }

    /**
     * 撤销下游保证金存出单后，把应付单的保证金录入字段标识为“是”
     * @param data
     */
    private void writeBackSuretyInput(DynamicObject data) {
        // Entry draft ids are used as cdm_payablebill ids; each matched payable bill gets
        // suretyinput set to true and is saved.
        List<Long> draftBillIds = data.getDynamicObjectCollection("entrys").stream()
                .map(row -> row.getDynamicObject("draftbill").getLong("id"))
                .collect(Collectors.toList());
        QFilter idFilter = new QFilter("id", "in", draftBillIds);
        DynamicObject[] payableBills = TmcDataServiceHelper.load("cdm_payablebill",
                "id,draftbillno,suretymoney,suretyinput",
                new QFilter[]{idFilter});
        Arrays.stream(payableBills).forEach(v->v.set("suretyinput", true));
        if (!EmptyUtil.isEmpty(payableBills)){
            SaveServiceHelper.save(payableBills);
        }
    }

    private void updateBillEqualInfo(DynamicObject newDataEntitie) {
        IDraftOperateService instance= IDraftOperateService.getInstance();
        // Marks whether completion came from an electronic update; the flag is passed into the
        // operate-info builders below.
        boolean formEleUpdate = Boolean.parseBoolean((String) operationVariable.getOrDefault("COMPLETEFROM_ELEUPDATE", "false"));
        //是否拒收退票删除分录时生成的单据
        boolean isFromRejectRefundGenDelete=Boolean.parseBoolean((String) operationVariable.getOrDefault("rejectRefundGenDelete","false"));
        // In reject-refund deletion the cancel service is called only when the builder produced at
        // least one sub-info, so a bill with nothing to cancel makes no call.
        if(isFromRejectRefundGenDelete){
            DraftOperateInfo draftOperateInfo=LockDraftHelper.fillOperateInfoForRejectRefund(formEleUpdate, newDataEntitie);
            if(draftOperateInfo.getDraftOperateSubInfoList().size()>0){
                draftOperateInfo.setDrawfail(newDataEntitie.getBoolean("isdrawfail"));
                logger.info("删除拒收退票生成的业务处理单取消完成，需要调用取消完成接口的数量：{}",draftOperateInfo.getDraftOperateSubInfoList().size());
                List<DraftOperateResultInfo> cancelResult = instance.cancel(draftOperateInfo);
                fillBillLogId(newDataEntitie, cancelResult);
            }
        }else{
            // For a normal cancel the operate info is built with 0L and false, then given the
            // trade bill id, a zero electronic draft id and the current draw-fail flag before
            // cancel is called.
            DraftOperateInfo draftOperateInfo=LockDraftHelper.fillOperateInfo(formEleUpdate,newDataEntitie,0L,false);
            draftOperateInfo.setDraftBillIdFromEle(0L);
            draftOperateInfo.setTradeBillId(newDataEntitie.getLong("id"));
            draftOperateInfo.setDrawfail(newDataEntitie.getBoolean("isdrawfail"));
            // The cancel results carry a draft id and log id per draft; fillBillLogId copies those
            // onto the entries.
            List<DraftOperateResultInfo> cancelResult = instance.cancel(draftOperateInfo);
            fillBillLogId(newDataEntitie, cancelResult);
        }
    }

    private void fillBillLogId(DynamicObject data, List<DraftOperateResultInfo> draftOperateResultInfoList) {
        // toMap throws on a repeated draft id, so the cancel service must return at most one
        // result per draft.
        Map<Long, Long> draftIdAndLogIdMap = draftOperateResultInfoList.stream().collect(Collectors.toMap(e -> e.getDraftId(), e -> e.getLogid()));
        DynamicObjectCollection dynamicObjectCollection = data.getDynamicObjectCollection("entrys");
        for (DynamicObject entry : dynamicObjectCollection) {
            long draftId = entry.getDynamicObject("draftbill").getLong("id");
            long logId = entry.getLong("billlogid");
            // Only fills entries that have no log id yet; existing ids are never overwritten.
            // Example: an entry for draft 7 with no log id and a result (7, 88) gets 88, while an
            // entry already holding 55 keeps 55.
            if (EmptyUtil.isEmpty(logId) && EmptyUtil.isNoEmpty(draftIdAndLogIdMap)) {
                Long logIdFromNewAdd = draftIdAndLogIdMap.get(draftId);
                if (EmptyUtil.isNoEmpty(logIdFromNewAdd)) {
                    entry.set("billlogid", logIdFromNewAdd);
                }
            }
        }
    }
    private void setDraftBillInfo(Map<Object, DynamicObject> draftId2TradeBillMap, List<String> rlspledgeBillIds,
                                  List<Long> rlspledgeEntryIds, DynamicObject draft, Set<String> needDealPayOffBillSet,
                                  Set<Long> needDealCollectBillSet, BigDecimal billamt) {
        // Finds the trade bill that contains this draft, then restores the draft to the state it
        // had before that trade.
        DynamicObject tradeBill = draftId2TradeBillMap.get(draft.getPkValue());
        String tradeType = tradeBill.getString("tradetype");
        String billmediumStr = tradeBill.getDynamicObject("drafttype").getString("billmedium");
        // Every trade type except "payinterest" clears pledgeenddate; a pay-interest trade instead
        // resets ispayinterest to "0".
        if (!"payinterest".equals(tradeType)) {
            draft.set("pledgeenddate", null);
        } else {
            draft.set("ispayinterest", "0");
        }
        // Uses the entry of the trade bill that refers to this draft: draftbillstatus goes back to
        // the entry's oldstatus, except that a COLLECT whose old status was PLEDGED becomes
        // REGISTERED.
        tradeBill.getDynamicObjectCollection("entrys").stream().filter(o -> o.getDynamicObject("draftbill").getPkValue().equals(draft.getPkValue())).findFirst().ifPresent(o -> {
            if (DraftTradeTypeEnum.COLLECT.getValue().equals(tradeType) && DraftBillStatusEnum.PLEDGED.getValue().equals(o.getString("oldstatus"))) {
                draft.set("draftbillstatus", DraftBillStatusEnum.REGISTERED.getValue());
            } else {
                draft.set("draftbillstatus", o.getString("oldstatus"));
            }
            draft.set("beendorsor", null);
            draft.set("recbody", null);
            draft.set("use", null);
            // The billmedium "2" check reads the trade bill's draft type; the RLSPLEDGE branch
            // below checks the draft's own draftbilltype instead.
            if("2".equals(billmediumStr) && TRADELIST.contains(tradeType)) {
                draft.set("eledraftstatus",null);
            }
        });
        // The else-if chain applies the changes of only the first trade type that matches.
        if (DraftTradeTypeEnum.PAYOFF.getValue().equals(tradeType)) {
            // The draft's primary key is used to load the matching payable bill, and the bill's
            // credit-limit return is cancelled when a credit limit is set. A failure there throws
            // and aborts the whole process.
            DynamicObject payableBill = TmcDataServiceHelper.loadSingle(draft.getPkValue(), "cdm_payablebill");
            DynamicObject creditLimit = payableBill.getDynamicObject("creditlimit");
            if (creditLimit != null) {
                cancelReturnCreditLimit(payableBill);
            }
            draft.set("eledraftstatusnew", EleDraftNoteStatusEnum.CS03.getValue());
            needDealPayOffBillSet.add(draft.getString("draftbillno"));
        } else if (DraftTradeTypeEnum.REFUND.getValue().equals(tradeType)) {
            draft.set("isrefund", "0");
            draft.set("refunddesc", "");
        } else if (DraftTradeTypeEnum.ENDORSE.getValue().equals(tradeType)
                && EmptyUtil.isNotBlank(draft.getString("refunddesc"))) {
            draft.set("isrefund", "1");
        } else if (DraftTradeTypeEnum.RLSPLEDGE.getValue().equals(tradeType)) {
            // Records the draft number and id so rlsPledgeFillDate can restore the earlier pledge;
            // the ids are also what decides which draft array process saves.
            rlspledgeBillIds.add(draft.getString("draftbillno"));
            rlspledgeEntryIds.add(draft.getLong("id"));
            if ("2".equals(draft.getDynamicObject("draftbilltype").getString("billmedium"))) {
                String elccirculatestatus = draft.getString("elccirculatestatus");
                // The electronic circulation status is overwritten with "TF0304" only when it
                // already has a value.
                if (EmptyUtil.isNoEmpty(elccirculatestatus) ) {
                    draft.set("elccirculatestatus", "TF0304");
                }
            }
        } else if (DraftTradeTypeEnum.PLEDGE.getValue().equals(tradeType)) {
            // Undoing a pledge clears every pledgee field that rlsPledgeFillDate would otherwise
            // restore.
            draft.set("pledgeetype", null);
            draft.set("pledgeetext", null);
            draft.set("pledgeetypebase", null);
            draft.set("pledgeebase", null);
            draft.set("pledgeeaccounttext", null);
            draft.set("pledgeeaccount", null);
            draft.set("pledgeeopenbank", null);
        } else if (DraftTradeTypeEnum.COLLECT.getValue().equals(tradeType)) {
            draft.set("eledraftstatusnew", EleDraftNoteStatusEnum.CS03.getValue());
            needDealCollectBillSet.add(draft.getLong("id"));
        } else if (DraftTradeTypeEnum.REDEEM.getValue().equals(tradeType)){
            draft.set("redeem","0");
            // Takes this entry's amount back out of the redeemed total. Example: redeemamount 1000
            // and billamt 400 leave 600.
            draft.set("redeemamount",draft.getBigDecimal("redeemamount").subtract(billamt));
        }
    }

    private void fillDraftBillFinshDate(DynamicObject[] dataEntities) {
        if (EmptyUtil.isEmpty(dataEntities)) {
            return;
        }
        // Draft ids are split by side: TRADTYPES trades collect receivable ids, and PAYOFF trades
        // collect payable ids.
        Set<Long> payids=new HashSet<>();
        Set<Long> recids=new HashSet<>();
        for(DynamicObject drafttradbill:dataEntities){
            // Draw-fail bills were only reset in process, so their drafts keep their finish date.
            if(drawFailBillIdSet.contains(drafttradbill.getLong("id"))){
                continue;
            }
            String tradeType=drafttradbill.getString("tradetype");
            DynamicObjectCollection entrys = drafttradbill.getDynamicObjectCollection("entrys");
            if(TRADTYPES.contains(tradeType)){
                for(DynamicObject entry:entrys){
                    long recid=entry.getDynamicObject("draftbill").getLong("id");
                    recids.add(recid);
                }
            }else if(Objects.equals(DraftTradeTypeEnum.PAYOFF.getValue(),tradeType)){
                for(DynamicObject entry:entrys){
                    long payid=entry.getDynamicObject("draftbill").getLong("id");
                    payids.add(payid);
                }
            }
        }

        // Start as arrays of nulls sized to the id sets; they are replaced by loaded records when
        // a set is non-empty. An empty set gives a zero-length array, so its loops and save are
        // skipped.
        DynamicObject[] paydynamicObjects=new DynamicObject[payids.size()];
        DynamicObject[] recdynamicObjects=new DynamicObject[recids.size()];
        if(recids!=null&&recids.size()>0){
            QFilter recqFilter=new QFilter("id", "in",recids.toArray(new Long[0]));
            // Loads only id and bizfinishdate, clears the date and saves, so no other draft field
            // is written here.
            recdynamicObjects=BusinessDataServiceHelper.load("cdm_receivablebill", "id,bizfinishdate", new QFilter[]{recqFilter});
        }
        if(payids!=null&&payids.size()>0){
            QFilter qFilter=new QFilter("id", "in",payids.toArray(new Long[0]));
            paydynamicObjects=BusinessDataServiceHelper.load("cdm_payablebill", "id,bizfinishdate", new QFilter[]{qFilter});
        }
        if(paydynamicObjects!=null&&paydynamicObjects.length>0){
            for(DynamicObject paybill:paydynamicObjects){
                paybill.set("bizfinishdate",null);
            }
        }
        if(recdynamicObjects!=null&&recdynamicObjects.length>0){
            for(DynamicObject recbill:recdynamicObjects){
                recbill.set("bizfinishdate",null);
            }
        }
        if(paydynamicObjects!=null&&paydynamicObjects.length>0){
            TmcDataServiceHelper.save(paydynamicObjects);
        }
        if(recdynamicObjects!=null&&recdynamicObjects.length>0){
            TmcDataServiceHelper.save(recdynamicObjects);
        }
        logger.info("确认完成回填票据业务处理完成日期成功!");
    }
    private void rlsPledgeFillDate(DynamicObject[] draftArr, List<String> rlspledgeBillIds, List<Long> rlspledgeEntryIds) {
        // 解质押
        logger.info("rlsPledgeFillDate is start");
        // The emptiness check uses the bill numbers, but the query filters on the draft ids
        // gathered alongside them.
        if (!EmptyUtil.isEmpty(rlspledgeBillIds)) {
            try {
                // Finds pledge trade bills whose entries contain the drafts being released, so
                // each draft can get its earlier pledge data back.
                QFilter qFilter1 = new QFilter("entrys.draftbill", "in", rlspledgeEntryIds);
                QFilter qFilter2 = new QFilter("tradetype", "=", "pledge");
                String selectFields="pledgeenddate,pledgeetype,pledgeetext,pledgeetypebase,pledgeebase,pledgeeaccounttext,pledgeeaccount,pledgeeopenbank,entrys.draftbill";
                // 解质押票据对应的质押交易单
                DynamicObjectCollection pledgebillArr = QueryServiceHelper.query("cdm_drafttradebill", selectFields,
                        new QFilter[]{qFilter1, qFilter2});
                Map<String, DynamicObject> pledgeMap = new HashMap<>();
                for (DynamicObject pledge : pledgebillArr) {
                    // Keyed by the draft id as a string; if several pledge bills contain the same
                    // draft, the last returned row wins.
                    pledgeMap.put(pledge.getString("entrys.draftbill"), pledge);
                }
                for (DynamicObject draft : draftArr) {
                    // Compares by the draft's primary key rendered as a string, matching the map
                    // keys.
                    if (null != pledgeMap.get(draft.getPkValue().toString())) {
                        draft.set("draftbillstatus", DraftBillStatusEnum.PLEDGED.getValue());
                        DynamicObject pledge = pledgeMap.get(draft.getPkValue().toString());
                        // 质押到期日不晚于票据到期日
                        Date expireDate = draft.getDate("draftbillexpiredate");
                        Date pledgeEndDate = pledge.getDate("pledgeenddate");
                        // The restored pledge end date is capped at the draft's expiry: if the
                        // pledge ended later than the draft expires, the expiry date is used;
                        // otherwise the pledge end date is copied as is.
                        if (EmptyUtil.isNoEmpty(expireDate) && EmptyUtil.isNoEmpty(pledgeEndDate)
                                && pledgeEndDate.compareTo(expireDate) > 0) {
                            draft.set("pledgeenddate", expireDate);
                        } else {
                            draft.set("pledgeenddate", pledgeEndDate);
                        }
                        draft.set("pledgeetype", pledge.getString("pledgeetype"));
                        draft.set("pledgeetext", pledge.getString("pledgeetext"));
                        draft.set("pledgeetypebase", pledge.getString("pledgeetypebase"));
                        draft.set("pledgeebase", pledge.get("pledgeebase"));
                        draft.set("pledgeeaccounttext", pledge.getString("pledgeeaccounttext"));
                        draft.set("pledgeeaccount", pledge.get("pledgeeaccount"));
                        draft.set("pledgeeopenbank", pledge.get("pledgeeopenbank"));
                    }
                }
                logger.info("fill Date end");
            } catch (Exception e) {
                logger.error("rlsPledgeFillDate error is:" + e);
            }
        }
    }
    private void writePayStatus(DynamicObject data, Map<Long, DynamicObject> idAndbillMap, boolean isSucWriteBack) {
        String sourceBillId=data.getString("sourcebillid");
        // A pay bill found through its selected endorse bills takes precedence over the trade
        // bill's own sourcebillid.
        String sourcePayBillId=DraftHelper.checkReleatedByPayBillSelectEndorseBill(data);
        if(EmptyUtil.isNoEmpty(sourcePayBillId)){
            sourceBillId=sourcePayBillId;
        }
        // Nothing is done when there is no source pay bill id or it is "0".
        if (EmptyUtil.isNoEmpty(sourceBillId) && !"0".equals(sourceBillId)) {
            DynamicObject[] payBills=TmcDataServiceHelper.load("cas_paybill", "id,billstatus,draftbill", new QFilter[]{new QFilter("id", "=", Long.valueOf(sourceBillId))});
            long id=Long.parseLong(sourceBillId);
            if(payBills.length>0){
                // True when the pay bill's selected drafts carry more than one distinct rptype,
                // that is, when it mixes receivable and payable drafts.
                boolean isFixSelectDrafts = payBills[0].getDynamicObjectCollection("draftbill").stream().filter(o -> o.getDynamicObject("fbasedataid") != null).map(o -> o.getDynamicObject("fbasedataid").getString("rptype")).distinct().count() > 1;
                // The pay bill's payment is cancelled when the issucwriteback parameter is on or
                // when the drafts are mixed. It runs in its own new transaction with isfrombill
                // and fromdraw set, and its result is not checked.
                if (isSucWriteBack || isFixSelectDrafts) {
                    try (TXHandle tx = TX.requiresNew()) {
                        List<Long> idList = new ArrayList<>();
                        idList.add(id);
                        OperateOption create = OperateOption.create();
                        create.setVariableValue("isfrombill", "y");
                        create.setVariableValue("fromdraw", "y");
                        TmcOperateServiceHelper.execOperate("cancelpay", "cas_paybill", idList.toArray(), create);
                    }
                }
            }

            //更新应收单和应付单关联的付款单分录
            Set<Long> recBillSet = idAndbillMap.keySet();
            DynamicObject[] recBillArr = BusinessDataServiceHelper.load("cdm_receivablebill",
                    "id,releatedcasbillentrys,releatedcasbillentrys.rel_billtype,releatedcasbillentrys.rel_billno,releatedcasbillentrys.rel_billid,releatedcasbillentrys.rel_bizdate,releatedcasbillentrys.rel_billamount,releatedcasbillentrys.rel_isrefuse,releatedcasbillentrys.rel_modifytime,releatedcasbillentrys.rel_createtime",
                    new QFilter[]{new QFilter("id", "in", recBillSet), new QFilter("rptype", "=", "receivebill")});
            Set<DynamicObject> payBillSet = new HashSet<>();

            // One row per selected draft of the pay bill, giving the draft ids referenced through
            // draftbill.fbasedataid.
            DynamicObjectCollection casPayDatas= QueryServiceHelper.query("cas_paybill", "id,billstatus,billno,bizdate,draftbill.fbasedataid",
                    new QFilter[]{new QFilter("id", "=", Long.valueOf(id))});
            if(EmptyUtil.isNoEmpty(casPayDatas)){
                Set<Long> payBillIdSet=casPayDatas.stream().map(e -> e.getLong("draftbill.fbasedataid")).collect(Collectors.toSet());
                if(EmptyUtil.isNoEmpty(payBillIdSet)){
                    //过滤掉应收
                    payBillIdSet.removeAll(recBillSet);
                    DynamicObject[] payBillArr = BusinessDataServiceHelper.load("cdm_payablebill",
                            "id,releatedcasbillentrys,releatedcasbillentrys.rel_billtype,releatedcasbillentrys.rel_billno,releatedcasbillentrys.rel_billid,releatedcasbillentrys.rel_bizdate,releatedcasbillentrys.rel_billamount,releatedcasbillentrys.rel_isrefuse,releatedcasbillentrys.rel_modifytime,releatedcasbillentrys.rel_createtime",
                            new QFilter[]{new QFilter("id", "in", payBillIdSet), new QFilter("rptype", "=", "paybill")});

                    if(EmptyUtil.isNoEmpty(payBillArr)){
                        payBillSet.addAll(Arrays.stream(payBillArr).collect(Collectors.toSet()));
                    }
                }

            }
            // Source drafts returned by DraftHelper are added only when at least one receivable
            // bill was loaded above.
            Set<DynamicObject> sourceRecBillSet = DraftHelper.getSourceSuccDraftBillWhenRepay(false, false, data);
            if(EmptyUtil.isNoEmpty(recBillArr)){
                Set<DynamicObject> recBillDySet = Arrays.stream(recBillArr).collect(Collectors.toSet());
                if(EmptyUtil.isNoEmpty(sourceRecBillSet)){
                    recBillDySet.addAll(sourceRecBillSet);
                }
                // Removes the pay bill's related-cash entry from these receivable bills and saves
                // only those the helper returns as changed.
                Set<DynamicObject> neddUpdateRecBills = DraftHelper.updateDratBillCasEntry(recBillDySet, "cas_paybill", "delete", id);
                if(EmptyUtil.isNoEmpty(neddUpdateRecBills)){
                    SaveServiceHelper.save(neddUpdateRecBills.toArray(new DynamicObject[0]));
                }
            }

            if(EmptyUtil.isNoEmpty(payBillSet)){
                // The same related-entry removal is applied to the payable drafts referenced by
                // the pay bill.
                Set<DynamicObject> neddUpdatePayBills = DraftHelper.updateDratBillCasEntry(payBillSet, "cas_paybill", "delete", id);
                if(EmptyUtil.isNoEmpty(neddUpdatePayBills)){
                    SaveServiceHelper.save(neddUpdatePayBills.toArray(new DynamicObject[0]));
                }
            }
        }
    }
    @Override
    public void handlerException(DynamicObject[] dataEntities) throws KDException {
        // After the base handling, the credit-limit returns cancelled so far are put back, so a
        // failed cancel leaves credit usage as it was.
        super.handlerException(dataEntities);
        returnCreditLimit();
    }
    private void returnCreditLimit() {
        for (DynamicObject payableBill : successCancelReturnCreditLimitMapList)
        {
            // Uses the payable bill's issue date, or the current time when it has none, as the
            // date of the credit return.
            Date date = payableBill.getDate("issuedate");
            if (EmptyUtil.isEmpty(date)) {
                date = new Date();
            }
            CreditLimitInfo creditLimitInfo = CreditLimitServiceHelper
                    .returnCreditLimit(payableBill, payableBill, false, payableBill.getBigDecimal("creditamount"), payableBill.getLong("id"), false, date);
            boolean isRpcSuccess = creditLimitInfo.isSuccess();
            // A failed return is only logged, and the loop continues with the next bill.
            if (!isRpcSuccess) {
                logger.error("返还授信额度失败:" + creditLimitInfo.getMessage());
            }
        }
    }
    private void cancelReturnCreditLimit(DynamicObject payableBill) {
        CreditLimitInfo creditLimitInfo = CreditLimitServiceHelper
                .cancelReturnCreditLimit(payableBill, payableBill, false, payableBill.getBigDecimal("creditamount"), payableBill.getLong("id"));
        boolean isRpcSuccess = creditLimitInfo.isSuccess();
        // Success is recorded for rollback by handlerException; failure throws a business
        // exception with the service's message, stopping the process.
        if (isRpcSuccess) {
            successCancelReturnCreditLimitMapList.add(payableBill);
        } else {
            throw new KDBizException(creditLimitInfo.getMessage());
        }
    }
    public void deleteCasBill(DynamicObject[] dataEntities){
        List<Long> waitDelRecBillTradeIdList=new ArrayList<>();
        List<Long> waitDelPayBillTradeIdList=new ArrayList<>();
        for(DynamicObject data:dataEntities){
            String tradeType = data.getString("tradetype");
            // Discount and collect trades delete receipt bills, and pay bills too only for a full
            // discount; payoff and pay-interest trades delete pay bills; refunds delete both.
            if (DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradeType) || DraftTradeTypeEnum.COLLECT.getValue().equals(tradeType)) {
                waitDelRecBillTradeIdList.add((Long) data.getPkValue());
                //如果是全部贴现,才会参与付款申请单的完结,此时才需要回退完结单据,部分贴现是通过部分付款单据完结,删除部分贴现的时候，不能直接撤回付款单据
                if(data.getBoolean("isalldiscount")){
                    waitDelPayBillTradeIdList.add((Long) data.getPkValue());
                }
            } else if(DraftTradeTypeEnum.PAYOFF.getValue().equals(tradeType)) {
                waitDelPayBillTradeIdList.add((Long) data.getPkValue());
            } else if(DraftTradeTypeEnum.REFUND.getValue().equals(tradeType)){
                waitDelPayBillTradeIdList.add((Long) data.getPkValue());
                waitDelRecBillTradeIdList.add((Long) data.getPkValue());
            }else if (DraftTradeTypeEnum.PAYINTEREST.getValue().equals(tradeType)){
                //删除付息生成的付款单
                waitDelPayBillTradeIdList.add((Long) data.getPkValue());
            }
        }
        // Any value for "cancelbycas" counts; when present, the pay bills are not deleted, though
        // bank journals and receipt bills still are.
        boolean isCancelbyCas = this.operationVariable.containsKey("cancelbycas");
        logger.info("cancelbycas is:"+isCancelbyCas);
        if (!CollectionUtils.isEmpty(waitDelPayBillTradeIdList)) {
            Map<String, HashSet<Long>> tgtBillMap = BFTrackerServiceHelper.findTargetBills("cdm_drafttradebill", waitDelPayBillTradeIdList.toArray(new Long[0]));
            HashSet<Long> payBillIdList = tgtBillMap.get("cas_paybill");
            // If some target pay bills have a billstatus other than "G", only those are deleted;
            // if all are "G", all are deleted. Example: targets {1,2,3} with only 2 at "G" delete
            // {1,3}.
            if (!CollectionUtils.isEmpty(payBillIdList) && !isCancelbyCas) {
                Object[] payBIllPkIdArr= payBillIdList.toArray();
                DynamicObjectCollection cas_paybillColl= QueryServiceHelper.query("cas_paybill", "id",
                        new QFilter[]{new QFilter("id", "in", payBillIdList),new QFilter("billstatus", "!=","G")});
                //有状态不为G的付款单时，只删除这些付款单
                if(EmptyUtil.isNoEmpty(cas_paybillColl)){
                    Set<Long> payBIllIdfSet=cas_paybillColl.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
                    payBIllPkIdArr=payBIllIdfSet.toArray();
                }
                if(EmptyUtil.isNoEmpty(payBIllPkIdArr)){
                    OperateOption option=OperateOption.create();
                    // Both flags are passed to the pay bill delete operation.
                    option.setVariableValue("cdm_drafttradebill_ignore", "1");
                    option.setVariableValue("isdelbydraft", "1");
                    TmcOperateServiceHelper.execOperate("delete", "cas_paybill", payBIllPkIdArr, option, true);
                }
            }
            HashSet<Long> bankBillIdList = tgtBillMap.get("cas_bankjournal");
            if (!CollectionUtils.isEmpty(bankBillIdList)) {
                OperateOption create = OperateOption.create();
                // The delByOp variable is set to "op" for the bank journal delete.
                create.setVariableValue("delByOp","op");
                TmcOperateServiceHelper.execOperate("delete", "cas_bankjournal", bankBillIdList.toArray(), create, true);
            }
        }
        if (!CollectionUtils.isEmpty(waitDelRecBillTradeIdList)) {
            Map<String, HashSet<Long>> tgtBillMap = BFTrackerServiceHelper.findTargetBills("cdm_drafttradebill", waitDelRecBillTradeIdList.toArray(new Long[0]));
            HashSet<Long> recBillIdList = tgtBillMap.get("cas_recbill");
            if (!CollectionUtils.isEmpty(recBillIdList)) {
                OperateOption option=OperateOption.create();
                // Receipt bills targeted from the collected trade bills are deleted with
                // cdm_drafttradebill_ignore set.
                option.setVariableValue("cdm_drafttradebill_ignore","1");
                TmcOperateServiceHelper.execOperate("delete", "cas_recbill", recBillIdList.toArray(), option, true);
            }
        }
        if(!isCancelbyCas){
            logger.info("is will to do lock deal");
        }
    }
    @Override
    public void onReturnOperation(IOperationResult e) throws KDException {
        super.onReturnOperation(e);
        logger.info("TradeBillCancelDrawService onReturnOperation start");
        // An empty or null lock list means there is nothing to release, so the method returns
        // early.
        if (CollectionUtils.isEmpty(successLockDraftIdList)) {
            logger.info("release TradeBillCancelDrawService succLockSet is null");
            return;
        }
        try {
            logger.info("release lock："+ JSON.toJSONString(successLockDraftIdList));
            // All locks are released in one call under entity "cdm_draftbillf7" and group
            // BILLTYPE; the result map is only logged.
            Map<String, Boolean> releaseResultMap = MutexServiceHelper
                    .batchRelease(successLockDraftIdList, "cdm_draftbillf7", BILLTYPE);
            logger.info("releaseResultMap is:{}", SerializationUtils.toJsonString(releaseResultMap));
        } catch (Exception e1) {
            logger.error("release eror is:", e1);
            // A release failure is rethrown as a localized business exception; the finally block
            // still empties the list, so a repeated call releases nothing.
            throw new KDBizException(ResManager.loadKDString("释放互斥锁失败", "ReceivErrorCode_31", "tmc-cdm-business", new Object[0]));
        }finally{
            successLockDraftIdList.clear();
        }
    }
    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        for(DynamicObject dataEntity:dataEntities){
            if(drawFailBillIdSet.contains(dataEntity.getLong("id"))){
                continue;
            }
            String source = dataEntity.getString("source");
            String tradeType = dataEntity.getString("tradetype");
            // Only collect-related bills, by source "fromcollect" or trade type "collect", get
            // their draft logs reset.
            if("fromcollect".equals(source)||"collect".equals(tradeType)){
                DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("entrys");
                // The log ids were filled onto the entries by fillBillLogId during process.
                Set<Long> billLogIds = entrys.stream().map(o -> o.getLong("billlogid")).collect(Collectors.toSet());
                QFilter idQf=new QFilter("id", "in",billLogIds);
                DynamicObject[] draftLogArr= BusinessDataServiceHelper.load("cdm_draftbill_log", "id,bizstatus,draftid,deleteflag",new QFilter[]{idQf});
                Set<DynamicObject> needupdateLogDySet=new HashSet<>();
                for(DynamicObject draftLog:draftLogArr){
                    // Logs already active with bizstatus "process" are left unsaved; the others
                    // are undeleted and set back to "process".
                    if(draftLog.getBoolean("deleteflag")||!"process".equals(draftLog.getString("bizstatus"))){
                        draftLog.set("deleteflag",Boolean.FALSE);
                        draftLog.set("bizstatus","process");
                        needupdateLogDySet.add(draftLog);
                    }
                }
                if(EmptyUtil.isNoEmpty(needupdateLogDySet)){
                    SaveServiceHelper.save(needupdateLogDySet.toArray(new DynamicObject[0]));
                }
            }
        }
    }

    /**
     * 清空核销信息
     * @param taradeBill
     */
    private void clearWriteOffInfo(DynamicObject taradeBill){
        // Zeroes the four write-off totals, sets the status back to INIT and empties
        // writeoffentry; the caller saves the bill afterwards.
        taradeBill.set("unwriteoffpayamountsum",BigDecimal.ZERO);
        taradeBill.set("unwriteoffedrecamountsum",BigDecimal.ZERO);
        taradeBill.set("writeoffedpayamountsum",BigDecimal.ZERO);
        taradeBill.set("writeoffedrecamountsum",BigDecimal.ZERO);
        taradeBill.set("writeoffstatus", WriteOffStatusEnum.INIT.getValue());
        DynamicObjectCollection writeoffentry = taradeBill.getDynamicObjectCollection("writeoffentry");
        writeoffentry.clear();
    }
}
