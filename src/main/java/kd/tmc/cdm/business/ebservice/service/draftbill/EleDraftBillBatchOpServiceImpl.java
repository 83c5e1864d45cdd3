/*
 * Sends one bank operation, named by op, for a batch of electronic draft bills and keeps one
 * NoteResult per bill. The executor calls validate, then beforeRequest, which stamps sequence ids
 * and saves the bills, and then getRequestBuilder. After that it calls rollback or
 * handleEBException, which mark every result alike, or handleResultBody. handleResultBody matches
 * response details to bills by detailseqid, updates the bills and their receivable source bills
 * and saves both. The bills and result lists are shared by all these calls, and getEBResult hands
 * out the same result list.
 */
package kd.tmc.cdm.business.ebservice.service.draftbill;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.business.ebservice.draftbill.impl.EleDraftBillUpdater;
import kd.tmc.cdm.business.ebservice.log.BankLogInfoElcFactory;
import kd.tmc.cdm.business.ebservice.request.builder.draftbill.EleDraftBillOpRequestBuilder;
import kd.tmc.cdm.business.ebservice.request.datasource.draftbill.EleDraftBillBatchRequestDataSource;
import kd.tmc.cdm.business.service.EleBillCommonHelper;
import kd.tmc.cdm.common.enums.DraftBillOpStatusEnum;
import kd.tmc.cdm.common.enums.ElcDraftBillOpEnum;
import kd.tmc.cdm.common.enums.EleDraftExistCatEnum;
import kd.tmc.cdm.common.helper.BankCateHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.data.NoteResult;
import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.service.ebservice.service.IEBService;
import kd.tmc.fbp.service.ebservice.utils.BeServiceHelper;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.op.DraftBillOpResponseBody;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.op.DraftRecBillNoteDetail;
import kd.tmc.fbp.webapi.ebentity.biz.status.EbStatus;

/**
 * 功能描述：电票批量操作
 **/
public class EleDraftBillBatchOpServiceImpl implements IEBService<List<NoteResult>> {

    private static final Log logger = LogFactory.getLog(EleDraftBillBatchOpServiceImpl.class);
    /**
     * validate and getBankCateId read only the first element, so the list must not be empty.
     */
    private final List<DynamicObject> bills;
    /**
     * Underscores are stripped before the value is used as a trade type, for example "a_b" becomes
     * "ab".
     */
    private final String op;
    /**
     * Has one entry per bill in the same order, keyed by bill id; it is returned by reference, not
     * copied.
     */
    private final List<NoteResult> result;

    public EleDraftBillBatchOpServiceImpl(String op, List<DynamicObject> bills) {
        this.bills = bills;
        this.op = op;
        this.result = new ArrayList<>(bills.size());
        for (DynamicObject bill : bills) {
            NoteResult noteResult = new NoteResult();
            noteResult.setBillId(bill.getLong("id"));
            result.add(noteResult);
        }
    }

    @Override
    public boolean validate() {
        // Only the first bill's company is passed to the time check, which then applies to the
        // whole batch.
        return EleBillCommonHelper.isCorrectTimeToEB(result, bills.get(0).
                getDynamicObject("company").getLong("id"));
    }

    @Override
    public void beforeRequest() {
        // One serial number is generated for the whole call and becomes the shared batchseqid of
        // every re-stamped bill.
        String serialNumber = BeServiceHelper.generateSerialNumber();
        for (DynamicObject bill : bills) {
            // The previous batch id and trade type are copied to the pre fields before they can be
            // overwritten below.
            bill.set("prebatchseqid", bill.getString("batchseqid"));
            bill.set("pretradetype", bill.getString("tradetype"));
            // A new id is assigned when the bill has no batch id, or when op still has characters
            // after its underscores are removed. detailseqid is set to the primary key, which
            // handleResultBody later uses to find each bill's response detail.
            if (StringUtils.isEmpty(bill.getString("batchseqid"))
                    || StringUtils.isNotEmpty(op.replace("_", ""))) {
                bill.set("batchseqid", serialNumber);
                bill.set("detailseqid", bill.getPkValue());
            }
            bill.set("tradetypetime", new Date());
        }
        // The stamped bills are saved in a transaction opened with TX.requiresNew, separate from
        // the caller's.
        try (TXHandle tx = TX.requiresNew()) {
            TmcDataServiceHelper.save(bills.toArray(new DynamicObject[0]));
        }
    }

    @Override
    public void rollback(String errMsg, Exception e) {
        // Every bill gets the same ROLLBACK status and message; the ids and times saved in
        // beforeRequest are left in place.
        for (NoteResult noteResult : result) {
            noteResult.setStatusCode(EBResultStatusCode.ROLLBACK);
            noteResult.setErrMsg(errMsg);
        }
    }

    @Override
    public void handleEBException(String resultBody, String errMsg, Exception e) {
        // resultBody and e are ignored; every bill is marked ERROR with the same message.
        for (NoteResult noteResult : result) {
            noteResult.setStatusCode(EBResultStatusCode.ERROR);
            noteResult.setErrMsg(errMsg);
        }
    }

