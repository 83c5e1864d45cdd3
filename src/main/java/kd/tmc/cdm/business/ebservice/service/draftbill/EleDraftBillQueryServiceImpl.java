/*
 * Fetches electronic draft-bill details page by page from a bank query service and reconciles each
 * returned note with the bills already stored for the queried account. The request builder sends a
 * date window and the current page, then advances the page counter. The response handler parses
 * the JSON body and records the bank's keep flag, page total and concurrency on the shared query
 * info. It then sorts notes into new and existing bills under one composite key and saves them in
 * their own transaction. When the keep flag is "1" and concurrency is at most 1, a second
 * transaction moves bills no longer held into history and runs per-company storage. A bank-import
 * request takes a separate path that builds one draft ledger document instead.
 */
package kd.tmc.cdm.business.ebservice.service.draftbill;

import com.alibaba.fastjson.JSON;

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

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.business.ebservice.draftbill.impl.EleDraftBillCreator;
import kd.tmc.cdm.business.ebservice.draftbill.impl.EleDraftBillUpdater;
import kd.tmc.cdm.business.ebservice.draftbill.impl.EleDraftPayBillCreator;
import kd.tmc.cdm.business.ebservice.draftbill.impl.EleDraftPayBillUpdater;
import kd.tmc.cdm.business.ebservice.log.BankLogInfoElcFactory;
import kd.tmc.cdm.business.ebservice.request.builder.draftbill.EleDraftBillQueryRequestBuilder;
import kd.tmc.cdm.business.service.EleBillCommonHelper;
import kd.tmc.cdm.business.service.billstorage.RecEleBillStorageService;
import kd.tmc.cdm.common.bean.EleDraftBillQueryInfo;
import kd.tmc.cdm.common.enums.ElcDraftBillOpEnum;
import kd.tmc.cdm.common.enums.EleDraftBillStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftExistCatEnum;
import kd.tmc.cdm.common.enums.EleDraftIsNewECDS;
import kd.tmc.cdm.common.enums.EleDraftNoteStatusEnum;
import kd.tmc.cdm.common.enums.RecEleDraftBillBizCodeEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.helper.BankCateHelper;
import kd.tmc.cdm.common.helper.EleDraftHelper;
import kd.tmc.fbp.common.helper.DateFormatUtil;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.data.NoteResult;
import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.service.ebservice.service.IEBService;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.query.DraftBillInfo;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.query.DraftBillQueryRequestBody;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.query.DraftBillQueryResponseBody;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.query.ReciteInfo;
import kd.tmc.fbp.webapi.ebentity.biz.status.EbStatus;

/**
 * 基于接口的票据查询服务实现
 */
public class EleDraftBillQueryServiceImpl implements IEBService<List<NoteResult>> {

    /**
     * Shared by every instance and used only for tracing the query flow.
     */
    private static Log logger = LogFactory.getLog(EleDraftBillQueryServiceImpl.class);
    /**
     * The results returned by getEBResult. validate, rollback, handleEBException and
     * handleResultBody all write to this same list, so what callers see depends on which of these
     * ran last.
     */
    private List<NoteResult> resultList;
    /**
     * Four singleton helpers. The two receivable ones build and refresh cdm_electronic_sign_deal
     * bills; the two pay ones are used only on the pre-register path for cdm_electronic_pay_deal
     * bills.
     */
    private EleDraftBillCreator billCreator = EleDraftBillCreator.getInstance();
    private EleDraftBillUpdater billUpdater = EleDraftBillUpdater.getInstance();
    private EleDraftPayBillCreator payBillCreator = EleDraftPayBillCreator.getInstance();
    private EleDraftPayBillUpdater payBillUpdater = EleDraftPayBillUpdater.getInstance();

    /**
     * The request state for this query. It supplies the account, biz subtype, status, batch
     * sequence and page number, and this class writes back the page number, keep flag, total pages
     * and concurrency.
     */
    private EleDraftBillQueryInfo eleDraftBillQueryInfo;
    /**
     * Note statuses that are skipped when the biz subtype is HOLD, so notes still in these
     * registration or acceptance stages are never created or updated from an in-hand query.
     */
    private static final List<String> ELECT_PAYBILL_NOT_IN = Arrays.asList(
            EleDraftBillStatusEnum.REGISTED.getEbValueState(),
            EleDraftBillStatusEnum.ACCEPTANCE.getEbValueState(),
            EleDraftBillStatusEnum.ACCEPTANCESIGNED.getEbValueState());

    /**
     * 构造函数
     *
     * @param eleDraftBillQueryInfo 请求参数
     */
    public EleDraftBillQueryServiceImpl(EleDraftBillQueryInfo eleDraftBillQueryInfo) {
        // Starts empty. Each service instance collects the results of one query round only.
        this.resultList = new ArrayList<>(10);
        this.eleDraftBillQueryInfo = eleDraftBillQueryInfo;
    }

    /**
     * Builds the request for the current page and then moves the page number forward. Each call
     * therefore asks for the next page, and calling it twice without sending skips a page.
     */
    @Override
    public IEBRequestBuilder getRequestBuilder() {
        logger.info("execute is getRequestBuilder:");
        DraftBillQueryRequestBody body = new DraftBillQueryRequestBody();
        body.setIsNewECDS(eleDraftBillQueryInfo.getIsNewECDS());
        body.setTranType(eleDraftBillQueryInfo.getStatus());
        body.setDraftType(eleDraftBillQueryInfo.getDraftType());
        // Both dates must be present to use them. If only one is set, the window falls back to
        // today.
        if (eleDraftBillQueryInfo.getStartDate() != null && eleDraftBillQueryInfo.getEndDate() != null) {
            // The issue-date window ends on the start date and begins one year before the day
            // after it. If the start date is day D, issue dates run from D+1 day−1 year through D.
            body.setStartIssueDate(DateUtils.formatString(DateUtils.getLastYear(DateUtils.getNextDay(eleDraftBillQueryInfo.getStartDate(), 1), 1), "yyyyMMdd"));
            body.setEndIssueDate(DateUtils.formatString(eleDraftBillQueryInfo.getStartDate(), "yyyyMMdd"));
            // The due-date window begins on the end date and runs to one year after the day before
            // it. If the end date is day E, due dates run from E through E−1 day+1 year.
            body.setStartDueDate(DateUtils.formatString(eleDraftBillQueryInfo.getEndDate(), "yyyyMMdd"));
            body.setEndDueDate(DateUtils.formatString(DateUtils.getNextYear(DateUtils.getLastDay(eleDraftBillQueryInfo.getEndDate(), 1), 1), "yyyyMMdd"));
        } else {
            // Same windows as above with today used for both anchors, so issued within the past
            // year and due within the next year.
            body.setStartIssueDate(DateUtils.formatString(DateUtils.getLastYear(DateUtils.getNextDay(new Date(), 1), 1), "yyyyMMdd"));
            body.setEndIssueDate(DateUtils.formatString(new Date(), "yyyyMMdd"));
            body.setStartDueDate(DateUtils.formatString(new Date(), "yyyyMMdd"));
            body.setEndDueDate(DateUtils.formatString(DateUtils.getNextYear(DateUtils.getLastDay(new Date(), 1), 1), "yyyyMMdd"));
        }
        // The page sent is the value held before the increment on the next line. A query info
        // starting at page 1 sends "1" and leaves 2 behind.
        body.setPageNum(String.valueOf(eleDraftBillQueryInfo.getPageNum()));
        eleDraftBillQueryInfo.setPageNum(eleDraftBillQueryInfo.getPageNum() + 1);
        // The builder receives both the body and the query info, which has already been advanced.
        return new EleDraftBillQueryRequestBuilder(body, eleDraftBillQueryInfo);
    }

    public String getEntityName() {
        // Not declared by the interface here. It names the stored electronic bill entity, the same
        // one the remaining-data and storage steps load.
        return "cdm_electronicbill";
    }

