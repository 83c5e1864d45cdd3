/*
 * Synchronises a batch of electronic draft bill records with the bank-enterprise interface and
 * applies each returned detail to its matching record. The constructor indexes the batch and
 * creates one NoteResult per bill id. The framework then uses validate, getRequestBuilder and
 * getServiceUrl to send the request. Exactly one of handleResultBody, handleEBException or
 * rollback sets the outcome, and getEBResult reads it. The shared result map is the only state
 * these handlers change. handleResultBody updates each matched record, sets its query category,
 * saves it and may store it as a receivable bill. dealSameBillNo also updates other records of the
 * same note number on the receive and pay sides.
 */
package kd.tmc.cdm.business.ebservice.service.draftbill;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.business.ebservice.draftbill.impl.EleDraftBillUpdater;
import kd.tmc.cdm.business.ebservice.log.BankLogInfoElcFactory;
import kd.tmc.cdm.business.ebservice.request.builder.draftbill.EleDraftBillSyncRequestBuilder;
import kd.tmc.cdm.business.ebservice.request.datasource.draftbill.EleDraftBillBatchRequestDataSource;
import kd.tmc.cdm.business.service.EleBillCommonHelper;
import kd.tmc.cdm.business.service.billstorage.PayEleBillStorageService;
import kd.tmc.cdm.business.service.billstorage.RecEleBillStorageService;
import kd.tmc.cdm.business.service.billstorage.bean.StorageResult;
import kd.tmc.cdm.common.enums.DraftBillOpStatusEnum;
import kd.tmc.cdm.common.enums.ElcDraftBillOpEnum;
import kd.tmc.cdm.common.enums.EleDraftBillStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftCirStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftExistCatEnum;
import kd.tmc.cdm.common.enums.EleDraftNoteStatusEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.helper.BankCateHelper;
import kd.tmc.cdm.common.helper.EleDraftHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.data.NoteResult;
import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.service.ebservice.service.IEBService;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.sync.DraftBillSyncDetail;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.sync.DraftBillSyncResponseBody;
import kd.tmc.fbp.webapi.ebentity.biz.status.EbStatus;

import org.apache.commons.lang3.StringUtils;

/**
 * One instance serves a single batch: the bill list and the indexes built from it are fixed at
 * construction, while the NoteResult objects in the result map are changed in place by whichever
 * handler runs.
 */
public class EleDraftBillBatchSyncServiceImpl implements IEBService<List<NoteResult>> {

    private static final Log logger = LogFactory.getLog(EleDraftBillBatchSyncServiceImpl.class);

    /**
     * validate and getBankCateId read element 0, so the list must not be empty, and the batch is
     * treated as one company and one applicant account.
     */
    private final List<DynamicObject> bills;
    /**
     * Keyed by bill id. It starts with one entry per bill, and handleResultBody can add or replace
     * entries for detailSeqIDs that match no bill.
     */
    private final Map<Long, NoteResult> result;
    /**
     * Keyed by the bill's id as a string. getUpdateBill looks it up with the response detailSeqID,
     * so a hit requires that detailSeqID equal the bill id text. On duplicate keys the first bill
     * is kept.
     */
    private final Map<String, DynamicObject> billMap;
    /**
     * Key is billno, "_" and detailseqid joined; for billno "A1" and detailseqid "9" the key is
     * "A1_9". On duplicate keys the first bill is kept.
     */
    private final Map<String, DynamicObject> billNoMap;

    /**
     * The result map is sized to the batch. An empty list yields empty indexes, but validate would
     * then fail on bills.get(0).
     */
    public EleDraftBillBatchSyncServiceImpl(List<DynamicObject> bills) {
        this.bills = bills;
        result = new HashMap<>(bills.size());
        // key=detailSeqID
        this.billMap = bills
                .stream()
                .collect(Collectors.toMap(o1 -> o1.getString("id"), Function.identity(), (k1, k2) -> k1));
        //key=billno_detailSeqID
        this.billNoMap = bills
                .stream()
                .collect(Collectors.toMap(o1 -> o1.getString("billno") + "_" + o1.getString("detailseqid"), Function.identity(), (k1, k2) -> k1));
        // Each bill gets a NoteResult holding only its id. The status code stays unset until a
        // handler sets it, so bills skipped by handleResultBody keep no status. A repeated id
        // replaces the earlier NoteResult.
        for (DynamicObject bill : bills) {
            NoteResult noteResult = new NoteResult();
            noteResult.setBillId(bill.getLong("id"));
            this.result.put(bill.getLong("id"), noteResult);
        }
    }