    @Override
    public void handleResultBody(String resultBody) {
        logger.info(" resultBody:" + resultBody);
        DraftBillOpResponseBody draftBillOpResponseBody = JSON.parseObject(resultBody, DraftBillOpResponseBody.class);
        List<DraftRecBillNoteDetail> detailList = draftBillOpResponseBody.getDetails();
        // Details are keyed by detailSeqID, and when two share a key the first is kept.
        Map<String, DraftRecBillNoteDetail> DraftRecBillNoteDetailMap = detailList.stream().collect(
                Collectors.toMap(DraftRecBillNoteDetail::getDetailSeqID, Function.identity(), (k1, k2) -> k1));
        Map<Long, NoteResult> noteResultMap = result.stream().collect(Collectors.toMap(
                NoteResult::getBillId, Function.identity(), (k1, k2) -> k1));
        for (DynamicObject bill : bills) {
            // Looks up the detail through the detailseqid stamped in beforeRequest, which is the
            // bill's primary key.
            DraftRecBillNoteDetail opInfo = DraftRecBillNoteDetailMap.get(bill.getString("detailseqid"));
            if (opInfo == null) {
                noteResultMap.get(bill.getLong("id")).setStatusCode(EBResultStatusCode.ERROR);
                continue;
            }
            EleDraftBillUpdater.getInstance().operateUpdate(bill, opInfo);
            bill.set("opstatus", DraftBillOpStatusEnum.WAIT_SYNC.getValue());
            bill.set("tradetype", op.replace("_", ""));
            String tradeType = bill.getString("tradetype");
            String draftAmount = opInfo.getDraftAmount();
            String oppAmount = opInfo.getOppAmount();
            // An empty amount counts as zero, and compareTo ignores scale: "100.00" against "100"
            // compares equal, so the bill can become HISTORYHOLD.
            BigDecimal draftAmt = new BigDecimal(EmptyUtil.isEmpty(draftAmount) ? "0" : draftAmount);
            BigDecimal oppAmt = new BigDecimal(EmptyUtil.isEmpty(oppAmount) ? "0" : oppAmount);
            // 背书、贴现、提示付款银行成功且金额一致时，查询类型更新为历史持有
            if ((ElcDraftBillOpEnum.NOTEENDORSE.getValue().equals(tradeType) ||
                    ElcDraftBillOpEnum.NOTEDISCOUNT.getValue().equals(tradeType) ||
                    ElcDraftBillOpEnum.PRESENTPAYMENT.getValue().equals(tradeType)) &&
                    EbStatus.BANK_SUCCESS.getName().equals(opInfo.getEbStatus()) &&
                    (draftAmt.compareTo(oppAmt) == 0)) {
                bill.set("querydrafttype", EleDraftExistCatEnum.HISTORYHOLD.getValue());
            }
            if (ElcDraftBillOpEnum.NOTESIGNIN.getValue().equals(tradeType) ||
                    ElcDraftBillOpEnum.NOTESIGNINREJECT.getValue().equals(tradeType)) {
                // Sign-in and sign-in rejection also record when the action happened and which
                // user made the request.
                bill.set("signalorrefusetime", new Date());
                bill.set("signalorrefuseoper", RequestContext.get().getCurrUserId());
            }
            logger.info("EleDraftBillOpServiceImpl handleResultBody save success tradetype = {}," +
                    "ebstatus = {}", tradeType, bill.get("ebstatus"));
            // Every bill reaching this line is marked SUCCESS whatever its ebstatus is.
            noteResultMap.get(bill.getLong("id")).setStatusCode(EBResultStatusCode.SUCCESS);
        }

        // The sourceid of each bill the bank answered for is loaded as a cdm_receivablebill.
        List<Long> recBillIds = bills.stream().filter(o -> DraftRecBillNoteDetailMap.containsKey(o.getString("detailseqid")))
                .map(o -> o.getLong("sourceid")).collect(Collectors.toList());
        DynamicObject[] recBills = BusinessDataServiceHelper.load(recBillIds.toArray(),
                EntityMetadataCache.getDataEntityType("cdm_receivablebill"));
        if (recBills.length > 0) {
            for (DynamicObject recBill : recBills) {
                // Each loaded source bill takes the same trade type and is set to EB_PROCESSING.
                recBill.set("tradetype", op.replace("_", ""));
                recBill.set("ebstatus", EbStatus.EB_PROCESSING.getName());
            }
        }

        // The drafts and their source bills are saved together in one new transaction.
        try (TXHandle tx = TX.requiresNew()) {
            TmcDataServiceHelper.save(bills.toArray(new DynamicObject[0]));
            TmcDataServiceHelper.save(recBills);
        }
    }

    @Override
    public IEBRequestBuilder getRequestBuilder() {
        // A fresh builder is created on each call from the same op and bills.
        return new EleDraftBillOpRequestBuilder(new EleDraftBillBatchRequestDataSource(op, bills));
    }

    public String getEntityName() {
        return "cdm_electronicbill";
    }

    @Override
    public BankLogInfo getBankLogInfo() {
        // The bank log entry is generated from the whole batch.
        return BankLogInfoElcFactory.generateBatchBankLog(bills);
    }

    @Override
    public List<NoteResult> getEBResult() {
        return result;
    }

    @Override
    public String getServiceUrl() {
        return "/kapi/app/note/notePayable";
    }

    public Long getBankCateId() {
        // The bank category comes from the first bill's applicantacctext only.
        return BankCateHelper.getBankCateId(bills.get(0).getString("applicantacctext"));
    }
}