    @Override
    public BankLogInfo getBankLogInfo() {
        // Finds the bank account whose number equals the queried account, to learn its company.
        DynamicObjectCollection accountBank = QueryServiceHelper.query("bd_accountbanks", "id,company", new QFilter[]{new QFilter("number", "=",  eleDraftBillQueryInfo.getAcct())});
        // Expects at least one matching account. get(0) throws on an empty collection, so an
        // unknown account number fails the log setup.
        return BankLogInfoElcFactory.generateBankLogInfo( "", accountBank.get(0).getLong("company"), null);
    }

    @Override
    public List<NoteResult> getEBResult() {
        // Returns the live list rather than a copy, so later handler calls change what an earlier
        // caller holds.
        return this.resultList;
    }

    @Override
    public boolean validate() {
        // A placeholder result goes into the list before the time check, because the helper
        // receives the whole list.
        NoteResult result = new NoteResult();
        resultList.add(result);
        // The company comes from the query's linked object, so getObj() must hold a "company"
        // reference.
        boolean isCorrectTime = EleBillCommonHelper.isCorrectTimeToEB(resultList, eleDraftBillQueryInfo.getObj().getDynamicObject("company").getLong("id"));
        logger.info("execute is isCorrectTime:" + isCorrectTime);
        if (isCorrectTime) {
            // When the time is right the placeholder is dropped, so only results from handling the
            // response remain.
            resultList.clear();
            return Boolean.TRUE;
        } else {
            // 查询保持状态
            eleDraftBillQueryInfo.setKeepFlag("1");
            // When the time is wrong the list is left as it is and the keep flag is forced to "1",
            // the same state the error paths leave.
            return Boolean.FALSE;
        }
    }

    @Override
    public void beforeRequest() {
    }

    /**
     * Replaces any earlier results with a single ROLLBACK entry carrying the message. e must not
     * be null, because its message is logged.
     */
    @Override
    public void rollback(String errMsg, Exception e) {
        logger.info("execute is rollback:"+errMsg+"e:"+e.getMessage());
        NoteResult result = new NoteResult();
        result.setStatusCode(EBResultStatusCode.ROLLBACK);
        result.setErrMsg(errMsg);
        resultList.clear();
        resultList.add(result);
        // 查询保持状态
        eleDraftBillQueryInfo.setKeepFlag("1");
    }

    /**
     * Like rollback but records ERROR. Any results already collected are discarded, so callers see
     * only the failure.
     */
    @Override
    public void handleEBException(String resultBody, String errMsg, Exception e) {
        logger.info("execute is handleEBException:"+errMsg+"e:"+e.getMessage()+",querySeq:"+eleDraftBillQueryInfo.getQueryBatchSeq());
        NoteResult result = new NoteResult();
        result.setStatusCode(EBResultStatusCode.ERROR);
        result.setErrMsg(errMsg);
        resultList.clear();
        resultList.add(result);
        // 查询保持状态
        eleDraftBillQueryInfo.setKeepFlag("1");
    }