    @Override
    public boolean validate() {
        // The company check uses only the first bill's company id but passes every seeded result,
        // so the whole batch is judged against that one company.
        return EleBillCommonHelper.isCorrectTimeToEB(
                new ArrayList<>(this.result.values()),
                bills.get(0).getDynamicObject("company").getLong("id")
        );
    }

    @Override
    public void beforeRequest() {

    }

    @Override
    public void rollback(String errMsg, Exception e) {
        // Overwrites every result with ROLLBACK and the same message, including entries already
        // set by another handler.
        for (NoteResult noteResult : this.result.values()) {
            noteResult.setStatusCode(EBResultStatusCode.ROLLBACK);
            noteResult.setErrMsg(errMsg);
        }
    }

    @Override
    public void handleEBException(String resultBody, String errMsg, Exception e) {
        // Marks every result in the batch ERROR with the same message; no per-bill distinction is
        // made.
        for (NoteResult noteResult : this.result.values()) {
            noteResult.setStatusCode(EBResultStatusCode.ERROR);
            noteResult.setErrMsg(errMsg);
        }
    }

    @Override
    public void handleResultBody(String resultBody) {
        logger.info("EleDraftBillBatchSyncServiceImpl.handleResultBody do");
        // The response carries one batchSeqId for the whole body and a detail list with one entry
        // per note.
        DraftBillSyncResponseBody draftBillSyncResponseBody = JSON.parseObject(resultBody, DraftBillSyncResponseBody.class);
        List<DraftBillSyncDetail> detailList = draftBillSyncResponseBody.getDetails();
        // Each detailSeqID is parsed as a long primary key, so a non-numeric value throws
        // NumberFormatException before any detail is handled.
        Object[] elePkValues = detailList.stream().map(o1 -> Long.parseLong(o1.getDetailSeqID())).toArray();
        // Records are loaded from cdm_electronic_rec_deal and keyed by id text, so getUpdateBill
        // can fall back to them when the batch itself has no match.
        DynamicObject[] updateBillDb = TmcDataServiceHelper.load(elePkValues, EntityMetadataCache.getDataEntityType("cdm_electronic_rec_deal"));
        Map<String, DynamicObject> updateBillDbMap = Arrays.stream(updateBillDb).collect(Collectors.toMap(o1 -> o1.getString("id"), Function.identity(), (k1, k2) -> k1));
        for (DraftBillSyncDetail syncInfo : detailList) {
            DynamicObject bill = getUpdateBill(syncInfo, updateBillDbMap);
            // An unmatched detail gets a fresh ERROR result under its parsed detailSeqID,
            // replacing any seeded result with that key.
            if (bill == null) {
                NoteResult noteResult = new NoteResult();
                noteResult.setBillId(Long.parseLong(syncInfo.getDetailSeqID()));
                noteResult.setStatusCode(EBResultStatusCode.ERROR);
                noteResult.setErrMsg(ResManager.loadKDString("银企返回的detailSeqID不存在对应数据", "EleDraftBillQueryServiceImpl_1", "tmc-cdm-business"));
                this.result.put(Long.parseLong(syncInfo.getDetailSeqID()), noteResult);
                continue;
            }
            String batchSeqId = bill.getString("batchseqid");
            String resBatchSeqId = draftBillSyncResponseBody.getBatchSeqId();
            // The result is looked up by detailSeqID. It can be null when the bill came from the
            // database or billNo fallback under a different id, hence the null checks below.
            NoteResult noteResult = result.get(Long.parseLong(syncInfo.getDetailSeqID()));
            //批次号与响应批次号不一致时跳过
            if (!batchSeqId.equals(resBatchSeqId)) {
                logger.info("EleDraftBillBatchSyncServiceImpl.handleResultBody batchSeqId is not equals bill batchSeqId = {},draftBillSyncResponseBody batchSeqId = {}", batchSeqId, resBatchSeqId);
                if (noteResult != null) {
                    noteResult.setStatusCode(EBResultStatusCode.SUCCESS);
                }
                continue;
            }

            //已经成功的批次不需要再更新
            if (EbStatus.BANK_SUCCESS.getName().equals(bill.getString("ebstatus"))) {
                continue;
            }

            // The company is captured before syncUpdate and later passed to the receivable storage
            // call.
            DynamicObject company = bill.getDynamicObject("company");

            //更新电子票据内容
            EleDraftBillUpdater.getInstance().syncUpdate(bill, syncInfo);
            bill.set("opstatus", DraftBillOpStatusEnum.SYNC_SUCCESS.getValue());

            if (noteResult != null) {
                noteResult.setStatusCode(EBResultStatusCode.SUCCESS);
            }
            // dealSameBillNo fills this list. Only its first id is used for the back-to-back
            // write-back.
            List<Long> innerTradeBillIdSet = new ArrayList<>(1);
            // Runs before this bill is saved. It saves and stores other records of the same note
            // number, and returns true only when a trade bill from a draft allocation was found.
            boolean isFromAlloc = dealSameBillNo(bill, innerTradeBillIdSet);
            logger.info("is isFromAlloc that:" + isFromAlloc + "eledraft id:" + bill.getLong("id"));
            String ebStatus = bill.getString("ebstatus");
            String tradeType = bill.getString("tradetype");
            String noteStatus = bill.getString("notestatus");
            String cirStatus = bill.getString("cirstatus");
            String ticketStatus = bill.getString("ticketstatus");
            BigDecimal locAmt = bill.getBigDecimal("locamt");

            // Sign-in success clears the category when the note is CS03 with TF0304 or the ticket
            // is PLEDGESIGNED, and sets HOLD otherwise. Present-payment success sets HISTORYHOLD.
            // Any other case keeps the current value.
            if (EbStatus.BANK_SUCCESS.getName().equals(ebStatus) && ElcDraftBillOpEnum.NOTESIGNIN.getValue().equals(tradeType)) {
                if ((StringUtils.equals(noteStatus, EleDraftNoteStatusEnum.CS03.getValue())
                        && StringUtils.equals(cirStatus, EleDraftCirStatusEnum.TF0304.getValue())
                ) || StringUtils.equals(ticketStatus, EleDraftBillStatusEnum.PLEDGESIGNED.getValue())) {
                    bill.set("querydrafttype", "");
                } else {
                    bill.set("querydrafttype", EleDraftExistCatEnum.HOLD.getValue());
                }
            } else if (EbStatus.BANK_SUCCESS.getName().equals(ebStatus) && ElcDraftBillOpEnum.PRESENTPAYMENT.getValue().equals(tradeType)) {
                bill.set("querydrafttype", EleDraftExistCatEnum.HISTORYHOLD.getValue());
            }

            //操作码为02、20、21的票据标记为承兑类存量
            String operationCode = bill.getString("operationcode");
            // Runs after the rules above and ignores ebstatus, so these operation codes always end
            // as ACCEPTNOTE.
            if ("02".equals(operationCode) || "20".equals(operationCode) || "21".equals(operationCode)) {
                bill.set("querydrafttype", EleDraftExistCatEnum.ACCEPTNOTE.getValue());
            }

            // The bill is saved here, separately from the storage block below, so an error there
            // does not reach this save through this code.
            TmcDataServiceHelper.save(new DynamicObject[]{bill});
            // 撤销、拒收不入库应收票据
            if (!ElcDraftBillOpEnum.NOTESIGNINREJECT.getValue().equals(tradeType)
                    && !ElcDraftBillOpEnum.NOTECANCLE.getValue().equals(tradeType)
                    ||//撤销成功且金额一致时，数据需要入库处理
                    (ElcDraftBillOpEnum.NOTECANCLE.getValue().equals(tradeType)
                            && EbStatus.BANK_SUCCESS.getName().equals(ebStatus)
                            && locAmt.compareTo(new BigDecimal(syncInfo.getOppAmount())) == 0)
            ) {
                // Because && binds tighter than ||, storage runs for any trade type except reject
                // and cancel, or for a successful cancel with equal amounts. For example, locamt
                // 100.00 and oppAmount "100" compare equal, since compareTo ignores scale.
                try (TXHandle handle = TX.notSupported()) {
                    try {
                        logger.info("EleDraftBillBatchSyncServiceImpl.handleResultBody do RecEleBillStorageService.storage eleBillId = {}", bill.getPkValue());
                        //电票转应收票据
                        List<StorageResult> storageResultList = RecEleBillStorageService.storage(Collections.singletonList(Long.valueOf(bill.getLong("id"))), company);
                        // Storage receives a one-element list, so only the first result is read;
                        // its bill id identifies the receivable created.
                        StorageResult storageResult = storageResultList.get(0);
                        //获取应收单id
                        Long billId = storageResult.getBillId();
                        // 回写应收票据 背靠背信息
                        if (EmptyUtil.isNoEmpty(innerTradeBillIdSet)) {
                            DynamicObject[] recBills = BusinessDataServiceHelper.load(
                                    "cdm_receivablebill",
                                    "id,company,innerendorsecaspayid,isfromalloc,billpool,poollockorg,poollockstatus,innerendorsetradeid",
                                    new QFilter[]{new QFilter("id", "=", billId)});
                            if (EmptyUtil.isNoEmpty(recBills)) {
                                DynamicObject recBill = recBills[0];
                                Long tradeBillId = innerTradeBillIdSet.get(0);
                                recBill.set("innerendorsetradeid", tradeBillId);
                                // For allocated bills the chain is followed: trade bill
                                // sourcebillid to allocation, allocation sourcebillid to
                                // cas_paybill. An empty query before the last step throws and is
                                // handled by the catch below.
                                if (isFromAlloc) {
                                    recBill.set("isfromalloc", true);
                                    // 业务处理单 -> 调票单 -> 付款单，付款组织与票据公司一致时回写付款单id
                                    DynamicObjectCollection tradeBillIdColl = QueryServiceHelper.query("cdm_drafttradebill", "id,sourcebillid", new QFilter[]{new QFilter("id", "=", tradeBillId)});
                                    long allocBillId = tradeBillIdColl.get(0).getLong("sourcebillid");
                                    DynamicObjectCollection allocBillColl = QueryServiceHelper.query("cdm_draftallocation", "id,sourcebillid", new QFilter[]{new QFilter("id", "=", allocBillId)});
                                    long allocSourceBillId = allocBillColl.get(0).getLong("sourcebillid");
                                    DynamicObjectCollection casPayBillColl = QueryServiceHelper.query("cas_paybill", "id,org", new QFilter[]{new QFilter("id", "=", allocSourceBillId)});
                                    if (EmptyUtil.isNoEmpty(casPayBillColl)) {
                                        DynamicObject casPayBill = casPayBillColl.get(0);
                                        long casOrgId = casPayBill.getLong("org");
                                        long draftBillCompanyId = recBill.getDynamicObject("company").getLong("id");
                                        // The pay bill id is written only when the pay bill's org
                                        // equals the receivable's company.
                                        if (casOrgId == draftBillCompanyId) {
                                            recBill.set("innerendorsecaspayid", casPayBill.getLong("id"));
                                        }
                                    }
                                    // Allocated receivables leave the bill pool: the pool, lock
                                    // status and lock org are cleared before saving.
                                    recBill.set("billpool", null);
                                    recBill.set("poollockstatus", "");
                                    recBill.set("poollockorg", null);
                                }
                                TmcDataServiceHelper.save(new DynamicObject[]{recBill});
                            }
                        }
                    } catch (Exception e) {
                        // The failure is recorded on this bill's result and the handle is marked
                        // for rollback. The rethrow stops the loop, so later details are not
                        // processed, and bills already saved stay saved.
                        if (noteResult != null) {
                            noteResult.setBillId(bill.getLong("id"));
                            noteResult.setStatusCode(EBResultStatusCode.ERROR);
                            noteResult.setErrMsg(ResManager.loadKDString("调用入库或反写异常, 请核对", "EleDraftBillQueryServiceImpl_0", "tmc-cdm-business"));
                        }
                        logger.error("EleDraftBillBatchSyncServiceImpl.handleResultBody do RecEleBillStorageService.storage eleBillId = {},error {}", bill.getPkValue(), e);
                        handle.markRollback();
                        throw new RuntimeException(e);
                    }
                }
            } else {
                // Cancel and reject records that are not stored only leave this log line, which
                // prints ticketstatus as old and notestatus as new.
                logger.info("拒收/撤销操作的电票不入库应收票据,noteNo = {},oldnoteStatus = {},newnoteStatus = {},cirstatus = {},tradeType = {}",
                        bill.getString("billno"), bill.getString("ticketstatus"), bill.getString("notestatus"),
                        bill.getString("cirstatus"), bill.getString("tradetype")
                );
            }
        }
        logger.info("EleDraftBillBatchSyncServiceImpl.handleResultBody done");
    }

