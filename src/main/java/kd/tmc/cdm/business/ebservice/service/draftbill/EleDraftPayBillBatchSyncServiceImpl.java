/*
 * Syncs a batch of the payer's electronic draft records with the bank the way its base class does
 * for the receiver's; only the answer is handled differently. A detail that matches a record of
 * the batch by id counts as success; a record of the answer's batch not yet successful at the bank
 * is updated from its detail and saved, and the updated records are stored back onto their
 * payable bills. A detail that matches no record gets an error result of its own.
 */
package kd.tmc.cdm.business.ebservice.service.draftbill;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.tmc.cdm.business.ebservice.draftbill.impl.EleDraftBillUpdater;
import kd.tmc.cdm.business.service.billstorage.PayEleBillStorageService;
import kd.tmc.cdm.common.enums.DraftBillOpStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.data.NoteResult;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.sync.DraftBillSyncDetail;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.sync.DraftBillSyncResponseBody;
import kd.tmc.fbp.webapi.ebentity.biz.status.EbStatus;

/**
 * 付款方电票操作结果同步：按批次号取银行结果，更新电票并回写来源付款票据。
 */
public class EleDraftPayBillBatchSyncServiceImpl extends EleDraftBillBatchSyncServiceImpl {

    private final Map<String, DynamicObject> billMap = new LinkedHashMap<>();
    private final Map<Long, NoteResult> result = new LinkedHashMap<>();

    public EleDraftPayBillBatchSyncServiceImpl(List<DynamicObject> bills) {
        super(bills);
        for (DynamicObject bill : bills) {
            billMap.putIfAbsent(bill.getString("id"), bill);
        }
        for (NoteResult noteResult : super.getEBResult()) {
            result.put(noteResult.getBillId(), noteResult);
        }
    }

    /**
     * 批次号一致且尚未成功的电票按银行结果更新；更新后的电票状态回写来源应付票据。
     */
    @Override
    public void handleResultBody(String resultBody) {
        DraftBillSyncResponseBody body = JSON.parseObject(resultBody, DraftBillSyncResponseBody.class);
        List<Long> updatedIds = new ArrayList<>();
        for (DraftBillSyncDetail detail : body.getDetails()) {
            DynamicObject bill = billMap.get(detail.getDetailSeqID());
            if (bill == null) {
                NoteResult noteResult = new NoteResult();
                noteResult.setBillId(Long.parseLong(detail.getDetailSeqID()));
                noteResult.setStatusCode(EBResultStatusCode.ERROR);
                noteResult.setErrMsg(ResManager.loadKDString("银企返回的detailSeqID不存在对应数据", "EleDraftBillQueryServiceImpl_1", "tmc-cdm-business"));
                result.put(noteResult.getBillId(), noteResult);
                continue;
            }
            result.get(bill.getLong("id")).setStatusCode(EBResultStatusCode.SUCCESS);
            if (!bill.getString("batchseqid").equals(body.getBatchSeqId())
                    || EbStatus.BANK_SUCCESS.getName().equals(bill.getString("ebstatus"))) {
                continue;
            }
            EleDraftBillUpdater.getInstance().syncUpdate(bill, detail);
            bill.set("opstatus", DraftBillOpStatusEnum.SYNC_SUCCESS.getValue());
            TmcDataServiceHelper.save(new DynamicObject[]{bill});
            updatedIds.add(bill.getLong("id"));
        }
        PayEleBillStorageService.storage(updatedIds, false);
    }

    @Override
    public List<NoteResult> getEBResult() {
        return new ArrayList<>(result.values());
    }
}