    /**
     * The parse, the classification and both saves run in a fresh transaction that is separate
     * from the caller's. A caught save failure marks only this transaction for rollback.
     */
    @Override
    public void handleResultBody(String resultBody) {
        // resultBody must not be null; its length is logged before parsing.
        logger.info("EleDraftBillQueryServiceImpl handleResultBody resultBody.length is :" + resultBody.length());
        try (TXHandle tx = TX.requiresNew()) {
            DraftBillQueryResponseBody draftBillQueryResponseBody = JSON.parseObject(resultBody, DraftBillQueryResponseBody.class);
            // Only the HOLD subtype takes paging and concurrency from the response, and an empty
            // value counts as 0. PREREGISTER takes just the keep flag. Every other subtype is
            // forced to "1", but the remaining-data step later does nothing for them because it
            // checks for HOLD.
            if (EleDraftExistCatEnum.HOLD.getValue().equalsIgnoreCase(eleDraftBillQueryInfo.getBizSubType())) {
                eleDraftBillQueryInfo.setKeepFlag(draftBillQueryResponseBody.getKeepFlag());
                eleDraftBillQueryInfo.setTotalPage(StringUtils.isEmpty(draftBillQueryResponseBody.getTotalPage()) ? 0 : Integer.parseInt(draftBillQueryResponseBody.getTotalPage()));
                eleDraftBillQueryInfo.setConcurrent(StringUtils.isEmpty(draftBillQueryResponseBody.getConcurrent()) ? 0 : Integer.parseInt(draftBillQueryResponseBody.getConcurrent()));
            } else if (EleDraftExistCatEnum.PREREGISTER.getValue().equalsIgnoreCase(eleDraftBillQueryInfo.getBizSubType())) {
                eleDraftBillQueryInfo.setKeepFlag(draftBillQueryResponseBody.getKeepFlag());
            } else {
                eleDraftBillQueryInfo.setKeepFlag("1");
            }
            // The details list is streamed below without a null check, so the response must carry
            // one, even if it is empty.
            List<DraftBillInfo> draftInfoList = draftBillQueryResponseBody.getDetails();

            // 1. 如果是从银行导入的，则生成票据台账单据后直接return
            boolean isFromBankImport = eleDraftBillQueryInfo.getFromBankImport();
            // Bank import skips reconciliation entirely. The early return also skips the keep-flag
            // step at the end, because it leaves the method from inside the try.
            logger.info("isFromBankImport is："+isFromBankImport);
            if (isFromBankImport) {
                genDynamicObject(draftInfoList);
                return;
            }

            // 2. 判断是否存在，分类：不存在新增、存在更新
            Set<String> draftBillNoSet = draftInfoList.stream().map(DraftBillInfo::getNoteNo).collect(Collectors.toSet());
            // Stored bills for these notes, keyed note_account_rptype_subrange. Where duplicates
            // exist, the newest one wins.
            Map<String, DynamicObject> localDraftBillMap = getLocalDraftBillMap(draftBillNoSet);
            // Keys that must not be touched again. For HOLD these are bills already stamped with
            // this batch sequence; for REPLY they are bills already signed in.
            Set<String> localDiscardDraftBillSet = getLocalDiscardDraftBillSet(draftBillNoSet);
            List<DraftBillInfo> addNewInfoList = new ArrayList<>(10);
            // 更新集合中，Tuple<DraftBillInfo,Object>除了存放查询的票据信息的BillInfo，需要存放本地票据信息的id
            List<Tuple<DraftBillInfo, Object>> updateInfoList = new ArrayList<>(10);
            // Each note goes into exactly one of three outcomes: skipped, added as new, or paired
            // with a local bill id for update.
            for (DraftBillInfo draftBillInfo : draftInfoList) {
                // This status skip applies only to HOLD, and the comparison there is
                // case-sensitive while the other subtype checks ignore case.
                if (ELECT_PAYBILL_NOT_IN.contains(draftBillInfo.getNoteStatus()) &&
                        EleDraftExistCatEnum.HOLD.getValue().equals(eleDraftBillQueryInfo.getBizSubType())) {
                    logger.info("EleDraftBillQueryServiceImpl handleResultBody is paybill and noteNo {},noteStatus {}",draftBillInfo.getNoteNo(),draftBillInfo.getNoteStatus());
                    continue;
                }

                // The key must be built the same way as the keys from both lookups, or no note
                // will ever match a stored bill.
                String key = getUniqueKey(draftBillInfo);
                // 判断是否在本地需跳过
                if (!localDiscardDraftBillSet.isEmpty() && localDiscardDraftBillSet.contains(key)) {
                    logger.warn("EleDraftBillQueryServiceImpl handleResultBody localDiscardDraftBill " + key);
                    continue;
                }

                // 在手查询时记录已处理的key，后续重复的key跳过
                if (EleDraftExistCatEnum.HOLD.getValue().equalsIgnoreCase(eleDraftBillQueryInfo.getBizSubType())) {
                    // For HOLD, each processed key is remembered, so a second note with the same
                    // key in this response, or in a later page of the same batch, is skipped.
                    localDiscardDraftBillSet.add(key);
                }
                // Null means no stored bill shares the key. The REPLY rules below can also clear a
                // non-null match so the note is treated as new.
                DynamicObject localBill = localDraftBillMap.get(key);
                logger.info("EleDraftBillQueryServiceImpl handleResultBody noteNo {},noteStatus {},key {},bizSubType = {},localBill is {}", 
                                draftBillInfo.getNoteNo(),
                                draftBillInfo.getNoteStatus(),
                                key,
                                eleDraftBillQueryInfo.getBizSubType(),
                                localBill == null ? "null" : "not null");
                // REPLY only: the counterparty list decides whether the stored bill really is the
                // same transfer.
                if (localBill != null && EleDraftExistCatEnum.REPLY.getValue().equalsIgnoreCase(eleDraftBillQueryInfo.getBizSubType()) ){
                    // When the bank flags the counterparties as in error, the note is skipped
                    // outright and is neither added nor updated.
                    if ("Y".equals(draftBillInfo.getIsNoteSidesError())) {
                        // 跳过更新
                        logger.info("EleDraftBillQueryServiceImpl handleResultBody draftBillInfo isNoteSidesError is Y noteNo {}",draftBillInfo.getNoteNo());
                        continue;
                    }else {
                        // A stored bill already flagged as in error keeps its match without the
                        // count check.
                        if (!localBill.getBoolean("isnotesideserror")) {
                            //存在的情况下, 对对手方数量进行判断
                            int localSize = localBill.getDynamicObjectCollection("entryentity") == null ? 0 : localBill.getDynamicObjectCollection("entryentity").size();
                            int remoteSize = draftBillInfo.getNoteSidesInfo() == null ? 0 : draftBillInfo.getNoteSidesInfo().size();
                            // 多次转出的业务  需要单独判断
                            if (localSize != remoteSize) {
                                // When the counts differ, a note that was transferred out several
                                // times may belong to a new record; the helper returns null in
                                // that case.
                                localBill = juadgeByMulitInfoCase(draftBillInfo, localBill);
                            }
                            logger.info("EleDraftBillQueryServiceImpl handleResultBody localBill isNoteSidesError is not Y noteNo {},compare noteSidesInfo localSize {},remoteSize {}",
                                    draftBillInfo.getNoteNo(), localSize, remoteSize);
                        }else {
                            // 跳过更新
                            logger.info("EleDraftBillQueryServiceImpl handleResultBody localBill isNoteSidesError is Y noteNo {}",draftBillInfo.getNoteNo());
                        }
                    }
                }
                // A stored REPLY bill that was already signed in with bank success is not
                // overwritten. Clearing the match makes this response create a fresh bill.
                if (localBill != null
                        && ElcDraftBillOpEnum.NOTESIGNIN.getValue().equals(localBill.getString("tradetype"))
                        && EbStatus.BANK_SUCCESS.getName().equals(localBill.getString("ebstatus"))
                        && EleDraftExistCatEnum.REPLY.getValue().equalsIgnoreCase(eleDraftBillQueryInfo.getBizSubType())) {
                    localBill = null;
                    logger.info("EleDraftBillQueryServiceImpl handleResultBody noteNo {},tradeType is note_sign_in,ebStatus is BANK_SUCCESS",draftBillInfo.getNoteNo());
                }
                logger.info("EleDraftBillQueryServiceImpl handleResultBody noteNo {},compared noteSidesInfo localBill is {}",draftBillInfo.getNoteNo(),localBill == null ? "null" : "not null");
                // New and update lists are kept apart so each can be saved in a single batch
                // below.
                if (localBill == null) {
                    addNewInfoList.add(draftBillInfo);
                } else {
                    // Only the id is kept here. The full bill is reloaded later with the entity
                    // that is saved.
                    updateInfoList.add(Tuple.create(draftBillInfo, localBill.get("id")));
                }
            }

            // Pre-registered pay bills are saved by their own routine. The return skips the
            // receivable save and the keep-flag step.
            if (EleDraftExistCatEnum.PREREGISTER.getValue().equalsIgnoreCase(eleDraftBillQueryInfo.getBizSubType())) {
                //预出票单据操作
                try {
                    saveOrUpdatePreRegisterResultBody(addNewInfoList,updateInfoList);
                } catch (Exception e) {
                    // An exception from that routine rolls back this transaction, and any results
                    // it already added stay in the list.
                    tx.markRollback();
                    logger.error("EleDraftBillQueryServiceImpl saveOrUpdatePreRegisterResultBody has Exception:", e);
                }
                return;
            }

            // 3. 本地不存在的票据新增，已存在的票据更新
            logger.info("EleDraftBillQueryServiceImpl handleResultBody bizSubType:" + eleDraftBillQueryInfo.getBizSubType());
            // New bills need a status. In-hand queries with no status therefore create nothing
            // even when notes are unmatched.
            if (eleDraftBillQueryInfo.getStatus() != null && addNewInfoList.size() > 0) {
                // 在手票据没有状态字段跳过
                List<DynamicObject> addNewDraftBillList = billCreator.createDraftBill(addNewInfoList, eleDraftBillQueryInfo.getAcct(), eleDraftBillQueryInfo.getStatus(),eleDraftBillQueryInfo.getBizSubType());
                logger.info("start to add data");
                // Every created bill is stamped with the batch sequence. The HOLD remaining-data
                // step later finds the batch by that stamp.
                for (DynamicObject draftBill : addNewDraftBillList) {
                    long billId = draftBill.getLong("id");
                    // 更新单据的交易状态和查询回调所在交易的批次
                    draftBill.set("querybatchseq", eleDraftBillQueryInfo.getQueryBatchSeq());
                    // For REPLY, the query status becomes both the operation code and the
                    // transaction type of the new bill.
                    if(EleDraftExistCatEnum.REPLY.getValue().equalsIgnoreCase(eleDraftBillQueryInfo.getBizSubType()))
                    {
                        draftBill.set("operationcode", eleDraftBillQueryInfo.getStatus());
                        draftBill.set("trantype",eleDraftBillQueryInfo.getStatus());
                    }
                    // A SUCCESS result per bill is recorded before the save is attempted.
                    NoteResult result = new NoteResult();
                    result.setBillId(billId);
                    result.setStatusCode(EBResultStatusCode.SUCCESS);
                    resultList.add(result);
                }
                // 保存到数据库
                try {
                    saveSignDeals(addNewDraftBillList);
                } catch (Exception e) {
                    // On a failed save this transaction is rolled back, the error is logged and an
                    // ERROR result is added.
                    tx.markRollback();
                    logger.error("EleDraftBillQueryServiceImpl handleResultBody save has Exception:", e);
                    NoteResult result = new NoteResult();
                    result.setBillId(0L);
                    result.setStatusCode(EBResultStatusCode.ERROR);
                    result.setErrMsg(ResManager.loadKDString("待签收票据或在手票据更新入库失败。", "EleDraftBillQueryServiceImpl_2", "tmc-cdm-business", new Object[0]));
                    resultList.add(result);
                }
            }
            // Each updated bill gets its own result object. A failed save adds one ERROR result.
            if (updateInfoList.size() > 0) {
                NoteResult result = new NoteResult();
                List<DynamicObject> updateList = new ArrayList<>(10);
                // Ids are de-duplicated before loading, because two notes can point to the same
                // stored bill.
                DynamicObject[] localDraftBillArr = TmcDataServiceHelper.load(updateInfoList.stream().map(o -> o.item2).distinct().toArray(), EntityMetadataCache.getDataEntityType("cdm_electronic_sign_deal"));
                // Keyed by primary key, keeping the first when a key repeats, so each tuple can
                // look up its bill.
                Map<Object, DynamicObject> localBillMap = Arrays.stream(localDraftBillArr).collect(Collectors.toMap(DataEntityBase::getPkValue, o -> o, (a, b) -> a));
                logger.info("start to update data");
                for (Tuple<DraftBillInfo, Object> needUpdateInfo : updateInfoList) {
                    DynamicObject needUpdateBill = localBillMap.get(needUpdateInfo.item2);
                    // The updater copies the note's data onto the loaded bill before the batch
                    // stamp and REPLY fields are applied.
                    billUpdater.queryUpdate(needUpdateBill, needUpdateInfo.item1, eleDraftBillQueryInfo.getAcct(),  eleDraftBillQueryInfo.getBizSubType());
                    long billId = needUpdateBill.getLong("id");
                    // 更新单据的交易状态和查询回调所在交易的批次
                    needUpdateBill.set("querybatchseq", eleDraftBillQueryInfo.getQueryBatchSeq());
                    if(EleDraftExistCatEnum.REPLY.getValue().equalsIgnoreCase(eleDraftBillQueryInfo.getBizSubType()))
                    {
                        needUpdateBill.set("operationcode", eleDraftBillQueryInfo.getStatus());
                        needUpdateBill.set("trantype",eleDraftBillQueryInfo.getStatus());
                    }
                    updateList.add(needUpdateBill);
                    NoteResult updateResult = new NoteResult();
                    updateResult.setBillId(billId);
                    updateResult.setStatusCode(EBResultStatusCode.SUCCESS);
                    resultList.add(updateResult);
                }
                try {
                    saveSignDeals(updateList);
                } catch (Exception e) {
                    // A failed save rolls back and adds an ERROR result with bill id 0.
                    tx.markRollback();
                    logger.error("EleDraftBillQueryServiceImpl handleResultBody update has Exception:", e);
                    result.setBillId(0L);
                    result.setStatusCode(EBResultStatusCode.ERROR);
                    result.setErrMsg(ResManager.loadKDString("待签收票据或在手票据更新入库失败。", "EleDraftBillQueryServiceImpl_2", "tmc-cdm-business", new Object[0]));
                    resultList.add(result);
                }
            }
        }
        // 查询保持状态为1时，处理在手剩余数据并入库
        if ("1".equals(eleDraftBillQueryInfo.getKeepFlag())) {
            // 并发数大于1时不处理，否则开启新事务处理
            if(eleDraftBillQueryInfo.getConcurrent() > 1){
                // With a concurrency above 1, the post-processing is not run from this call.
                return;
            }
            // A second new transaction, opened after the first has closed, so the bill saves above
            // persist even if this step fails.
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    // The history move must run before storage; storage reads the bills stamped
                    // with this batch.
                    updateRemainDataWhenQueryHold(eleDraftBillQueryInfo.getQueryBatchSeq(),eleDraftBillQueryInfo.getDraftType(),eleDraftBillQueryInfo.getIsNewECDS());
                    storageQueryHoldBill(eleDraftBillQueryInfo.getQueryBatchSeq());
                } catch (Exception e) {
                    // Exceptions from either step roll back this transaction and are logged, not
                    // rethrown.
                    tx.markRollback();
                    logger.error("EleDraftBillQueryServiceImpl handleResultBody keepFlag = 1 update or storage Exception:", e);
                }
            }
        }
    }



    /**
     * Decides whether a REPLY note with more counterparties than the stored bill is a later
     * transfer to this account. In that case it returns null so a new bill is created.
     */
    private DynamicObject juadgeByMulitInfoCase(DraftBillInfo draftBillInfo, DynamicObject localBill) {

        DynamicObjectCollection localEntry = localBill.getDynamicObjectCollection("entryentity");
        int localSize = localEntry == null ? 0 : localEntry.size();
        int remoteSize = draftBillInfo.getNoteSidesInfo() == null ? 0 : draftBillInfo.getNoteSidesInfo().size();

        // For example, 1 stored row and 4 remote rows give addCount 3.
        int addCount = remoteSize - localSize;
        // 当远程的对手方信息比本地多2个以及2个以上的时候才需要判断
        if (addCount >=2){
            // Counterparties are ordered by resv1 read as an integer, with empty treated as 0. A
            // non-numeric resv1 throws NumberFormatException.
            List<ReciteInfo> sideInfos = draftBillInfo.getNoteSidesInfo().stream().sorted(Comparator.comparing(o -> Integer.valueOf(StringUtils.isEmpty(o.getResv1()) ? "0" : o.getResv1()))).collect(Collectors.toList());
            String opponentName = sideInfos.get(0).getOpponentName();
            // The stored bill's draft account name is compared with the names of the
            // counterparties.
            String acctName = localBill.getDynamicObject("draftaccount").getString("acctname");
            // If the first counterparty is the account itself, the stored bill is kept.
            if (!acctName.equals(opponentName)){
                // Positions 1 up to addCount−1 are checked. With addCount 3 these are positions 1
                // and 2.
                List<ReciteInfo> reciteInfosNewest = sideInfos.subList(1, addCount);
                boolean notContain = reciteInfosNewest.stream().noneMatch(e -> acctName.equals(e.getOpponentName()));
                // The account appearing among those newer counterparties means the note is a
                // separate receipt, so the match is dropped.
                if (!notContain){
                    localBill = null;
                }
            }
        }
        logger.info("EleDraftBillQueryServiceImpl handleResultBody noteNo {} juadgeByMulitInfoCase addCount is {},localBill is null {}",draftBillInfo.getNoteNo(),addCount,null == localBill);
        return localBill;
    }

    /**
     * Same add/update split as the receivable path, but for pay bills and saved directly rather
     * than through an operation.
     */
    private void saveOrUpdatePreRegisterResultBody(List<DraftBillInfo> addNewInfoList, List<Tuple<DraftBillInfo, Object>> updateInfoList) {
        logger.info("EleDraftBillQueryServiceImpl saveOrUpdatePreRegisterResultBody start.");
        // New pay bills also need a status.
        if (eleDraftBillQueryInfo.getStatus() != null && addNewInfoList.size() > 0) {
            List<DynamicObject> addNewDraftBillList = payBillCreator.createDraftBill(addNewInfoList, eleDraftBillQueryInfo.getAcct(), eleDraftBillQueryInfo.getStatus(),eleDraftBillQueryInfo.getBizSubType());
            logger.info("start to add data");
            for (DynamicObject draftBill : addNewDraftBillList) {
                long billId = draftBill.getLong("id");
                // 更新单据的交易状态和查询回调所在交易的批次
                draftBill.set("querybatchseq", eleDraftBillQueryInfo.getQueryBatchSeq());
                NoteResult result = new NoteResult();
                result.setBillId(billId);
                result.setStatusCode(EBResultStatusCode.SUCCESS);
                resultList.add(result);
            }
            // 保存到数据库
            try {
                // Save failures are logged, an ERROR result is added and the exception is
                // rethrown so the caller rolls back.
                TmcDataServiceHelper.save(addNewDraftBillList.toArray(new DynamicObject[]{}));
            } catch (Exception e) {
                logger.error("EleDraftBillQueryServiceImpl saveOrUpdatePreRegisterResultBody save has Exception:", e);
                NoteResult result = new NoteResult();
                result.setBillId(0L);
                result.setStatusCode(EBResultStatusCode.ERROR);
                result.setErrMsg(ResManager.loadKDString("预出票票据新增入库失败。", "EleDraftBillQueryServiceImpl_3", "tmc-cdm-business", new Object[0]));
                resultList.add(result);
                throw e;
            }
        }

        // Each updated bill again gets its own result object.
        if (updateInfoList.size() > 0) {
            NoteResult result = new NoteResult();
            List<DynamicObject> updateList = new ArrayList<>(10);
            // Loaded from the pay entity, matching the ids collected for PREREGISTER.
            DynamicObject[] localDraftBillArr = TmcDataServiceHelper.load(updateInfoList.stream().map(o -> o.item2).distinct().toArray(), EntityMetadataCache.getDataEntityType("cdm_electronic_pay_deal"));
            Map<Object, DynamicObject> localBillMap = Arrays.stream(localDraftBillArr).collect(Collectors.toMap(DataEntityBase::getPkValue, o -> o, (a, b) -> a));
            logger.info("start to update data");
            for (Tuple<DraftBillInfo, Object> needUpdateInfo : updateInfoList) {
                DynamicObject needUpdateBill = localBillMap.get(needUpdateInfo.item2);
                // The pay updater copies the note onto the loaded bill; the batch stamp is set
                // after it.
                payBillUpdater.queryUpdate(needUpdateBill, needUpdateInfo.item1, eleDraftBillQueryInfo.getAcct(), eleDraftBillQueryInfo.getBizSubType());
                long billId = needUpdateBill.getLong("id");
                // 更新单据的交易状态和查询回调所在交易的批次
                needUpdateBill.set("querybatchseq", eleDraftBillQueryInfo.getQueryBatchSeq());
                updateList.add(needUpdateBill);
                NoteResult updateResult = new NoteResult();
                updateResult.setBillId(billId);
                updateResult.setStatusCode(EBResultStatusCode.SUCCESS);
                resultList.add(updateResult);
            }
            try {
                // Update failures add an ERROR result with bill id 0.
                TmcDataServiceHelper.save(updateList.toArray(new DynamicObject[]{}));
            } catch (Exception e) {
                logger.error("EleDraftBillQueryServiceImpl saveOrUpdatePreRegisterResultBody update has Exception:", e);
                result.setBillId(0L);
                result.setStatusCode(EBResultStatusCode.ERROR);
                result.setErrMsg(ResManager.loadKDString("预出票票据新增入库失败。", "EleDraftBillQueryServiceImpl_3", "tmc-cdm-business", new Object[0]));
                resultList.add(result);
            }
        }
        logger.info("EleDraftBillQueryServiceImpl saveOrUpdatePreRegisterResultBody end.");
    }

    // 当在手业务类型时才处理 别的业务当前数据都是非在手的，则不需要处理
    private void updateRemainDataWhenQueryHold(String queryBatchSeq, String draftType, String isNewECDS) {
        // Any other subtype leaves every bill's in-hand state untouched.
        if (EleDraftExistCatEnum.HOLD.getValue().equalsIgnoreCase(eleDraftBillQueryInfo.getBizSubType())) {
            // Nested in the caller's new transaction. The rethrows below reach that caller, which
            // rolls back its own transaction as well.
            try (TXHandle tx = TX.requiresNew()) {
                // Bills touched by this batch are found by the sequence stamped during the save,
                // limited to the same interface type.
                QFilter queryBatchSeqFilter = new QFilter("querybatchseq", "=", queryBatchSeq);
                queryBatchSeqFilter.and(new QFilter("interfacetype","=", isNewECDS));
                DynamicObject[] batchHoldDraftBills = BusinessDataServiceHelper.load("cdm_electronicbill", "id,conectno,ticketstatus,querydrafttype,modifytime,modifier", new QFilter[]{queryBatchSeqFilter});
                logger.info("EleDraftBillQueryServiceImpl updateRemainDataWhenQueryHold queryBatchSeq = {},batchHoldDraftBills.length = {},isNewECDS = {}",queryBatchSeq,batchHoldDraftBills.length,isNewECDS);
                // When nothing was stamped, the bank reported no bills in hand. Every stored HOLD
                // bill for this account, draft type and interface type then moves to HISTORYHOLD.
                if (EmptyUtil.isEmpty(batchHoldDraftBills)) {
                    QFilter noHoldBillFilter = new QFilter("conectno", "=", eleDraftBillQueryInfo.getAcct());
                    noHoldBillFilter.and(new QFilter("querydrafttype", "=",  EleDraftExistCatEnum.HOLD.getValue()));
                    noHoldBillFilter.and(new QFilter("drafttype", "=",  draftType));
                    noHoldBillFilter.and(new QFilter("interfacetype","=", isNewECDS));
                    DynamicObject[] noHoldBills = BusinessDataServiceHelper.load("cdm_electronicbill", "id,conectno,ticketstatus,querydrafttype,modifytime,modifier,billno", new QFilter[]{noHoldBillFilter});
                    if (noHoldBills.length > 0) {
                        for (DynamicObject noHoldBill : noHoldBills) {
                            noHoldBill.set("querydrafttype", EleDraftExistCatEnum.HISTORYHOLD.getValue());
                            noHoldBill.set("modifytime", new Date());
                            noHoldBill.set("modifier", RequestContext.get().getCurrUserId());
                            logger.info("EleDraftBillQueryServiceImpl updateRemainDataWhenQueryHold noHoldBills queryBatchSeq = {},noteNo {},isNewECDS = {},draftType = {}",queryBatchSeq,noHoldBill.getString("billno"),isNewECDS,draftType);
                        }
                        TmcDataServiceHelper.save(noHoldBills);
                        logger.info("updateRemainDataWhenQueryHold update hold bill to historyhold bill");
                    } else {
                        logger.info("updateRemainDataWhenQueryHold has not hold bill");
                    }
                    // The return skips the per-connection step, which needs batch bills to compare
                    // against.
                    return;
                }

                // Stamped bills are set back to HOLD, including bills that were stored under
                // another category.
                for (DynamicObject batchHoldDraftBill : batchHoldDraftBills) {
                    batchHoldDraftBill.set("querydrafttype", EleDraftExistCatEnum.HOLD.getValue());
                    batchHoldDraftBill.set("modifytime", new Date());
                    batchHoldDraftBill.set("modifier", RequestContext.get().getCurrUserId());
                }

                // This save must succeed before older bills are moved. A failure rolls back and is
                // rethrown.
                try {
                    TmcDataServiceHelper.save(batchHoldDraftBills);
                } catch (Exception e) {
                    logger.error( "update batchHoldDraftBill data has Exception:",e);
                    tx.markRollback();
                    throw e;
                }

                logger.info("is start to update remain data");
                // Bill ids of this batch grouped by connection number. For example, ids 1 and 2 on
                // one account give one entry with the set {1, 2}.
                Map<String, Set<Long>> mapOfData = new HashMap<>();
                for (DynamicObject batchHoldDraftBill : batchHoldDraftBills) {
                    String connectNo = batchHoldDraftBill.getString("conectno");
                    long billId = batchHoldDraftBill.getLong("id");
                    if (mapOfData.containsKey(connectNo)) {
                        mapOfData.get(connectNo).add(billId);
                    } else {
                        Set<Long> idSet = new HashSet<>();
                        idSet.add(billId);
                        mapOfData.put(connectNo, idSet);
                    }
                }

                // For each connection, any other bill still marked HOLD with the same draft and
                // interface type was not returned this time and moves to HISTORYHOLD.
                for (Map.Entry<String, Set<Long>> entry : mapOfData.entrySet()) {
                    String connectNo = entry.getKey();
                    Set<Long> idSet = entry.getValue();
                    QFilter holdDraftBillUpdateFilter = new QFilter("conectno", "=", connectNo);
                    holdDraftBillUpdateFilter.and(new QFilter("drafttype", "=", draftType));
                    holdDraftBillUpdateFilter.and(new QFilter("querydrafttype", "=", EleDraftExistCatEnum.HOLD.getValue()));
                    // Excludes this batch's ids, so only bills missing from the latest query are
                    // moved.
                    holdDraftBillUpdateFilter.and(new QFilter("id", "not in", idSet));
                    holdDraftBillUpdateFilter.and(new QFilter("interfacetype","=", isNewECDS));
                    DynamicObject[] holdDraftBillUpdateBills = TmcDataServiceHelper.load("cdm_electronicbill", "id,conectno,ticketstatus,querydrafttype,modifytime,modifier,billno", new QFilter[]{holdDraftBillUpdateFilter});
                    logger.info("EleDraftBillQueryServiceImpl updateRemainDataWhenQueryHold holdDraftBillUpdateBills queryBatchSeq = {},holdDraftBillUpdateBills.length = {},isNewECDS = {},draftType = {}",queryBatchSeq,holdDraftBillUpdateBills.length,isNewECDS,draftType);
                    if(EmptyUtil.isNoEmpty(holdDraftBillUpdateBills)) {
                        for (DynamicObject dynamicObject : holdDraftBillUpdateBills) {
                            dynamicObject.set("querydrafttype", EleDraftExistCatEnum.HISTORYHOLD.getValue());
                            dynamicObject.set("modifytime", new Date());
                            dynamicObject.set("modifier", RequestContext.get().getCurrUserId());
                            logger.info("EleDraftBillQueryServiceImpl updateRemainDataWhenQueryHold holdDraftBillUpdateBills queryBatchSeq = {},noteNo {},isNewECDS = {},draftType = {}",queryBatchSeq,dynamicObject.getString("billno"),isNewECDS,draftType);
                        }
                        try {
                            TmcDataServiceHelper.save(holdDraftBillUpdateBills);
                        } catch (Exception e) {
                            logger.error("update remain data has Exception:",e);
                            tx.markRollback();
                            throw e;
                        }
                    }
                }
                logger.info("update remain end");
            }
        }
    }

    //数据入库
    private void storageQueryHoldBill(String queryBatchSeq) {
        // Storage applies only to in-hand queries and reads every bill stamped with this batch.
        if (EleDraftExistCatEnum.HOLD.getValue().equalsIgnoreCase(eleDraftBillQueryInfo.getBizSubType())) {
            try {
                QFilter queryBatchSeqFilter = new QFilter("querybatchseq", "=", queryBatchSeq);
                DynamicObject[] batchHoldDraftBills = BusinessDataServiceHelper.load("cdm_electronicbill", "id,company", new QFilter[]{queryBatchSeqFilter});
                // Bills are grouped by their company object, because the storage setting is read
                // per company.
                Map<DynamicObject, List<DynamicObject>> companyGroupMap = Arrays.stream(batchHoldDraftBills).collect(Collectors.groupingBy(o -> o.getDynamicObject("company")));
                for (Map.Entry<DynamicObject, List<DynamicObject>> dynamicObjectListEntry : companyGroupMap.entrySet()) {
                    List<Long> electBillIds = dynamicObjectListEntry.getValue().stream().map(o -> o.getLong("id")).collect(Collectors.toList());
                    // 数据入库的参数是按照组织配置 不能批量只取一次
                    String appId = AppMetadataCache.getAppInfo( "cdm").getId();
                    // The "storagerecbill" parameter of the cdm app is read for each company. The
                    // value is cast to Boolean and unboxed, so it must not be null.
                    boolean isStorageRecBill = (Boolean) TmcParameterHelper.getAppParameter(appId, dynamicObjectListEntry.getKey().getLong("id"), "storagerecbill");
                    if (isStorageRecBill) {
                        // Only companies with the setting on have their bills passed to storage,
                        // together with the company object.
                        RecEleBillStorageService.storage(electBillIds, dynamicObjectListEntry.getKey());
                    }
                }
            } catch (Exception e) {
                // Rethrown so the caller rolls back its transaction.
                logger.error("EleDraftBillQueryServiceImpl storageQueryHoldBill has Exception:", e);
                throw e;
            }
        }
    }

    /**
     * 获取本地票据 key: 票号_账户_收付类型_子区间
     */
    private Map<String, DynamicObject> getLocalDraftBillMap(Set<String> draftBillNoSet) {
        // Candidate bills are narrowed to the returned note numbers, the receive/pay type, the
        // query category and the account.
        QFilter numberFilter = new QFilter("billno", "in", draftBillNoSet);
        QFilter rpTypeFilter;
        QFilter queryDraftTypeFilter;
        // PREREGISTER looks for pay bills of that category. REPLY looks for receivable REPLY
        // bills. Every other subtype looks for receivable bills stored as either REPLY or HOLD.
        if (EleDraftExistCatEnum.PREREGISTER.getValue().equalsIgnoreCase(eleDraftBillQueryInfo.getBizSubType())) {
            rpTypeFilter = new QFilter("rptype", "=", ReceivePayTypeEnum.PAYBILL.getValue());
            queryDraftTypeFilter = new QFilter("querydrafttype", "=", eleDraftBillQueryInfo.getBizSubType());
        } else if (EleDraftExistCatEnum.REPLY.getValue().equalsIgnoreCase(eleDraftBillQueryInfo.getBizSubType())) {
            rpTypeFilter = new QFilter("rptype", "=", ReceivePayTypeEnum.RECEIVEBILL.getValue());
            queryDraftTypeFilter = new QFilter("querydrafttype", "=", EleDraftExistCatEnum.REPLY.getValue());
        }else {
            rpTypeFilter = new QFilter("rptype", "=", ReceivePayTypeEnum.RECEIVEBILL.getValue());
            queryDraftTypeFilter = new QFilter("querydrafttype", "in", new String[]{EleDraftExistCatEnum.REPLY.getValue(),EleDraftExistCatEnum.HOLD.getValue()});
        }

        QFilter connectNoFilter = new QFilter("conectno", "=", eleDraftBillQueryInfo.getAcct());
        // entryentity, draftaccount, tradetype, ebstatus and isnotesideserror are loaded because
        // the REPLY rules in handleResultBody read them.
        DynamicObject[] draftBillList = BusinessDataServiceHelper.load("cdm_electronicbill", "id,rptype," +
                "billno,ticketstatus,opstatus,bizdate,conectno,bankconsultno,createtime,entryentity,subrange,isnotesideserror,tradetype,ebstatus,preholdername,company,entryentity,draftaccount,isautosignin", new QFilter[]{numberFilter, rpTypeFilter, connectNoFilter ,queryDraftTypeFilter});

        //  如果数据库中有相同的票据,取创建时间较新的数据
        return Arrays.stream(draftBillList).sorted(Comparator.comparing(dynamicObject -> dynamicObject.getDate("createtime"))).collect(Collectors.toMap(o -> o.getString("billno") + "_" + o.getString("conectno") + "_" + o.getString("rptype") + "_" + o.getString("subrange"), o -> o, (a, b) -> b));
    }

    /**
     * 获取本地需跳过处理的票据 key: 票号_账户_收付类型_子区间
     */
    private Set<String> getLocalDiscardDraftBillSet(Set<String> draftBillNoSet) {
        // Stays null for subtypes other than REPLY and HOLD, and those get an empty set.
        QFilter[] qFilters = null;
        // REPLY with status DRAWERHITRECEIVA skips nothing.
        if (EleDraftExistCatEnum.REPLY.getValue().equalsIgnoreCase(eleDraftBillQueryInfo.getBizSubType())
                && !RecEleDraftBillBizCodeEnum.DRAWERHITRECEIVA.getValue().equals(eleDraftBillQueryInfo.getStatus())) {
            List<String> listTranType = new ArrayList<>(16);
            List<String> listQueryType = new ArrayList<>(16);
            String status = eleDraftBillQueryInfo.getStatus();
            // For an acceptance status, only signed-in bills in the ACCEPTNOTE category are
            // skipped.
            if (RecEleDraftBillBizCodeEnum.DRAWERHITACCEPT.getValue().equals(status)) {//承兑
                listTranType.add(RecEleDraftBillBizCodeEnum.DRAWERHITACCEPT.getValue());
                listQueryType.add(EleDraftExistCatEnum.ACCEPTNOTE.getValue());
            } else {
                //其他业务
                listTranType.add(RecEleDraftBillBizCodeEnum.HITPAY.getValue());
                listTranType.add(RecEleDraftBillBizCodeEnum.OUTPLEDGE.getValue());
                listTranType.add(RecEleDraftBillBizCodeEnum.DRAWERHITRECEIVA.getValue());
                listQueryType.add(EleDraftExistCatEnum.HOLD.getValue());
            }

            QFilter numberFilter = new QFilter("billno", "in", draftBillNoSet);
            QFilter rpTypeFilter = new QFilter("rptype", "=", ReceivePayTypeEnum.RECEIVEBILL.getValue());
            QFilter queryDraftTypeFilter = new QFilter("trantype", "in", listTranType);
            queryDraftTypeFilter.and(new QFilter("querydrafttype", "in", listQueryType));
            // Only bills whose tradetype is NOTESIGNIN are excluded, since those are already
            // signed in locally.
            queryDraftTypeFilter.and(new QFilter("tradetype", "=", ElcDraftBillOpEnum.NOTESIGNIN.getValue()));

            QFilter connectNoFilter = new QFilter("conectno", "=", eleDraftBillQueryInfo.getAcct());
            qFilters = new QFilter[]{numberFilter, rpTypeFilter, connectNoFilter, queryDraftTypeFilter};
        } else if (EleDraftExistCatEnum.HOLD.getValue().equalsIgnoreCase(eleDraftBillQueryInfo.getBizSubType())) {
            // For HOLD, everything already stamped with this batch sequence is skipped. This is
            // how repeated pages within a batch are ignored.
            QFilter queryBatchSeqFilter = new QFilter("querybatchseq", "=", eleDraftBillQueryInfo.getQueryBatchSeq());

            qFilters = new QFilter[]{queryBatchSeqFilter};
        }
        if (qFilters != null) {
            DynamicObjectCollection draftBillList = QueryServiceHelper.query("cdm_electronicbill", "id,rptype," +
                    "billno,conectno,subrange", qFilters);
            // Keys use the same note_account_rptype_subrange layout as the local bill map.
            return draftBillList.stream()
                    .map(o -> o.getString("billno") + "_" + o.getString("conectno") + "_" + o.getString("rptype") + "_" + o.getString("subrange")).collect(Collectors.toSet());
        }
        return new HashSet<>(16);
    }

    // 根据【票号_账户_收付类型_子区间】作为一个唯一键
    private String getUniqueKey(DraftBillInfo draftBillInfo) {
        // Builds the note's side of the comparison key. For a match with stored bills, the stored
        // rptype and subrange must have the same form this method produces.
        if (EleDraftExistCatEnum.PREREGISTER.getValue().equalsIgnoreCase(eleDraftBillQueryInfo.getBizSubType())) {// 预出票单据
            String prefixPayBillKey = draftBillInfo.getNoteNo() + "_" + eleDraftBillQueryInfo.getAcct() + "_paybill_";
            // True when the sub-range is empty but both the start and end numbers are present.
            boolean isSubRangeEmpty = StringUtils.isEmpty(draftBillInfo.getSubRange()) && StringUtils.isNotEmpty(draftBillInfo.getStartNo()) && StringUtils.isNotEmpty(draftBillInfo.getEndNo());
            // Old-interface split notes with no range at all use 1 to amount×100. For example,
            // amount "12.50" gives 1250 and the key noteNo_acct_paybill_1-1250.
            if (StringUtils.isEmpty(draftBillInfo.getSubRange()) && StringUtils.isEmpty(draftBillInfo.getStartNo()) && StringUtils.isEmpty(draftBillInfo.getEndNo()) && StringUtils.isNotEmpty(draftBillInfo.getAmount()) && !"0".equals(draftBillInfo.getGrdBag()) && "0".equals(draftBillInfo.getIsNewECDS())) {//无子区间及开始结束号时，以1到金额(元)*100作为区间
                // stripTrailingZeros with toPlainString keeps whole numbers plain: amount "100"
                // gives "10000", not an exponent form.
                return prefixPayBillKey + String.join("-", "1", String.valueOf(new BigDecimal(draftBillInfo.getAmount()).multiply(new BigDecimal("100")).stripTrailingZeros().toPlainString()));
            } else if (isSubRangeEmpty) {//如果子区间为空就把开始结束号拼起来作为子区间
                // The start and end numbers joined by a comma are passed to the same formatter as
                // a given sub-range, so both forms of a range yield the same key text.
                return prefixPayBillKey + EleDraftHelper.tranSubRangeStyle(String.join(",", draftBillInfo.getStartNo(), draftBillInfo.getEndNo()));
            } else {
                return prefixPayBillKey + EleDraftHelper.tranSubRangeStyle(draftBillInfo.getSubRange());
            }
        } else {//待收票据、在手票据用来比对是否是本地已有的
            // Receivable keys use the same layout with "receivebill". They differ from pay keys in
            // writing "0" when the formatted range is empty.
            String prefixRecBillKey = draftBillInfo.getNoteNo() + "_" + eleDraftBillQueryInfo.getAcct() + "_receivebill_";
            boolean isSubRangeEmpty = StringUtils.isEmpty(draftBillInfo.getSubRange()) && StringUtils.isNotEmpty(draftBillInfo.getStartNo()) && StringUtils.isNotEmpty(draftBillInfo.getEndNo());
            // subRange只有比对是否本地已存在时使用,如果子区间为空就把开始结束号拼起来作为子区间
            if (isSubRangeEmpty) {
                String subRange = EleDraftHelper.tranSubRangeStyle(String.join(",", draftBillInfo.getStartNo(), draftBillInfo.getEndNo()));
                // A blank result becomes "0", so notes without a range still produce a fixed key.
                subRange = StringUtils.isEmpty(subRange) ? "0" : subRange;
                return prefixRecBillKey + subRange;
            } else {
                String subRange = EleDraftHelper.tranSubRangeStyle(draftBillInfo.getSubRange());
                subRange = StringUtils.isEmpty(subRange) ? "0" : subRange;
                return prefixRecBillKey + subRange;
            }
        }
    }

    /**
     * Runs the save operation on cdm_electronic_sign_deal with the option variable ishasright set
     * to "true", and throws when the save does not succeed.
     */
    private void saveSignDeals(List<DynamicObject> signDeals) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        OperationResult saveResult = TmcOperateServiceHelper.execOperateWithoutThrow("save", "cdm_electronic_sign_deal", signDeals.toArray(new DynamicObject[0]), option);
        if (saveResult == null || !saveResult.isSuccess()) {
            throw new IllegalStateException(saveResult == null ? "save failed" : saveResult.getMessage());
        }
    }

    @Override
    public String getServiceUrl() {
        // The relative path of the note-detail query that this service calls.
        return "/kapi/app/note/queryNoteDetail";
    }

    public Long getBankCateId() {
        // Bank category of the account object in the query info.
        return BankCateHelper.getBankCateId(eleDraftBillQueryInfo.getObj());
    }

    /**
     * 生成票据台账单据
     */
    private void genDynamicObject(List<DraftBillInfo> infos) {

        // Builds one cdm_bankdrafts header for the account and business date, with one entry row
        // per returned note.
        logger.info("EleDraftBillCreator genDynamicObject is start");

        MainEntityType draftBillEntityType = EntityMetadataCache.getDataEntityType("cdm_bankdrafts");
        // The id is generated up front so the header can be created and referenced before it is
        // saved.
        long pkId = DB.genLongId(draftBillEntityType.getAlias());
        DynamicObject draftBill = new DynamicObject(draftBillEntityType, pkId);
        draftBill.set("id", pkId);
        long orgId = eleDraftBillQueryInfo.getOrgId();
        long accountId = eleDraftBillQueryInfo.getAccountId();
        long currencyId = eleDraftBillQueryInfo.getCurrencyId();
        // Account, org and currency are loaded by id from the query info. Those ids must be set
        // for bank import.
        DynamicObject accountBankDy = BusinessDataServiceHelper.loadSingle(accountId, "bd_accountbanks");
        DynamicObject orgIdDy = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
        DynamicObject currencyDy = BusinessDataServiceHelper.loadSingle(currencyId, "bd_currency");
        draftBill.set("org", orgIdDy);
        draftBill.set("bankaccount", accountBankDy);
        draftBill.set("biztype", eleDraftBillQueryInfo.getDraftBillType());
        draftBill.set("datadate", eleDraftBillQueryInfo.getBizDate());
        draftBill.set("billcurrency", currencyDy);
        // New ledger documents start in status "A".
        draftBill.set("billstatus", "A");
        DynamicObjectCollection entrys = draftBill.getDynamicObjectCollection("bankdraftentry");
        BigDecimal sumAmount = BigDecimal.ZERO;
        // Each note becomes an entry row, and its amount is added to the header total.
        for (DraftBillInfo info : infos) {
            DynamicObject draftEntry = entrys.addNew();
            draftEntry.set("e_draftbillno", info.getNoteNo());
            // Marked as split only when the grd-bag value is exactly "1".
            draftEntry.set("e_issplit", "1".equals(info.getGrdBag()));
            draftEntry.set("e_org", orgIdDy);
            draftEntry.set("e_datadate", eleDraftBillQueryInfo.getBizDate());
            draftEntry.set("e_biztype", eleDraftBillQueryInfo.getDraftBillType());
            draftEntry.set("e_bankaccount", accountBankDy);
            draftEntry.set("e_billcurrency", currencyDy);

            String startNo = info.getStartNo();
            String endNo = info.getEndNo();
            // Start and end numbers are parsed as long values. A non-numeric value throws
            // NumberFormatException.
            if(EmptyUtil.isNoEmpty(startNo)) {
                draftEntry.set("e_subbillstartflag", Long.parseLong(startNo));
            }
            if(EmptyUtil.isNoEmpty(endNo)) {
                draftEntry.set("e_subbillendflag", Long.parseLong(endNo));
            }
            // The range uses the parsed numbers, so leading zeros drop out: start "000001" and end
            // "000100" give "1-100".
            if(EmptyUtil.isNoEmpty(endNo) && EmptyUtil.isNoEmpty(startNo)){
                draftEntry.set("e_subbillrange", draftEntry.getLong("e_subbillstartflag")+"-"+draftEntry.getLong("e_subbillendflag"));
            }

            // The amount must be a numeric string; null or text throws.
            BigDecimal amount = new BigDecimal(info.getAmount());
            draftEntry.set("e_draftamount", amount);
            sumAmount = sumAmount.add(amount);
            draftEntry.set("e_acceptername", info.getAcceptorAccName());
            String draftType = info.getDraftType();
            // AC99 and AC01 both map to AC01 and AC02 stays AC02. Any other draft type leaves the
            // field unset.
            if("AC99".equals(draftType) || "AC01".equals(draftType)) {
                //商业汇票
                draftEntry.set("e_drafttype", "AC01");

            }
            else if("AC02".equals(draftType)) {
                //银行汇票
                draftEntry.set("e_drafttype", "AC02");
            }
            //出票日期
            draftEntry.set("e_issuedate", DateFormatUtil.FormatDate(info.getIssueDate()));
            //到期日期
            draftEntry.set("e_draftbillexpiredate", DateFormatUtil.FormatDate(info.getDueDate()));
            //出票人名称
            draftEntry.set("e_drawername", EmptyUtil.isEmpty(info.getDrawerAccName()) ? " " : info.getDrawerAccName());
            //出票人账号
            draftEntry.set("e_draweraccountname", EmptyUtil.isEmpty(info.getDrawerAccNo()) ? " " : info.getDrawerAccNo());
            //出票人开户行联行号
            String issueTicketBankNo = info.getDrawerCnapsCode();
            // The issuing bank is looked up by its clearing code when one is given, and otherwise
            // by bank name. A failed lookup leaves the field empty.
            draftEntry.set("e_drawerbankno", issueTicketBankNo);
            //出票人开户行
            DynamicObject issueBank;
            if (EmptyUtil.isNoEmpty(issueTicketBankNo)) {
                issueBank = EleDraftHelper.findBeBankByUnionNumber(issueTicketBankNo);
            } else {
                issueBank = EleDraftHelper.findBeBankByName(info.getDrawerBankName());
            }
            if (issueBank != null) {
                draftEntry.set("e_drawerbank", issueBank);
            }
            //收票人名称（收票人全称）
            draftEntry.set("e_receivername", info.getPayeeAccName());
            //收票人账号
            draftEntry.set("e_receiveraccount", info.getPayeeAccNo());
            //收票人开户行联行号
            String collectionBankNo = info.getPayeeCnapsCode();
            //收票人开户行
            DynamicObject recBank;
            if (EmptyUtil.isNoEmpty(collectionBankNo)) {
                recBank = EleDraftHelper.findBeBankByUnionNumber(collectionBankNo);
            } else {
                recBank = EleDraftHelper.findBeBankByName(info.getPayeeBankName());
            }
            if (recBank != null) {
                draftEntry.set("e_receiverbank", recBank);
            }
            draftEntry.set("e_receiverbankno", collectionBankNo);
            //承兑人
            String acceptorAccName = info.getAcceptorAccName();
            draftEntry.set("e_acceptername", acceptorAccName);
            //承兑人账号
            draftEntry.set("e_accepteraccount", info.getAcceptorAccNo());
            //承兑人开户行联行号
            String acceptorCnapsCode = info.getAcceptorCnapsCode();
            draftEntry.set("e_accepterbankno", acceptorCnapsCode);
            //承兑人行别(名称和联行号匹配)
            DynamicObject promiseBank = EleDraftHelper.findBeBankByNameAndNo(acceptorAccName, acceptorCnapsCode);
            // Stores 0 when no bank matches both the acceptor name and the code.
            draftEntry.set("e_accepterbebank", promiseBank == null ? 0 : promiseBank);
            //承兑人开户行
            DynamicObject promiseBankNo = EleDraftHelper.findBeBankByUnionNumber(acceptorCnapsCode);
            if (promiseBankNo != null) {
                draftEntry.set("e_accepterbank", promiseBankNo);
            }
            //前手名称
            draftEntry.set("e_delivername", info.getPreHolderName());
            // New-interface notes fill the new note-status field and old ones fill the
            // ticket-status field. When no enum matches, the raw bank value is stored.
            draftEntry.set("e_transferflag", info.getTransferFlag());
            // 新一代票据用新状态映射 老票据用老状态
            String isNewECDS = info.getIsNewECDS();
            if(EleDraftIsNewECDS.NEW.getValue().equalsIgnoreCase(isNewECDS)) {
                EleDraftNoteStatusEnum newNoteStatus = EleDraftNoteStatusEnum.getByValue(info.getNoteStatus());
                draftEntry.set("e_notestatus", null == newNoteStatus ? info.getNoteStatus() : newNoteStatus.getValue());
            }else {
                EleDraftBillStatusEnum byEbValue = EleDraftBillStatusEnum.getByEbValue(info.getNoteStatus());
                draftEntry.set("e_ticketstatus", null == byEbValue ? info.getNoteStatus() : byEbValue.getValue());
            }
            // Every imported row is marked with data source "bei" and inventory and check status
            // "A".
            draftEntry.set("e_cirstatus", info.getCirStatus());
            draftEntry.set("e_datasource", "bei");
            draftEntry.set("e_inventorystatus", "A");
            draftEntry.set("e_checkstatus", "A");
        }
        // The header count and total follow the entry rows. No notes gives count 0 and total 0.
        draftBill.set("count", entrys.size());
        draftBill.set("totalamount", sumAmount);
        draftBill.set("creator", RequestContext.get().getCurrUserId());
        // 同账户同业务日期已有的台账单据删除后重新生成
        DynamicObjectCollection bankDraftsDbColl = QueryServiceHelper.query("cdm_bankdrafts", "id,bankaccount,datadate,bankdraftentry.e_inventorystatus", new QFilter[]{
                new QFilter("bankaccount", "=", accountId),
                new QFilter("datadate", "=", eleDraftBillQueryInfo.getBizDate())
        });
        // Documents already saved for the same account and business date are deleted, so
        // re-importing a day replaces its ledger rather than adding a second one.
        if (EmptyUtil.isNoEmpty(bankDraftsDbColl)) {

            logger.info("will delete data");

            Set<Long> repeatBankDraftS = bankDraftsDbColl.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
            DeleteServiceHelper.delete("cdm_bankdrafts", new QFilter[]{new QFilter("id", "in", repeatBankDraftS)});
        }
        // Saved with the plain save helper, without the operation-level save used for receivable
        // bills.
        SaveServiceHelper.save( new DynamicObject[]{draftBill});
    }
}