    /**
     * Lookup order: the batch by id, then the loaded database records if any loaded at all, then
     * billno plus detailSeqID. When the database map is non-empty, a miss there returns null
     * without trying billNoMap.
     */
    private DynamicObject getUpdateBill(DraftBillSyncDetail syncInfo, Map<String, DynamicObject> updateBillDbMap) {
        if (this.billMap.get(syncInfo.getDetailSeqID()) == null) {
            if (updateBillDbMap.size() > 0) {
                return updateBillDbMap.get(syncInfo.getDetailSeqID());
            }
            if (this.billNoMap.get(syncInfo.getBillNo() + "_" + syncInfo.getDetailSeqID()) != null) {
                return this.billNoMap.get(syncInfo.getBillNo() + "_" + syncInfo.getDetailSeqID());
            }
            return null;
        } else {
            return this.billMap.get(syncInfo.getDetailSeqID());
        }
    }

    @Override
    public IEBRequestBuilder getRequestBuilder() {
        // The request is built from the same bill list that the result map was seeded from.
        return new EleDraftBillSyncRequestBuilder(new EleDraftBillBatchRequestDataSource(bills));
    }

    public String getEntityName() {
        return "cdm_electronicbill";
    }

    @Override
    public BankLogInfo getBankLogInfo() {
        // One bank log entry is generated for the whole batch.
        return BankLogInfoElcFactory.generateBatchBankLog(bills);
    }

    @Override
    public List<NoteResult> getEBResult() {
        // Returns a new list over a HashMap, so the order of results does not follow the bill
        // order.
        return new ArrayList<>(result.values());
    }

    @Override
    public String getServiceUrl() {
        return "/kapi/app/note/queryNoteReceivable";
    }

    public Long getBankCateId() {
        // The bank category comes only from the first bill's applicantacctext, so the batch is
        // assumed to share one account.
        return BankCateHelper.getBankCateId(bills.get(0).getString("applicantacctext"));
    }

    /**
     * Acts only on a successful sign-in. Matched trade bill ids are appended to the caller's list,
     * and the method returns true if any trade bill from cdm-draftallocate was found.
     */
    private boolean dealSameBillNo(DynamicObject electBill, List<Long> innerTradeBillIdSet) {
        boolean isFromAlloc = false;
        String tradeType = electBill.getString("tradetype");
        String ebStatus = electBill.getString("ebstatus");
        logger.info("EleDraftBillBatchSyncServiceImpl.dealSameBillNo noteNo = {}, tradeType = {} ,ebStatus = {}", electBill.getString("billno"), tradeType, ebStatus);
        if (ElcDraftBillOpEnum.NOTESIGNIN.getValue().equals(tradeType) && EbStatus.BANK_SUCCESS.getName().equals(ebStatus)) {
            // Matches other records with the same billno whose company name equals preholdername
            // or whose conectno equals holderaccno, in HOLD category with an endorse trade type,
            // on the receive side.
            QFilter eleRecQFilter = new QFilter("id", "!=", electBill.getLong("id"));
            //票据号码
            eleRecQFilter.and("billno", "=", electBill.getString("billno"));
            //票据公司名称
            eleRecQFilter.and(new QFilter("company.name", "=", electBill.getString("preholdername")).or(new QFilter("conectno", "=", electBill.getString("holderaccno"))));
            //存量类型
            eleRecQFilter.and(new QFilter("querydrafttype", "=", EleDraftExistCatEnum.HOLD.getValue()));
            //操作类型
            eleRecQFilter.and(new QFilter("tradetype", "=", ElcDraftBillOpEnum.NOTEENDORSE.getValue()));
            //票据包属性
            if (electBill.getBoolean("grdbag")) {
                //票据票据状态
                eleRecQFilter.and(new QFilter("notestatus", "=", EleDraftNoteStatusEnum.CS03.getValue()));
                //流转票据状态
                eleRecQFilter.and(new QFilter("cirstatus", "in", new String[]{EleDraftCirStatusEnum.TF0301.getValue(), EleDraftCirStatusEnum.TF0302.getValue()}));
            } else {
                //基础票据状态
                eleRecQFilter.and(new QFilter("ticketstatus", "=", EleDraftBillStatusEnum.RECITE.getValue()));
            }
            //应收付类型
            eleRecQFilter.and(new QFilter("rptype", "=", ReceivePayTypeEnum.RECEIVEBILL.getValue()));
            // Excluding both final bank states limits the search to endorsements still awaiting a
            // result.
            eleRecQFilter.and(new QFilter("ebstatus", "not in", new String[]{EbStatus.BANK_SUCCESS.getName(), EbStatus.BANK_FAIL.getName()}));
            DynamicObjectCollection electRecBills = QueryServiceHelper.query("cdm_electronic_sign_deal", "id", new QFilter[]{eleRecQFilter});
            logger.info("EleDraftBillBatchSyncServiceImpl.dealSameBillNo noteId = {}, eleRecQFilter = {}, electRecBills.size= {}", electBill.getString("id"), eleRecQFilter.toString(), electRecBills.size());
            if (electRecBills.size() > 0) {
                Object[] existEleRecIds = electRecBills.stream().map(o -> o.getLong("id")).toArray();
                logger.info(String.format("内部调票背书待签收更新操作结果，查询同票号id = %s", existEleRecIds));
                DynamicObject[] existElectRecBills = BusinessDataServiceHelper.load(
                        existEleRecIds, EntityMetadataCache.getDataEntityType("cdm_electronic_sign_deal"));
                // Nothing loaded means no update, and the pay-side search below is skipped as
                // well.
                if (existElectRecBills.length == 0) {
                    return isFromAlloc;
                }
                for (DynamicObject existElectBill : existElectRecBills) {
                    long existEleRecId = existElectBill.getLong("id");
                    //更新同票号的待签收记录
                    if (existElectBill.getBoolean("grdbag")) {
                        //票据包子包区间开始值相同才更新
                        String billSubRangeStart = existElectBill.getString("subrange").substring(0, existElectBill.getString("subrange").indexOf("-"));
                        // The range start is the text before the first "-", so "1-100" yields "1".
                        // Only records whose start equals this bill's start are updated; a range
                        // without "-" makes substring throw.
                        String recSubRangeStart = electBill.getString("subrange").substring(0, electBill.getString("subrange").indexOf("-"));
                        if (!billSubRangeStart.equals(recSubRangeStart)) {
                            continue;
                        }
                        // The record is moved to signed status and takes this bill's full
                        // subrange.
                        existElectBill.set("notestatus", EleDraftNoteStatusEnum.CS03.getValue());
                        existElectBill.set("cirstatus", EleDraftCirStatusEnum.TF0301.getValue());
                        existElectBill.set("subrange", electBill.getString("subrange"));
                    } else {
                        existElectBill.set("ticketstatus", EleDraftBillStatusEnum.RECITESIGNED.getValue());
                    }
                    // The entry check guarantees BANK_SUCCESS here, so the category below is
                    // always set to HISTORYHOLD.
                    existElectBill.set("ebstatus", electBill.getString("ebstatus"));

                    if (EbStatus.BANK_SUCCESS.getName().equals(electBill.getString("ebstatus"))) {
                        existElectBill.set("querydrafttype", EleDraftExistCatEnum.HISTORYHOLD.getValue());
                    }
                    // splitBill is applied before save, so the saved record includes its effect.
                    EleDraftHelper.splitBill(existElectBill);
                    SaveServiceHelper.save(new DynamicObject[]{existElectBill});
                    logger.info(String.format("内部调票背书待签收更新操作结果调用收票登记入库接口id = %s",existEleRecId));
                    //处理内部调票背书信息
                    long sourceid = existElectBill.getLong("sourceid");
                    if(EmptyUtil.isNoEmpty(sourceid)) {
                        QFilter qFilter = new QFilter("entrys.draftbill.id","=",sourceid);
                        qFilter.and(new QFilter("entrys.billamt","=",existElectBill.getBigDecimal("locamt")));
                        qFilter.and(new QFilter("isrepay","=","0"));
                        qFilter.and(new QFilter("billstatus","!=","S"));
                        qFilter.and(new QFilter("electag","=",Boolean.TRUE));
                        qFilter.and(new QFilter("source","=", "cdm-draftallocate"));
                        DynamicObjectCollection draftTradeBills = QueryServiceHelper.query("cdm_drafttradebill", "id,source", new QFilter[]{qFilter});
                        logger.info(String.format("内部调票背书待签收更新操作结果查询背书业务对应的业务处理单draftTradeBills.length= %s",draftTradeBills.size()));
                        if(EmptyUtil.isNoEmpty(draftTradeBills)){
                            isFromAlloc = true;
                            innerTradeBillIdSet.add(draftTradeBills.get(0).getLong("id"));
                        }
                    }
                    //调用入库接口
                    List<StorageResult> results = RecEleBillStorageService.storage(Collections.singletonList(existEleRecId), existElectBill.getDynamicObject("company"), true);
                    logger.info(String.format("内部调票背书待签收更新操作结果调用收票登记入库接口完成，返回信息 %s",results.size()>0? results.get(0).getBillId()+"_"+results.get(0).getErrMsg():""));
                }
            }
            //查找同票号的提示收票记录
            QFilter elePayQFilter = new QFilter("id", "!=", electBill.getLong("id"));
            //票据号码
            elePayQFilter.and("billno", "=", electBill.getString("billno"));
            //票据公司名称
            elePayQFilter.and(new QFilter("company.name", "=", electBill.getString("preholdername")));
            //票据包属性
            if (electBill.getBoolean("grdbag")) {
                //票据票据状态
                elePayQFilter.and(new QFilter("notestatus", "=", EleDraftNoteStatusEnum.CS02.getValue()));
                //流转票据状态
                elePayQFilter.and(new QFilter("cirstatus", "=", EleDraftCirStatusEnum.TF0302.getValue()));
            } else {
                //基础票据状态
                elePayQFilter.and(new QFilter("ticketstatus", "=", EleDraftBillStatusEnum.INVOICE.getValue()));
            }
            //应收付类型
            elePayQFilter.and(new QFilter("rptype", "=", ReceivePayTypeEnum.PAYBILL.getValue()));
            DynamicObjectCollection electPayBills = QueryServiceHelper.query("cdm_electronic_pay_deal", "id", new QFilter[]{elePayQFilter});
            logger.info("EleDraftBillBatchSyncServiceImpl.dealSameBillNo noteId = {}, eleRecQFilter = {}, electPayBills.size= {}", electBill.getString("id"), elePayQFilter.toString(), electPayBills.size());
            // Exactly one match is required; zero or several pay records are left unchanged.
            if (electPayBills.size() == 1) {
                long existElectPayId = electPayBills.get(0).getLong("id");
                logger.info(String.format("内部调票提示收票待签收更新操作结果，查询同票号id = %s", existElectPayId));
                DynamicObject[] existElectPayBills = BusinessDataServiceHelper.load(new Object[]{existElectPayId}, EntityMetadataCache.getDataEntityType("cdm_electronic_pay_deal"));
                if (existElectPayBills.length == 0) {
                    return isFromAlloc;
                }
                for (DynamicObject existElectBill : existElectPayBills) {
                    // 更新为已签收状态
                    if (existElectBill.getBoolean("grdbag")) {
                        existElectBill.set("notestatus", EleDraftNoteStatusEnum.CS03.getValue());
                        existElectBill.set("cirstatus", EleDraftCirStatusEnum.TF0301.getValue());
                    } else {
                        existElectBill.set("ticketstatus", EleDraftBillStatusEnum.INVOICESIGNED.getValue());
                    }
                    existElectBill.set("ebstatus", electBill.getString("ebstatus"));
                }
                // All loaded pay records are saved first, then stored through the pay-side
                // service, whose result is only logged.
                SaveServiceHelper.save(existElectPayBills);
                List<StorageResult> results = PayEleBillStorageService.storage(Collections.singletonList(existElectPayId), true);
                logger.info(String.format("内部调票提示收票待签收更新操作结果调用收票登记入库接口完成，返回信息 %s",results.size()>0? results.get(0).getBillId()+"_"+results.get(0).getErrMsg():""));
            }
        }
        // False unless a matching allocation trade bill was found while scanning the receive-side
        // records.
        return isFromAlloc;
    }
}
